/*
 * Wraps one pick's images in a new mutable list. of() with no arguments gives the empty result
 * used for failures.
 */
package photo.picker.lib.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 一次选图的结果
 */
public class PickResult {
    private final ArrayList<PhotoSource> images;

    private PickResult(ArrayList<PhotoSource> images) {
        this.images = images;
    }

    public static PickResult of(PhotoSource... images) {
        return new PickResult(new ArrayList<>(Arrays.asList(images)));
    }

    public ArrayList<PhotoSource> getImages() {
        return images;
    }
}
