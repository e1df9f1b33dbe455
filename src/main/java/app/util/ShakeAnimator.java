/*
 * Shakes a view sideways to show a bad input.
 */
package app.util;

import android.animation.ObjectAnimator;
import android.view.View;

public class ShakeAnimator {

    /**
     * 左右抖动，提示输入有误
     */
    public static void shakeView(View view) {
        // The values are horizontal pixel offsets that swing around the resting place with
        // shrinking size and end at 0, so the view returns to where it was.
        ObjectAnimator.ofFloat(view, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0)
                .setDuration(500)
                .start();
    }
}
