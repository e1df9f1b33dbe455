/*
 * A serializable result entry for one ability: id, name and lr identify it, while count, scale,
 * errorPersent and score hold figures about it, each reachable by getter and setter.
 */
package io.zenrozo.lr.model;

import java.io.Serializable;

public class ResultAbility implements Serializable {
    public int id;
    public int count;
    public String name;
    public int lr;
    /**
     * scale and errorPersent are floats; nothing here keeps them in a given range.
     */
    public float scale;
    public float errorPersent;
    public int score;

    public int getCount() {
        return count;
    }

    public float getErrorPersent() {
        return errorPersent;
    }

    public int getId() {
        return id;
    }

    public int getLr() {
        return lr;
    }

    public String getName() {
        return name;
    }

    public float getScale() {
        return scale;
    }

    public int getScore() {
        return score;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setErrorPersent(float errorPersent) {
        this.errorPersent = errorPersent;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLr(int lr) {
        this.lr = lr;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public ResultAbility() {

    }

    /**
     * Fills only id, name, lr and scale; count and score stay 0 and errorPersent 0.0 until their
     * setters run.
     */
    public ResultAbility(int id, String name, int lr, float scale) {
        this.id = id;
        this.name = name;
        this.lr = lr;
        this.scale = scale;
    }
}
