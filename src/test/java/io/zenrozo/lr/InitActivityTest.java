/*
 * Checks where the first screen routes the user: to the guide on a first run, to the main screen
 * after the splash when a saved login is accepted, and to the login screen otherwise. Each test
 * seeds the inited flag, account and key in preferences before launching InitActivity. The seeding
 * goes through AppRunner.signUp or PreferenceUtil, because the route is chosen from those stored
 * values at launch.
 */
package io.zenrozo.lr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PreferenceUtil;
import io.zenrozo.lr.activity.GuideActivity;
import io.zenrozo.lr.activity.InitActivity;
import io.zenrozo.lr.activity.LoginActivity;
import io.zenrozo.lr.activity.MainTestActivity;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Test
    public void firstRunOpensTheGuide() {
        // Nothing is seeded here, so the inited flag is unset and the launch takes the first-run
        // path.
        InitActivity init = AppRunner.launch(InitActivity.class);
        assertEquals(GuideActivity.class, AppRunner.follow(init).getClass());
    }

    @Test
    public void savedLoginOpensMainAfterTheSplash() {
        AppRunner.signUp("13910000001", "secret1");
        PreferenceUtil.putBoolean(RuntimeEnvironment.getApplication(), R.string.inited, true);
        // The clock starts before the launch, so the 1500 ms bound covers the whole splash delay
        // before the next screen is started.
        long begin = System.currentTimeMillis();
        InitActivity init = AppRunner.launch(InitActivity.class);
        Intent next = AppRunner.started(init);
        assertTrue("splash shown 1.5 s", System.currentTimeMillis() - begin >= 1500);
        assertEquals(MainTestActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(init.isFinishing());
    }

    @Test
    public void noSavedLoginOrRefusedOpensLogin() {
        PreferenceUtil.putBoolean(RuntimeEnvironment.getApplication(), R.string.inited, true);
        Intent next = AppRunner.started(AppRunner.launch(InitActivity.class));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // With no saved login there is no account to pass on, so the extra is absent.
        assertNull(next.getStringExtra("account"));

        AppRunner.signUp("13910000002", "secret1");
        // A different key overwrites the one signUp saved, so the account stays stored but the
        // login is refused. The account still travels to LoginActivity, where it fills the account
        // input.
        PreferenceUtil.putString(RuntimeEnvironment.getApplication(), R.string.key, "0123456789abcdef0123456789abcdef");
        next = AppRunner.started(AppRunner.launch(InitActivity.class));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = AppRunner.launch(LoginActivity.class, next);
        assertEquals("13910000002", login.accountInput.getText().toString());
    }
}
