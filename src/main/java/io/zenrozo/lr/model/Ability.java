/*
 * A serializable record for one ability: an id, a name, an lr value and six text fields, each
 * exposed both as a public field and through a getter and setter pair. BabyAbility extends it, and
 * this class's copy constructor is how a BabyAbility is built from an existing ability.
 */
package io.zenrozo.lr.model;

import java.io.Serializable;

public class Ability implements Serializable {
    public int id;
    public String name;
    public int lr;
    public String desc;
    public String sample;
    public String good;
    public String better;
    public String weak;
    public String suggestion;

    /**
     * Leaves both int fields at 0 and every string null; the BabyAbility constructors that do not
     * copy an ability rely on this.
     */
    public Ability() {

    }

    public String getBetter() {
        return better;
    }

    public String getDesc() {
        return desc;
    }

    public String getGood() {
        return good;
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

    public String getSample() {
        return sample;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public String getWeak() {
        return weak;
    }

    public void setBetter(String better) {
        this.better = better;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setGood(String good) {
        this.good = good;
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

    public void setSample(String sample) {
        this.sample = sample;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setWeak(String weak) {
        this.weak = weak;
    }

    /**
     * Copies all nine fields one by one through the getters; the strings become shared references,
     * which is enough because String is immutable. Passing null throws NullPointerException on the
     * first getter call.
     */
    public Ability(Ability ability) {
        this.id = ability.getId();
        this.name = ability.getName();
        this.lr = ability.getLr();
        this.desc = ability.getDesc();
        this.sample = ability.getSample();
        this.good = ability.getGood();
        this.better = ability.getBetter();
        this.weak = ability.getWeak();
        this.suggestion = ability.getSuggestion();
    }
}
