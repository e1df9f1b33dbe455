/*
 * A serializable record for one prize with ids, text fields, type, prize and chance values.
 * getIcon maps id, or pid when id is 0, onto a fixed table of eight drawable ids.
 */
package io.zenrozo.lr.model;

import io.zenrozo.lr.R;

import java.io.Serializable;

public class Prize implements Serializable {
    public int id;
    public int pid;
    public String description;
    public String icon;
    public String number;
    public int type;
    public String name;
    public String date;
    public int prize;
    public int chance;

    public int getChance() {
        return chance;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Uses id - 1 as index, falling back to pid - 1 when id is 0: id 5 gives index 4, the lego
     * drawable; id 0 with pid 3 gives index 2, the one-month drawable. The chosen value must be 1
     * to 8 or the lookup throws ArrayIndexOutOfBoundsException.
     */
    public int getIcon() {
        return mPrizes[id == 0 ? pid - 1 : id - 1];
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getPid() {
        return pid;
    }

    public int getPrize() {
        return prize;
    }

    public int getType() {
        return type;
    }

    public void setChance(int chance) {
        this.chance = chance;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setPrize(int prize) {
        this.prize = prize;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Order matters: position n - 1 holds the icon for prize number n, as getIcon indexes it. The
     * array is an instance field, so each Prize builds and serializes its own copy.
     */
    public int[] mPrizes = {
            R.drawable.prize_vip_6_year,
            R.drawable.prize_vip_7_day,
            R.drawable.prize_vip_1_month,
            R.drawable.prize_produce_phone,
            R.drawable.prize_produce_lego,
            R.drawable.prize_produce_card,
            R.drawable.prize_vip_3_day,
            R.drawable.prize_produce_bear,
    };
}
