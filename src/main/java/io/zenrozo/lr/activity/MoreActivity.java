/*
 * Settings screen: it shows the account, the app version and VIP expiry, and opens other screens.
 * The music and help-image switches store their flags in preferences and post RxBus events.
 * MainTestActivity reacts to "close" and "open" by stopping or starting music. Logout clears the
 * stored credentials and the cached baby, posts "exit" so the main screen finishes, then opens
 * login. A "vip" event refreshes the expiry text, and "goMain" closes this screen.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.Toast;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import ui.dialog.ListDialogView;
import app.listener.MoreOptionsDialogListener;
import app.update.UpdateChecker;
import app.util.DateFormatter;
import app.util.PreferenceUtil;
import app.util.Prefs;

import app.api.ApiUrls;

import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.browser.X5BrowserActivity;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MoreActivity extends BaseActivity {

  public final List<ListDialogView.ListItem> shareItems = new ArrayList<>();

  public static void start(Context context) {
    Intent starter = new Intent(context, MoreActivity.class);
    context.startActivity(starter);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_more);

    setOnClick(R.id.back, v -> finish());

    final String account = PreferenceUtil.getString(this, R.string.account, "");
    setText(R.id.user_text, account);

    setText(R.id.version_text, Prefs.getVersionName(this));

    setOnClick(R.id.exit_login, v -> {
      logout();
    });

    // A vipExpireTime of -1 means no VIP. Any other value is formatted as yyyy-MM-dd.
    if (LRApplication.getInstance().vipExpireTime != -1) {
      setText(R.id.vip_text, String.format("%s 到期", DateFormatter.formatDate(LRApplication.getInstance()
          .vipExpireTime, "yyyy-MM-dd")));
    } else {
      setTextRes(R.id.vip_text, R.string.more_not_vip);
    }

    setOnClick(R.id.vip, v -> BuyNewActivity.start(MoreActivity.this));

    setOnClick(R.id.baby, v -> BabyManagerActivity.launch(MoreActivity.this));

    setOnClick(R.id.gift, v -> GiftListActivity.start(MoreActivity.this));


    // Built once per onCreate and reused by every share dialog, which also receives the account.
    shareItems.add(new ListDialogView.ListItem(BitmapFactory.decodeResource(getResources(), R.drawable.wechat_icon),
        "发送给好友", null));
    shareItems.add(new ListDialogView.ListItem(BitmapFactory.decodeResource(getResources(),
        R.drawable.wechat_moments), "分享到朋友圈", null));

    setOnClick(R.id.share, v -> {
      CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
      builder.setContentView(new MoreOptionsDialogListener(this, shareItems, account));
      builder.setBackgroundRes(R.color.white);
      builder.setWidthPercent(0.8f);
      CustomDialog dialog = builder.create();
      dialog.show();
    });

    // Same update check as at the main screen's start, but passing true as the last flag where the
    // startup check passes false.
    setOnClick(R.id.version, v -> {
      String channel = d.e.a.b.a_2.b(getApplicationContext());
      String url = ApiUrls.buildUpdateUrl(channel);
      UpdateChecker.checkUpdate(MoreActivity.this, url, false, true);
    });

    setOnClick(R.id.help, v -> X5BrowserActivity.start(this, "file:///android_asset/help/help.html"));

    setOnClick(R.id.practice, v -> PracticeActivity.start(MoreActivity.this));

    setOnClick(R.id.prize, v -> PrizeHistoryActivity.start(MoreActivity.this));

    setOnClick(R.id.about, v -> X5BrowserActivity.start(this, "file:///android_asset/help/privacy.html"));

    setOnClick(R.id.contact, v -> X5BrowserActivity.start(this,
        "http://www.vendor.example/contact.html"));

    setOnClick(R.id.copyright, v -> {
      toggleServer();
    });

    busSubscription = RxBus.get().register(EventType.class, event -> {
      if (event.getTag().equals("vip")) {
        if (LRApplication.getInstance().vipExpireTime != -1) {
          setText(R.id.vip_text, String.format("%s 到期", DateFormatter.formatDate(LRApplication.getInstance()
              .vipExpireTime, "yyyy-MM-dd")));
        } else {
          setTextRes(R.id.vip_text, R.string.more_not_vip);
        }
      }

      if (event.getTag().equals("goMain") && event.getEvent().equals("goMain")) {
        finish();
      }
    });

    // The click handler reads the stored flag again instead of trusting the switch, then shows and
    // stores its inverse. Example: stored true leaves the switch unchecked, stores false and posts
    // "close". Stored false posts "open".
    musicOn = PreferenceUtil.getBoolean(this, R.string.music, true);
    Switch musicSwitch = findView(R.id.music_switch);
    musicSwitch.setChecked(musicOn);
    setOnClick(R.id.music, v -> {
      musicOn = PreferenceUtil.getBoolean(this, R.string.music, true);
      musicSwitch.setChecked(!musicOn);

      PreferenceUtil.putBoolean(this, R.string.music, !musicOn);

      if (musicOn) {
        RxBus.get().post(new EventType<>("close", "close"));
      } else {
        RxBus.get().post(new EventType<>("open", "open"));
      }
    });

    // Same flip pattern as music, for the help-image flag, posting "hide" when it was on and
    // "show" when it was off.
    helpImageOn = PreferenceUtil.getBoolean(this, R.string.help_image, true);
    Switch imageSwitch = findView(R.id.help_image_switch);
    imageSwitch.setChecked(helpImageOn);
    setOnClick(R.id.help_image, v -> {
      helpImageOn = PreferenceUtil.getBoolean(this, R.string.help_image, true);
      imageSwitch.setChecked(!helpImageOn);

      PreferenceUtil.putBoolean(this, R.string.help_image, !helpImageOn);

      if (helpImageOn) {
        RxBus.get().post(new EventType<>("hide", "hide"));
      } else {
        RxBus.get().post(new EventType<>("show", "show"));
      }
    });
  }

  public io.reactivex.disposables.Disposable busSubscription;
  public boolean musicOn;
  public boolean helpImageOn;

  @Override public void onDestroy() {
    super.onDestroy();

    RxBus.get().unregister(busSubscription);
  }

  /**
   * Credentials and the cached baby are cleared before "exit" is posted, so the main screen
   * finishes with nothing stale stored. vipExpireTime is reset to -1, the no-VIP marker.
   */
  public final void logout() {
    PreferenceUtil.putString(this, R.string.account, "");
    PreferenceUtil.putString(this, R.string.key, "");
    PreferenceUtil.putObject(this, R.string.current_baby, null);

    LRApplication.getInstance().vipExpireTime = -1;
    RxBus.get().post(new EventType<>("exit", "exit"));

    LoginActivity.start(this, null);
    finish();
  }

  public long lastServerSwitchTime = 0L;

  /**
   * Two taps less than 1000 ms apart, timed on the monotonic clock, swap LRApplication's
   * baseUrlFormat between two format strings and show a toast. A slower tap only records its time.
   */
  public void toggleServer() {
    long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    if (now - lastServerSwitchTime < 1000) {
      // server switch
      if ("http://d.vendor.example/iphone/%s".equals(LRApplication.getInstance().baseUrlFormat)) {
        LRApplication.getInstance().baseUrlFormat = "http://v.vendor.example/%s";
      } else {
        LRApplication.getInstance().baseUrlFormat = "http://d.vendor.example/iphone/%s";
      }

      Toast.makeText(this, R.string.more_switch_server, Toast.LENGTH_SHORT).show();
    } else {
      lastServerSwitchTime = now;
    }
  }
}
