/*
 * Drives the app's home screens, feeding screen, settings screen, web pages and update check under
 * Robolectric, against a server reached over HTTP. Each test signs up a fresh phone number through
 * AppRunner, seeds babies and answer counts with server calls, launches a screen, then clicks
 * views, posts bus events or waits for texts to appear. The helpers click either by view id, which
 * returns the intent of the next started activity, or by visible text, which walks up to a
 * clickable ancestor. Screens stay subscribed to the shared RxBus, so the bus instance is dropped
 * around every test to keep one test's events away from another test's screens.
 */
package io.zenrozo.lr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.update.UpdateChecker;
import app.util.DeviceInfo;
import app.util.Md5Util;
import app.util.PreferenceUtil;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.browser.X5BrowserActivity;
import io.zenrozo.lr.activity.AnimalActivity;
import io.zenrozo.lr.activity.BabyActivity;
import io.zenrozo.lr.activity.BabyManagerActivity;
import io.zenrozo.lr.activity.BuyNewActivity;
import io.zenrozo.lr.activity.GiftListActivity;
import io.zenrozo.lr.activity.LRListActivity;
import io.zenrozo.lr.activity.LoginActivity;
import io.zenrozo.lr.activity.MainActivity;
import io.zenrozo.lr.activity.MainTestActivity;
import io.zenrozo.lr.activity.MoreActivity;
import io.zenrozo.lr.activity.PracticeActivity;
import io.zenrozo.lr.activity.PrepareTestActivity;
import io.zenrozo.lr.activity.PrizeHistoryActivity;
import io.zenrozo.lr.activity.SingleListActivity;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.Item;

/** The home screens, feeding, more, web pages and the update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Milliseconds in one hour, used to place feeding times just inside and just outside a 24-hour
     * window.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Runs both before and after every test, so no subscriber from another test can be reached
     * through the default instance field, whichever order the tests run in.
     */
    @Before
    @After
    public void dropStaleSubscribers() {
        // screens of other tests stay subscribed to the shared bus
        RxBus.mDefaultInstance = null;
    }

    /** Calls the stand-in server as another device would (adding babies, answering questions). */
    private static String server(String path) {
        // Opens the connection, reads the whole body and decodes it as UTF-8; try-with-resources
        // closes the stream on success and on failure.
        try (InputStream in = new URL("https://api.service.example:8080" + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            // Rethrows as unchecked, so a failing request fails the calling test immediately and
            // the helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Adds a baby to the signed-up phone that has answered `answered` right-brain questions. */
    private static Baby addBaby(String phone, String name, int answered) {
        // The key is the MD5 of the same password every test signs up with, so these calls act as
        // the phone signed up by AppRunner.
        String auth = "a=" + phone + "&k=" + Md5Util.md5Safe("123456");
        // Pulls the uuid out of the JSON reply with a regex; if the reply has no uuid field,
        // replaceAll leaves the whole body unchanged and later calls use it as the uuid.
        String uuid = server("/lr/baby?action=add&" + auth + "&name=" + name + "&birthday=2015/1/1&sex=0")
                .replaceAll(".*\"uuid\":\"([^\"]+)\".*", "$1");
        // Stores the answer count as the baby's produced asset. The tests then expect a tenth of
        // it, rounded down, as hamburgers: 25 gives 2, 30 gives 3, 5 gives 0.
        server("/lr/baby?action=lr_asset&" + auth + "&uuid=" + uuid + "&type=produce&value=" + answered);
        // Only uuid and name are filled in, which is all the tests compare or post on the bus.
        Baby baby = new Baby();
        baby.uuid = uuid;
        baby.name = name;
        return baby;
    }

    private static List<String> texts(Activity activity) {
        return AppRunner.texts(activity);
    }

    private static void waitFor(Activity activity, String text) {
        // Polls until the activity shows exactly this text; the text doubles as the label
        // AppRunner reports if the wait ends without it.
        AppRunner.waitUntil(text, () -> texts(activity).contains(text));
    }

    private static Intent click(Activity activity, int id) {
        // Clicks through the view's own listener, then lets queued work run before reading what
        // was started.
        activity.findViewById(id).performClick();
        AppRunner.settle(20);
        // Pops the next started intent, so two clicks on the same entry return two different
        // intents; returns null when the click started nothing.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the view showing `text` (or its nearest ancestor that takes clicks), as a finger would. */
    private static void clickText(Activity activity, String text) {
        // Searches the whole window from the decor view, so texts in dialogs attached to this
        // window are found too.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The walk up the parents assumes some ancestor takes clicks; rows and dialog buttons
        // often put the listener on a container rather than on the TextView.
        view.performClick();
        AppRunner.settle(20);
    }

    private static View find(View view, String text) {
        // Matches the full text exactly, not a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        // Children are searched from last to first, so when several views show the same text, the
        // one drawn on top wins.
        for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String started(Intent intent) {
        // Throws if the intent is null or has no component, which fails the test when a click
        // opened nothing.
        return intent.getComponent().getClassName();
    }

    @Test
    public void homeShowsTheFirstBabyAndOpensEveryScreen() {
        // Each test uses its own phone number, so server data seeded by one test never reaches
        // another.
        AppRunner.signUp("13911000001", "123456");
        addBaby("13911000001", "Tom", 25);
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        waitFor(home, "狮子和大象都饿了！");
        assertTrue(texts(home).containsAll(Arrays.asList("Tom", "汉堡 × 2", "小狮子", "0 颗星", "小象")));
        assertEquals("Tom", ((Baby) PreferenceUtil.getObject(home, R.string.current_baby)).getName());

        // the first entry ever is a practice
        assertEquals(PracticeActivity.class.getName(), started(click(home, R.id.main_l1)));
        Intent l1 = click(home, R.id.main_l1);
        assertEquals(PrepareTestActivity.class.getName(), started(l1));
        assertEquals(Item.L1, l1.getSerializableExtra("item"));
        assertEquals(Item.L3, click(home, R.id.main_l3).getSerializableExtra("item"));
        // The boolean extra is true for a test and false for a practice; each default is the
        // opposite of the expected value, so a missing extra fails.
        assertTrue(click(home, R.id.main_l2).getBooleanExtra("flag_test_true_practice_false", false));
        assertFalse(click(home, R.id.main_r1).getBooleanExtra("flag_test_true_practice_false", true));
        assertEquals(SingleListActivity.class.getName(), started(click(home, R.id.main_r2)));
        assertEquals(LRListActivity.class.getName(), started(click(home, R.id.main_r3)));
        assertEquals(MoreActivity.class.getName(), started(click(home, R.id.more)));
        assertEquals(BabyActivity.class.getName(), started(click(home, R.id.icon)));
        clickText(home, "去喂养");
        // The feeding button lives in a view found by text, and its started activity is read
        // separately because clickText returns nothing.
        assertEquals(AnimalActivity.class.getName(), started(Shadows.shadowOf(home).getNextStartedActivity()));

        // The first back press only shows a hint and keeps the screen open; a second press
        // finishes it.
        home.onBackPressed();
        waitFor(home, "再按一次退出！");
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeFollowsTheBus() {
        AppRunner.signUp("13911000002", "123456");
        Baby tom = addBaby("13911000002", "Tom", 5);
        Baby amy = addBaby("13911000002", "Amy", 0);
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        waitFor(home, "汉堡 × 0");
        // With 5 answers there are no hamburgers, and lionState 1 stands for the hungry lion.
        assertEquals(1, home.lionState); // hungry

        // no hamburger yet: feeding sends the child to answer questions
        home.findViewById(R.id.hamburger).performClick();
        // AppRunner.follow starts the activity the home screen just launched, so the feeding
        // screen runs alongside home.
        AnimalActivity animal = (AnimalActivity) AppRunner.follow(home);
        animal.findViewById(R.id.go).performClick();
        waitFor(animal, "汉堡不够了！");
        clickText(animal, "去答题");
        assertTrue(animal.isFinishing());

        // a finished test posts its left/right counts: 3 + 7 answers make the sixth to fifteenth asset
        RxBus.get().post(new EventType<>("commit", 300007));
        // 5 seeded plus 10 posted makes 15 assets, which the home screen shows as one hamburger.
        waitFor(home, "汉堡 × 1");
        waitFor(home, "狮子和大象都饿了！");

        // A switch event carries the Baby to show; the application's current baby must follow the
        // home screen.
        RxBus.get().post(new EventType<>("switch", amy));
        waitFor(home, "Amy");
        assertEquals(amy.uuid, LRApplication.getInstance().currentBaby.getUuid());

        // the current baby deleted in the baby manager: the other one is shown
        BabyManagerActivity manager = AppRunner.launch(BabyManagerActivity.class);
        // Waits until the manager has loaded both babies before touching rows.
        AppRunner.waitUntil("babies", () -> ((RecyclerView) manager.findViewById(R.id.recycler)).getAdapter().getItemCount() == 2);
        // The server's order of babies is not fixed, so Amy's row index is looked up.
        int amyAt = manager.babies.get(0).getUuid().equals(amy.uuid) ? 0 : 1;
        RecyclerView rows = manager.findViewById(R.id.recycler);
        rows.findViewHolderForAdapterPosition(amyAt).itemView.findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation through a snackbar action, which exists only after the
        // snackbar is shown.
        AppRunner.waitUntil("confirm", () -> manager.findViewById(android.support.design.R.id.snackbar_action) != null);
        manager.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Deleting the current baby makes home fall back to the remaining one, Tom.
        AppRunner.waitUntil("Tom again", () -> tom.uuid.equals(home.currentBaby.getUuid()));
        waitFor(home, "Tom");

        // An exit event on the bus finishes the home screen without any back press.
        RxBus.get().post(new EventType<>("exit", "exit"));
        AppRunner.settle(20);
        assertTrue(home.isFinishing());
    }

    @Test
    public void olderHomeShowsTheBabyAndOpensItsScreens() {
        AppRunner.signUp("13911000003", "123456");
        addBaby("13911000003", "Ann", 12);
        MainActivity home = AppRunner.launch(MainActivity.class);
        waitFor(home, "狮子和大象都饿了！");
        assertTrue(texts(home).contains("Ann"));

        // The older home maps practice to main_r3: the first click opens practice, the second the
        // list screen.
        assertEquals(PracticeActivity.class.getName(), started(click(home, R.id.main_r3)));
        assertEquals(LRListActivity.class.getName(), started(click(home, R.id.main_r3)));
        assertEquals(Item.L1, click(home, R.id.main_l1).getSerializableExtra("item"));
        assertEquals(MoreActivity.class.getName(), started(click(home, R.id.more)));
        assertEquals(BabyActivity.class.getName(), started(click(home, R.id.currentContainer)));
        clickText(home, "去喂养");
        assertEquals(AnimalActivity.class.getName(), started(Shadows.shadowOf(home).getNextStartedActivity()));

        // A commit of 10 goes through the same bus path as on the newer home, and the hungry
        // banner must stay.
        RxBus.get().post(new EventType<>("commit", 10));
        waitFor(home, "狮子和大象都饿了！");
        // the last baby deleted in the baby manager
        RxBus.get().post(new EventType<Baby>("delete", null));
        AppRunner.settle(20);
        assertEquals(View.GONE, home.currentContainer.getVisibility());
        home.onBackPressed();
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void feedingByTapAndByDragSpendsHamburgers() {
        AppRunner.signUp("13911000004", "123456");
        addBaby("13911000004", "Leo", 30);
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        // 30 seeded answers give 3 hamburgers.
        waitFor(home, "汉堡 × 3");
        home.findViewById(R.id.lion).performClick();
        AnimalActivity animal = (AnimalActivity) AppRunner.follow(home);
        assertTrue(texts(animal).containsAll(Arrays.asList("狮子：小狮子", "汉堡 × 3", "0/10")));

        // tap: the lion eats
        animal.findViewById(R.id.go).performClick();
        waitFor(animal, "1/10");
        assertTrue(texts(animal).contains("汉堡 × 2"));
        // One feed in a ten-feed level gives 1/10 and half a star.
        assertEquals(0.5f, animal.starRating.getRating(), 0f);
        waitFor(home, "汉堡 × 2");
        // The home screen sees the feeding through the shared current baby, whose state becomes 2
        // after the lion eats.
        assertEquals(2, home.currentBaby.getState());
        assertEquals(0, home.lionState); // eating, no longer hungry

        // the lion is full
        animal.hamburger.performClick();
        waitFor(animal, "狮子已经吃饱了！");
        clickText(animal, "去喂大象");
        assertTrue(texts(animal).contains("大象：小象"));

        // drag the hamburger up to the elephant
        float up = DeviceInfo.getScreenHeight(animal) * 0.3f;
        long now = SystemClock.uptimeMillis();
        animal.hamburger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        animal.hamburger.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400 - up, 0));
        animal.hamburger.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 400 - up, 0));
        waitFor(animal, "汉堡 × 1");
        // The dragging flag stays set after the up event, which shows the gesture was taken as a
        // drag rather than a tap.
        assertTrue(animal.dragging);
        assertTrue(texts(animal).contains("1/10"));
        // State 3 follows the hungry-state table tested at the end: both animals fed.
        assertEquals(3, home.currentBaby.getState());

        // After one drag feed the elephant is full too, so a tap is refused.
        animal.findViewById(R.id.go).performClick();
        waitFor(animal, "大象已经吃饱了！");
    }

    @Test
    public void moreShowsTheAccountAndDoesItsWork() {
        AppRunner.signUp("13911000005", "123456");
        List<EventType> posted = new ArrayList<>();
        // Subscribes before the screen opens, so every event the screen posts is recorded in
        // order.
        RxBus.get().toObservable(EventType.class).subscribe(posted::add);
        MoreActivity more = AppRunner.launch(MoreActivity.class);
        // A new account shows its phone number, the app version and the not-yet-member text.
        assertTrue(texts(more).containsAll(Arrays.asList("13911000005", "1.0", "未开通")));
        // Setting the expiry time alone changes nothing on screen; the vip event makes the screen
        // read it again.
        LRApplication.getInstance().vipExpireTime = 1893456000000L; // 2030-01-01 UTC
        RxBus.get().post(new EventType<>("vip", "vip"));
        AppRunner.settle(20);
        assertTrue(texts(more).toString(), texts(more).contains("2030-01-01 到期"));

        click(more, R.id.music);
        assertFalse(PreferenceUtil.getBoolean(more, R.string.music, true));
        click(more, R.id.help_image);
        assertFalse(PreferenceUtil.getBoolean(more, R.string.help_image, true));
        // The first event is the test's own vip post; the music and help-image toggles post close
        // and hide.
        assertEquals(Arrays.asList("vip", "close", "hide"), tags(posted));

        click(more, R.id.share);
        waitFor(more, "发送给好友");
        clickText(more, "发送给好友");
        ClipboardManager clipboard = (ClipboardManager) more.getSystemService(Context.CLIPBOARD_SERVICE);
        // Sending to a friend copies the account number to the clipboard.
        assertEquals("13911000005", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(more, R.id.share);
        clickText(more, "分享到朋友圈");
        // Sharing to the feed goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(more).getNextStartedActivity().getAction());
        String[] opens = {BuyNewActivity.class.getName(), BabyManagerActivity.class.getName(),
                GiftListActivity.class.getName(), PrizeHistoryActivity.class.getName(), PracticeActivity.class.getName()};
        // Paired by index with opens; both arrays must stay the same length and order.
        int[] entries = {R.id.vip, R.id.baby, R.id.gift, R.id.prize, R.id.practice};
        for (int i = 0; i < entries.length; i++) assertEquals(opens[i], started(click(more, entries[i])));

        // manual update check, this version is the newest
        more.findViewById(R.id.version).performClick();
        // The toast comes after a server round trip, so it is polled for rather than read once.
        AppRunner.waitUntil("update toast", () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // double tap on the copyright switches the picture server
        more.findViewById(R.id.copyright).performClick();
        more.findViewById(R.id.copyright).performClick();
        // A single tap would not switch; two taps change the base URL used to build picture
        // addresses.
        assertEquals("http://v.vendor.example/a.png", ApiUrls.withBaseUrl("a.png"));

        more.findViewById(R.id.exit_login).performClick();
        AppRunner.settle(20);
        // Logging out clears the stored account and key and resets the expiry time to -1.
        assertEquals("", AbilityCalculator.getAccount(more));
        assertEquals("", AbilityCalculator.getKey(more));
        assertEquals(-1, LRApplication.getInstance().vipExpireTime);
        // Index 3 follows the three events checked earlier in this test.
        assertEquals("exit", tags(posted).get(3));
        assertEquals(LoginActivity.class.getName(), started(Shadows.shadowOf(more).getNextStartedActivity()));
        assertTrue(more.isFinishing());
    }

    private static List<String> tags(List<EventType> events) {
        List<String> tags = new ArrayList<>();
        for (EventType event : events) tags.add(event.getTag());
        return tags;
    }

    @Test
    public void webPagesFromMore() throws Exception {
        MoreActivity more = AppRunner.launch(MoreActivity.class);
        // Each entry is paired with the page at the same index.
        int[] entries = {R.id.help, R.id.about, R.id.contact};
        String[] pages = {"file:///android_asset/help/help.html", "file:///android_asset/help/privacy.html",
                "http://www.vendor.example/contact.html"};
        for (int i = 0; i < entries.length; i++) {
            more.findViewById(entries[i]).performClick();
            X5BrowserActivity browser = (X5BrowserActivity) AppRunner.follow(more);
            // The URL is read from the web view's shadow, so no page is really rendered.
            assertEquals(pages[i], Shadows.shadowOf(browser.webView.getView()).getLastLoadedUrl());
            browser.findViewById(R.id.back).performClick();
            assertTrue(browser.isFinishing());
        }
        // Opening the assets throws if the local pages are missing.
        more.getAssets().open("help/help.html").close();
        more.getAssets().open("help/privacy.html").close();
        // The contact page must also be served by the server, not only requested.
        assertTrue(server("/contact.html").contains("<html>"));
    }

    @Test
    public void updateCheckOffersANewerVersion() {
        // the installed version is older than the server's newest
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("io.zenrozo.lr").versionCode = 0;
        LoginActivity login = AppRunner.launch(LoginActivity.class);
        waitFor(login, "下载更新");
        assertTrue(texts(login).contains("发现新版本 1.0"));
        clickText(login, "下载更新");
        Intent download = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download link goes to the server's download path with a channel parameter.
        assertTrue(download.getDataString().startsWith("https://api.service.example:8080/lr/download?channel="));

        // Checking against a path that returns no update data must end in the failure toast rather
        // than a crash.
        UpdateChecker.checkUpdate(login, "https://api.service.example:8080/lr/none", false, true);
        AppRunner.waitUntil("failure toast", () -> "检查更新失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void levelsStarsAndProgressFromTheScore() {
        Context context = RuntimeEnvironment.getApplication();
        // A lion feed is worth 1,000,000 and an elephant feed 10, so one score holds both counts.
        int lion = 1000000, elephant = 10; // one feed each
        assertEquals("小狮子", AbilityCalculator.lionLevel(context, 9 * lion));
        // The lion level depends only on the lion count: 10 lion feeds reach the second level
        // whatever the elephant count.
        assertEquals("少年狮子", AbilityCalculator.lionLevel(context, 10 * lion + 9 * elephant));
        assertEquals("狮子王", AbilityCalculator.lionLevel(context, 70 * lion));
        assertEquals("勇敢大象", AbilityCalculator.elephantLevel(context, 9 * lion + 25 * elephant));
        assertEquals(2.5f, AbilityCalculator.elephantStars(9 * lion + 25 * elephant), 0f);
        // Stars are half the feeds within the current ten: 19 feeds leave 9, which is 4.5 stars,
        // and 20 leave 0.
        assertEquals(4.5f, AbilityCalculator.lionStars(19 * lion), 0f);
        assertEquals(0f, AbilityCalculator.lionStars(20 * lion + 9 * elephant), 0f);
        // 13 lion feeds leave 3 in the current ten; 25 elephant feeds leave 5.
        assertEquals("3/10", AbilityCalculator.lionProgressText(13 * lion + 25 * elephant));
        assertEquals("5/10", AbilityCalculator.elephantProgressText(13 * lion + 25 * elephant));
        assertEquals(10, AbilityCalculator.calculate(300007));
    }

    @Test
    public void homeWithoutABabyAsksForOne() {
        AppRunner.signUp("13911000007", "123456");
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        // Nothing new appears to wait for, so the test waits a fixed time for loading to finish.
        AppRunner.settle(300);
        assertTrue(texts(home).contains("添加宝贝"));
        home.findViewById(R.id.lion).performClick();
        waitFor(home, "当前没有添加宝贝！");
        home.findViewById(R.id.main_l1).performClick();
        // peekNextStartedActivity leaves the intent queued, so polling does not consume the one
        // read next.
        AppRunner.waitUntil("baby screen", () -> Shadows.shadowOf(home).peekNextStartedActivity().getComponent() != null);
        assertEquals(BabyActivity.class.getName(), started(Shadows.shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void hungryStateFromTheLastFeedings() {
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        MainActivity older = AppRunner.launch(MainActivity.class);
        long now = System.currentTimeMillis();
        // 23 hours ago counts as fed and 25 hours ago as hungry; -1 stands for never fed.
        String fed = "" + (now - 23 * HOUR), hungry = "" + (now - 25 * HOUR);
        // Each case gives the lion's time, the elephant's time and the expected state: 0 when
        // neither animal counts as fed, 1 when only the elephant does, 2 when only the lion does,
        // 3 when both do.
        String[][] cases = {{hungry, "-1", "0"}, {hungry, fed, "1"}, {fed, hungry, "2"}, {fed, fed, "3"}};
        for (String[] c : cases) {
            // Both home screens must compute the same state from the same times.
            assertEquals(Integer.parseInt(c[2]), home.computeState(c[0], c[1]));
            assertEquals(Integer.parseInt(c[2]), older.computeState(c[0], c[1]));
        }
    }
}
