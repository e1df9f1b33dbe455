/*
 * Runs a paged quiz in which each LRData from the intent becomes a question shown as one
 * LRFragment page in a ViewPager. When a question is fully answered, the activity counts it as
 * left or right, stores how long it took, and moves to the next page after a delay. On the last
 * page it either fetches another batch (for Item.R1) or passes every answer to a result screen.
 * showPage is the one place where currentIndex and currentQuestion change, and it decides whether
 * to play the question audio, show a reward dialog, or block with a purchase dialog. Wrong picks
 * and RxBus events drive a timed hint, and onDestroy releases timers, audio and requests and posts
 * the left/right tally.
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
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.plattysoft.leonids.ParticleSystem;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import ui.dialog.ProgressDialogView;
import app.listener.MultiplyCheckBinder;
import app.listener.TestDialogListener;
import app.question.QuestionBase;
import app.question.QuestionListAdapter;
import app.network.BaseStringRequest;
import app.ui.AnimalHamburgerDialog;
import app.api.AbilityCalculator;
import app.api.ApiUrls;
import app.api.ResultParser;
import app.util.AudioPlayer;
import app.util.BitmapTiler;
import app.util.PreferenceUtil;
import app.util.SoundManager;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.aq.LRFragment;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.Item;
import io.zenrozo.lr.model.LRData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TestActivity extends BaseActivity implements QuestionBase.QuestionCallback {

    /**
     * Parallel to fragments: entry i is the question shown on pager page i, both for the first
     * batch and for batches appended by loadMore.
     */
    List<QuestionBase> questions = new ArrayList<>();
    /**
     * Mirrors the visible pager page and is set only in showPage; most handlers use it to pick the
     * fragment to act on.
     */
    int currentIndex = 0;
    /**
     * Tallies of answered questions by side, decided in onAllFinished from getLr() being 0 or not,
     * and combined into one number in onDestroy.
     */
    int leftCount;
    int rightCount;

    /**
     * System.nanoTime() when the current question began; setCost later stores the elapsed
     * nanoseconds, and it is reset each time the pager advances.
     */
    long startTime;

    QuestionBase currentQuestion;

    Item item;
    int ability;
    int value;

    ViewPager viewPager;
    QuestionListAdapter pagerAdapter;
    TextView titleView;
    TextView countView;
    ViewGroup starContainer;
    TextView leftTextView;
    TextView rightTextView;

    AudioPlayer audioPlayer;
    Disposable timerSubscription;
    Disposable hintSubscription;
    Disposable busSubscription;

    /**
     * Whether wrong answers start the timed hint; read from preferences in onCreate and switched
     * by "show"/"hide" bus events.
     */
    boolean helpShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        item = (Item) getIntent().getSerializableExtra("item");
        // ability defaults to 0 and value to -1 when the launcher omits them; both are passed on
        // to PassedActivity unchanged.
        ability = getIntent().getIntExtra("ability", 0);
        value = getIntent().getIntExtra("value", -1);
        List<LRData> datas = (List<LRData>) getIntent().getSerializableExtra("datas");
        // questions and fragments are filled in the same order, so position i in the pager matches
        // question i.
        for (int index = 0; index < datas.size(); index++) {
            QuestionBase question = QuestionBase.createQuestion(datas.get(index));
            questions.add(question);
            fragments.add(LRFragment.newInstance(question, index));
        }

        // With no questions there is no page 0, so the activity closes before anything reads
        // questions.get(0).
        if (null == questions || questions.isEmpty()) {
            finish();
            return;
        }

        currentQuestion = questions.get(0);

        //平铺填充背景
        final ImageView centerBg = findView(R.id.center_bg);
        // Posting defers tiling until the view has been laid out, because its width and height are
        // zero before then.
        centerBg.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = BitmapTiler.tileBitmap(centerBg.getWidth(), centerBg.getHeight(), BitmapFactory
                        .decodeResource(getResources(), R.drawable.test_bg_center));
                centerBg.setImageBitmap(bmp);
            }
        });

        titleView = findView(R.id.title);
        countView = findView(R.id.count);
        leftTextView = findView(R.id.left);
        rightTextView = findView(R.id.right);
        // Needs currentQuestion, so it must run after currentQuestion is set to the first
        // question.
        updateButtons();

        starContainer = findView(R.id.count_container);

        viewPager = findView(R.id.pager);
        pagerAdapter = new QuestionListAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex and currentQuestion on the visible page before the stars are
                // redrawn for it.
                showPage(position);

                int count = questions.get(position).getCount();
                showStars(count);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // ViewPager does not call onPageSelected for the page shown at start, so stars and
        // showPage(0) are run by hand for page 0.
        showStars(currentQuestion.getCount());
        showPage(0);


        findView(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help view stays shown while the dialog is open, and the dismiss listener
                // calls showHelp on whatever page is current at that moment.
                fragments.get(currentIndex).showHelpView();
                CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(TestActivity.this);
                builder.setContentView(new MultiplyCheckBinder(TestActivity.this, R.layout.dialog_input_number));
                builder.setOnDismissListener(() -> fragments.get(currentIndex).showHelp());
                CustomDialog dialog = builder.create();
                dialog.show();
            }
        });
        findView(R.id.voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragments.get(currentIndex).playAudio();
            }
        });

        // Timing for the first question starts only after setup, so layout and dialogs opened by
        // showPage(0) count toward its cost.
        startTime = System.nanoTime();
        helpShown = PreferenceUtil.getBoolean(this, R.string.help_image, true);

        // Tags "hide" and "show" toggle helpShown. A "vip" event while a purchase dialog exists
        // and vipExpireTime is not -1 closes that dialog and replays the current question's audio.
        busSubscription = RxBus.get().register(EventType.class, event -> {
            if (event.tag.equals("hide") && "hide".equals(event.getEvent().toString())) {
                helpShown = false;
            }
            if (event.tag.equals("show") && "show".equals(event.getEvent().toString())) {
                helpShown = true;
            }
            if (event.getTag().equals("vip") && LRApplication.getInstance().vipExpireTime != -1 && null != freeDialog) {

                fragments.get(currentIndex).playAudio();

                freeDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SoundManager.release();

        if (null != audioPlayer) {
            audioPlayer.release();
            audioPlayer = null;
        }

        if (null != timerSubscription && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
        }
        if (null != hintSubscription && !hintSubscription.isDisposed()) {
            hintSubscription.dispose();
        }

        if (null != busSubscription && !busSubscription.isDisposed()) {
            busSubscription.dispose();
        }

        if (null != listRequest && !listRequest.isCanceled()) {
            listRequest.cancel();
        }

        // Both counts go into one int as leftCount * 100000 + rightCount, so 3 left and 2 right
        // posts 300002. Nothing is posted if the user never moved past the first page.
        if (currentIndex > 0) {
            RxBus.get().post(new EventType<>("commit",
                    leftCount * 100000 + rightCount));
        }
    }

    @Override
    public void onBackPressed() {
        // While a batch is loading, Back only closes the spinner and cancels the request; the
        // activity stays open.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            if (null != listRequest && !listRequest.isCanceled()) {
                listRequest.cancel();
            }
            return;
        }

        int serveCount = AbilityCalculator.calculate(LRApplication.getInstance().currentBaby.getAll());
        // Example: serveCount 7 and currentIndex 5 give 12 % 10 = 2, so the dialog opens and the
        // title gets 10 - 2 = 8 as the count still missing. A remainder of 0 or 1, or currentIndex
        // 0 or 1, closes the activity at once.
        if (currentIndex > 1 && (currentIndex+serveCount) % 10 > 1) {

            if (null != audioPlayer) {
                audioPlayer.release();
            }

            SoundManager.play(this, R.raw.hamburger_get_none);

            CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
            builder.setDimAmount(0.8f);
            builder.setOnDismissListener(SoundManager::release);
            // Finishing happens only from the dialog's go button; other ways of dismissing the
            // dialog just release the sound and keep the quiz open.
            builder.setContentView(new AnimalHamburgerDialog(
                    R.drawable.hamburger_get,
                    getString(R.string.test_hamburger_less_title, 10 - (serveCount + currentIndex) % 10),
                    getString(R.string.test_hamburger_less_tips),
                    getString(R.string.test_hamburger_less_btn)
            ) {
                @Override
                public void onGoClick() {
                    super.onGoClick();
                    finish();
                }
            });
            CustomDialog dialog = builder.create();
            dialog.show();
        } else {
            finish();
        }

    }

    @Override
    public void onAnswerSelected(String soundUrl) {
        // One player is created on first use and reused for later answers, so a new URL replaces
        // whatever it was playing.
        if (null == audioPlayer) {
            audioPlayer = new AudioPlayer();
        }
        audioPlayer.playUrl(ApiUrls.withBaseUrl(soundUrl));
    }

    @Override
    public void onRegionPicked(int region) {
        // Guards against a region index beyond the stars drawn by showStars for this question.
        if (starContainer.getChildCount() <= region) {
            return;
        }
        ImageView view = (ImageView) starContainer.getChildAt(region);
        // Multiplying by 0xFF0000 keeps only the red channel, so the grey star turns red; this
        // filter replaces the grayscale filter set in showStars.
        view.setColorFilter(new LightingColorFilter(0xFF0000, 0x000000));
        // Leonids system with up to 200 particles that each live 1000 ms; oneShot emits 150 of
        // them from the star's position.
        ParticleSystem star = new ParticleSystem(this, 200,
                R.drawable.star_pink, 1000);

        star.setSpeedRange(0.1f, 0.25f);
        star.oneShot(view, 150);
    }

    @Override
    public void onWrongPick(int index) {
        // Key and value are both the page index, so showPage can find the page with a default of
        // -1 and restart the hint when the page is shown again.
        missedPositions.put(index, index);
        // A wrong pick reported for a page other than the visible one is only recorded.
        if (currentIndex == index) {
            int serveCount = AbilityCalculator.calculate(LRApplication.getInstance().currentBaby.getAll());
            // Audio is not replayed when the free quota is used up for this page or when this page
            // has the reward dialog, matching the cases in which showPage opens a dialog.
            if (LRApplication.getInstance().vipExpireTime < System.currentTimeMillis() && LRApplication.getInstance().currentBaby.getRemain() - currentIndex <= 0
                    || (currentIndex != 0 && (currentIndex+serveCount) % 10 == 0)) {
                //do nothing
            } else {
                fragments.get(currentIndex).playAudio();
            }
            if (helpShown) {
                startHint();
            }
        }
    }

    @Override
    public void onAllFinished() {
        // Runs once per finished question; lr 0 counts as left, any other value as right.
        if (currentQuestion.getData().getLr() == 0) {
            leftCount++;
        } else {
            rightCount++;
        }

        if (viewPager.getCurrentItem() == questions.size() - 1) {
            //最后一题显示结果
            if (Item.R1 == item) {
                // For R1 the cost is recorded here because loadMore may end in finishTest, which
                // records the cost again for the same question.
                currentQuestion.getData().setCost(System.nanoTime()-startTime);
                //自动加载下20题
                loadMore();
            } else {
                finishTest();
            }
        } else {
            //延迟1秒后进入下一题
            nextPageDelayed();
        }
    }

    /**
     * Purchase dialog created by showPage when the free quota runs out; the "vip" bus event
     * dismisses it.
     */
    private CustomDialog freeDialog;

    /**
     * Called for page 0 from onCreate and for every later page from onPageSelected, so all
     * page-entry effects (title, counter, hint, audio, dialogs) happen here.
     */
    private void showPage(int position) {
        currentIndex = position;
        currentQuestion = questions.get(currentIndex);
        updateButtons();

        titleView.setText(currentQuestion.getData().getAname());
        // Counter is 1-based and uses the current list size, which grows after loadMore appends a
        // batch.
        countView.setText(String.format("%s/%s", currentIndex + 1, questions.size()));

        //检查是否答错过
        if (-1 != missedPositions.get(currentIndex, -1) && helpShown) {
            startHint();
        }

        int serveCount = AbilityCalculator.calculate(LRApplication.getInstance().currentBaby.getAll());
        // Free users hit the limit when the page index reaches the remaining count: remain 5
        // blocks at position 5 and beyond. The dialog is posted and cannot be cancelled.
        if (LRApplication.getInstance().vipExpireTime < System.currentTimeMillis() && LRApplication.getInstance().currentBaby.getRemain() - position <= 0) {
            if (null == audioPlayer) {
                audioPlayer = new AudioPlayer(null);
            }
            audioPlayer.playResource(this, R.raw.free_over);

            titleView.post(new Runnable() {
                @Override
                public void run() {
                    CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(TestActivity.this);
                    builder.setWidthPercent(0.8f);
                    builder.setCancelable(false);
                    builder.setContentView(new TestDialogListener(
                            TestActivity.this,
                            getString(R.string.test_buy_title),
                            getString(R.string.test_buy_content),
                            getString(R.string.test_buy_cancel),
                            getString(R.string.test_buy_confirm)
                    ));
                    freeDialog = builder.create();
                    freeDialog.show();
                }
            });
        } else if (currentIndex != 0 && (currentIndex+serveCount) % 10 == 0) {
            SoundManager.play(this, R.raw.hamburger_get_one);

            CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(TestActivity.this);
            builder.setOnDismissListener(() -> {
                SoundManager.release();
                //关闭Dialog后续处理音频播放
                fragments.get(currentIndex).playAudio();
            });
            builder.setDimAmount(0.8f);
            builder.setContentView(new AnimalHamburgerDialog(
                    R.drawable.hamburger_get,
                    getString(R.string.test_hamburger_ok_title),
                    getString(R.string.test_hamburger_ok_tips),
                    getString(R.string.test_hamburger_ok_btn)
            ));
            CustomDialog dialog = builder.create();
            dialog.show();
        } else {
            fragments.get(currentIndex).playAudio();
        }
    }

    /**
     * Reached from onAllFinished on the last page for items other than R1, and from loadMore when
     * no further batch can be fetched.
     */
    private void finishTest() {
        //记录最后一次的结果
        currentQuestion.getData().setCost(System.nanoTime()-startTime);

        SoundManager.play(this, R.raw.tips_finish);

        //延迟2秒传递结果
        timerSubscription = Observable.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers
                .mainThread()).subscribe(interval -> {

            // Collects every question's data in page order, including batches appended by
            // loadMore.
            ArrayList<LRData> datas = new ArrayList<>();
            for (QuestionBase question : questions) {
                datas.add(question.getData());
            }

            // R2 and R3 go to PassedActivity with the ability and value from the launching intent;
            // every other item goes to ResultActivity with just the records.
            if (item == Item.R2 || item == Item.R3) {
                PassedActivity.launchWithRecords(TestActivity.this, item, datas, ability, value);
            } else {
                ResultActivity.start(TestActivity.this, item, datas);
            }
            finish();
        });
    }

    private StringRequest listRequest;
    private CustomDialog loadingDialog;
    /**
     * Next page number for the batch request; the post-increment in loadMore sends 1 first, then
     * 2, and so on.
     */
    private int nextPage = 1;

    private void loadMore() {
        // The spinner dialog is built once and reused for each batch.
        if (null == loadingDialog) {
            CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
            builder.setContentView(new ProgressDialogView());
            loadingDialog = builder.create();
        }
        loadingDialog.show();

        // Without a stored baby no request can be built, so the quiz ends with what it has.
        Baby baby = (Baby) PreferenceUtil.getObject(this, R.string.current_baby);
        if (null == baby) {
            loadingDialog.dismiss();
            finishTest();
            return;
        }
        // Asks for 20 questions per page, together with the baby's id, birthday, sex and the
        // ability level.
        String url = String.format("https://api.example:8080/lr/lr?action=list&uuid=%s&m=r1" +
                "&b=%s&sex=%s&a=%s&p=%s&s=%s", baby.getUuid(), baby.getBirthday(), baby.getSex(), ability, nextPage++, 20);

        listRequest = new BaseStringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                ErrorCode<ArrayList<LRData>> errorCode = ResultParser
                        .parseLrDataList(response);
                // A non-zero code, an empty batch or a network error all end the quiz by calling
                // finishTest.
                if (errorCode.getCode() == 0) {
                    ArrayList<LRData> datas = errorCode.getData();
                    if (null == datas || datas.isEmpty()) {
                        finishTest();
                    } else {
                        for (int index = 0; index < datas.size(); index++) {
                            QuestionBase question = QuestionBase.createQuestion(datas.get(index));
                            questions.add(question);
                            // Each fragment gets its own page index, so fragment i stays matched
                            // with question i.
                            fragments.add(LRFragment.newInstance(question, questions.size() - 1));
                        }
                        pagerAdapter.notifyDataSetChanged();
                        // Moving to the first new page triggers onPageSelected, which runs
                        // showPage for it, and timing starts from here.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        startTime = System.nanoTime();
                    }
                } else {
                    finishTest();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                finishTest();
            }
        });

        VolleySingleton.getInstance(this).addToRequestQueue(listRequest);
    }

    private void nextPageDelayed() {
        //记录结果
        currentQuestion.getData().setCost(System.nanoTime()-startTime);
        //延迟1秒后进入下一题
        timerSubscription = Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers
                .mainThread()).subscribe(interval -> {
            // startTime is reset after the page change, so the next question's cost includes the
            // work done by showPage.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            startTime = System.nanoTime();
        });

    }

    private void updateButtons() {
        // Exactly one of the two side labels is enabled, according to the current question's lr
        // value.
        boolean showLeft = currentQuestion.getData().getLr() == 0;
        leftTextView.setEnabled(showLeft);
        rightTextView.setEnabled(!showLeft);
    }

    private void startHint() {
        // Any running hint is stopped first, so only one hint timer runs at a time.
        if (null != hintSubscription && !hintSubscription.isDisposed()) {
            hintSubscription.dispose();
        }

        // 每300毫秒计数一次：第0次暂停，第20次恢复并结束
        hintSubscription = Observable.interval(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()
        ).subscribe(interval -> {
            // The first tick arrives after 300 ms; tick 20 arrives after 21 * 300 = 6300 ms, so
            // the help view stays up about 6 seconds.
            if (interval == 0) {
                fragments.get(currentIndex).showHelpView();
            } else if (interval == 20) {
                fragments.get(currentIndex).showHelp();
                hintSubscription.dispose();
            }
        });
    }

    SparseIntArray missedPositions = new SparseIntArray();
    ArrayList<LRFragment> fragments = new ArrayList<>();

    /**
     * Rebuilds the row with one grey star per region of the question; onRegionPicked later colours
     * stars by their index in this row.
     */
    public void showStars(int count) {
        starContainer.removeAllViews();
        for (int index = 0; index < count; index++) {
            ImageView view = new ImageView(TestActivity.this);
            view.setImageResource(R.drawable.star);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0F);
            //将图像的饱和度设置为无
            view.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));

            starContainer.addView(view);
        }
    }

    /**
     * Static accessors expose the pager fragments, current index, current question and audio
     * player to code that holds a TestActivity reference.
     */
    public static List getFragments(TestActivity activity) {
        return activity.fragments;
    }

    public static int getCurrentIndex(TestActivity activity) {
        return activity.currentIndex;
    }

    public static QuestionBase getCurrentData(TestActivity activity) {
        return activity.currentQuestion;
    }

    public static AudioPlayer getAudioPlayer(TestActivity activity) {
        return activity.audioPlayer;
    }

    /**
     * Extra keys match the reads in onCreate; lastValue arrives as "value".
     */
    public static void start(Context context, Item item, ArrayList<LRData> datas, int ability, int lastValue) {
        Intent intent = new Intent(context, TestActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("datas", datas);
        intent.putExtra("ability", ability);
        intent.putExtra("value", lastValue);
        context.startActivity(intent);
    }
}
