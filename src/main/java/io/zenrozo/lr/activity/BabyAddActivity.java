/*
 * Shows a form that adds a baby record, edits an existing one, or shows it read-only, depending on
 * the "baby" and "flag_detail_true_modify_false" extras that launchForBaby sets. The form state is
 * kept in fields: the date picker writes birthday as "year/month/day", the photo picker callback
 * writes photoPath, the radio group writes sex, and validateInput reads name from the text box
 * just before submitting. Submitting sends an add or modify request through Volley, with any
 * picked photo attached as "icon". On success it posts the returned Baby on RxBus and finishes.
 * The lazily built photo picker only works if it is fed the activity's create, save, result and
 * permission callbacks.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.base.ui.activity.BaseActivity;
import app.http.HttpMethod;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.listener.BabyAddListener;
import app.network.ChannelVersionRequest;
import ui.drawable.RoundedBitmapDrawable;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.util.KeyboardUtils;
import app.util.PreferenceUtil;
import app.util.ShakeAnimator;
import app.util.StringUtils;

import photo.picker.lib.compress.CompressOptions;
import photo.picker.lib.core.PhotoPicker;
import photo.picker.lib.core.PhotoPickerImpl;
import photo.picker.lib.model.CropOptions;
import photo.picker.lib.model.InvokeRequest;
import photo.picker.lib.model.PickResult;
import photo.picker.lib.model.PickerHost;
import photo.picker.lib.model.PickerOptions;
import photo.picker.lib.model.PhotoSource;
import photo.picker.lib.permission.InvokeListener;
import photo.picker.lib.permission.PermissionManager;
import photo.picker.lib.permission.PickerInvocationHandler;

import io.zenrozo.base.fragment.DatePickerDialogFragment;
import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.Baby;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class BabyAddActivity extends BaseActivity implements DatePickerDialogFragment.OnDateSetListener,
        PhotoPicker.ResultListener, InvokeListener {

    /**
     * Credentials read from the intent and sent URL-encoded as the a and k query parameters of
     * every request.
     */
    public String account;
    public String key;
    public String name;
    /**
     * Stored as "year/month/day" with unpadded numbers, e.g. "2021/3/5". It is split on "/" for
     * display and compared with baby.getBirthday() to detect edits.
     */
    public String birthday;
    /**
     * 0 when the boy button is checked and 1 otherwise; sent to the server unchanged.
     */
    public int sex = 0;
    public CustomDialog loadingDialog;
    public PhotoPicker imagePicker;
    /**
     * Set by invoke when the permission check answers WAIT, and replayed in
     * onRequestPermissionsResult once the user responds.
     */
    public InvokeRequest pendingPermissionRequest;
    /**
     * Stays null until a photo is picked. A non-null value marks the photo as changed and causes
     * it to be uploaded.
     */
    public String photoPath;

    /**
     * The record being viewed or edited; null means add mode.
     */
    public Baby baby;
    public TextView birthdayView;
    public EditText nameInput;
    public ImageView photoView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results are forwarded first so capture and gallery results reach the picker.
        getImagePicker().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the picker and restores its saved state before any view is built.
        getImagePicker().onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_baby);
        CustomDialog.CustomDialogBuilder loadingDialogBuilder = CustomDialog.newBuilder(this);
        loadingDialogBuilder.setContentView(new ProgressDialogView());
        loadingDialog = loadingDialogBuilder.create();

        account = getIntent().getStringExtra("account");
        key = getIntent().getStringExtra("key");
        baby = (Baby) getIntent().getSerializableExtra("baby");
        // True gives read-only detail mode and false gives edit mode; it has no effect when baby
        // is null.
        final boolean detail = getIntent().getBooleanExtra("flag_detail_true_modify_false", false);

        findView(R.id.back).setOnClickListener(v -> finish());
        TextView titleView = findView(R.id.title);
        TextView tipsView = findView(R.id.icon_tips);
        TextView ok = findView(R.id.ok);
        ok.setOnClickListener(v -> {
            // validateInput also refreshes name from the text box, so the comparison below sees
            // the current text.
            if (validateInput()) {
                if (baby != null) {
                    // In edit mode, if no new photo was picked and name, birthday and sex all
                    // match the record, the screen closes without sending a request.
                    if (photoPath == null && name.equals(baby.getName())
                            && birthday.equals(baby.getBirthday()) && sex == baby.getSex()) {
                        finish();
                    } else {
                        submitModify();
                    }
                } else {
                    submitAdd();
                }
            }
        });
        birthdayView = findView(R.id.birthday);
        nameInput = findView(R.id.name);
        photoView = findView(R.id.icon);
        findView(R.id.icon_container).setOnClickListener(v -> {
            CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(BabyAddActivity.this);
            builder.setContentView(new BabyAddListener(this));
            builder.setAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            builder.setGravity(Gravity.BOTTOM);
            builder.create().show();
        });
        // Date picker bounds are computed once per onCreate: today is the latest allowed date and
        // twelve years back is the earliest.
        final long today = getTodayMillis();
        final long minBirthday = getMinBirthdayMillis();
        RadioGroup sexGroup = findView(R.id.sex_group);
        final RadioButton boy = findView(R.id.sex_boy);
        final RadioButton girl = findView(R.id.sex_girl);
        findView(R.id.birthday_container).setOnClickListener(v -> {
            String birthdayString = birthdayView.getText().toString();
            // Parses the displayed label back into picker defaults. If it does not parse (for
            // example, no date has been chosen yet), the picker opens on January 1, four years
            // before the current year.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy 年 M 月 d 日", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR) - 4;
            int month = 1;
            int day = 1;
            try {
                calendar.setTime(sdf.parse(birthdayString));
                year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so 1 is added to give the picker a 1-based month
                // like the default.
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            DatePickerDialogFragment dialogFragment = DatePickerDialogFragment.newInstance(today, minBirthday, year, month, day);
            dialogFragment.show(getSupportFragmentManager(), "DatePickerDialogFragment");
        });
        // Any checked id other than sex_boy counts as girl. Both buttons are also set explicitly
        // to keep them exclusive.
        sexGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            if (id == R.id.sex_boy) {
                sex = 0;
                boy.setChecked(true);
                girl.setChecked(false);
            } else {
                sex = 1;
                boy.setChecked(false);
                girl.setChecked(true);
            }
        });

        // Detail mode disables the photo and birthday containers, the sex buttons and the name
        // box, and hides ok, so nothing can be submitted.
        if (baby != null) {
            if (detail) {
                findView(R.id.icon_container).setClickable(false);
                findView(R.id.birthday_container).setClickable(false);
                boy.setEnabled(false);
                girl.setEnabled(false);
                nameInput.setEnabled(false);
                ok.setVisibility(View.GONE);
                titleView.setText(R.string.baby_add_title_detail);
                tipsView.setText(R.string.baby_add_icon_detail);
            } else {
                titleView.setText(R.string.baby_add_title_modify);
                tipsView.setText(R.string.baby_add_icon_modify);
            }
            name = baby.getName();
            nameInput.setText(name);
            RequestCreator creator = Picasso.with(this).load(ApiUrls.buildUploadUrl(baby.getPhoto()));
            creator.placeholder(R.drawable.icon_default);
            creator.error(R.drawable.icon_default);
            creator.into(photoView);
            birthday = baby.getBirthday();
            // Expects exactly three "/" parts and shows them in the same label format that the
            // birthday click handler parses.
            String[] splits = birthday.split("/");
            birthdayView.setText(String.format("%s 年 %s 月 %s 日", splits[0], splits[1], splits[2]));
            // Checking a button fires the group listener above, which sets sex to match the
            // record.
            if (baby.getSex() == 0) {
                boy.setChecked(true);
            } else {
                girl.setChecked(true);
            }
        } else {
            titleView.setText(R.string.baby_add_title);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the outcome of the system prompt and the request saved by invoke to the
        // permission manager, so the blocked pick can continue.
        PermissionManager.handlePermissionsResult(this,
                PermissionManager.getPermissionResult(requestCode, permissions, grantResults),
                pendingPermissionRequest, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The picker saves its state before super.
        getImagePicker().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFailure(PickResult result, String errorMessage) {

    }

    @Override
    public void onSuccess(PickResult result) {
        // Each image overwrites photoPath and the preview, so only the last one counts. Gallery
        // picks are limited to one image anyway.
        Iterator<PhotoSource> iterator = result.getImages().iterator();
        while (iterator.hasNext()) {
            photoPath = iterator.next().getPath();
            photoView.setImageDrawable(new RoundedBitmapDrawable(BitmapFactory.decodeFile(photoPath)));
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public PermissionManager.PermissionResult invoke(InvokeRequest request) {
        PermissionManager.PermissionResult result =
                PermissionManager.checkPermission(PickerHost.of(this), request.getMethod());
        if (PermissionManager.PermissionResult.WAIT.equals(result)) {
            pendingPermissionRequest = request;
        }
        return result;
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // For example, onDateSet(2021, 3, 5) stores "2021/3/5" and shows the same three numbers in
        // the label format.
        birthday = String.format("%s/%s/%s", year, month, dayOfMonth);
        birthdayView.setText(String.format("%s 年 %s 月 %s 日", year, month, dayOfMonth));
    }

    /**
     * Built lazily with this activity as both result listener and permission listener. The proxy
     * from PickerInvocationHandler lets invoke check permissions around picker calls.
     */
    public final PhotoPicker getImagePicker() {
        if (imagePicker == null) {
            imagePicker = (PhotoPicker) PickerInvocationHandler.of(this).bind(new PhotoPickerImpl(this, this));
        }
        return imagePicker;
    }

    public static void pickPhoto(BabyAddActivity activity, boolean capture) {
        activity.startImageCapture(capture);
    }

    /**
     * Uses the imagePicker field directly, which getImagePicker sets in onCreate, so this must run
     * after onCreate.
     */
    public final void startImageCapture(boolean capture) {
        // The capture target is a millisecond-named JPEG in a temp folder on external storage, and
        // the folder is created if missing. The Uri is used only for camera capture.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        Uri uri = Uri.fromFile(file);
        configureCompress(imagePicker);
        enableCrop(imagePicker);
        if (capture) {
            imagePicker.pickFromCaptureWithCrop(uri, buildCropOptions());
        } else {
            // The gallery pick is limited to a single image.
            imagePicker.pickFromGalleryWithCrop(1, buildCropOptions());
        }
    }

    public final void configureCompress(PhotoPicker imagePicker) {
        CompressOptions.Builder builder = new CompressOptions.Builder();
        // 1024000 * 10 gives a limit of 10,240,000. The 300 pixel cap matches the 300 by 300 crop
        // output, and the raw file is not kept.
        builder.setMaxSize(1024000 * 10);
        builder.setMaxPixel(300);
        builder.setKeepRaw(false);
        imagePicker.enableCompress(builder.build(), false);
    }

    public final void enableCrop(PhotoPicker imagePicker) {
        PickerOptions.Builder builder = new PickerOptions.Builder();
        builder.setCropEnabled(true);
        imagePicker.setOptions(builder.build());
    }

    public final CropOptions buildCropOptions() {
        CropOptions.Builder builder = new CropOptions.Builder();
        builder.setOutputX(300);
        builder.setOutputY(300);
        // A fixed 300 by 300 output using the picker's built-in crop rather than a custom crop.
        builder.setCustomCrop(false);
        return builder.build();
    }

    /**
     * Checks name first, then birthday, and reports only the first failure by shaking that view.
     * Birthday is only non-empty after a date is picked or a record is loaded.
     */
    public final boolean validateInput() {
        KeyboardUtils.hideKeyboard(this);
        name = nameInput.getText().toString();
        if (StringUtils.isEmpty(name)) {
            ShakeAnimator.shakeView(nameInput);
            nameInput.requestFocus();
            return false;
        }
        if (StringUtils.isEmpty(birthday)) {
            ShakeAnimator.shakeView(birthdayView);
            return false;
        }
        return true;
    }

    public final long getTodayMillis() {
        Calendar calendar = Calendar.getInstance();
        // set(year, month, day) leaves the hour, minute and second unchanged, so this returns the
        // current instant rather than midnight.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return calendar.getTime().getTime();
    }

    public final long getMinBirthdayMillis() {
        Calendar calendar = Calendar.getInstance();
        // Same month, day and time of day as now, but twelve years earlier.
        calendar.set(calendar.get(Calendar.YEAR) - 12, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return calendar.getTime().getTime();
    }

    /**
     * Shows the loading dialog, attaches the photo if one was picked, and URL-encodes every text
     * parameter; sex is sent as a plain int.
     */
    public final void submitAdd() {
        loadingDialog.show();
        HttpMethod method = new HttpMethod();
        if (!StringUtils.isEmpty(photoPath)) {
            method.addFile("icon", new File(photoPath));
        }
        ChannelVersionRequest request = new ChannelVersionRequest(method,
                String.format("https://api.service.example:8080/lr/baby?action=add&a=%s&k=%s&" +
                        "name=%s&birthday=%s&sex=%s", Uri.encode(account), Uri.encode(key),
                        Uri.encode(name), Uri.encode(birthday), sex),
                response -> {
                    loadingDialog.dismiss();
                    ErrorCode<Baby> result = ResultParser.parseBaby(response);
                    // Code 0 makes the new baby the stored current baby and posts "add", which
                    // BabyManagerActivity uses to insert it at the top of its list.
                    if (result.getCode() == 0) {
                        Baby newBaby = result.getData();
                        // Update shared preference
                        PreferenceUtil.putObject(BabyAddActivity.this, R.string.current_baby, newBaby);
                        RxBus.get().post(new EventType<>("add", newBaby));
                        finish();
                    } else {
                        Toast.makeText(BabyAddActivity.this, R.string.baby_add_failed,Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    loadingDialog.dismiss();
                    Toast.makeText(BabyAddActivity.this, R.string.baby_add_failed,Toast.LENGTH_LONG).show();
                });
        VolleySingleton.getInstance(BabyAddActivity.this).addToRequestQueue(request);
    }

    /**
     * Requires baby to be non-null for its uuid; the ok handler only calls this in edit mode.
     * Unlike submitAdd, it does not change the stored current baby.
     */
    public final void submitModify() {
        loadingDialog.show();
        HttpMethod method = new HttpMethod();
        if (!StringUtils.isEmpty(photoPath)) {
            method.addFile("icon", new File(photoPath));
        }
        ChannelVersionRequest request = new ChannelVersionRequest(method,
                String.format("https://api.service.example:8080/lr/baby?action=mod&a=%s&k=%s&uuid=%s&" +
                        "name=%s&birthday=%s&sex=%s", Uri.encode(account), Uri.encode(key),
                        Uri.encode(baby.getUuid()), Uri.encode(name), Uri.encode(birthday), sex),
                response -> {
                    loadingDialog.dismiss();
                    ErrorCode<Baby> result = ResultParser.parseBaby(response);
                    if (result.getCode() == 0) {
                        Baby newBaby = result.getData();
                        // BabyManagerActivity replaces the list entry whose uuid matches this one.
                        RxBus.get().post(new EventType<>("modify", newBaby));
                        finish();
                    } else {
                        Toast.makeText(BabyAddActivity.this, R.string.baby_add_modify_failed,Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    loadingDialog.dismiss();
                    Toast.makeText(BabyAddActivity.this, R.string.baby_add_modify_failed,Toast.LENGTH_LONG).show();
                });
        VolleySingleton.getInstance(BabyAddActivity.this).addToRequestQueue(request);
    }

    public static void launchAdd(Context context, String account, String key) {
        // Add mode: no baby, and the detail flag is unused.
        launchForBaby(context, account, key, null, false);
    }

    /**
     * Every entry point goes through this. A non-null baby opens edit mode, or detail mode when
     * detail is true.
     */
    public static void launchForBaby(Context context, String account, String key, Baby baby, boolean detail) {
        Intent intent = new Intent(context, BabyAddActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("key", key);
        intent.putExtra("baby", baby);
        intent.putExtra("flag_detail_true_modify_false", detail);
        context.startActivity(intent);
    }
}
