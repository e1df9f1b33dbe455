/*
 * Runs a screen where the current baby feeds a lion (reason 0) or an elephant (reason 1) with a
 * hamburger, by tapping the go button or dragging the hamburger onto the animal. A feed first
 * passes checkFeedable, which needs at least 10 asset and the chosen animal not yet fed. feed then
 * sends a consume request and plays the hamburger-flight and eating animations. When the server
 * answers, the shared Baby's asset, score and state are updated and the stats are redrawn. The
 * touch listener, the go button and the transition share the dragging flag, which decides whether
 * the hamburger flies or is already in place.
 */
package io.zenrozo.lr.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.transition.ArcMotion;
import android.support.transition.ChangeBounds;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;

import app.base.ui.activity.BaseActivity;
import ui.dialog.CustomDialog;
import app.api.AbilityCalculator;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util.SoundManager;
import app.util.StringUtils;
import app.ui.AnimalDialog;
import app.network.BaseStringRequest;
import app.api.ResultParser;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.EventType;
import io.zenrozo.base.util.RxBus;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Baby;

import java.util.HashMap;

/**
 * 喂食界面
 */
public class AnimalActivity extends BaseActivity {

    public TextView assetText;
    public TextView levelText;
    public RatingBar starRating;
    public TextView progressText;
    public ProgressBar progressBar;

    // 动物图片与切换图标
    public ImageView animalImage, icon;
    // 喂食
    public View goButton;
    // 汉堡
    public ImageView hamburger;

    public Baby baby;
    public ViewGroup root;

    /**
     * Selects the animal: 0 shows lion drawables and sounds, anything else shows the elephant
     * ones; onCreate overwrites the -1 with the intent extra.
     */
    public int reason = -1;

    /**
     * Raw pointer position at the previous touch event; each ACTION_MOVE adds the difference to
     * the hamburger's translation.
     */
    public double lastRawX;
    public double lastRawY;
    /**
     * True after an ACTION_UP that moved the hamburger more than 10 px; it makes feed skip the
     * flight animation and makes playEatenAnimation slide the hamburger back.
     */
    public boolean dragging = false;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal);

        // Without a "reason" extra the lion is shown.
        reason = getIntent().getIntExtra("reason", 0);
        root = findView(R.id.root);
        setOnClick(R.id.back, v -> finish());
        baby = LRApplication.getInstance().currentBaby;
        // Returns before any view is bound, so no later code in onCreate runs without a baby.
        if (null == baby) {
            Toast.makeText(this, "获取当前宝贝为空！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        levelText = findView(R.id.level);
        starRating = findView(R.id.star);
        progressBar = findView(R.id.progress);
        progressText = findView(R.id.progress_txt);
        goButton = findView(R.id.go);
        animalImage = findView(R.id.image);
        // Plays a two-frame, 400 ms one-shot chew on tap, but not while the buttons are disabled
        // during a consume request.
        animalImage.setOnClickListener(v -> {
            if (!goButton.isEnabled()) {
                return;
            }
            AnimationDrawable drawable = new AnimationDrawable();
            drawable.addFrame(getResources().getDrawable(reason == 0
                    ? R.drawable.lion_eat_01 : R.drawable.elephant_01), 400);
            drawable.addFrame(getResources().getDrawable(reason == 0
                    ? R.drawable.lion_eat_02 : R.drawable.elephant_02), 400);
            drawable.setOneShot(true);
            animalImage.setImageDrawable(drawable);
            drawable.start();
        });
        hamburger = findView(R.id.hamburger_copied);
        // The touch listener consumes every event, so this click listener runs only through the
        // performClick on a short ACTION_UP.
        hamburger.setOnTouchListener(touchListener);
        hamburger.setOnClickListener(v -> {
            if (!dragging) {
                goButton.performClick();
            }
        });
        assetText = findView(R.id.asset);
        icon = findView(R.id.icon);
        icon.setOnClickListener(v -> {
            // Toggles between 0 and 1 and redraws the animal, icon and stats.
            reason = reason == 0 ? 1 : 0;
            updateImages();
        });
        // Clears any leftover drag state so feed uses the flight animation.
        goButton.setOnClickListener(v -> {
            dragging = false;
            if (!checkFeedable()) {
                return;
            }

            feed();
        });
        // Runs only after every stats view is bound, because updateImages calls updateStats.
        updateImages();
        hasEnoughAsset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放声音资源
        SoundManager.release();
    }

    /**
     * 判定能不能喂
     *
     * @return false则不能进行喂食动作
     */
    public final boolean checkFeedable() {
        // Each failed check plays a sound, shows a dimmed dialog and returns false; dismissing the
        // dialog releases the sound.
        if (!hasEnoughAsset()) {
            SoundManager.play(this, reason == 0
                    ? R.raw.hamburger_lion_none : R.raw.hamburger_elephant_none);
            CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
            builder.setDimAmount(0.8f);
            builder.setOnDismissListener(() -> SoundManager.release());
            builder.setContentView(new AnimalDialog(R.drawable.main_dialog_lr_bg,
                    R.string.animal_hamburger_none, R.string.animal_hamburger_tips,
                    R.string.animal_hamburger_btn) {
                @Override
                public void onGoClick() {
                    // The screen finishes first, then a "goMain" event is posted for other
                    // listeners to react.
                    AnimalActivity.this.finish();
                    RxBus.get().post(new EventType<>("goMain", "goMain"));
                }
            });
            builder.create().show();
            return false;
        }

        // 狮子已喂过时不能再喂
        if (reason == 0 && baby.getState() > 1) {
            // State keeps the lion feeding in its 2 bit and the elephant in its 1 bit (consume
            // adds 2 or 1), so state 2 or 3 means the lion was fed.
            SoundManager.play(this, R.raw.lion_full);

            CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
            builder.setDimAmount(0.8f);
            builder.setOnDismissListener(() -> SoundManager.release());
            builder.setContentView(new AnimalDialog(R.drawable.main_dialog_l_bg,
                    R.string.animal_l_full, R.string.animal_l_tips,
                    R.string.animal_l_btn) {
                @Override
                public void onGoClick() {
                    // The dialog's button switches to the other animal instead of feeding.
                    reason = 1;
                    updateImages();
                }
            });
            builder.create().show();
            return false;
        }

        // 大象已喂过时不能再喂
        if (reason == 1 && baby.getState() % 2 != 0) {
            // An odd state, e.g. 1 or 3, means the elephant was fed.
            SoundManager.play(this, R.raw.elephant_full);

            CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(this);
            builder.setDimAmount(0.8f);
            builder.setOnDismissListener(() -> SoundManager.release());
            builder.setContentView(new AnimalDialog(R.drawable.main_dialog_r_bg,
                    R.string.animal_r_full, R.string.animal_r_tips,
                    R.string.animal_r_btn) {
                @Override
                public void onGoClick() {
                    reason = 0;
                    updateImages();
                }
            });
            builder.create().show();
            return false;
        }
        return true;
    }

    /**
     * 判断是否有足够的资产
     *
     * @return true.有
     */
    public final boolean hasEnoughAsset() {
        if (null != baby) {
            // Below 10 asset no feed is allowed and the hamburger shows its empty image; with a
            // null baby it returns false without touching views.
            if (baby.getAsset() < 10) {
                hamburger.setImageResource(R.drawable.hamburger_none);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 投喂
     */
    public final void feed() {
        // 扣除资产
        consume(reason == 0 ? 1000000 : 10, reason);
        // The consume request is sent before the animation, so the animation runs whether or not
        // the server accepts.
        animalImage.setImageResource(reason == 0
                ? R.drawable.lion_eat_01 : R.drawable.elephant_01);
        // A tapped hamburger still sits in its slot and must fly to the animal; a dragged one is
        // already there.
        if (!dragging) {
            Transition transition = new ChangeBounds();
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            transition.setDuration(2 * 1000L);
            transition.setPathMotion(new ArcMotion());
            // The current layout params are changed in place and set again so the ChangeBounds
            // transition animates from the old bounds to the new ones.
            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) hamburger.getLayoutParams();
            transition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    super.onTransitionEnd(transition);
                    // 播放吃完动画
                    playEatenAnimation();
                }
            });
            // 0 即父布局
            params.topToTop = 0;
            params.bottomToBottom = 0;
            params.startToStart = 0;
            params.endToEnd = 0;
            params.verticalBias = (reason == 0 ? 0.45f : 0.48f);
            params.horizontalBias = (reason == 0 ? 0.5f : 0.45f);
            params.width = DeviceInfo.dpToPx(AnimalActivity.this, 70);
            params.height = DeviceInfo.dpToPx(AnimalActivity.this, 70);
            hamburger.setLayoutParams(params);
            // Starting the delayed transition after setLayoutParams makes the 2 s arc motion
            // animate to the new layout; its end listener starts the eating animation.
            TransitionManager.beginDelayedTransition(root, transition);
        } else {
            playEatenAnimation();
        }
    }

    public final void updateImages() {
        // Moves the animal image through constraint biases and sets the icon to the other animal,
        // which is the one a tap on it switches to.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) animalImage.getLayoutParams();
        if (reason == 0) {
            animalImage.setImageResource(R.drawable.lion_eat_02);
            params.verticalBias = 0.413f;
            params.horizontalBias = 0.7f;
            icon.setImageResource(R.drawable.elephant_icon);
        } else {
            animalImage.setImageResource(R.drawable.elephant_02);
            params.verticalBias = 0.45f;
            params.horizontalBias = 0.5f;
            icon.setImageResource(R.drawable.lion_icon);
        }
        updateStats(reason);
        animalImage.setLayoutParams(params);
    }

    public final void playEatenAnimation() {
        // Two 200 ms frames loop until the delayed task stops them after 3 s.
        final AnimationDrawable drawable = new AnimationDrawable();
        drawable.addFrame(getResources().getDrawable(reason == 0
                ? R.drawable.lion_eat_01 : R.drawable.elephant_01), 200);
        drawable.addFrame(getResources().getDrawable(reason == 0
                ? R.drawable.lion_eat_02 : R.drawable.elephant_02), 200);
        drawable.setOneShot(false);

        // After 3 s the chewing stops, the eaten sound plays and the hamburger goes back to its
        // slot.
        animalImage.postDelayed(() -> {
            SoundManager.play(this, reason == 0
                    ? R.raw.lion_eated : R.raw.elephant_eated);
            drawable.stop();
            animalImage.setImageResource(reason == 0
                    ? R.drawable.lion_eat_02 : R.drawable.elephant_02);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) hamburger.getLayoutParams();
            // Constraining every side to the R.id.hamburger view and using 0.5 biases centres it
            // there at 100 dp.
            lp.topToTop = R.id.hamburger;
            lp.bottomToBottom = R.id.hamburger;
            lp.startToStart = R.id.hamburger;
            lp.endToEnd = R.id.hamburger;
            // 居中
            lp.verticalBias = 0.5f;
            lp.horizontalBias = 0.5f;
            lp.width = DeviceInfo.dpToPx(AnimalActivity.this, 100);
            lp.height = DeviceInfo.dpToPx(AnimalActivity.this, 100);
            hamburger.setLayoutParams(lp);
            // A dragged hamburger still carries its drag translation, so it slides back to zero
            // over 400 ms.
            if (dragging) {
                ObjectAnimator.ofFloat(hamburger, "translationX", 0).setDuration(400).start();
                ObjectAnimator.ofFloat(hamburger, "translationY", 0).setDuration(400).start();
                animalImage.setImageResource(reason == 0
                        ? R.drawable.lion_eat_02 : R.drawable.elephant_02);
            }

            // Switches the hamburger to its empty image if the asset has dropped below 10.
            hasEnoughAsset();
        }, 3000);
        animalImage.setImageDrawable(drawable);
        drawable.start();
    }

    /**
     * Moves the hamburger with the finger through translation and decides at ACTION_UP between a
     * click, a drop on the animal and a return to the slot.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Logger.log("onTouch");

            final double rawX = event.getRawX();
            final double rawY = event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = rawX;
                    lastRawY = rawY;
                    dragging = false;
                    // The animal opens its mouth as soon as the hamburger is touched.
                    animalImage.setImageResource(reason == 0
                            ? R.drawable.lion_eat_01 : R.drawable.elephant_01);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Raw screen coordinates are used, so the deltas do not change as the view
                    // itself moves.
                    double deltaX = rawX - lastRawX;
                    double deltaY = rawY - lastRawY;

                    hamburger.setTranslationX((float) (hamburger.getTranslationX() + deltaX));
                    hamburger.setTranslationY((float) (hamburger.getTranslationY() + deltaY));

                    lastRawX = rawX;
                    lastRawY = rawY;
                }
                break;
                case MotionEvent.ACTION_UP: {
                    // The translation is read at release to tell a drag from a click.
                    double translationX = v.getTranslationX();
                    double translationY = v.getTranslationY();

                    // A move of at most 10 px on both axes counts as a tap and goes to the click
                    // listener.
                    if (Math.abs(translationX) > 10 || Math.abs(translationY) > 10) {
                        dragging = true;
                    } else {
                        hamburger.performClick();
                        break;
                    }
                    // The drop target is 30% of the screen height above the hamburger's slot.
                    float animalImageTargetY = DeviceInfo.getScreenHeight(AnimalActivity.this)
                            * 0.3f;

                    // With a screen height of 2000, the target is 600, and a drop at translationY
                    // -550 gives |550 - 600| = 50 < 200, so it feeds if translationX is also
                    // within ±300.
                    if (Math.abs(translationX) < 300 && Math.abs(-translationY
                            - animalImageTargetY) < 200) {
                        if (checkFeedable()) {
                            feed();
                        } else {
                            // A refused feed returns the hamburger to its slot and closes the
                            // animal's mouth.
                            ObjectAnimator.ofFloat(v, "translationX", 0).setDuration(400)
                                    .start();
                            ObjectAnimator.ofFloat(v, "translationY", 0).setDuration(400)
                                    .start();
                            animalImage.setImageResource(reason == 0
                                    ? R.drawable.lion_eat_02 : R.drawable.elephant_02);
                        }
                    } else {
                        ObjectAnimator.ofFloat(v, "translationX", 0).setDuration(400)
                                .start();
                        ObjectAnimator.ofFloat(v, "translationY", 0).setDuration(400)
                                .start();
                        animalImage.setImageResource(reason == 0
                                ? R.drawable.lion_eat_02 : R.drawable.elephant_02);
                    }
                }
                break;
            }
            // Consuming every event keeps the view's own click handling from firing; clicks happen
            // only through performClick.
            return true;
        }
    };

    /**
     * The reason parameter shadows the field, so callers choose which animal's stats are drawn.
     */
    public final void updateStats(int reason) {
        int score = baby.getScore();
        // Shows asset divided by ten, rounded down, e.g. 25 asset shows 2.
        assetText.setText(getString(R.string.animal_asset, (int) Math
                .floor(baby.getAsset()
                        / 10)));
        levelText.setText(reason == 0
                ? getString(R.string.animal_level_l, AbilityCalculator.lionLevel(this, score))
                : getString(R.string.animal_level_r, AbilityCalculator.elephantLevel(this, score)));
        starRating.setRating(reason == 0
                ? AbilityCalculator.lionStars(score) : AbilityCalculator.elephantStars(score));
        // The progress maximum comes from the score, so it may change between calls.
        int max = AbilityCalculator.maxProgress(score);
        progressBar.setMax(max);
        final int target = reason == 0
                ? AbilityCalculator.lionProgress(score) : AbilityCalculator.elephantProgress(score);
        // Progress lower than the current value means the level rolled over, so the bar first
        // fills to max and then runs again from 0 to the target.
        if (target < progressBar.getProgress()) {
            ObjectAnimator mAnimator = ObjectAnimator
                    .ofInt(progressBar, "progress", progressBar.getProgress(), max);
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ObjectAnimator.ofInt(progressBar, "progress", 0, target).start();
                    // Removing the listeners after the second animation starts keeps the
                    // fill-then-restart from running again.
                    animation.removeAllListeners();
                }
            });
            mAnimator.start();
        } else {
            ObjectAnimator
                    .ofInt(progressBar, "progress", progressBar.getProgress(), target)
                    .start();
        }
        progressText.setText(reason == 0
                ? AbilityCalculator.lionProgressText(score) : AbilityCalculator.elephantProgressText(score));
    }

    /**
     * Starts this screen with the animal to show first as the "reason" extra.
     */
    public static void start(Context context, int reason) {
        Intent intent = new Intent(context, AnimalActivity.class);
        intent.putExtra("reason", reason);
        context.startActivity(intent);
    }

    /**
     * value is the amount sent with the consume request, and reason says which animal is fed and
     * which state bit the server's success sets.
     */
    public void consume(int value, final int reason) {
        if (null == baby) {
            return;
        }
        // Buttons stay disabled until the response or the error arrives, so a second feed cannot
        // start during the request.
        setButtonsEnabled(false);
        String url = String.format(
                "https://backend.example:8080/lr/baby?action=lr_asset&a=%s&k=%s&" +
                        "uuid=%s&type=consume&value=%s&reason=%s",
                Uri.encode(AbilityCalculator.getAccount(this)),
                Uri.encode(AbilityCalculator.getKey(this)), baby.getUuid(), value, reason
        );
        final BaseStringRequest consumeRequest = new BaseStringRequest(url,
                response -> {
                    setButtonsEnabled(true);
                    ErrorCode<HashMap<String, String>> result = ResultParser
                            .parseStatsMap(response);
                    // A non-zero code or missing data leaves the baby unchanged with no message.
                    if (result.getCode() == 0) {
                        HashMap<String, String> stats = result.getData();
                        if (null != stats) {
                            int asset = StringUtils.toInt(stats.get("asset"), 0);
                            int all = StringUtils.toInt(stats.get("all"), 0);
                            int score = StringUtils.toInt(stats.get("score"), 0);

                            // Stats are used only if asset is not negative and all is non-zero; a
                            // missing field is parsed as 0 and so blocks the update when it is
                            // "all".
                            if (asset >= 0 && all != 0) {
                                baby.setAsset(asset);
                                baby.setAll(all);
                                baby.setScore(score);
                                // Adds 2 for the lion or 1 for the elephant, setting the bit that
                                // checkFeedable tests.
                                baby.setState(baby.getState()
                                        + (reason == 0 ? 2 : 1));
                                // Tells other screens that the baby's stats have changed.
                                RxBus.get().post(new EventType<>("hamburger", "hamburger"));
                                updateStats(reason);
                            }
                        }
                    }
                }, error -> {
            // A failed request only re-enables the buttons and shows a toast; the baby's stats are
            // not changed.
            setButtonsEnabled(true);
            Toast.makeText(this, "喂食失败！", Toast.LENGTH_LONG).show();
        });

        VolleySingleton.getInstance(AnimalActivity.this).addToRequestQueue(consumeRequest);
    }

    /**
     * Covers every control that can start a feed or switch the animal.
     */
    public final void setButtonsEnabled(boolean enabled) {
        hamburger.setEnabled(enabled);
        goButton.setEnabled(enabled);
        icon.setEnabled(enabled);
    }

}
