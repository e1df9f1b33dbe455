/*
 * The app's main screen: it restores the saved account, key and current baby from preferences,
 * shows that baby's name and photo, and fetches the baby's asset stats, which may open a dialog
 * that leads to an animal screen. When no baby is saved, it shows a progress dialog and fetches
 * the baby list, taking the first entry. An RxBus subscription set up in onCreate reacts to tagged
 * events from other screens by re-showing a baby, finishing, controlling background music or
 * posting a score. The shared state is the baby field: showBaby sets it, and the two asset
 * requests write server stats into it.
 */
package io.zenrozo.lr.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Header;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.base.ui.activity.BaseActivity;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.ui.AnimalDialog;
import app.update.UpdateChecker;
import app.util.AudioPlayer;
import app.util.Logger;
import app.util.PermissionUtil;
import app.util.PreferenceUtil;
import app.util.StringUtils;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.Item;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {


    /**
     * Requested all together in onCreate with request code 0.
     */
    public static String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };


    /**
     * Read from preferences in onCreate, with an empty-string default, and URL-encoded into every
     * request together with key.
     */
    public String account;
    public String key;
    /**
     * The baby being shown; replaced through showBaby, and loadAsset and produceAsset write stats
     * into whatever object it holds when their responses arrive.
     */
    public Baby baby;
    public List<Baby> babies;
    public View rootView;
    public View currentContainer;
    public TextView currentText;
    public ImageView icon;
    /**
     * Created only when no baby was saved; both loadBaby callbacks dismiss it if present.
     */
    public CustomDialog loadingDialog;
    public io.reactivex.disposables.Disposable busSubscription;
    /**
     * Milliseconds derived from System.nanoTime, compared in onBackPressed.
     */
    public long lastBackTime = 0;


    /**
     * Built in onCreate when the music preference is on, or lazily by the "open" event.
     */
    public AudioPlayer musicPlayer;

    /**
     * Static accessor used from the anonymous AnimalDialog to read the current baby's state at
     * click time rather than at dialog creation.
     */
    public static Baby babyOf(MainActivity a) {
        return a.baby;
    }


    /**
     * Success with a non-empty list stores it, shows the first baby and persists that baby as
     * current; an empty or null list, a non-zero code or a network error opens the baby page only
     * when openIfEmpty is true (onCreate passes false, enterTest passes true).
     */
    public final void loadBaby(final boolean openIfEmpty) {
        BaseStringRequest request = new BaseStringRequest(String.format(
                "https://api.service.example:8080/lr/baby?action=list&a=%s&k=%s&p=%s&s=%s"
                , Uri.encode(account), Uri.encode(key), 0, 1)
                , response -> {
            // Dismissed before parsing, so the progress dialog closes whatever the outcome.
            if(loadingDialog != null) {
                loadingDialog.dismiss();
            }
            ErrorCode<List<Baby>> result = ResultParser.parseBabyList(response);
            if(result.getCode() == 0) {
                List<Baby> babies = result.getData();
                if(babies == null || babies.isEmpty()) {
                    if (openIfEmpty)
                        openBabyPage();
                } else {
                    this.babies = babies;
                    Baby baby = babies.get(0);
                    showBaby(baby);
                    PreferenceUtil.putObject(this, R.string.current_baby, baby);
                }
            } else {
                if (openIfEmpty)
                    openBabyPage();
            }
        }, (error) -> {
            if(loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (openIfEmpty)
                openBabyPage();
        });
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Passes the current baby, which is null when none is loaded yet.
     */
    public final void openBabyPage() {
        BabyActivity.start(MainActivity.this, account, key, baby);
    }





    /**
     * Called by showBaby every time a baby is shown; missing or unparsable numbers become 0, the
     * two dates are turned into a state by computeState, and the updated baby is handed to
     * showAssetDialog.
     */
    public final void loadAsset(String babyUuid) {
        BaseStringRequest request = new BaseStringRequest(String.format(
                "https://api.service.example:8080/lr/baby?action=lr_asset&a=%s&k=%s&uuid=%s&type=list",
                Uri.encode(account), Uri.encode(key), babyUuid)
                , response -> {
            ErrorCode<HashMap<String, String>> result = ResultParser.parseStatsMap(response);
            if(result.getCode() == 0) {
                HashMap<String, String> values = result.getData();
                // Null data leaves the baby unchanged and shows no dialog.
                if(values == null) return;
                int asset = StringUtils.toInt(values.get("asset"), 0);
                int all = StringUtils.toInt(values.get("all"), 0);
                int score = StringUtils.toInt(values.get("score"), 0);
                String lDate = values.get("l_date");
                String rDate = values.get("r_date");
                baby.setState(computeState(lDate, rDate));
                baby.setAsset(asset);
                baby.setAll(all);
                baby.setScore(score);
                showAssetDialog();
            }
        }, error -> {
            // no response at all, e.g. when there is no connection
            if (error.networkResponse == null) return;

            // Errors with a response only log the status and headers; the user sees nothing and
            // the request is not retried.
            Logger.log(error.networkResponse.statusCode);

            for (Header header : error.networkResponse.allHeaders) {
                Logger.log(header.getName(), header.getValue());
            }

        });
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Shows nothing unless asset is at least 10 and state is not 3; state 1 picks the l artwork, 2
     * the r artwork, and 0 the combined one, so asset 12 with state 2 shows the r dialog.
     */
    public final void showAssetDialog() {
        if (baby.getAsset() >= 10 && baby.getState() != 3) {
            int drawableId;
            int titleResId;
            if (baby.getState() == 1) {
                drawableId = R.drawable.main_dialog_l_bg;
                titleResId = R.string.main_dialog_title_l;
            } else if (baby.getState() == 2) {
                drawableId = R.drawable.main_dialog_r_bg;
                titleResId = R.string.main_dialog_title_r;
            } else {
                drawableId = R.drawable.main_dialog_lr_bg;
                titleResId = R.string.main_dialog_title_lr;
            }
            CustomDialog.CustomDialogBuilder builder = CustomDialog
                    .newBuilder(this);
            // The dialog can't be dismissed by tapping outside and dims the screen behind it to
            // 0.8.
            builder.setCanceledOnTouchOutside(false);
            builder.setDimAmount(0.8f);
            builder.setContentView(new AnimalDialog(drawableId,
                            titleResId, R.string.main_dialog_title_tips
                            , R.string.main_dialog_go
                    ) {
                        @Override
                        public void onGoClick() {
                            // State 1 opens AnimalActivity with 0; states 2 and 0 open it with 1.
                            AnimalActivity.start(MainActivity.this, MainActivity.babyOf(MainActivity.this).getState() == 1 ? 0 : 1);
                        }
                    });
            builder.create().show();

        }
    }

    // 1 or 3 depending on the left date, then 0 or 2 once the right date is older than a day
    public final int computeState(String lDate, String rDate) {
        // A date that fails to parse becomes -1, so now minus it is always more than a day and
        // counts as old. With a day of 86,400,000 ms, an l date 25 hours back and an r date 1 hour
        // back give state 1.
        long lTime = StringUtils.toLong(lDate, -1);
        long rTime = StringUtils.toLong(rDate, -1);
        long now = System.currentTimeMillis();
        int state;
        if (now - lTime > 24*60*60 * 1000) state = 1;
        else {
            state = 3;
        }
        if (now - rTime > 24*60*60 * 1000) {
            if (state == 1) state = 0;
            else
               state = 2;
        }
        return state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent and kept in rootView so onBackPressed can anchor its snackbar
        // to it.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        setContentView(rootView);
        account = PreferenceUtil.getString(this, R.string.account, "");
        key = PreferenceUtil.getString(this, R.string.key, "");
        // Null when no baby was saved, which selects the loading branch below.
        baby = (Baby) PreferenceUtil.getObject(this, R.string.current_baby);
        currentContainer = findView(R.id.currentContainer);
        icon = findView(R.id.icon);
        currentText = findView(R.id.current);
        // The lambda reads account, key and baby at click time, so it always passes the latest
        // baby.
        currentContainer.setOnClickListener((view) -> BabyActivity.start(this, account, key, baby));
        setOnClick(R.id.more, (view) -> MoreActivity.start(MainActivity.this));

        if(baby == null) {
            currentContainer.setVisibility(View.GONE);
            CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
            builder.setContentView(new ProgressDialogView());
            loadingDialog = builder.create();
            loadingDialog.show();
            // Passing false keeps an empty first load from jumping straight to the baby page.
            loadBaby(false);
        } else {
            showBaby(baby);
        }

        // Each tag is tested independently, and an event is handled only when its payload has the
        // type or value checked below.
        busSubscription = RxBus.get().register(EventType.class, (eventType -> {
            if(eventType.tag.equals("add")) {
                if(eventType.getEvent() instanceof Baby) {
                    showBaby((Baby) eventType.getEvent());
                }
            }
            if(eventType.tag.equals("delete")) {
                // A null payload is accepted here, and showBaby(null) then hides the baby
                // container.
                if(eventType.getEvent() == null || eventType.getEvent() instanceof Baby) {
                    showBaby((Baby) eventType.getEvent());
                }
            }
            if(eventType.tag.equals("switch")) {
                if(eventType.getEvent() instanceof Baby) {
                    showBaby((Baby) eventType.getEvent());
                }
            }
            if(eventType.tag.equals("modify")) {
                if(eventType.getEvent() instanceof Baby) {
                    Baby baby = (Baby) eventType.getEvent();
                    // Applied only when the uuid matches the shown baby; the modified baby is
                    // persisted as current before being shown.
                    if(MainActivity.this.baby.getUuid().equals(baby.getUuid())) {
                        PreferenceUtil.putObject(MainActivity.this, R.string.current_baby, baby);
                        showBaby(baby);
                    }
                }
            }
            if(eventType.tag.equals("exit")) {
                // For exit, close and open, the payload's toString must equal the tag.
                if("exit".equals(eventType.getEvent().toString())) {
                    finish();
                }
            }

            if(eventType.tag.equals("close")) {
                if("close".equals(eventType.getEvent().toString())) {
                    // Only releases the player; the field stays set, so a later "open" skips
                    // construction and calls playResource on the same instance.
                    if (musicPlayer != null) musicPlayer.release();
                }
            }

            if(eventType.tag.equals("open")) {
                if("open".equals(eventType.getEvent().toString())) {
                    if (musicPlayer == null) {
                        // The completion callback plays the same resource again, which loops the
                        // background track.
                        musicPlayer = new AudioPlayer(mp -> musicPlayer.playResource(this, R.raw.bg_02));
                    }
                    musicPlayer.playResource(this, R.raw.bg_02);
                }
            }

            if(eventType.getTag().equals("commit")) {
                if (eventType.getEvent() instanceof Integer) {
                    // Posts the score for whatever baby is shown at that moment.
                    produceAsset(baby.getUuid(), (Integer) eventType.getEvent());
                }
            }

        }));

        // The update check runs only if storage write permission is already granted; permissions
        // are requested afterwards, on every onCreate.
        if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        UpdateChecker.checkUpdate(this,
                ApiUrls.buildUpdateUrl(d.e.a.b.a_2.b(getApplicationContext())), false, false);

        PermissionUtil.requestPermissions(this, permissions, 0);

        // Music defaults to on when the preference was never set.
        if (PreferenceUtil.getBoolean(this, R.string.music, true)) {
            musicPlayer = new AudioPlayer(mp -> musicPlayer.playResource(this, R.raw.bg_02));
            musicPlayer.playResource(this, R.raw.bg_02);
        }

    }


    /**
     * Same response handling as loadAsset except that state is not recomputed, so showAssetDialog
     * uses the state from the last loadAsset.
     */
    public final void produceAsset(String babyUuid, int score) {
        BaseStringRequest request = new BaseStringRequest(String.format(
                "https://api.service.example:8080/lr/baby?action=lr_asset&a=%s&k=%s&uuid=%s&type=produce&value=%s",
                Uri.encode(account), Uri.encode(key), babyUuid, score)
                , response -> {
            ErrorCode<HashMap<String, String>> result = ResultParser.parseStatsMap(response);
            if(result.getCode() == 0) {
                HashMap<String, String> values = result.getData();
                if(values == null) return;
                int asset = StringUtils.toInt(values.get("asset"), 0);
                int all = StringUtils.toInt(values.get("all"), 0);
                int babyScore = StringUtils.toInt(values.get("score"), 0);
                //<0 means update failed
                if (asset >= 0) {
                    baby.setAsset(asset);
                    baby.setAll(all);
                    baby.setScore(babyScore);
                    showAssetDialog();
                }
            }
        }, error -> {
            // no response at all, e.g. when there is no connection
            if (error.networkResponse == null) return;
            Logger.log(error.networkResponse.statusCode);
            for (Header header : error.networkResponse.allHeaders) {
                Logger.log(header.getName(), header.getValue());
            }
        });
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops bus delivery to this finished activity; the player is released next.
        RxBus.get().unregister(busSubscription);
        if (musicPlayer != null) {
            musicPlayer.release();
        }
    }

    /**
     * A null baby only hides the container; a non-null one is also published to the application,
     * given the default icon as placeholder and error image, and triggers loadAsset, so every add,
     * switch or modify event starts a stats request.
     */
    public final void showBaby(Baby baby) {
        this.baby = baby;
        if(this.baby != null) {
            LRApplication.getInstance().currentBaby = this.baby;
            currentContainer.setVisibility(View.VISIBLE);
            currentText.setText(this.baby.getSimpleName());
            if(StringUtils.isEmpty(this.baby.getPhoto())) {
                Picasso.with(this).load(R.drawable.icon_default).into(icon);
            } else {
                RequestCreator builder = Picasso.with(this)
                        .load(ApiUrls.buildUploadUrl(this.baby.getPhoto()));
                builder.placeholder(R.drawable.icon_default);
                builder.error(R.drawable.icon_default);
                builder.into(icon);
            }
            loadAsset(this.baby.getUuid());
        } else {
            currentContainer.setVisibility(View.GONE);
        }
    }


    public void enterTest(View view) {
        // With no baby, a list load is started that opens the baby page if none exists.
        if (baby == null) {
           loadBaby(true);
           return;
        }

        boolean hasPrac = PreferenceUtil.getBoolean(this, R.string.practice, false);
        // The first entry goes to the practice screen once; the flag is stored immediately, so the
        // next click reaches the test dispatch.
        if (!hasPrac) {
            PracticeActivity.start(this);
            PreferenceUtil.putBoolean(this, R.string.practice, true);
            Toast.makeText(this, R.string.main_toast, Toast.LENGTH_LONG).show();
            return;
        }

        // Ids outside the six cases do nothing.
        switch (view.getId()) {
            case R.id.main_l1:
                PrepareTestActivity.launch(this, Item.L1);
                break;
            case R.id.main_l2:
                AbilityActivity.start(this, true);
                break;
            case R.id.main_l3:
                PrepareTestActivity.launch(this, Item.L3);
                break;
            case R.id.main_r1:
                AbilityActivity.start(this, false);
                break;
            case R.id.main_r2:
                SingleListActivity.start(this, baby, account, key);
                break;
            case R.id.main_r3:
                LRListActivity.start(this, baby, account, key);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Two presses less than 2000 ms apart finish the activity, for example presses at 10,000
        // and 11,500 ms give a diff of 1500; otherwise the time is recorded and a snackbar prompt
        // is shown.
        long time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        long diff = time - lastBackTime;
        if(diff < 2000) {
            finish();
        } else {
            lastBackTime = time;
            Snackbar.make(rootView, "再按一次退出！", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Starts this activity with no extras; all state is reloaded from preferences in onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

}
