/*
 * Builds a dialog that lives inside the activity's own view tree rather than in a separate window:
 * a full-size dimmed overlay holding a container for the content view. CustomDialogBuilder
 * collects the options, and create() constructs the dialog, whose constructor builds the overlay
 * from those options, then calls the content view's onBind with that dialog. show() attaches the
 * overlay and plays the enter animation; dismiss() notifies the listener, then detaches the
 * overlay either at once or when the exit animation ends. The dialog keeps a reference to the
 * builder, and its listeners read the builder's fields whenever they run.
 */
package ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import io.zenrozo.dialog.R;

public class CustomDialog {
    public LinearLayout dialogView;
    public Context context;
    public CustomDialogBuilder builder;
    /**
     * Set by show and cleared by removeFromParent, so it stays true while an exit animation runs.
     */
    public boolean showing = false;
    public ViewGroup contentRoot;
    public ViewGroup contentContainer;

    public static CustomDialogBuilder newBuilder(Context context){
        return new CustomDialogBuilder(context);
    }

    public CustomDialog(Context context, CustomDialogBuilder builder){
        this.context = context;
        this.builder = builder;
        buildView();
    }

    public final void buildView(){
        // The context is cast to Activity, so a builder made with any other context fails here.
        final Activity act = (Activity)context;
        contentRoot = act.getWindow().getDecorView().findViewById(android.R.id.content);
        // Inflated against contentRoot but not attached, so the root's layout params are kept;
        // show adds it later.
        dialogView = (LinearLayout) LayoutInflater.from(act).inflate(R.layout.root_container, contentRoot, false);
        // dimAmount scales the alpha and dimColor supplies the RGB: the defaults 0.2 and black
        // give alpha (int)(0.2*255) = 51.
        int dimColor = Color.argb(
                (int)(builder.dimAmount*255),
                Color.red(builder.dimColor),
                Color.green(builder.dimColor),
                Color.blue(builder.dimColor)
        );
        dialogView.setBackgroundColor(dimColor);
        dialogView.setOnClickListener(v -> {
            // Outside taps dismiss only when both flags are true; the flags are read at tap time,
            // not at build time.
            if(builder.cancelable && builder.canceledOnTouchOutside)
                dismiss();
        });
        dialogView.setGravity(Gravity.CENTER);

        contentContainer = dialogView.findViewById(R.id.content_container);
        // The key listener below only receives key events while this container has focus.
        contentContainer.requestFocus();
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams)contentContainer.getLayoutParams();
        containerParams.gravity = builder.gravity;
        containerParams.width = builder.width;
        containerParams.height = builder.height;
        contentContainer.setLayoutParams(containerParams);
        // getView inflates the content here; create() calls getView again and gets the same
        // instance, so onBind wires the view that is shown.
        View view = builder.contentView.getView();
        // Only set through setBackgroundRes; otherwise the content keeps its own background.
        if(null != builder.background)
            view.setBackground(builder.background);
        contentContainer.addView(view);
        // When cancelable, back's key-down dismisses. Back is reported as consumed on both down and
        // up; other keys pass through.
        contentContainer.setOnKeyListener((v, keyCode, keyEvent) -> {
            if(KeyEvent.KEYCODE_BACK == keyCode && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && builder.cancelable) {
                dismiss();
            }
            return KeyEvent.KEYCODE_BACK == keyCode;
        });
    }

    public boolean isShowing(){
        return this.showing;
    }

    public final void removeFromParent(){
        contentRoot.removeView(dialogView);
        showing = false;
    }

    public void show(){
        // Added as the last child of the content root, so the overlay draws above the activity's
        // other views.
        contentRoot.addView(dialogView);
        showing = true;
        if(CustomDialogBuilder.NO_ANIM != builder.enterAnim){
            Animation enterAnim = AnimationUtils.loadAnimation(context, builder.enterAnim);
            contentContainer.startAnimation(enterAnim);
        }
    }

    public void dismiss(){
        // The listener runs before the exit animation starts, not after the overlay is removed.
        if(null != builder.dismissListener)
            builder.dismissListener.onDismiss();
        if(CustomDialogBuilder.NO_ANIM == builder.exitAnim){
            removeFromParent();
            return;
        }
        Animation exitAnim = AnimationUtils.loadAnimation(context, builder.exitAnim);
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal waits for the end of the animation so the content stays visible while it
                // animates out.
                removeFromParent();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentContainer.startAnimation(exitAnim);
    }


    public static interface CustomDialogDismissListener {
        public void onDismiss();
    }

    /**
     * Width in pixels of the default display; setWidthPercent uses it to turn a fraction into
     * pixels.
     */
    public static int getScreenWidth(Activity context){
        DisplayMetrics metrics = new DisplayMetrics();

        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Defaults give a 20% black dim, cancelling by back key and outside tap, centered content, no
     * animations and wrap-content size.
     */
    public static class CustomDialogBuilder {
        /**
         * Marks "no animation resource"; enterAnim and exitAnim are compared against it before
         * loading.
         */
        public static int NO_ANIM = -1;
        public Context context;
        public float dimAmount = 0.2f;
        public int dimColor = Color.BLACK;
        public boolean canceledOnTouchOutside = true;
        public boolean cancelable = true;
        public int gravity = Gravity.CENTER;
        public int enterAnim = NO_ANIM;
        public int exitAnim = NO_ANIM;
        public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        public CustomDialogDismissListener dismissListener;
        public BaseDialogView contentView;
        public Drawable background;

        public CustomDialogBuilder(Context context){
            this.context = context;
        }

        /**
         * contentView must be set first, since create calls its getView and onBind.
         */
        public CustomDialog create(){
            CustomDialog dialog = new CustomDialog(context, this);
            contentView.onBind(dialog, contentView.getView());
            return dialog;
        }

        public CustomDialogBuilder setGravity(int gravity){
            this.gravity = gravity;
            return this;
        }

        public CustomDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside){
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public CustomDialogBuilder setCancelable(boolean cancelable){
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 按屏幕宽度的百分比设置对话框宽度，超出 0-1 时不生效
         * @param percent 0-1
         * @return CustomDialogBuilder
         */
        public CustomDialogBuilder setWidthPercent(float percent){
            // Values outside 0 to 1 leave the width unchanged; 0.8 on a 1080-pixel-wide screen
            // gives 864.
            if(percent<0 || percent>1)
                return this;
            this.width = (int)(percent * getScreenWidth((Activity)context));
            return this;
        }

        public CustomDialogBuilder setAnimations(int enterAnim, int exitAnim){
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            return this;
        }

        public CustomDialogBuilder setContentView(BaseDialogView content){
            this.contentView = content;
            // Hands the builder's context to the content so its getView can inflate later.
            content.setContext(context);
            return this;
        }

        public CustomDialogBuilder setOnDismissListener(CustomDialogDismissListener listener){
            this.dismissListener = listener;
            return this;
        }

        public CustomDialogBuilder setDimAmount(float dimAmount){
            this.dimAmount = dimAmount;
            return this;
        }

        public CustomDialogBuilder setBackgroundRes(int resId){
            this.background = context.getDrawable(resId);
            return this;
        }
    }
}
