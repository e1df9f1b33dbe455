/*
 * Test helper that drives the app under Robolectric. It starts StubServer, builds activities,
 * registers accounts and babies through direct HTTP calls, swaps Volley's queue to script network
 * answers, and advances both wall-clock time and the main looper so background threads and posted
 * tasks finish. The calls fit in order: signUp and addBaby prepare data, launch opens a screen,
 * started or follow show where it went, waitUntil or settle let work finish, and texts reads the
 * window.
 */
package io.zenrozo.lr;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util.Md5Util;
import app.util.PreferenceUtil;
import io.zenrozo.base.util.VolleySingleton;
import stubserver.StubServer;

/**
 * Does the host's part for the tests and the start: brings up the stand-in server, launches activities as the
 * launcher does, follows the activities they start, and lets the main looper and the server answer.
 */
public final class AppRunner {

    private AppRunner() {
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent());
    }

    /**
     * StubServer.start runs on every launch, including through follow. Every media source reports
     * 1000 ms with no preparation delay. The class name is set on the intent so follow can read it
     * back, and setup takes the activity through to resume.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        T activity = Robolectric.buildActivity(type, intent.setClassName("io.zenrozo.lr", type.getName())).setup().get();
        settle(50);
        return activity;
    }

    /** Registers a new account on the server and saves its login as the app does after a log-in. */
    public static void signUp(String phone, String password) {
        StubServer.start();
        // The same derived key goes to the server and into preferences, so the app's saved login
        // matches the account.
        String key = Md5Util.md5Safe(password);
        try (InputStream in = new URL("https://api.service.example:8080/lr/user?action=register&a=" + phone + "&p=" + key
                + "&d=test&c=1234&ch=test&sys=test&v=1").openStream()) {
            // Reading the whole body makes the request finish before preferences are written. A
            // failure stops the test as an IllegalStateException.
            in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceUtil.putString(RuntimeEnvironment.getApplication(), R.string.account, phone);
        PreferenceUtil.putString(RuntimeEnvironment.getApplication(), R.string.key, key);
    }

    /** Adds a baby (born 2020/1/1) to the signed-up account on the server and saves it as the current baby. */
    public static io.zenrozo.lr.model.Baby addBaby(String phone, String password) {
        // This does not start the server, so it must follow signUp or launch with the same phone
        // and password.
        try (InputStream in = new URL("https://api.service.example:8080/lr/baby?action=add&a=" + phone + "&k="
                + Md5Util.md5Safe(password) + "&name=Tom&birthday=2020/1/1&sex=1").openStream()) {
            io.zenrozo.lr.model.Baby baby = app.api.ResultParser.parseBaby(new String(in.readAllBytes(), "UTF-8")).getData();
            PreferenceUtil.putObject(RuntimeEnvironment.getApplication(), R.string.current_baby, baby);
            // Also set in memory, so running code sees the baby without reloading preferences;
            // this needs the application to be created already.
            io.zenrozo.lr.base.LRApplication.getInstance().currentBaby = baby;
            return baby;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs action with every Volley request answered with body, or failing as with no network when body is null,
     * then puts the network back.
     */
    public static void answering(String body, Runnable action) {
        VolleySingleton volley = VolleySingleton.getInstance(RuntimeEnvironment.getApplication());
        RequestQueue network = volley.mRequestQueue;
        // NoCache sends every request to this stack, which answers 200 with body and no headers,
        // or throws when body is null.
        volley.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                if (body == null) throw new IOException("network down");
                return new HttpResponse(200, Collections.emptyList(), body.getBytes(StandardCharsets.UTF_8));
            }
        }));
        volley.mRequestQueue.start();
        try {
            action.run();
        } finally {
            // Runs even if action throws, restoring the real queue. Requests still pending are not
            // answered after this, so action must wait for its answers itself.
            volley.mRequestQueue.stop();
            volley.mRequestQueue = network;
        }
    }

    /** Waits until `from` starts an activity and returns the intent it gave (not launched). */
    public static Intent started(Activity from) {
        // peek leaves the intent in place and get removes it, so each started intent is returned
        // only once.
        waitUntil("an activity started", () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** The activity that `from` started last, launched with the intent it gave; null if it started none. */
    public static Activity follow(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // Launched with the same intent, so its extras reach the new activity.
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and real time, for the server and timers) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Ten seconds of wall-clock time. The condition is checked before the first settle, so a
        // condition already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            settle(20);
        }
    }

    /** Lets `millis` pass, in real and in looper time. */
    public static void settle(long millis) {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // Steps of 10 ms: sleeping lets server and Volley threads run, and idleFor runs looper
        // tasks due in that step. settle(50) takes five steps; settle(15) takes two.
        for (long waited = 0; waited < millis; waited += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            looper.idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // Runs tasks that are due now.
        looper.idle();
    }

    /** The texts shown in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; buttons and edit fields are TextViews, so their texts count
        // too, in view-tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
