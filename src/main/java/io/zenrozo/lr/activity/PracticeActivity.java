/*
 * Runs a practice session of questions read from the bundled practice.json. Each record becomes a
 * QuestionBase and a matching LRFragment shown in a ViewPager, and the header, nav buttons and
 * grey star row follow the selected page. The question views report back through the
 * QuestionCallback methods, which tint stars, play answer audio, replay the prompt after a wrong
 * pick, and either advance to the next page or finish after the last one. Timers are RxJava
 * subscriptions kept in fields so that onDestroy can dispose them.
 */
package io.zenrozo.lr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;

import app.base.ui.activity.BaseActivity;
import app.question.QuestionBase;
import app.question.QuestionListAdapter;

import app.api.ApiUrls;
import app.api.ResultParser;
import app.util.AudioPlayer;
import app.util.BitmapTiler;
import app.util.SoundManager;
import app.util.StreamUtils;

import io.zenrozo.lr.R;
import io.zenrozo.lr.aq.LRFragment;
import io.zenrozo.lr.model.LRData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PracticeActivity extends BaseActivity implements QuestionBase.QuestionCallback {

  /**
   * questions and fragments are filled together in onCreate, so index i refers to the same
   * question in both lists.
   */
  public List<QuestionBase> questions = new ArrayList<>();

  public int currentIndex = 0;

  public AudioPlayer speechPlayer;

  public ViewPager pager;

  public View root;

  public ViewGroup countContainer;

  public TextView titleView;

  public TextView countView;

  public TextView leftButton;

  public TextView rightButton;

  public QuestionBase currentQuestion;

  public ArrayList<LRFragment> fragments = new ArrayList<>();

  public io.reactivex.disposables.Disposable delaySubscription;

  public io.reactivex.disposables.Disposable blinkSubscription;

  /**
   * Records the pages where a wrong pick happened, with the position itself as the value. Lookups
   * use -1 as the absent default, so position 0 is still detected.
   */
  public SparseIntArray answered = new SparseIntArray();

  /**
   * Start time of the current question in System.nanoTime units; nextQuestionDelayed stores the
   * difference as that question's cost.
   */
  public long startTime;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    root = LayoutInflater.from(this).inflate(R.layout.activity_practice, null);
    setContentView(root);

    // A read failure leaves the list empty, and the check below then finishes the activity.
    try {
      InputStream inputStream = getAssets().open("practice.json");
      List<LRData> data =
        ResultParser.parseLrDataArrayList(StreamUtils.readStream(inputStream));
      for (int i = 0; i < data.size(); i++) {
        QuestionBase question = QuestionBase.createQuestion(data.get(i));
        questions.add(question);
        fragments.add(LRFragment.newInstance(question, i));
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (null == questions || questions.isEmpty()) {
      finish();
      return;
    }
    currentQuestion = questions.get(0);

    final ImageView centerBg = findView(R.id.center_bg);
    // Posted so the view has its measured width and height before the background is tiled to that
    // size.
    centerBg.post(() -> {
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.test_bg_center);
      centerBg.setImageBitmap(BitmapTiler.tileBitmap(centerBg.getWidth(), centerBg.getHeight(),
        bitmap));
    });

    titleView = findView(R.id.title);
    countView = findView(R.id.count);
    leftButton = findView(R.id.left);
    rightButton = findView(R.id.right);
    updateNavButtons();

    countContainer = findView(R.id.count_container);

    pager = findView(R.id.pager);
    QuestionListAdapter pagerAdapter = new QuestionListAdapter(getSupportFragmentManager(), fragments);
    pager.setAdapter(pagerAdapter);
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        showQuestion(position);
        int count = questions.get(position).getCount();
        setStarCount(count);
      }
      @Override
      public void onPageScrollStateChanged(int i) {}
      @Override
      public void onPageScrolled(int i, float v, int i2) {}
    });

    // onPageSelected is not called for the initial page, so the first question is set up by hand.
    setStarCount(currentQuestion.getCount());
    showQuestion(0);

    findView(R.id.help).setOnClickListener(view -> fragments.get(currentIndex).showHelp());
    findView(R.id.voice).setOnClickListener(view -> fragments.get(currentIndex).playAudio());

    startTime = System.nanoTime();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (speechPlayer != null) {
      speechPlayer.release();
      speechPlayer = null;
    }

    if (null != delaySubscription && !delaySubscription.isDisposed())
      delaySubscription.dispose();
    if (null != blinkSubscription && !blinkSubscription.isDisposed())
      blinkSubscription.dispose();
  }

  @Override
  public void onAnswerSelected(String url) {
    // The player is created on first use and reused afterwards, and the relative url is resolved
    // through ApiUrls.withBaseUrl.
    if (speechPlayer == null)
      speechPlayer = new AudioPlayer();
    speechPlayer.playUrl(ApiUrls.withBaseUrl(url));
  }

  @Override
  public void onAllFinished() {
    // On the last page the activity finishes after a sound; on any other page it moves on after a
    // delay.
    if (pager.getCurrentItem() == questions.size() - 1) {
      finishAfterTips();
    } else {
      nextQuestionDelayed();
    }
  }

  @Override
  public void onRegionPicked(int region) {
    // Regions beyond the star row are ignored. The lighting filter multiplies each colour by pure
    // red with nothing added, replacing the grey filter from setStarCount, and a 200-particle
    // burst fires from that star.
    if (countContainer.getChildCount() <= region)
      return;
    ImageView imageView = (ImageView) countContainer.getChildAt(region);
    imageView.setColorFilter(new LightingColorFilter(0xFF0000, 0));
    ParticleSystem explosion = new ParticleSystem(this,
      200, R.drawable.star_pink, 1000L);
    explosion.setSpeedRange(0.1f, 0.25f);
    explosion.oneShot(imageView, 150);
  }

  @Override
  public void onWrongPick(int position) {
    // Remembered so that showQuestion replays the prompt when this page is shown again; an
    // immediate replay happens only when the pick came from the visible page.
    answered.put(position, position);
    if (currentIndex == position) {
      fragments.get(currentIndex).playAudio();
      startVoiceTimer();
    }
  }

  public final void finishAfterTips() {
    // The sound plays at once and finish runs on the main thread 2 seconds later, and keeping the
    // disposable lets onDestroy cancel the finish.
    SoundManager.play(this, R.raw.tips_finish);
    delaySubscription = io.reactivex.Observable.timer(2000L, TimeUnit.MILLISECONDS)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((Long l) -> finish());
  }

  public final void updateNavButtons() {
    // Exactly one of the two buttons is enabled: left when lr is 0, right for any other value.
    boolean left = currentQuestion.getData().getLr() == 0;
    leftButton.setEnabled(left);
    rightButton.setEnabled(!left);
  }

  public final void nextQuestionDelayed() {
    // The time spent is stored on the current question before the page changes. The clock restarts
    // only once the next page is shown, so the 1 s delay is not charged to the next question.
    currentQuestion.getData().setCost(System.nanoTime() - startTime);
    delaySubscription = io.reactivex.Observable.timer(1000L, TimeUnit.MILLISECONDS)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((Long l) -> {
          pager.setCurrentItem(pager.getCurrentItem() + 1);
          startTime = System.nanoTime();
        });
  }

  // Ticks every 300 ms: recording starts on the first tick and stops on the 20th, both on the question it started on
  public final void startVoiceTimer() {
    // Disposing the previous timer keeps a single interval running. Ticks are numbered from 0, the
    // first arrives after 300 ms, so tick 20 comes at about 6.3 s.
    if (null != blinkSubscription && !blinkSubscription.isDisposed())
      blinkSubscription.dispose();
    // The fragment is captured once, so a page change during the interval does not redirect the
    // calls.
    LRFragment fragment = fragments.get(currentIndex);
    blinkSubscription = io.reactivex.Observable.interval(300L, TimeUnit.MILLISECONDS)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(l -> {
          if (l == 0) {
            fragment.showHelpView();
          } else if (l == 20) {
            fragment.showHelp();
            blinkSubscription.dispose();
          }
        });
  }

  public void setStarCount(int count) {
    // Clearing first makes every call yield exactly count stars, and a saturation of 0 shows them
    // grey until onRegionPicked colours one.
    countContainer.removeAllViews();
    for (int i = 0; i < count; i++) {
      ImageView imageView = new ImageView(this);
      imageView.setImageResource(R.drawable.star);
      ColorMatrix colorMatrix = new ColorMatrix();
      colorMatrix.setSaturation(0f);
      imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
      countContainer.addView(imageView);
    }
  }

  public void showQuestion(int position) {
    currentIndex = position;
    currentQuestion = questions.get(currentIndex);
    updateNavButtons();
    titleView.setText(currentQuestion.getData().getAname());
    countView.setText(String.format("%s/%s", currentIndex + 1, questions.size()));
    // Releases any answer audio from the previous page when the page changes.
    if (null != speechPlayer)
      speechPlayer.release();
    // Pages with an earlier wrong pick replay their prompt and restart the help timer on every
    // visit.
    if (-1 != answered.get(currentIndex, -1)) {
      fragments.get(currentIndex).playAudio();
      startVoiceTimer();
    }
  }

  public long lastBackPressTime = 0L;

  @Override
  public void onBackPressed() {
    // Two presses within 2000 ms close the screen; the first press only records its time and shows
    // a hint.
    long currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    if (currentTime - lastBackPressTime < 2000L) {
      finish();
    } else {
      lastBackPressTime = currentTime;
      Snackbar.make(root, "再按一次退出！", Snackbar.LENGTH_LONG)
          .show();
    }
  }

  public static void start(Context context) {
    context.startActivity(new Intent(context, PracticeActivity.class));
  }
}
