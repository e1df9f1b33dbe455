/*
 * A serializable holder for one result tied to an Item: an overall score, total and cost, plus
 * separate l and r score and cost values. Cost values are longs and scores ints; all start at 0
 * and item at null.
 */
package io.zenrozo.lr.model;

import java.io.Serializable;

public class Score implements Serializable {
    /**
     * Being an enum, item is serialized by constant name, so reordering Item's constants does not
     * change restored scores.
     */
    public Item item;
    public long cost;
    public int score;
    public int total;
    public long lCost;
    public int lScore;
    public long rCost;
    public int rScore;

    public long getCost() {
        return cost;
    }

    public int getScore() {
        return score;
    }

    public int getTotal() {
        return total;
    }

    public long getlCost() {
        return lCost;
    }

    public int getlScore() {
        return lScore;
    }

    public long getrCost() {
        return rCost;
    }

    public int getrScore() {
        return rScore;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setlCost(long lCost) {
        this.lCost = lCost;
    }

    public void setlScore(int lScore) {
        this.lScore = lScore;
    }

    public void setrCost(long rCost) {
        this.rCost = rCost;
    }

    public void setrScore(int rScore) {
        this.rScore = rScore;
    }
}
