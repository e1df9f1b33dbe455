/*
 * Robolectric tests drive the baby screens end to end (the chooser list, the manager list and the
 * add, modify or detail form) and check both the views and what the server stores. Each test signs
 * up its own phone number through AppRunner and seeds babies over plain HTTP with get and
 * addOnServer, so no two tests share server data. Screens are opened with AppRunner.launch or
 * follow, and asynchronous loads are awaited with waitUntil and settle before any row is read.
 * pickBirthday and pickPhoto script the dialogs and result intents a user would go through. The
 * current baby is checked in three places: preferences, LRApplication and the home screen's name.
 */
package io.zenrozo.lr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.api.ApiUrls;
import app.api.ResultParser;
import app.util.Md5Util;
import app.util.PreferenceUtil;
import io.reactivex.disposables.Disposable;
import io.zenrozo.base.fragment.DatePickerDialogFragment;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.widget.EmptyView;
import io.zenrozo.lr.activity.BabyActivity;
import io.zenrozo.lr.activity.BabyAddActivity;
import io.zenrozo.lr.activity.BabyManagerActivity;
import io.zenrozo.lr.activity.MainTestActivity;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;

/** Choose, manage, add or modify babies. */
@RunWith(RobolectricTestRunner.class)
public class BabyJobsTest {
    /**
     * Shared sign-up password. Its Md5Util.md5Safe digest is the k parameter of every direct
     * request and the key extra the screens pass on, so every helper must build its requests from
     * this same value.
     */
    static final String PASSWORD = "123456";

    /**
     * Runs before each test because Robolectric builds a fresh application every time, while the
     * FileProvider roots cached earlier still point at an earlier files directory that pickPhoto's
     * content URIs would resolve against.
     */
    @Before
    public void clearFileProviderCache() throws Exception {
        // FileProvider keeps its roots in a static cache that would outlive this test's app
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible before reading it and get(null)
        // with no instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Signs phone up with babies 大宝 (boy, current) and 小宝 (girl) on the server. */
    static Baby[] twoBabies(String phone) {
        // Sign-up must come first, because the add calls use this phone and key and the server
        // refuses an unknown account, as babyListErrorRetriesOnTapAndAddOpensTheForm shows.
        AppRunner.signUp(phone, PASSWORD);
        // Sex 0 is the boy and 1 the girl; modifyBabyEverywhereAndShowDetail confirms this, since
        // choosing the boy button stores 0 and shows 男. The returned array keeps this seeding
        // order.
        Baby[] babies = {addOnServer(phone, "大宝", "2018/3/4", 0), addOnServer(phone, "小宝", "2020/11/25", 1)};
        // Only the local preference is written here. Screens launched afterwards read it and mark
        // the first baby as current.
        PreferenceUtil.putObject(RuntimeEnvironment.getApplication(), R.string.current_baby, babies[0]);
        return babies;
    }

    static Baby addOnServer(String phone, String name, String birthday, int sex) {
        // Calls the add action directly and parses the answer with the app's own ResultParser, so
        // the returned Baby carries the uuid the server assigned. The birthday goes in the
        // server's y/m/d form without leading zeros.
        return ResultParser.parseBaby(get("add&a=" + phone + "&k=" + Md5Util.md5Safe(PASSWORD) + "&name=" + name
                + "&birthday=" + birthday + "&sex=" + sex)).getData();
    }

    static List<Baby> listOnServer(String phone) {
        // Reads the account's babies straight from the server and skips every screen, so
        // assertions see what was really stored, in the server's order: a newly added baby comes
        // after the seeded ones.
        return ResultParser.parseBabyList(get("list&a=" + phone + "&k=" + Md5Util.md5Safe(PASSWORD))).getData();
    }

    static String get(String action) {
        // Appends action to the baby endpoint's action parameter, so action holds the action name
        // followed by its own &-joined parameters; for example get("list&a=P&k=K") asks for action
        // list with a=P and k=K.
        return new String(read("https://api.service.example:8080/lr/baby?action=" + action), StandardCharsets.UTF_8);
    }

    static byte[] read(String url) {
        // Blocking read of the whole response body; any IOException becomes an
        // IllegalStateException so the test fails at once.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String rowText(RecyclerView recycler, int position, int id) {
        // Settles first so the adapter has laid out its rows. findViewHolderForAdapterPosition
        // returns null for a row that is not laid out, and that null would surface here as a
        // NullPointerException.
        AppRunner.settle(50);
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static void clickRow(Activity activity, int position, int id) {
        // An id of 0 clicks the whole row, which is how the chooser picks a baby. Any other id
        // clicks that child, such as the manager's modify, report or delete button.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        AppRunner.settle(50);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
        // Settling after the click lets its work and any started activity be recorded before the
        // caller follows or asserts.
        AppRunner.settle(50);
    }

    /** Opens the birthday picker, checks the date it opens at (month 1-12), picks another and answers OK. */
    static void pickBirthday(BabyAddActivity form, int[] shown, int year, int month, int day) {
        form.findViewById(R.id.birthday_container).performClick();
        AppRunner.settle(50);
        // The dialog fragment is looked up by its tag only after settling, because its transaction
        // commits asynchronously.
        DatePickerDialogFragment picker = (DatePickerDialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("DatePickerDialogFragment");
        DatePicker datePicker = picker.getView().findViewById(R.id.date_picker);
        // DatePicker months run from 0 to 11, so getMonth() + 1 gives the 1-12 form used by shown;
        // a new baby's picker reads {year - 4, 1, 1}.
        assertArrayEquals(shown, new int[]{datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()});
        // The reverse shift: month 12 goes in as 11 and month 1 as 0.
        datePicker.updateDate(year, month - 1, day);
        picker.getView().findViewById(R.id.ok).performClick();
        AppRunner.settle(50);
    }

    /** Picks a photo through the picker dialog: the camera (or album) answers with a picture and the crop screen crops it. */
    static void pickPhoto(BabyAddActivity form, boolean camera) throws Exception {
        ShadowActivity host = Shadows.shadowOf(form);
        // Robolectric's package manager resolves no activity unless told to, so a handler for the
        // capture action is registered before the camera choice is made.
        if (camera) {
            ResolveInfo cameraApp = new ResolveInfo();
            cameraApp.activityInfo = new ActivityInfo();
            cameraApp.activityInfo.packageName = "com.example.camera";
            cameraApp.activityInfo.name = "com.example.camera.Camera";
            Shadows.shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        }
        // Opens the photo source dialog; settling lets it show before its camera or album entry is
        // clicked.
        form.findViewById(R.id.icon_container).performClick();
        AppRunner.settle(50);
        form.findViewById(camera ? R.id.tv_open_camera : R.id.tv_open_album).performClick();
        AppRunner.settle(50);
        if (camera) {
            // The camera path first asks for a runtime permission. The test grants it in the
            // shadow application and delivers the result by hand; the all-zero results array is
            // PERMISSION_GRANTED for every entry.
            ShadowActivity.PermissionsRequest asked = host.getLastRequestedPermission();
            Shadows.shadowOf(form.getApplication()).grantPermissions(asked.requestedPermissions);
            form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            // The capture activity is started only after the grant, and its EXTRA_OUTPUT URI is
            // where the camera would write.
            ShadowActivity.IntentForResult capture = host.getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            Uri picked = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Fills that URI with a solid green JPEG, as a camera would, then answers RESULT_OK
            // with no data, as capture with EXTRA_OUTPUT does.
            writePicture(form.getContentResolver().openOutputStream(picked), 0xff00ff00);
            host.receiveResult(capture.intent, Activity.RESULT_OK, null);
        } else {
            // The album path starts a GET_CONTENT request, and the answer's data is a file URI to
            // a red JPEG in the app's files directory.
            ShadowActivity.IntentForResult album = host.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
            File file = new File(form.getFilesDir(), "album.jpg");
            writePicture(Files.newOutputStream(file.toPath()), 0xffff0000);
            host.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        // Either source must lead to the crop activity, started for a result with the picked image
        // as data and the target URI in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult crop = host.getNextStartedActivityForResult();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Crops by copying the input to the target unchanged, so the photo the form later uploads
        // holds exactly the picked bytes.
        try (InputStream in = form.getContentResolver().openInputStream(crop.intent.getData());
             OutputStream out = form.getContentResolver().openOutputStream(cropped)) {
            in.transferTo(out);
        }
        host.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // The rounded drawable in the photo view shows that the form accepted the cropped result.
        assertTrue(form.photoView.getDrawable() instanceof ui.drawable.RoundedBitmapDrawable);
    }

    static void writePicture(OutputStream out, int color) throws Exception {
        // Writes an 800 by 600 single-colour JPEG at quality 90, then closes the stream; callers
        // rely on this because they pass streams still open.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    static void assertShakes(BabyAddActivity form, View field) {
        // Clicks OK while the field is invalid. After 100 ms of clock the shake must have moved
        // the field sideways, and the further 500 ms lets the shake end so the next check starts
        // from rest. This works only with the choreographer paused, as in
        // emptyNameOrBirthdayShakesAndRefusalToasts.
        form.findViewById(R.id.ok).performClick();
        AppRunner.settle(100);
        assertNotEquals(0f, field.getTranslationX(), 0f);
        AppRunner.settle(500);
    }

    /**
     * Seeds two babies, opens the chooser from the home icon, checks the rows and chooses the
     * second baby.
     */
    @Test
    public void chooseBabySwitchesTheHomeScreen() {
        Baby[] babies = twoBabies("13912000001");
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        home.findViewById(R.id.icon).performClick();
        // The chooser loads its list from the server asynchronously, hence waiting on
        // babies.size() before reading rows.
        BabyActivity list = (BabyActivity) AppRunner.follow(home);
        AppRunner.waitUntil("the list", () -> list.babies.size() == 2);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // The chooser's description is the birthday in 年/月/日 form, without leading zeros.
        assertEquals("2018 年 3 月 4 日", rowText(recycler, 0, R.id.description));
        assertEquals(list.getString(R.string.baby_current), rowText(recycler, 0, R.id.current));
        // Only the current baby's row shows the current marker; every other row shows an empty
        // string.
        assertEquals("", rowText(recycler, 1, R.id.current));
        // Choosing a row finishes the chooser, and the choice must reach preferences, the home
        // screen's name and LRApplication.currentBaby.
        clickRow(list, 1, 0);
        assertTrue(list.isFinishing());
        assertEquals(babies[1].getUuid(), ((Baby) PreferenceUtil.getObject(home, R.string.current_baby)).getUuid());
        assertEquals("小宝", home.currentBabyNameText.getText().toString());
        assertEquals(babies[1].getUuid(), LRApplication.getInstance().currentBaby.getUuid());
    }

    /**
     * Starts the chooser for an account the server does not yet know, then checks that tapping the
     * error view reloads and that the add button passes on the account and key.
     */
    @Test
    public void babyListErrorRetriesOnTapAndAddOpensTheForm() {
        String phone = "13912000002";
        Baby current = new Baby();
        current.uuid = "none";
        String key = Md5Util.md5Safe(PASSWORD);
        // The chooser is launched directly with the extras it reads: account, key and a current
        // baby.
        Intent intent = new Intent().putExtra("account", phone).putExtra("key", key).putExtra("current", current);
        BabyActivity list = AppRunner.launch(BabyActivity.class, intent);
        // the server does not know the account yet: refused
        AppRunner.waitUntil("the error view", () -> list.emptyView.getState() == EmptyView.State.EXCEPTION);
        // Seeding only after the failure shows that the tap really reloads from the server.
        twoBabies(phone);
        list.emptyView.performClick();
        AppRunner.waitUntil("the list", () -> list.babies.size() == 2);
        assertEquals(View.GONE, list.emptyView.getVisibility());
        list.findViewById(R.id.baby_add_container).performClick();
        // The add button must pass on the same account and key the chooser was started with.
        Intent add = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(BabyAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(phone, add.getStringExtra("account"));
        assertEquals(key, add.getStringExtra("key"));
    }

    /**
     * Adds a third baby through the chooser's form with name, birthday, sex and an album photo,
     * then checks the server, the home screen and the chooser still open underneath.
     */
    @Test
    public void addBabyWithBirthdaySexAndPhoto() throws Exception {
        String phone = "13912000003";
        twoBabies(phone);
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        home.findViewById(R.id.icon).performClick();
        BabyActivity list = (BabyActivity) AppRunner.follow(home);
        AppRunner.waitUntil("the list", () -> list.babies.size() == 2);
        list.findViewById(R.id.baby_add_container).performClick();
        BabyAddActivity form = (BabyAddActivity) AppRunner.follow(list);
        assertEquals(form.getString(R.string.baby_add_title), ((TextView) form.findViewById(R.id.title)).getText().toString());
        ((EditText) form.findViewById(R.id.name)).setText("三宝");
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        // A new baby's picker opens at the first of January four years back; the test picks the
        // 31st of January, three years back.
        pickBirthday(form, new int[]{year - 4, 1, 1}, year - 3, 1, 31);
        assertEquals((year - 3) + " 年 1 月 31 日", form.birthdayView.getText().toString());
        form.findViewById(R.id.sex_girl).performClick();
        pickPhoto(form, false);
        // The photo bytes are read before OK so they can be compared with what the server later
        // serves.
        byte[] photo = Files.readAllBytes(new File(form.photoPath).toPath());
        form.findViewById(R.id.ok).performClick();
        AppRunner.waitUntil("the form to close", form::isFinishing);

        // The new baby is third in the server's list, after the two seeded ones.
        Baby added = listOnServer(phone).get(2);
        assertEquals("三宝", added.getName());
        // The form stores the picked date in the server's y/m/d form without leading zeros.
        assertEquals((year - 3) + "/1/31", added.getBirthday());
        assertEquals(1, added.getSex());
        assertArrayEquals(photo, read(ApiUrls.buildUploadUrl(added.getPhoto())));
        // Adding makes the new baby current; the chooser, still open under the form, puts it first
        // with the current marker.
        assertEquals(added.getUuid(), ((Baby) PreferenceUtil.getObject(home, R.string.current_baby)).getUuid());
        AppRunner.settle(50);
        assertEquals("三宝", home.currentBabyNameText.getText().toString());
        RecyclerView recycler = list.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("三宝", rowText(recycler, 0, R.id.title));
        assertEquals(list.getString(R.string.baby_current), rowText(recycler, 0, R.id.current));
    }

    /**
     * Modifies the current second baby through the manager, using the camera for the photo, then
     * opens the first baby in detail mode.
     */
    @Test
    public void modifyBabyEverywhereAndShowDetail() throws Exception {
        String phone = "13912000004";
        Baby[] babies = twoBabies(phone);
        // The second baby is made current so that modifying it must also update the home screen
        // and preferences.
        PreferenceUtil.putObject(RuntimeEnvironment.getApplication(), R.string.current_baby, babies[1]);
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        // Both the home screen and the manager stay alive, so the modify must update each of them.
        BabyManagerActivity manager = AppRunner.launch(BabyManagerActivity.class);
        AppRunner.waitUntil("the list", () -> manager.babies.size() == 2);
        clickRow(manager, 1, R.id.modify);
        BabyAddActivity form = (BabyAddActivity) AppRunner.follow(manager);
        assertEquals(form.getString(R.string.baby_add_title_modify), ((TextView) form.findViewById(R.id.title)).getText().toString());
        assertEquals("小宝", form.nameInput.getText().toString());
        assertEquals("2020 年 11 月 25 日", form.birthdayView.getText().toString());
        form.nameInput.setText("小宝贝");
        // The picker opens at the saved birthday; the new pick moves back into the previous year
        // and uses month 12.
        pickBirthday(form, new int[]{2020, 11, 25}, 2019, 12, 1);
        form.findViewById(R.id.sex_boy).performClick();
        pickPhoto(form, true);
        form.findViewById(R.id.ok).performClick();
        AppRunner.waitUntil("the form to close", form::isFinishing);

        Baby changed = listOnServer(phone).get(1);
        // The sex reads 0 after the boy button was chosen.
        assertEquals("小宝贝 2019/12/1 0", changed.getName() + " " + changed.getBirthday() + " " + changed.getSex());
        assertArrayEquals(Files.readAllBytes(new File(form.photoPath).toPath()), read(ApiUrls.buildUploadUrl(changed.getPhoto())));
        RecyclerView recycler = manager.findViewById(R.id.recycler);
        assertEquals("小宝贝", rowText(recycler, 1, R.id.title));
        assertEquals("生日 - 2019 年 12 月 1 日", rowText(recycler, 1, R.id.description));
        assertEquals("性别 - 男", rowText(recycler, 1, R.id.sex));
        assertEquals("小宝贝", home.currentBabyNameText.getText().toString());
        assertEquals("小宝贝", ((Baby) PreferenceUtil.getObject(home, R.string.current_baby)).getName());

        // The report button opens the same form in detail mode: every input is read-only and OK is
        // hidden.
        clickRow(manager, 0, R.id.report);
        BabyAddActivity detail = (BabyAddActivity) AppRunner.follow(manager);
        assertEquals(detail.getString(R.string.baby_add_title_detail), ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("大宝", detail.nameInput.getText().toString());
        assertFalse(detail.nameInput.isEnabled());
        assertFalse(detail.findViewById(R.id.icon_container).isClickable());
        assertFalse(detail.findViewById(R.id.birthday_container).isClickable());
        assertFalse(detail.findViewById(R.id.sex_girl).isEnabled());
        assertEquals(View.GONE, detail.findViewById(R.id.ok).getVisibility());
    }

    /**
     * Deletes the current baby and then another one through the manager's confirm snackbar,
     * checking where the current baby moves.
     */
    @Test
    public void deleteAfterConfirmMovesTheAppToTheNextBaby() {
        String phone = "13912000005";
        Baby[] babies = twoBabies(phone);
        // A third baby makes sure a baby is left after both deletes.
        addOnServer(phone, "三宝", "2021/6/1", 1);
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        BabyManagerActivity manager = AppRunner.launch(BabyManagerActivity.class);
        AppRunner.waitUntil("the list", () -> manager.babies.size() == 3);
        RecyclerView recycler = manager.findViewById(R.id.recycler);
        assertEquals("生日 - 2020 年 11 月 25 日", rowText(recycler, 1, R.id.description));
        assertEquals("性别 - 女", rowText(recycler, 1, R.id.sex));
        // the current baby: the app moves to the next one
        clickRow(manager, 0, R.id.delete);
        // Delete only asks in a snackbar; the server count of 3 shows that nothing is sent before
        // the snackbar action is clicked.
        assertTrue(AppRunner.texts(manager).contains("要删除宝贝大宝吗？"));
        assertEquals(3, listOnServer(phone).size());
        manager.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppRunner.waitUntil("the delete", () -> listOnServer(phone).size() == 2);
        AppRunner.settle(100);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("小宝", home.currentBabyNameText.getText().toString());
        // Deleting the current baby moves current to the next one in the list, the former row 1.
        assertEquals(babies[1].getUuid(), LRApplication.getInstance().currentBaby.getUuid());
        assertEquals(babies[1].getUuid(), ((Baby) PreferenceUtil.getObject(home, R.string.current_baby)).getUuid());
        // another one: the current baby stays
        clickRow(manager, 1, R.id.delete);
        manager.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppRunner.waitUntil("the delete", () -> listOnServer(phone).size() == 1);
        AppRunner.settle(100);
        assertEquals("小宝", rowText(recycler, 0, R.id.title));
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("小宝", home.currentBabyNameText.getText().toString());
    }

    /**
     * The server no longer knows the baby when its delete is confirmed; the manager must show the
     * failure text and keep the row in place.
     */
    @Test
    public void refusedDeletePutsTheBabyBack() {
        String phone = "13912000006";
        Baby[] babies = twoBabies(phone);
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        BabyManagerActivity manager = AppRunner.launch(BabyManagerActivity.class);
        AppRunner.waitUntil("the list", () -> manager.babies.size() == 2);
        // deleted elsewhere meanwhile: the server no longer knows it
        get("del&a=" + phone + "&k=" + Md5Util.md5Safe(PASSWORD) + "&uuid=" + babies[1].getUuid());
        clickRow(manager, 1, R.id.delete);
        manager.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // After the refusal the row stays at position 1 and the home screen keeps the current
        // baby.
        AppRunner.waitUntil("the refusal", () -> AppRunner.texts(manager).contains("删除宝贝小宝失败"));
        RecyclerView recycler = manager.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("小宝", rowText(recycler, 1, R.id.title));
        assertEquals("大宝", home.currentBabyNameText.getText().toString());
    }

    /**
     * Opens the form in modify mode with the first baby and clicks OK with nothing changed; no
     * request or bus event must follow.
     */
    @Test
    public void unchangedBabyThroughThePickerIsNotSent() {
        String phone = "13912000007";
        Baby[] babies = twoBabies(phone);
        // Collects every EventType posted on the bus, to show that OK with no change posts none.
        List<EventType> events = new ArrayList<>();
        Disposable bus = RxBus.get().register(EventType.class, events::add);
        Intent intent = new Intent().putExtra("account", phone).putExtra("key", Md5Util.md5Safe(PASSWORD))
                .putExtra("baby", babies[0]).putExtra("flag_detail_true_modify_false", false);
        BabyAddActivity form = AppRunner.launch(BabyAddActivity.class, intent);
        // the picker opens at the saved birthday and OK gives it back in the server's y/m/d form
        pickBirthday(form, new int[]{2018, 3, 4}, 2018, 3, 4);
        assertEquals("2018/3/4", form.birthday);
        form.findViewById(R.id.ok).performClick();
        // The form finishes at once, without waiting on any request.
        assertTrue(form.isFinishing());
        // 300 ms gives any late request or post time to arrive before the bus subscription is
        // disposed.
        AppRunner.settle(300);
        bus.dispose();
        assertTrue(events.isEmpty());
    }

    /**
     * A form with a key the server refuses: an empty name and then an empty birthday each shake
     * their field, a month-12 date makes the round trip, and the final submit toasts the refusal.
     */
    @Test
    public void emptyNameOrBirthdayShakesAndRefusalToasts() {
        String phone = "13912000008";
        twoBabies(phone);
        // A key the server refuses, so even a complete form fails at the end.
        Intent intent = new Intent().putExtra("account", phone).putExtra("key", "wrong");
        BabyAddActivity form = AppRunner.launch(BabyAddActivity.class, intent);
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the shake is seen under way
        // An empty name shakes the name. Once a name is given, the missing birthday shakes the
        // birthday text.
        assertShakes(form, form.nameInput);
        form.nameInput.setText("三宝");
        assertShakes(form, form.birthdayView);
        ShadowChoreographer.setPaused(false);
        // Neither refused submit reached the server, and the form is still open.
        assertEquals(2, listOnServer(phone).size());
        assertFalse(form.isFinishing());
        // Dec 31 round trip: month 12 out of the picker, back in as month 12
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        pickBirthday(form, new int[]{year - 4, 1, 1}, year - 2, 12, 31);
        // Reopening shows the picker at the chosen date, so month 12 survives both shifts; the
        // form keeps it as 12 in y/m/d.
        pickBirthday(form, new int[]{year - 2, 12, 31}, year - 2, 12, 31);
        assertEquals((year - 2) + "/12/31", form.birthday);
        // the server refuses the wrong key
        form.findViewById(R.id.ok).performClick();
        // The refusal shows the baby_add_failed toast and leaves the form open.
        AppRunner.waitUntil("the refusal", () -> form.getString(R.string.baby_add_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals(2, listOnServer(phone).size());
    }

    /**
     * An account with no babies: a modify event for an unknown baby changes nothing, and the first
     * baby added from the empty chooser reaches every screen.
     */
    @Test
    public void theFirstBabyAddedShowsInTheEmptyListsAndAChangeToAnUnlistedBabyIsIgnored() {
        String phone = "13912000009";
        AppRunner.signUp(phone, PASSWORD);
        MainTestActivity home = AppRunner.launch(MainTestActivity.class);
        BabyManagerActivity manager = AppRunner.launch(BabyManagerActivity.class);
        AppRunner.waitUntil("the empty manager", () -> manager.emptyView.getState() == EmptyView.State.EMPTY);
        // a changed baby that neither the manager lists nor the home screen has chosen
        Baby unlisted = new Baby();
        unlisted.uuid = "unlisted";
        // A modify event for a uuid that no screen lists must leave the manager's empty list empty
        // rather than adding that baby to it.
        RxBus.get().post(new EventType<>("modify", unlisted));
        AppRunner.settle(50);
        assertEquals(0, manager.babies.size());

        home.findViewById(R.id.icon).performClick();
        BabyActivity list = (BabyActivity) AppRunner.follow(home);
        AppRunner.waitUntil("the empty list", () -> list.emptyView.getState() == EmptyView.State.EMPTY);
        list.findViewById(R.id.baby_add_container).performClick();
        BabyAddActivity form = (BabyAddActivity) AppRunner.follow(list);
        form.nameInput.setText("大宝");
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        pickBirthday(form, new int[]{year - 4, 1, 1}, year - 3, 1, 31);
        form.findViewById(R.id.ok).performClick();
        AppRunner.waitUntil("the form to close", form::isFinishing);
        AppRunner.settle(50);
        // Both empty screens switch to content once the first baby is added, and the home screen
        // takes that baby as current.
        assertEquals(EmptyView.State.CONTENT, list.emptyView.getState());
        assertEquals("大宝", rowText(list.findViewById(R.id.recycler), 0, R.id.title));
        assertEquals(EmptyView.State.CONTENT, manager.emptyView.getState());
        assertEquals("大宝", home.currentBabyNameText.getText().toString());
    }
}
