/*
 * An Ability carrying two extra ints, current and count; its constructors either copy a whole
 * ability or fill only an id and current.
 */
package io.zenrozo.lr.model;

import java.io.Serializable;

public class BabyAbility extends Ability implements Serializable {
    public int current;
    public int count;

    public BabyAbility() {

    }

    public int getCount() {
        return count;
    }

    public int getCurrent() {
        return current;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void setCurrent(final int current) {
        this.current = current;
    }


    public BabyAbility(int current) {
        this.current = current;
    }

    /**
     * Only id and current are set; the name, lr, every text field and count keep their defaults.
     */
    public BabyAbility(int id, int current) {
        super.setId(id);
        this.current = current;
    }

    /**
     * Takes a snapshot of ability, so later changes to ability do not show up here.
     */
    public BabyAbility(final Ability ability, final int current, final int count) {
        super(ability);
        this.current = current;
        this.count = count;
    }
}
