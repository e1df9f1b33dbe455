/*
 * Shows the result screen after a test for item R2 or R3. It reads the item, ability, level value
 * and answer records from the launching intent, judges pass or fail from the records, and then
 * fills one of two layouts: a failure layout with a retry button, or a success layout with a
 * certificate and next-level and share buttons. Stars are animated in onResume, and a judged pass
 * sends the new level to the server. The static launchers at the end build the extras that
 * onCreate reads, and a negative value always takes the success layout whatever the records say.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.base.ui.activity.BaseActivity;

import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.core.data.api.ShareHelper;
import app.network.BaseStringRequest;
import app.util.DateUtils;
import app.util.DeviceInfo;
import app.util.PreferenceUtil;
import app.util.StringUtils;

import ui.dialog.CustomDialog;
import ui.dialog.ListDialogView;

import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.BabyAbility;
import io.zenrozo.lr.model.Item;
import io.zenrozo.lr.model.LRData;

import java.util.ArrayList;
import java.util.List;

public class PassedActivity extends BaseActivity {

  public Item item;
  public int ability;
  public Baby baby;
  public String abilityName;
  /**
   * Level from the intent, -1 when absent: 0 or more is shown as level value+1 and is judged
   * against the records, while a negative value is shown as level -value.
   */
  public int value;
  public ViewGroup starContainer;
  // counts the showStars calls, so the stars still pending from an earlier call are not added
  public int starRound;
  public boolean passed;
  /**
   * Filled only by launchWithRecords; launchWithAbilityName leaves it null, which makes passed
   * false.
   */
  public ArrayList<LRData> records = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_passed);
    item = (Item) getIntent().getSerializableExtra("item");
    ability = getIntent().getIntExtra("ability", 0);
    abilityName = getIntent().getStringExtra("aname");
    value = getIntent().getIntExtra("value", -1);
    records = (ArrayList<LRData>) getIntent().getSerializableExtra("datas");
    // For R2 the ability name comes from the first record and overrides the aname extra; for R3 a
    // fixed name is used, but only when records are present.
    if (Item.R2 == item && records != null && !records.isEmpty()) {
      abilityName = records.get(0).getAname();
    }
    if (Item.R3 == item && records != null && !records.isEmpty()) {
      abilityName = "全脑智力";
    }

    // The current baby is read from preferences, and without one the activity finishes before
    // touching any view, since later code dereferences baby.
    baby = (Baby) PreferenceUtil.getObject(this, R.string.current_baby);

    if (baby == null) {
      finish();
      return;
    }

    findView(R.id.back).setOnClickListener(view -> finish());

    // Must be computed before the layout branch below, which picks the failure screen only when
    // value is 0 or more and this is false.
    passed = isPassedByErrorRate();

    ImageView topBg = findView(R.id.top_bg);
    ImageView bottomBg = findView(R.id.bottom_bg);
    ImageView icon = findView(R.id.icon);
    Button next = findView(R.id.next);
    Button share = findView(R.id.share);
    starContainer = findView(R.id.star_container);

    TextView title = findView(R.id.image_title);
    TextView babyName = findView(R.id.baby_name);
    TextView content = findView(R.id.content);
    TextView sign = findView(R.id.sign);

    if (value >= 0 && !passed) {
      topBg.setImageResource(R.drawable.passed_failed_top);
      bottomBg.setImageResource(R.drawable.passed_failed_bottom);
      // Only the failure layout shifts the avatar down by 15 dp.
      icon.setTranslationY(DeviceInfo.dpToPx(this, 15));
      babyName.setText(R.string.passed_failed_title);
      content.setText(R.string.passed_failed_content);
      share.setVisibility(View.GONE);
      next.setText(R.string.passed_again);
      next.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.purple_500)));
      // Retries the same level: value is passed unchanged with a date from value+2, the same
      // offset the next-level button uses, since value+3 equals (value+1)+2. For example, value 2
      // retries with pastDate(4), and the ability id is forwarded only for R2.
      next.setOnClickListener(view -> {
        PrepareTestActivity.launchWithValue(PassedActivity.this, item,
          DateUtils.pastDate(value + 2), Item.R2 == item ? ability : -1, value);
        finish();
      });
    } else {
      topBg.setImageResource(R.drawable.passed_success_top);
      bottomBg.setImageResource(R.drawable.passed_success_bottom);
      title.setText(abilityName);
      babyName.setText(baby.getName());
      content.setText(String.format(getResources().getString(R.string.passed_content),
        String.format("%s第%s关", abilityName, value >= 0 ? (value + 1) : -value)));
      String[] signStrings = getResources().getStringArray(R.array.sign_array);
      String[] signLRStrings = getResources().getStringArray(R.array.sign_lr_array);
      // The sign array index is the shown level minus one (value, or -value-1), so both examples
      // above pick index 2. R3 uses the lr array with a suffix, while other items append the array
      // entry to the ability name.
      String signTitle = Item.R3 == item ? (signLRStrings[value < 0 ? (-value - 1) : (value)] + "宝贝")
        : (abilityName + signStrings[value < 0 ? (-value - 1) : (value)]);
      sign.setText(Html.fromHtml(String.format("<h4>%s <small>%s</i></h4>",
        signTitle, Item.R3 == item ? "荣誉" : "证书")));
      // There is no next button for negative values or from value 5 on, so a next-level launch
      // carries at most value 5 (reached from value 4).
      if (value < 0 || value >= 5) {
        next.setVisibility(View.GONE);
      } else {
        next.setOnClickListener(view -> {
          PrepareTestActivity.launchWithValue(PassedActivity.this, item,
            DateUtils.pastDate(value + 3), Item.R2 == item ? ability : -1,
            value + 1);
          finish();
        });
      }
      // The order of these two entries sets the positions that showShareDialog maps to friend (0)
      // and moments (1). They are added only on the success screen, the only one whose share
      // button is visible.
      shareItems.add(new ListDialogView.ListItem(BitmapFactory.decodeResource(getResources(),
          R.drawable.wechat_icon), "发送给好友", null));
      shareItems.add(new ListDialogView.ListItem(BitmapFactory.decodeResource(getResources(),
          R.drawable.wechat_moments), "分享到朋友圈", null));
      share.setOnClickListener(view -> showShareDialog());
    }

    // An empty photo path loads the default icon directly; otherwise the default also serves as
    // placeholder and as the image shown on load error.
    if (StringUtils.isEmpty(baby.getPhoto())) {
      Picasso.with(this).load(R.drawable.icon_default).into(icon);
    } else {
      RequestCreator photoRequest = Picasso.with(this).load(ApiUrls.buildUploadUrl(baby.getPhoto()));
      photoRequest.placeholder(R.drawable.icon_default);
      photoRequest.error(R.drawable.icon_default);
      photoRequest.into(icon);
    }

    TextView itemTitle = findView(R.id.title);
    // Only a judged pass (value 0 or more) uploads: R2 reports the single ability, and R3 reports
    // the overall level.
    if (item == Item.R2) {
      itemTitle.setText(R.string.app_item_r2);
      if (value >= 0 && passed)
        uploadSingleAbilityUpdate();
    } else if (item == Item.R3) {
      itemTitle.setText(R.string.app_item_r3);
      if (value >= 0 && passed)
        uploadAbilityUpdate();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Stars run whenever the success layout is shown, and calling them from onResume replays the
    // animation each time the screen comes back to the foreground.
    if (value < 0 || passed)
      showStars();
  }

  public final void showStars() {
    starContainer.removeAllViews();
    // The count matches the shown level, and each star is posted 300 ms after the previous one, so
    // 3 stars appear at 300, 600 and 900 ms. Taking a new round number makes runnables from an
    // earlier call return early, since the container was just cleared.
    int count = value >= 0 ? (value + 1) : -value;
    int round = ++starRound;
    for (int i = 0; i < count; i++) {
      starContainer.postDelayed(() -> {
        if (round != starRound) return;
        ImageView star = new ImageView(this);
        star.setImageResource(R.drawable.passed_star);
        starContainer.addView(star);
      }, (i + 1) * 300);
    }
  }

  // Passed when at most 10% of the items used up all their attempts
  public final boolean isPassedByErrorRate() {
    // No records, as after launchWithAbilityName, counts as not passed.
    if (records == null || records.isEmpty())
      return false;
    int errorCount = 0;
    for (LRData data : records) {
      // An item counts as an error when its error count has reached its allowed count.
      if (data.getErrorCount() >= data.getCount())
        errorCount++;
    }
    // For example, 20 records with 2 exhausted gives 0.1 and passes, while 3 exhausted gives 0.15
    // and fails.
    return errorCount * 1f / records.size() <= 0.1f;
  }

  /**
   * Sends the overall level value+1 only when the account, key and current baby all exist in
   * preferences, and the account and key are URL-encoded. On result code 0 an lr_update event
   * carrying the new level is posted on RxBus; network errors are ignored and nothing is retried.
   */
  public final void uploadAbilityUpdate() {
    String account = PreferenceUtil.getString(this, R.string.account, null);
    String key = PreferenceUtil.getString(this, R.string.key, null);
    Baby baby = (Baby) PreferenceUtil.getObject(this, R.string.current_baby);
    if (null != baby && !StringUtils.isEmpty(account) && !StringUtils.isEmpty(key)) {
      BaseStringRequest stringRequest = new BaseStringRequest(
        String.format("https://api.learning.example:8080/lr/baby?" +
            "action=lr_update&a=%s&k=%s&uuid=%s&value=%s",
          Uri.encode(account), Uri.encode(key), baby.getUuid(), value + 1),
        s -> {
          if (ResultParser.parseErrorCode(s).getCode() == 0)
            RxBus.get().post(new EventType<>("lr_update",
                new BabyAbility(value + 1)));
        }, volleyError -> {
      });
      VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
  }

  /**
   * Follows the same flow as uploadAbilityUpdate, but it uses the baby field instead of rereading
   * preferences and also sends the ability id. Its single_update event carries both the id and the
   * level.
   */
  public final void uploadSingleAbilityUpdate() {
    String account = PreferenceUtil.getString(this, R.string.account, null);
    String key = PreferenceUtil.getString(this, R.string.key, null);
    if (null != baby && !StringUtils.isEmpty(account) && !StringUtils.isEmpty(key)) {
      BaseStringRequest stringRequest = new BaseStringRequest(
        String.format("https://api.learning.example:8080/lr/baby?" +
            "action=single_update&a=%s&k=%s&uuid=%s&aid=%s&value=%s",
          Uri.encode(account), Uri.encode(key), baby.getUuid(), ability, value + 1),
        s -> {
          if (ResultParser.parseErrorCode(s).getCode() == 0)
            RxBus.get().post(new EventType<>("single_update",
                new BabyAbility(ability, value + 1)));
        }, volleyError -> {
      });
      VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
  }

  public final List<ListDialogView.ListItem> shareItems = new ArrayList<>();

  public void showShareDialog() {
    CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
    builder.setContentView(new ListDialogView(shareItems) {
      @Override
      public void onItemClick(CustomDialog dialog, int position, ListItem item) {
        dialog.dismiss();
        // The share text takes the baby from LRApplication rather than the baby field and uses the
        // same shown-level rule as the success screen. PassedActivity.this.item is needed because
        // the callback's item parameter shadows the field.
        String shareContent = PassedActivity.this.getString(R.string.passed_share_content,
          LRApplication.getInstance().currentBaby.getName(),
          (PassedActivity.this.item == Item.R2 ? PassedActivity.this.getString(R.string.app_item_r2) :
            PassedActivity.this.getString(R.string.app_item_r3)),
          PassedActivity.this.value >= 0 ? (PassedActivity.this.value + 1)
            : -PassedActivity.this.value);
        // Positions follow the order in which shareItems was filled; any other position does
        // nothing.
        switch (position) {
          case 0: {
            ShareHelper.shareToFriend(PassedActivity.this, AbilityCalculator.getShareImage(PassedActivity.this),
              shareContent);
            break;
          }
          case 1: {
            ShareHelper.shareToMoments(PassedActivity.this, AbilityCalculator.getShareImage(PassedActivity.this),
              shareContent);
            break;
          }
        }
      }
    });
    // The dialog is white and takes 80% of the width.
    builder.setBackgroundRes(R.color.white);
    builder.setWidthPercent(0.8f);
    builder.create().show();
  }

  /**
   * This is the only launcher that supplies records, so it is the only one that can yield a pass
   * for a value of 0 or more.
   */
  public static void launchWithRecords(Context context, Item item, ArrayList<LRData> records,
                                       int ability, int value) {
    Intent intent = new Intent(context, PassedActivity.class);
    intent.putExtra("item", item);
    intent.putExtra("datas", records);
    intent.putExtra("ability", ability);
    intent.putExtra("value", value);
    context.startActivity(intent);
  }

  /**
   * Supplies an ability name but no records, so a value of 0 or more always shows the failure
   * screen, while a negative value shows the success screen.
   */
  public static void launchWithAbilityName(Context context, Item item, String abilityName,
                                           int ability, int value) {
    Intent intent = new Intent(context, PassedActivity.class);
    intent.putExtra("item", item);
    intent.putExtra("aname", abilityName);
    intent.putExtra("ability", ability);
    intent.putExtra("value", value);
    context.startActivity(intent);
  }
}
