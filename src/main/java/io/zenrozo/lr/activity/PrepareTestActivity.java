/*
 * Shows a loading screen for a test item while it fetches the test's records from the server, then
 * hands them to TestActivity and closes. The item, birthday, ability and level value arrive as
 * intent extras from the launcher chain at the end, where each shorter launcher fills in defaults.
 * An endlessly bouncing image runs during the wait. The pending request and the delay timer are
 * cancelled on back press and on destroy, so TestActivity is not started after the user leaves.
 */
package io.zenrozo.lr.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;

import app.base.ui.activity.BaseActivity;

import app.api.ApiUrls;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.PreferenceUtil;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.Item;
import io.zenrozo.lr.model.LRData;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PrepareTestActivity extends BaseActivity {

  public Item item;
  public String birthday;
  public int ability;
  public Baby baby;
  public Animator moveAnimator;
  public long requestStartTime;
  public io.reactivex.disposables.Disposable delaySubscription;
  public StringRequest request;
  public int value;

  @Override
  public void onBackPressed() {
    if (request != null && !request.isCanceled())
      request.cancel();
    if (delaySubscription != null && !delaySubscription.isDisposed())
      delaySubscription.dispose();
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_prepare_test);

    baby = (Baby) PreferenceUtil.getObject(this, R.string.current_baby);
    // The baby is required for the request's uuid and sex, and for the fallback birthday.
    if (null == baby) {
      finish();
      return;
    }

    item = ((Item) getIntent().getSerializableExtra("item"));
    birthday = getIntent().getStringExtra("birthday");
    // value defaults to -1 and is passed unchanged to TestActivity.
    value = getIntent().getIntExtra("value", -1);
    // When the birthday extra is missing or rejected by StringUtils.isEmpty, the request uses the
    // baby's own birthday.
    if (StringUtils.isEmpty(birthday))
      birthday = baby.getBirthday();
    ability = getIntent().getIntExtra("ability", 0);

    ImageView bg = findView(R.id.bg);
    ImageView image = findView(R.id.image);
    ImageView title = findView(R.id.title);
    TextView text = findView(R.id.text);
    if (item == null) {
      finish();
      return;
    }
    bg.setImageResource(item.getBackground());
    image.setImageResource(item.getImage());
    title.setImageResource(item.getTitle());
    text.setText(item.getText());

    // Moves the image down to 120 px and back over 2 seconds. The end listener restarts it, making
    // an endless loop that stops only once onDestroy removes the listener.
    moveAnimator = ObjectAnimator.ofFloat(image, "translationY", 0f, 30f, 60f, 120f, 60f, 30f, 0f).setDuration(2000L);
    moveAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        moveAnimator.start();
      }
    });
    moveAnimator.start();

    requestTest();
  }

  @Override
  public void onDestroy() {
    if (request != null && !request.isCanceled())
      request.cancel();
    if (delaySubscription != null && !delaySubscription.isDisposed())
      delaySubscription.dispose();
    if (moveAnimator != null)
      moveAnimator.removeAllListeners();
    super.onDestroy();
  }

  public final void requestTest() {
    requestStartTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    // The URL is built from the item, the baby's uuid and sex, the chosen birthday and the
    // ability.
    String url = ApiUrls.buildListUrl(item, baby.getUuid(), birthday, baby.getSex(), ability);
    request = new BaseStringRequest(url,
      response -> {
        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - requestStartTime;
        ErrorCode result = ResultParser.parseLrDataList(response);
        if (result.getCode() == 0) {
          // Keep the loading screen up for at least 3.5 seconds
          if (duration < 3500L) {
            delaySubscription = io.reactivex.Observable.timer(3500L - duration, TimeUnit.MILLISECONDS)
                .subscribe(l -> {
                  TestActivity.start(PrepareTestActivity.this, item,
                    (ArrayList<LRData>) result.getData(), ability, value);
                  finish();
                });
          } else {
            TestActivity.start(PrepareTestActivity.this, item,
              (ArrayList<LRData>) result.getData(), ability, value);
            finish();
          }
        } else {
          // Any non-zero result code or network error closes the screen without starting the test.
          finish();
        }
      },
      volleyError -> finish());
    VolleySingleton.getInstance(this).addToRequestQueue(request);
  }

  public static void launchWithValue(Context context, Item item, String birthday, int ability, int value) {
    Intent intent = new Intent(context, PrepareTestActivity.class);
    intent.putExtra("item", item);
    intent.putExtra("birthday", birthday);
    intent.putExtra("ability", ability);
    intent.putExtra("value", value);
    context.startActivity(intent);
  }

  /**
   * The shorter launchers chain into launchWithValue and default value to -1, ability to -1 and
   * birthday to a blank string, which onCreate replaces with the baby's birthday.
   */
  public static void launchWithBirthday(Context context, Item item, String birthday, int ability) {
    launchWithValue(context, item, birthday, ability, -1);
  }

  public static void launchWithAbility(Context context, Item item, int ability) {
    launchWithBirthday(context, item, "", ability);
  }

  public static void launch(Context context, Item item) {
    launchWithAbility(context, item, -1);
  }
}
