/*
 * Main screen for the selected baby. It shows the baby's name and photo, a hamburger count and
 * lion and elephant level and star stats, and animates both animals between eating, hungry and
 * sleeping poses. At start it reads the account, the key and the cached current baby from
 * preferences. If no baby is cached, it fetches the first one from the server. updateBaby is the
 * one place where the shown baby changes: it leads to loadAsset, and the asset response updates
 * the baby, then calls refreshStats and showHungryDialog. Events on RxBus from other screens
 * switch babies, toggle music, close the screen and commit scores through produce.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Header;
import com.android.volley.toolbox.StringRequest;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.ui.AnimalDialog;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util.AudioPlayer;
import app.util.PermissionUtil;
import app.util.PreferenceUtil;
import app.util.SoundManager;
import app.util.StringUtils;
import app.update.UpdateChecker;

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

public class MainTestActivity extends BaseActivity {

  public Baby currentBaby;
  public TextView currentBabyNameText;
  public ImageView babyIcon;
  public TextView hamburgerCountText;
  public TextView lionLevelNameText;
  public TextView lionStarText;
  public TextView elephantLevelText;
  public TextView elephantStarText;
  public ImageView lionImage;
  public ImageView elephantImage;
  public StringRequest assetRequest;
  public String account;
  public String key;

  /**
   * Pose last passed to setLionState or setElephantState: 0 is eating (with a timer that moves to
   * 2), 1 is the hungry animation and 2 is the sleeping animation.
   */
  public int lionState = 0;
  public int elephantState = 0;

  /**
   * Pending switch from eating to sleeping. It is disposed in updateBaby and onDestroy, so a timer
   * started for one baby, or for a destroyed screen, does not fire later.
   */
  public io.reactivex.disposables.Disposable lionTimer;
  public io.reactivex.disposables.Disposable elephantTimer;

  public static String[] permissions = {
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_PHONE_STATE",
      "android.permission.ACCESS_COARSE_LOCATION",
  };
  public CustomDialog loadingDialog;
  public io.reactivex.disposables.Disposable busSubscription;
  public StringRequest produceRequest;
  public List<Baby> babies;
  public View rootView;
  // 双击退出
  public long lastBackPressTime = 0;
  /**
   * Stays null when music is off at start. Its completion callback plays bg_02 again, so the track
   * loops until release.
   */
  public AudioPlayer musicPlayer;

  public static void start(Context context) {
    Intent starter = new Intent(context, MainTestActivity.class);
    context.startActivity(starter);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootView = LayoutInflater.from(this).inflate(R.layout.activity_main_new, null);
    setContentView(rootView);

    // Every request URL embeds account and key, so both must be read before any load below.
    account = PreferenceUtil.getString(this, R.string.account, "");
    key = PreferenceUtil.getString(this, R.string.key, "");
    // Null on first run or after logout, because logout stores null under this key.
    currentBaby = (Baby) PreferenceUtil.getObject(this, R.string.current_baby);

    babyIcon = findView(R.id.icon);
    currentBabyNameText = findView(R.id.current);
    babyIcon.setOnClickListener(v -> BabyActivity.start(MainTestActivity.this, account, key, currentBaby));
    currentBabyNameText.setOnClickListener(v -> BabyActivity.start(MainTestActivity.this, account, key, currentBaby));

    setOnClick(R.id.more, v -> MoreActivity.start(MainTestActivity.this));
    setOnClick(R.id.more_txt, v -> MoreActivity.start(MainTestActivity.this));

    hamburgerCountText = findView(R.id.hamburger_count);

    lionLevelNameText = findView(R.id.lion_level_name);
    lionStarText = findView(R.id.lion_star);

    elephantLevelText = findView(R.id.elephant_level);
    elephantStarText = findView(R.id.elephant_star);

    // tall screens (aspect ratio above 16:9)
    double ratio = 1.0 * DeviceInfo.getScreenHeight(this) / DeviceInfo.getScreenWidth(this);
    if (ratio > 16.0 / 9.0) {
      View itemRow1 = findView(R.id.top_item_container);
      ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) itemRow1.getLayoutParams();
      layoutParams.topToTop = 0;
      layoutParams.topMargin = DeviceInfo.dpToPx(this, 20);
      itemRow1.setLayoutParams(layoutParams);

      View itemRow2 = findView(R.id.bottom_item_container);
      ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) itemRow2.getLayoutParams();
      layoutParams2.topToTop = 0;
      itemRow2.setLayoutParams(layoutParams2);
    }

    // The loading dialog is dismissed by both loadBabies callbacks. Passing false means an empty
    // list leaves the screen as it is instead of opening BabyActivity.
    if (currentBaby == null) {
      CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
      builder.setContentView(new ProgressDialogView());
      loadingDialog = builder.create();
      loadingDialog.show();

      loadBabies(false);
    } else {
      updateBaby(currentBaby);
    }

    // Each tag is checked on its own. Only the baby tags, plus commit and hamburger, depend on a
    // typed payload. The "delete" event may carry null, which updateBaby turns into the empty
    // add-baby state.
    busSubscription = RxBus.get().register(EventType.class, event -> {
      if (event.tag.equals("add") && event.getEvent() instanceof Baby) {
        updateBaby((Baby) event.getEvent());
      }

      if (event.tag.equals("delete") && (event.getEvent() == null || event.getEvent() instanceof Baby)) {
        updateBaby((Baby) event.getEvent());
      }

      if (event.tag.equals("switch") && event.getEvent() instanceof Baby) {
        updateBaby((Baby) event.getEvent());
      }

      // An edit applies only when it targets the shown baby, matched by uuid. The cached copy is
      // rewritten before the view is refreshed.
      if (event.tag.equals("modify") && event.getEvent() instanceof Baby) {
        Baby modifiedBaby = (Baby) event.getEvent();
        if (currentBaby != null && currentBaby.getUuid().equals(modifiedBaby.getUuid())) {
          PreferenceUtil.putObject(this, R.string.current_baby, modifiedBaby);
          updateBaby(modifiedBaby);
        }
      }

      // Posted by MoreActivity.logout, so the main screen closes before the login screen opens.
      if (event.tag.equals("exit") && "exit".equals(event.getEvent().toString())) {
        finish();
      }

      if (event.tag.equals("close") && "close".equals(event.getEvent().toString())) {
        if (musicPlayer != null) {
          musicPlayer.release();
        }
      }

      // Posted by the music switch in MoreActivity. The player is created here if music was off
      // when this screen started.
      if (event.tag.equals("open") && "open".equals(event.getEvent().toString())) {
        if (musicPlayer == null) {
          musicPlayer = new AudioPlayer(mp -> musicPlayer.playResource(this, R.raw.bg_02));
        }
        musicPlayer.playResource(this, R.raw.bg_02);
      }

      // The committed Integer score is sent for the current baby's uuid. The server's updated
      // totals arrive in produce's callback.
      if (event.getTag().equals("commit") && event.getEvent() instanceof Integer) {
        int score = (Integer) event.getEvent();
        produce(currentBaby.getUuid(), score);
      }

      if (event.getTag().equals("hamburger") && "hamburger".equals(event.getEvent())) {
        refreshStats();
      }
    });

    // lion & elephant
    lionImage = findView(R.id.lion);
    // Tapping a sleeping lion (state 2) puts it back to eating, which schedules sleep again after
    // 4 seconds. The elephant handler below does the same with 6 seconds.
    lionImage.setOnClickListener(v -> {
      openAnimalActivity(0);

      if (lionState == 2) setLionState(0);
    });
    setOnClick(R.id.lion_container, v -> openAnimalActivity(0));

    elephantImage = findView(R.id.elephant);
    elephantImage.setOnClickListener(v -> {
      openAnimalActivity(1);

      if (elephantState == 2) setElephantState(0);
    });

    setOnClick(R.id.elephant_container, v -> openAnimalActivity(1));

    // listen on hamburger click
    setOnClick(R.id.hamburger_count, v -> openAnimalActivity(0));
    setOnClick(R.id.hamburger, v -> openAnimalActivity(0));

    // The update check runs only if storage permission is already granted. The permission request
    // comes after it, so on a first launch the check waits for a later start.
    if (PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
      String channel = d.e.a.b.a_2.b(getApplicationContext());
      String url = ApiUrls.buildUpdateUrl(channel);
      UpdateChecker.checkUpdate(this, url, false, false);
    }

    // 权限
    PermissionUtil.requestPermissions(this, permissions, 0);

    // bg music
    boolean music = PreferenceUtil.getBoolean(this, R.string.music, true);
    // Music defaults to on when no preference is stored.
    if (music) {
      musicPlayer = new AudioPlayer(mp -> musicPlayer.playResource(this, R.raw.bg_02));
      musicPlayer.playResource(this, R.raw.bg_02);
    }
  }

  /**
   * Pending requests are cancelled so their callbacks do not update views after destruction.
   * Timers are disposed so they do not call setLionState or setElephantState later.
   */
  @Override public void onDestroy() {
    super.onDestroy();

    RxBus.get().unregister(busSubscription);

    if (assetRequest != null && !assetRequest.isCanceled()) {
      assetRequest.cancel();
    }

    if (produceRequest != null && !produceRequest.isCanceled()) {
      produceRequest.cancel();
    }

    if (lionTimer != null && !lionTimer.isDisposed()) {
      lionTimer.dispose();
    }

    if (elephantTimer != null && !elephantTimer.isDisposed()) {
      elephantTimer.dispose();
    }

    SoundManager.release();

    if (musicPlayer != null) musicPlayer.release();
  }

  /**
   * Fills the stats from currentBaby, which must be non-null. Hamburgers are asset/10 rounded
   * down, so asset 37 shows 3. State codes come from computeState. The lion eats when the state is
   * 2 or 3 and is hungry when it is 0 or 1. The elephant eats when the state is odd (1 or 3) and
   * is hungry when it is 0 or 2.
   */
  public final void refreshStats() {
    hamburgerCountText.setText(getString(R.string.main_hamburger_count,
        (int) Math.floor(currentBaby.getAsset() / 10)));

    int score = currentBaby.getScore();
    lionLevelNameText.setText(AbilityCalculator.lionLevel(this, score));
    lionStarText.setText(getString(R.string.main_star_count,
        (int) AbilityCalculator.lionStars(score)));

    elephantLevelText.setText(AbilityCalculator.elephantLevel(this, score));
    elephantStarText.setText(getString(R.string.main_star_count,
        (int) AbilityCalculator.elephantStars(score)));

    if (currentBaby.getState() > 1) {
      setLionState(0);
    } else {
      setLionState(1);
    }

    if (currentBaby.getState() % 2 != 0) {
      setElephantState(0);
    } else {
      setElephantState(1);
    }
  }

  /**
   * Posts a score with type=produce. A successful response (code 0, asset not negative) updates
   * asset, all, score and remain, but not the hunger state. Missing or unparsable fields become 0.
   * Failures are only logged.
   */
  public final void produce(String babyId, int score) {
    String url = String.format("https://api.vendor.example:8080/lr/baby?action=lr_asset&a=%s&k=%s&uuid=%s&type=produce&value=%s",
        Uri.encode(account), Uri.encode(key), babyId, score);
    produceRequest = new BaseStringRequest(url, response -> {
      ErrorCode<HashMap<String, String>> result = ResultParser.parseStatsMap(response);

      if (result.getCode() == 0) {
        HashMap<String, String> data = result.getData();
        if (data != null) {
          int asset = StringUtils.toInt(data.get("asset"), 0);
          int all = StringUtils.toInt(data.get("all"), 0);
          int babyScore = StringUtils.toInt(data.get("score"), 0);
          int remain = StringUtils.toInt(data.get("remain"), 0);

          if (asset >= 0) {
            currentBaby.setAsset(asset);
            currentBaby.setAll(all);
            currentBaby.setScore(babyScore);
            currentBaby.setRemain(remain);

            refreshStats();

            showHungryDialog();
          }
        }
      }
    }, error -> {
      // Logs the HTTP status and headers when a response exists. The user sees nothing.
      if (error.networkResponse == null) return;
      Logger.log(error.networkResponse.statusCode);

      if (error.networkResponse.allHeaders == null) return;
      for (Header header : error.networkResponse.allHeaders) {
        Logger.log(header.getName(), header.getValue());
      }
    });

    VolleySingleton.getInstance(this).addToRequestQueue(produceRequest);
  }

  /**
   * Requests page 0 with size 1, so only the first baby is fetched; it becomes current and is
   * cached. With addOnEmpty true, an empty list, a server error code or a network error opens
   * BabyActivity.
   */
  public final void loadBabies(boolean addOnEmpty) {
    int page = 0;
    int size = 1;
    String url = String.format("https://api.vendor.example:8080/lr/baby?action=list&a=%s&k=%s&p=%s&s=%s",
        Uri.encode(account), Uri.encode(key), page, size);
    StringRequest request =
        new BaseStringRequest(url, response -> {
          if (loadingDialog != null) loadingDialog.dismiss();

          ErrorCode<List<Baby>> errorCode = ResultParser.parseBabyList(response);

          if (errorCode.getCode() == 0) {
            List<Baby> list = errorCode.getData();
            if (list == null || list.isEmpty()) {
              // 尚未设置宝贝
              if (addOnEmpty) openBabyActivity();
            } else {
              babies = list;

              currentBaby = babies.get(0);
              updateBaby(currentBaby);

              PreferenceUtil.putObject(this, R.string.current_baby,
                  currentBaby);
            }
          } else {
            if (addOnEmpty) openBabyActivity();
          }
        }, error -> {
          if (loadingDialog != null) loadingDialog.dismiss();
          if (addOnEmpty) openBabyActivity();
        });

    VolleySingleton.getInstance(this).addToRequestQueue(request);
  }

  /**
   * A non-null baby disposes both animal timers, publishes the baby on LRApplication for other
   * screens, updates the header and starts loadAsset. The resulting refreshStats restarts the
   * animals. Null shows the add-baby prompt and clears the cache.
   */
  public final void updateBaby(Baby baby) {
    currentBaby = baby;
    if (currentBaby != null) {
      if (lionTimer != null && !lionTimer.isDisposed()) {
        lionTimer.dispose();
      }

      if (elephantTimer != null && !elephantTimer.isDisposed()) {
        elephantTimer.dispose();
      }

      LRApplication.getInstance().currentBaby = currentBaby;
      currentBabyNameText.setText(currentBaby.getSimpleName());
      // Without a photo the default icon is shown. Otherwise the upload URL is loaded, with the
      // default icon as both placeholder and error image.
      if (StringUtils.isEmpty(currentBaby.getPhoto())) {
        Picasso.with(MainTestActivity.this)
            .load(R.drawable.icon_default)
            .into(babyIcon);
      } else {
        RequestCreator creator =
            Picasso.with(MainTestActivity.this)
                .load(ApiUrls.buildUploadUrl(currentBaby.getPhoto()));
        creator.placeholder(R.drawable.icon_default);
        creator.error(R.drawable.icon_default);
        creator.into(babyIcon);
      }
      loadAsset(currentBaby.getUuid());
    } else {
      // 没有添加宝贝
      currentBabyNameText.setText(R.string.main_name);
      babyIcon.setImageResource(R.drawable.main_add);

      PreferenceUtil.putObject(this, R.string.current_baby, null);
    }
  }

  /**
   * Cancels the earlier asset request, so a slow reply for a previous baby cannot overwrite the
   * stats. The reply is written into whatever currentBaby is when it arrives.
   */
  public final void loadAsset(String babyUuid) {
    if (assetRequest != null) {
      assetRequest.cancel();
    }
    String url = String.format("https://api.vendor.example:8080/lr/baby?action=lr_asset&a=%s&k=%s&uuid=%s&type=list",
        Uri.encode(account), Uri.encode(key), babyUuid);
    assetRequest =
        new BaseStringRequest(url, response -> {
          ErrorCode<HashMap<String, String>> result = ResultParser.parseStatsMap(response);
          if (result.getCode() == 0) {
            HashMap<String, String> data = result.getData();
            if (data != null) {
              int asset = StringUtils.toInt(data.get("asset"), 0);
              int all = StringUtils.toInt(data.get("all"), 0);
              int score = StringUtils.toInt(data.get("score"), 0);
              int remain = StringUtils.toInt(data.get("remain"), 0);

              // l_date and r_date are millisecond timestamps, and each one sets whether the lion
              // or the elephant is hungry.
              int state = computeState(data.get("l_date"), data.get("r_date"));

              currentBaby.setState(state);
              currentBaby.setAsset(asset);
              currentBaby.setAll(all);
              currentBaby.setScore(score);
              currentBaby.setRemain(remain);

              refreshStats();

              showHungryDialog();
            }
          }
        }, error -> {
          if (error.networkResponse == null) return;
          Logger.log(error.networkResponse.statusCode);

          if (error.networkResponse.allHeaders == null) return;
          for (Header header : error.networkResponse.allHeaders) {
            Logger.log(header.getName(), header.getValue());
          }
        });

    VolleySingleton.getInstance(this).addToRequestQueue(assetRequest);
  }

  // state: 0- lr 1-l 2-r 3-normal
  public final int computeState(String l_date, String r_date) {
    long lDate = StringUtils.toLong(l_date, -1); // ms
    long rDate = StringUtils.toLong(r_date, -1); // ms
    long now = System.currentTimeMillis();

    int sign1, sign2 = 0;
    if (now - lDate > 24 * 60 * 60 * 1000) {
      sign1 = 1; // hungry
    } else {
      sign1 = 3; // normal
    }

    if (now - rDate > 24 * 60 * 60 * 1000) {
      sign2 = 2; // hungry
    } else {
      sign2 = 3; // normal
    }

    if (sign1 == 1) {
      if (sign2 == 3) {
        return 1; // hungry
      } else {
        return 0; // hungry;
      }
    } else {
      if (sign2 == 3) {
        return 3; // normal
      } else {
        return 2; // hungry
      }
    }
  }

  public final void showHungryDialog() {
    // Skipped when the baby has fewer than 10 assets (less than one hamburger) or when state 3
    // means nobody is hungry. Both-hungry plays both sounds together. Dismissing the dialog
    // releases SoundManager.
    if (currentBaby.getAsset() < 10 || currentBaby.getState() == 3) return;

    int headerRes;
    int titleRes;
    if (currentBaby.getState() == 0) {
      SoundManager.play(this, R.raw.lion_hungry);
      SoundManager.playTogether(this, R.raw.elephant_hungry);
      headerRes = R.drawable.main_dialog_lr_bg;
      titleRes = R.string.main_dialog_title_lr;
    } else if (currentBaby.getState() == 1) {
      SoundManager.play(this, R.raw.lion_hungry);
      headerRes = R.drawable.main_dialog_l_bg;
      titleRes = R.string.main_dialog_title_l;
    } else if (currentBaby.getState() == 2) {
      SoundManager.play(this, R.raw.elephant_hungry);
      headerRes = R.drawable.main_dialog_r_bg;
      titleRes = R.string.main_dialog_title_r;
    } else {
      headerRes = R.drawable.main_dialog_lr_bg;
      titleRes = R.string.main_dialog_title_lr;
    }

    CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
    builder.setDimAmount(0.8f);
    builder.setOnDismissListener(SoundManager::release);
    builder.setContentView(
        new AnimalDialog(headerRes, titleRes, R.string.main_dialog_title_tips, R.string.main_dialog_go) {
          @Override public void onGoClick() {
            // State 1 opens AnimalActivity with type 0 (the lion); every other state opens type 1.
            int type =
                (currentBaby.getState() == 1) ? 0
                    : 1;
            AnimalActivity.start(MainTestActivity.this, type);
          }
        });

    CustomDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Eating shows the first eating frame and schedules sleep after 4 seconds on the main thread.
   * Hungry and sleep start the view's frame animation. The biases move the lion inside its
   * constraints: the sleep pose sits lower and against the left edge. The params are applied only
   * after the switch.
   */
  public void setLionState(int state) {
    lionState = state;

    ConstraintLayout.LayoutParams params =
        (ConstraintLayout.LayoutParams) lionImage.getLayoutParams();

    switch (state) {
      case 0:
        lionImage.setImageResource(R.drawable.lion_eat_01);
        params.verticalBias = 0.25f;
        params.horizontalBias = 0.1f;
        lionTimer = io.reactivex.Observable.timer(4L, TimeUnit.SECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(aLong -> setLionState(2));
        break;
      case 1:
        params.verticalBias = 0.25f;
        params.horizontalBias = 0.1f;
        lionImage.setImageResource(R.drawable.lion_hungry);
        AnimationDrawable drawable = (AnimationDrawable) lionImage.getDrawable();
        drawable.start();
        break;
      case 2:
        params.verticalBias = 0.35f;
        params.horizontalBias = 0f;
        lionImage.setImageResource(R.drawable.lion_sleep);
        AnimationDrawable drawable1 = (AnimationDrawable) lionImage.getDrawable();
        drawable1.start();
        break;
    }

    lionImage.setLayoutParams(params);
  }

  /**
   * Same pose cycle as the lion, with a 6-second sleep timer and no change to the layout.
   */
  public void setElephantState(int state) {
    elephantState = state;
    switch (state) {
      case 0:
        elephantImage.setImageResource(R.drawable.elephant_01);
        elephantTimer = io.reactivex.Observable.timer(6L, TimeUnit.SECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(aLong -> setElephantState(2));
        break;
      case 1:
        elephantImage.setImageResource(R.drawable.elephant_hungry);
        AnimationDrawable drawable = (AnimationDrawable) elephantImage.getDrawable();
        drawable.start();
        break;
      case 2:
        elephantImage.setImageResource(R.drawable.elephant_sleep);
        AnimationDrawable drawable1 = (AnimationDrawable) elephantImage.getDrawable();
        drawable1.start();
        break;
    }
  }

  /**
   * reason 0 is the lion and 1 the elephant, as the click handlers pass them. Without a baby, only
   * a snackbar is shown.
   */
  public final void openAnimalActivity(int reason) {
    if (currentBaby != null) {
      AnimalActivity.start(MainTestActivity.this, reason);
    } else {
      Snackbar.make(rootView, "当前没有添加宝贝！", Snackbar.LENGTH_LONG).show();
    }
  }

  public final void openBabyActivity() {
    BabyActivity.start(MainTestActivity.this, account, key, currentBaby);
  }

  /**
   * With no baby, fetches babies and opens BabyActivity if none exist. The first entry ever opens
   * PracticeActivity and sets the practice flag instead of running a test. Later entries pick the
   * screen by the clicked view's id.
   */
  public void enterTest(View view) {
    if (currentBaby == null) {
      loadBabies(true);
      return;
    }

    if (!PreferenceUtil.getBoolean(this, R.string.practice, false)) {
      PracticeActivity.start(this);
      PreferenceUtil.putBoolean(this, R.string.practice, true);

      Toast.makeText(this, R.string.main_toast, Toast.LENGTH_LONG).show();
      return;
    }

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
        SingleListActivity.start(this, currentBaby, account, key);
        break;
      case R.id.main_r3:
        LRListActivity.start(this, currentBaby, account, key);
        break;
    }
  }

  @Override public void onBackPressed() {
    // Uses System.nanoTime, so changes to the wall clock do not affect the check. Two presses less
    // than 2000 ms apart close the screen. A slower press just records the time and shows a
    // snackbar.
    long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    if (now - lastBackPressTime < 2000) {
      finish();
    } else {
      lastBackPressTime = now;
      Snackbar.make(rootView, "再按一次退出！", Snackbar.LENGTH_LONG).show();
    }
  }
}
