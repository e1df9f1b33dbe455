/*
 * Six fixed entries, L1 to L3 and R1 to R3, each bundling five Android resource ids: three
 * drawables for a background, an image and a title, and two string resources, one stored as name
 * and one as text. Callers read them through the getters to load the matching graphics and texts.
 */
package io.zenrozo.lr.model;

import io.zenrozo.lr.R;

import java.io.Serializable;

public enum Item implements Serializable {

    L1(R.drawable.prepare_l1_bg, R.drawable.prepare_l1_image, R.drawable.prepare_l1_title, R.string.app_item_l1, R.string.prepare_l1),
    L2(R.drawable.prepare_l2_bg, R.drawable.prepare_l2_image, R.drawable.prepare_l2_title, R.string.app_item_l2, R.string.prepare_l2),
    L3(R.drawable.prepare_l3_bg, R.drawable.prepare_l3_image, R.drawable.prepare_l3_title, R.string.app_item_l3, R.string.prepare_l3),
    R1(R.drawable.prepare_r1_bg, R.drawable.prepare_r1_image, R.drawable.prepare_r1_title, R.string.app_item_r1, R.string.prepare_r1),
    R2(R.drawable.prepare_r2_bg, R.drawable.prepare_r2_image, R.drawable.prepare_r2_title, R.string.app_item_r2, R.string.prepare_r2),
    R3(R.drawable.prepare_r3_bg, R.drawable.prepare_r3_image, R.drawable.prepare_r3_title, R.string.app_item_r3, R.string.prepare_r3);

    public int background;
    public int image;
    public int title;
    public int name;
    public int text;

    /**
     * The argument order is background, image, title, name, text; each constant's list above
     * follows it, so swapping two ids would show the wrong resource.
     */
    private Item(int background, int image, int title, int name, int text) {
        this.background = background;
        this.image = image;
        this.title = title;
        this.name = name;
        this.text = text;
    }

    public int getBackground() {
        return background;
    }

    public int getImage() {
        return image;
    }

    public int getName() {
        return name;
    }

    public int getText() {
        return text;
    }

    public int getTitle() {
        return title;
    }
}
