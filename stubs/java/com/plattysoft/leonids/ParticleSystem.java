package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

/**
 * Stand-in for the Leonids particle system (com.plattysoft.leonids.ParticleSystem): one burst of particles drawn from a drawable, flying
 * from the centre of a view at random angles with a speed in the given range (dp per ms) and fading
 * out over their lifetime.
 */
public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private float speedMin;
    private float speedMax;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = ContextCompat.getDrawable(activity, drawableRes);
        this.timeToLive = timeToLive;
    }

    /** The speed range, in dp per millisecond. */
    public void setSpeedRange(float speedMin, float speedMax) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
    }

    /** Shoots count particles (at most maxParticles) once from the emitter's centre. */
    public void oneShot(View emitter, int count) {
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        int[] at = new int[2];
        int[] rootAt = new int[2];
        emitter.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        final float x = at[0] - rootAt[0] + emitter.getWidth() / 2f;
        final float y = at[1] - rootAt[1] + emitter.getHeight() / 2f;
        final int n = Math.min(count, maxParticles);
        final float[] vx = new float[n];
        final float[] vy = new float[n];
        float density = activity.getResources().getDisplayMetrics().density;
        Random random = new Random();
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            float speed = (speedMin + random.nextFloat() * (speedMax - speedMin)) * density;
            vx[i] = (float) Math.cos(angle) * speed;
            vy[i] = (float) Math.sin(angle) * speed;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0, timeToLive).setDuration(timeToLive);
        final View burst = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                float t = (Float) animator.getAnimatedValue();
                int w = drawable.getIntrinsicWidth() / 2;
                int h = drawable.getIntrinsicHeight() / 2;
                // Particles always fade linearly to transparent over timeToLive, whereas the
                // library fades them only when setFadeOut is called.
                drawable.setAlpha((int) (255 * (1 - t / timeToLive)));
                for (int i = 0; i < n; i++) {
                    int px = (int) (x + vx[i] * t);
                    int py = (int) (y + vy[i] * t);
                    drawable.setBounds(px - w, py - h, px + w, py + h);
                    drawable.draw(canvas);
                }
            }
        };
        animator.addUpdateListener(animation -> burst.invalidate());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.removeView(burst);
            }
        });
        root.addView(burst, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        animator.start();
    }
}
