/*
 * Walks the sign-in screens with real clicks: the guide pager, login, registration with a code,
 * and password reset. Each test seeds or clears the saved account and key in preferences, then
 * clicks a button. It reads the screen that was started through next, which passes over intents
 * without a component. It then checks what each flow stores: the inited and install flags, the
 * account, and the key kept as its MD5 rather than the plain password.
 */
package io.zenrozo.lr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.util.Md5Util;
import app.util.PreferenceUtil;
import io.zenrozo.lr.activity.ForgetActivity;
import io.zenrozo.lr.activity.GuideActivity;
import io.zenrozo.lr.activity.LoginActivity;
import io.zenrozo.lr.activity.MainActivity;
import io.zenrozo.lr.activity.MainTestActivity;
import io.zenrozo.lr.activity.RegisterActivity;

/** The guide, log in, register and reset password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The application context that every PreferenceUtil read and write goes through, and that
     * resolves the string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void guideShowsThreePagesRegistersFromTheLastAndReportsTheInstallOnce() {
        GuideActivity guide = AppRunner.launch(GuideActivity.class);
        assertEquals(3, guide.viewPager.getAdapter().getCount());
        // Only the last of the three pages shows the register and login buttons; the first keeps
        // them hidden.
        assertEquals(View.GONE, guide.pages.get(0).findViewById(R.id.bottom_container).getVisibility());
        View last = lastPage(guide);
        assertEquals(View.VISIBLE, last.findViewById(R.id.bottom_container).getVisibility());
        // The install report completes in the background, so the flag is polled rather than read
        // once.
        AppRunner.waitUntil("install reported", () -> PreferenceUtil.getBoolean(app, R.string.send_install, false));

        last.findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), next(guide));
        assertTrue(PreferenceUtil.getBoolean(app, R.string.inited, false));
        // A guide launched after the report was sent makes no install request, which is what keeps
        // the report to a single one.
        assertNull(AppRunner.launch(GuideActivity.class).installRequest);
    }

    @Test
    public void guideLogsInWithTheSavedLoginOrOpensLogin() {
        GuideActivity guide = AppRunner.launch(GuideActivity.class);
        // With no saved login yet, the login button leads to the login screen instead of straight
        // to the main screen.
        lastPage(guide).findViewById(R.id.login).performClick();
        assertEquals(LoginActivity.class.getName(), next(guide));

        AppRunner.signUp("13910000010", "secret1");
        guide = AppRunner.launch(GuideActivity.class);
        lastPage(guide).findViewById(R.id.login).performClick();
        assertEquals(MainTestActivity.class.getName(), next(guide));
    }

    @Test
    public void loginSavesTheAccountAndMd5KeyAndOpensMain() {
        AppRunner.signUp("13910000020", "secret1");
        // signUp saved the account and key; clearing them makes the login screen start empty, so
        // only the typed values are sent.
        forgetLogin();
        LoginActivity login = AppRunner.launch(LoginActivity.class);
        login.accountInput.setText("13910000020");
        login.keyInput.setText("secret1");
        login.findViewById(R.id.login).performClick();
        assertEquals(MainTestActivity.class.getName(), next(login));
        assertEquals("13910000020", PreferenceUtil.getString(app, R.string.account, null));
        assertEquals(Md5Util.md5Safe("secret1"), PreferenceUtil.getString(app, R.string.key, null));
    }

    @Test
    public void loginShakesShortInputAndShowsTheRefusal() {
        AppRunner.signUp("13910000021", "secret1");
        LoginActivity login = AppRunner.launch(LoginActivity.class);
        login.accountInput.setText("13910000021");
        // A five-character key is rejected before sending and focus moves to the key input. The
        // next try has a ten-digit account, which moves focus to the account input instead.
        login.keyInput.setText("secre");
        login.findViewById(R.id.login).performClick();
        assertTrue(login.keyInput.hasFocus());
        login.accountInput.setText("1391000002");
        login.keyInput.setText("secret1");
        login.findViewById(R.id.login).performClick();
        assertTrue(login.accountInput.hasFocus());
        // Neither short input reached the server, so no request object was ever created.
        assertNull("nothing sent", login.loginRequest);

        login.accountInput.setText("13910000021");
        login.keyInput.setText("secret2");
        login.findViewById(R.id.login).performClick();
        // The server refuses the wrong key: the screen shows the login_failed text and starts
        // nothing.
        AppRunner.waitUntil("refusal", () -> AppRunner.texts(login).contains(app.getString(R.string.login_failed, 11)));
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void loginFilledWithTheSavedKeySendsItAsSaved() {
        AppRunner.signUp("13910000022", "secret1");
        // The account extra, together with the key saved by signUp, lets the login button submit
        // without anything typed.
        LoginActivity login = AppRunner.launch(LoginActivity.class, new Intent().putExtra("account", "13910000022"));
        login.findViewById(R.id.login).performClick();
        assertEquals(MainTestActivity.class.getName(), next(login));
    }

    @Test
    public void registerAsksForTheCodeAndSavesTheLogin() {
        RegisterActivity register = AppRunner.launch(RegisterActivity.class);
        register.accountInput.setText("139100000");
        register.sendButton.performClick();
        // A nine-digit number is rejected locally with a toast, and the send button stays enabled
        // because no countdown starts.
        assertEquals(app.getString(R.string.register_account_not_cn), ShadowToast.getTextOfLatestToast());
        assertTrue(register.sendEnabled);

        register.accountInput.setText("13910000030");
        register.sendButton.performClick();
        // A valid number starts the code countdown; the text 59s shows that its first tick has
        // run.
        AppRunner.waitUntil("countdown", () -> register.sendButton.getText().toString().equals("59s"));
        register.findViewById(R.id.register).performClick();
        // Registering without a code moves focus to the code input and sends nothing.
        assertTrue(register.codeInput.hasFocus());
        assertNull("nothing sent without a code", register.registerRequest);
        register.codeInput.setText("1234");
        register.keyInput.setText("secret1");
        register.findViewById(R.id.register).performClick();
        assertEquals(MainTestActivity.class.getName(), next(register));
        assertEquals("13910000030", PreferenceUtil.getString(app, R.string.account, null));
        assertEquals(Md5Util.md5Safe("secret1"), PreferenceUtil.getString(app, R.string.key, null));
    }

    @Test
    public void forgetSetsANewPasswordThatLogsIn() {
        AppRunner.signUp("13910000040", "oldpass");
        forgetLogin();
        LoginActivity login = AppRunner.launch(LoginActivity.class);
        login.accountInput.setText("13910000040");
        login.findViewById(R.id.forget).performClick();
        // The forget button starts ForgetActivity; follow opens it from the intent LoginActivity
        // started.
        ForgetActivity forget = (ForgetActivity) AppRunner.follow(login);
        forget.sendView.performClick();
        forget.codeInput.setText("1234");
        forget.keyInput.setText("newpass");
        forget.findViewById(R.id.forget).performClick();
        // A successful reset leads to MainActivity rather than the MainTestActivity that login
        // leads to, and it stores the new password's MD5.
        assertEquals(MainActivity.class.getName(), next(forget));
        assertEquals(Md5Util.md5Safe("newpass"), PreferenceUtil.getString(app, R.string.key, null));

        // The new password then works through the ordinary login form.
        login = AppRunner.launch(LoginActivity.class);
        login.accountInput.setText("13910000040");
        login.keyInput.setText("newpass");
        login.findViewById(R.id.login).performClick();
        assertEquals(MainTestActivity.class.getName(), next(login));
    }

    @Test
    public void forgetShowsTheRefusal() {
        ForgetActivity forget = AppRunner.launch(ForgetActivity.class, new Intent().putExtra("account", "13910000049"));
        forget.codeInput.setText("1234");
        forget.keyInput.setText("newpass");
        forget.findViewById(R.id.forget).performClick();
        AppRunner.waitUntil("refusal", () -> AppRunner.texts(forget).contains(app.getString(R.string.forget_failed, 10)));
        // On refusal the reset screen stays open so the user can try again.
        assertFalse(forget.isFinishing());
    }

    private static View lastPage(GuideActivity guide) {
        // Jumps to the third page without animation; the short settle lets the pager lay the page
        // out before its view is read.
        guide.viewPager.setCurrentItem(2, false);
        AppRunner.settle(50);
        return guide.pages.get(2);
    }

    /** The screen `from` opens next (the permission request it may start first is passed over). */
    private static String next(Activity from) {
        Intent intent = AppRunner.started(from);
        // Each recursion takes one more started intent, so any run of intents without a component
        // is skipped until one names an activity.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : next(from);
    }

    private void forgetLogin() {
        // Overwrites the account and key with null, so the next login screen has no saved login to
        // use.
        PreferenceUtil.putString(app, R.string.account, null);
        PreferenceUtil.putString(app, R.string.key, null);
    }
}
