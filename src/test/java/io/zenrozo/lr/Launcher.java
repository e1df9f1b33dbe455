/*
 * Drives the app from its first screen and reports where it settles.
 */
package io.zenrozo.lr;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.zenrozo.lr.activity.InitActivity;

/**
 * The app's start (README): launches InitActivity as the launcher does, against the stand-in server, follows the
 * screens it opens and prints the screen it reaches with its texts. Run only by the start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Activity screen = AppRunner.launch(InitActivity.class);
        // At most ten hops, each after two seconds of settling so timed screens such as the splash
        // can start their successor. The loop stops early once follow finds no new screen.
        for (int i = 0; i < 10; i++) {
            AppRunner.settle(2000);
            Activity next = AppRunner.follow(screen);
            if (next == null) {
                break;
            }
            screen = next;
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppRunner.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
