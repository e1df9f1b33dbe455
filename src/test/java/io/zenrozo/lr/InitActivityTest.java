package io.zenrozo.lr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.zenrozo.lr.activity.GuideActivity;
import io.zenrozo.lr.activity.InitActivity;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Test
    public void firstRunOpensTheGuide() {
        InitActivity init = AppRunner.launch(InitActivity.class);
        assertEquals(GuideActivity.class, AppRunner.follow(init).getClass());
    }
}
