/*
 * Wraps long text in a TextView that can grow and shrink in animated steps, with a toggle row
 * (icon plus hint text) under it. After setText, a pre-draw listener reads the real wrapped line
 * count and decides whether the toggle is needed. Changes run through animateLines: a background
 * thread sleeps sleepTime ms per step and posts MSG_ANIMATE messages to the Handler, which sets
 * maxLines on the thread that created the view. A final MSG_APPLY or MSG_SHOW_TOGGLE message then
 * sets the toggle's icon and hint. The expanded flag is true while the text is cut to expandLines
 * and the toggle offers to open it, and false while all lines show.
 */
package io.zenrozo.lr.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import io.zenrozo.lr.R;

/**
 * {@link TextView}展开，折叠通用组件类
 */

public class TextViewExpandableAnimation extends LinearLayout implements View.OnClickListener {
    /**
     * True while the text is held at expandLines and more lines exist; toggle() grows the text
     * when this is true and shrinks it when false.
     */
    public boolean expanded = false;
    /**
     * Set only by the pre-draw measurement in setText, as lineCount > expandLines.
     */
    public boolean overflowing = false;
    /**
     * Cleared after the first pre-draw pass following setText, so later redraws do not measure
     * again or restart the animation.
     */
    public boolean needsMeasure = true;

    /**
     * 动画线程
     */
    public Thread animationThread;

    /**
     * '展开'的drawable图标
     */
    public Drawable expandDrawable;
    /**
     * '收起'的drawable图标
     */
    public Drawable shrinkDrawable;

    /**
     * 折叠的时候显示几行
     */
    public int expandLines;
    /**
     * 内容文本总行数
     */
    public int lineCount;

    /**
     * 切换控件的布局
     */
    public RelativeLayout toggleLayout;
    /**
     * 文本内容控件
     */
    public TextView contentText;
    /**
     * '展开'或者'折叠'标识控件
     */
    public ImageView toggleIcon;
    /**
     * 展开或者全文的标识文本
     */
    public TextView hintText;
    /**
     * 标识颜色
     */
    public int hintColor;
    /**
     * 展开文本
     */
    public String expandHint;
    /**
     * 收起文本
     */
    public String shrinkHint;
    /**
     * 内容文本颜色
     */
    public int contentColor;
    /**
     * 内容文本大小
     */
    public float textSize;

    /**
     * 动画间隔
     */
    public int sleepTime = 22;

    /**
     * 状态变更监听回调接口
     */
    public OnStateChangeListener stateListener;

    /**
     * 展开收起状态改变监听回调接口
     */
    public interface OnStateChangeListener {
        /**
         * 展开收起状态改变监听回调
         *
         * @param isOpen 切换后的状态标志
         */
        void onStateChanged(boolean isOpen);
    }

    /**
     * Handler处理
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        // Runs on the Looper of the thread that built the view, so maxLines and toggle changes
        // made here stay off the animation thread.
        @Override
        public void handleMessage(Message msg) {
            // arg1 holds the line count for this step, or the final line count for the end
            // messages.
            if (MSG_ANIMATE == msg.what) {
                getContentText(TextViewExpandableAnimation.this).setMaxLines(msg.arg1);
                getContentText(TextViewExpandableAnimation.this).invalidate();
            } else if (MSG_APPLY == msg.what) {
                applyExpandState(TextViewExpandableAnimation.this, msg.arg1);
            } else if (MSG_SHOW_TOGGLE == msg.what) {
                showToggle(TextViewExpandableAnimation.this, msg.arg1);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The end message sent by animateLines picks the finishing step: MSG_APPLY goes to
     * setExpandState and may hide the toggle, while MSG_SHOW_TOGGLE goes to updateToggle and
     * always shows it.
     */
    private static final int MSG_ANIMATE = 2;
    private static final int MSG_APPLY = 3;
    private static final int MSG_SHOW_TOGGLE = 4;

    /**
     * Attributes are read before inflating because inflateViews applies contentColor, textSize and
     * hintColor, and clicks can be bound only once the child views exist.
     */
    public TextViewExpandableAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        inflateViews(context);
        bindClicks();
    }

    public final void bindClicks() {
        this.contentText.setOnClickListener(this);
        this.toggleLayout.setOnClickListener(this);
    }

    /**
     * 获取展开'图标
     *
     * @return 展开'图标
     */
    public Drawable getDrawableExpand() {
        return this.expandDrawable;
    }

    /**
     * 获取折叠'图标
     *
     * @return 折叠'图标
     */
    public Drawable getDrawableShrink() {
        return this.shrinkDrawable;
    }

    /**
     * 获取折叠的时候显示的文字行数
     *
     * @return int 显示的文字行数
     */
    public int getExpandLines() {
        return this.expandLines;
    }

    /**
     * 获取展开,收起动画间隔时间
     *
     * @return int
     */
    public int getSleepTime() {
        return this.sleepTime;
    }

    /**
     * 获取当前内容
     *
     * @return CharSequence
     */
    public CharSequence getTextContent() {
        return this.textContent;
    }

    /**
     * onClick响应方法
     *
     * @param view 点击的控件
     */
    @Override
    public void onClick(View view) {
        // The text and the toggle row do the same thing. The listener gets the flag after toggle()
        // has flipped it, so true means the text is now growing to its full height.
        if ((view.getId() == R.id.rl_expand_text_view_animation_toggle_layout) || (view.getId() == R.id.tv_expand_text_view_animation)) {
            toggle();
            if (stateListener != null) {
                stateListener.onStateChanged(!expanded);
            }
        }
    }

    /**
     * 设置展开'图标
     *
     * @param drawable 展开'图标
     */
    public void setDrawableExpand(Drawable drawable) {
        this.expandDrawable = drawable;
    }

    /**
     * sets the drawable shown in the button for 'shrink'
     *
     * @param drawable the drawable.
     */
    public void setDrawableShrink(Drawable drawable) {
        this.shrinkDrawable = drawable;
    }

    /**
     * sets the number of lines shown when collapsed
     *
     * @param expandLines the number of lines which will always be shown.
     */
    public void setExpandLines(int expandLines) {
        // The current shown height is expandLines when cut and lineCount when fully open.
        int currentLines = expanded ? this.expandLines : this.lineCount;
        // The target is capped at lineCount, and MSG_APPLY then sets the cut state. With lineCount
        // 10, the text cut at 3 and a call with 5, it steps 3→4→5 and stays cut at 5 lines with
        // the toggle shown.
        animateLines(currentLines, lineCount >= expandLines ? expandLines : lineCount, MSG_APPLY);
        this.expandLines = expandLines;
    }

    /**
     * Sets the listener which will receive the new state when it changes
     * If the given listener is null, the currently set listener is removed.
     * The listener is triggered when the user taps the text or button to
     * either expand or shrink the text.
     *
     * @param listener The listener to inform, may be null.
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.stateListener = listener;
    }

    /**
     * Sets the sleep time for one step of the expand / shrink animation
     *
     * @param sleepTime The new sleep time in milliseconds
     */
    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public CharSequence textContent;

    /**
     * sets the text which will be shown in the textView with expand support.
     *
     * @param text the text.
     */
    public void setText(CharSequence text) {
        // Every call adds one more pre-draw listener. needsMeasure is set true again here, so the
        // first listener to run after this call measures once and any others return early.
        this.textContent = text;
        this.needsMeasure = true;
        this.contentText.setText(textContent.toString());
        this.contentText.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (!needsMeasure) {
                return true;
            }
            // getLineCount is valid only after layout, which is why the count is read in the
            // pre-draw callback and not right after setText.
            lineCount = contentText.getLineCount();
            overflowing = lineCount > expandLines;
            needsMeasure = false;
            // With equal from and to values, animateLines runs no steps and only posts MSG_APPLY
            // with expandLines, which cuts the text and shows the toggle.
            if (overflowing) {
                expanded = true;
                animateLines(expandLines, expandLines, MSG_APPLY);
            } else {
                // The text fits in expandLines, so collapse() leaves all of it shown and hides the
                // toggle.
                expanded = false;
                collapse();
            }
            return true;
        });

        if (!needsMeasure) {
            lineCount = contentText.getLineCount();
        }
    }

    public static void applyExpandState(TextViewExpandableAnimation view, int lines) {
        view.setExpandState(lines);
    }

    public static TextView getContentText(TextViewExpandableAnimation view) {
        return view.contentText;
    }

    public static void showToggle(TextViewExpandableAnimation view, int lines) {
        view.updateToggle(lines);
    }

    /**
     * Falls back to the built-in arrows and the shrink/expand strings when the attributes are
     * missing or empty.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewExpandableAnimation);
        // One line is shown when cut, unless the layout says otherwise.
        expandLines = typedArray.getInteger(R.styleable.TextViewExpandableAnimation_tvea_expandLines, 1);
        shrinkDrawable = typedArray.getDrawable(R.styleable.TextViewExpandableAnimation_tvea_shrinkBitmap);
        expandDrawable = typedArray.getDrawable(R.styleable.TextViewExpandableAnimation_tvea_expandBitmap);
        hintColor = typedArray.getColor(R.styleable.TextViewExpandableAnimation_tvea_textStateColor, ContextCompat.getColor(context, R.color.colorPrimary));
        shrinkHint = typedArray.getString(R.styleable.TextViewExpandableAnimation_tvea_textShrink);
        expandHint = typedArray.getString(R.styleable.TextViewExpandableAnimation_tvea_textExpand);
        if (null == shrinkDrawable) {
            shrinkDrawable = ContextCompat.getDrawable(context, R.drawable.icon_green_arrow_up);
        }
        if (null == expandDrawable) {
            expandDrawable = ContextCompat.getDrawable(context, R.drawable.icon_green_arrow_down);
        }
        if (TextUtils.isEmpty(this.shrinkHint)) {
            this.shrinkHint = context.getString(R.string.shrink);
        }
        if (TextUtils.isEmpty(this.expandHint)) {
            this.expandHint = context.getString(R.string.expand);
        }
        contentColor = typedArray.getColor(R.styleable.TextViewExpandableAnimation_tvea_textContentColor, ContextCompat.getColor(context, R.color.color_gray_light_content_text));
        // getDimension returns pixels, and the 14.0F fallback is used as raw pixels, not scaled
        // for density.
        textSize = typedArray.getDimension(R.styleable.TextViewExpandableAnimation_tvea_textContentSize, 14.0F);
        typedArray.recycle();
    }

    /**
     * With lines below lineCount, the text stays cut, the text itself is clickable and the toggle
     * offers expanding. Otherwise the toggle is hidden, so no way back to the cut state remains
     * except setExpanded or setExpandLines.
     */
    private void setExpandState(int lines) {
        if (lines < lineCount) {
            expanded = true;
            contentText.setMaxLines(lines);
            toggleLayout.setVisibility(View.VISIBLE);
            toggleIcon.setBackgroundDrawable(expandDrawable);
            this.contentText.setOnClickListener(this);
            hintText.setText(expandHint);
        } else {
            expanded = false;
            toggleLayout.setVisibility(View.GONE);
            toggleIcon.setBackgroundDrawable(shrinkDrawable);
            this.contentText.setOnClickListener(null);
            hintText.setText(shrinkHint);
        }
    }

    /**
     * Called when the text fits, so maxLines of expandLines cuts nothing. Clicks on the text are
     * removed because there is nothing to toggle.
     */
    public final void collapse() {
        contentText.setMaxLines(expandLines);
        toggleLayout.setVisibility(View.GONE);
        this.contentText.setOnClickListener(null);
    }

    public final void inflateViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as root and attached, so its children become
        // children of this LinearLayout.
        inflater.inflate(R.layout.layout_textview_expand_animation, this);
        toggleLayout = findViewById(R.id.rl_expand_text_view_animation_toggle_layout);
        contentText = findViewById(R.id.tv_expand_text_view_animation);
        contentText.setTextColor(contentColor);
        // Sets the size on the paint in pixels, so the value from readAttributes is used as-is.
        contentText.getPaint().setTextSize(textSize);
        toggleIcon = findViewById(R.id.iv_expand_text_view_animation_toggle);
        hintText = findViewById(R.id.tv_expand_text_view_animation_hint);
        hintText.setTextColor(hintColor);
    }

    /**
     * Each call starts a new thread and returns at once, and any effect on the view arrives later
     * through the handler.
     */
    public final void animateLines(int fromLines, int toLines, int endWhat) {
        this.animationThread = new Thread(() -> {
            int i;
            // Going from 3 to 7 posts maxLines 4, 5, 6, 7, one after each sleep, so about 4 × 22
            // ms with the default sleepTime. Shrinking posts values one by one in the same way
            // down to toLines.
            if (fromLines < toLines) {
                for (i = fromLines; i < toLines; i++) {
                    Message message = handler.obtainMessage(MSG_ANIMATE, i + 1, 0);
                    try {
                        // An interrupt only skips the rest of this sleep, and the loop keeps
                        // sending steps.
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(message);

                }
            } else if (fromLines > toLines) {
                for (i = fromLines; i > toLines; i--) {
                    Message message = handler.obtainMessage(MSG_ANIMATE, i - 1, 0);
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(message);
                }

            }

            // Always sent, even when from equals to, so the end step (apply or show toggle) runs
            // after the last height change.
            Message message = handler.obtainMessage(endWhat, toLines, 0);
            handler.sendMessage(message);
        });
        animationThread.start();
    }

    /**
     * Unlike setExpandState, the toggle always stays visible here, because it is reached only from
     * toggle() on text that overflowed.
     */
    public final void updateToggle(int lines) {
        toggleLayout.setVisibility(View.VISIBLE);
        if (lines < lineCount) {
            toggleIcon.setBackgroundDrawable(expandDrawable);
            hintText.setText(expandHint);
        } else {
            toggleIcon.setBackgroundDrawable(shrinkDrawable);
            hintText.setText(shrinkHint);
        }
    }

    /**
     * The flag flips right away, before the animation thread has posted any step, so a second tap
     * starts from the new flag while the first animation may still be running.
     */
    public final void toggle() {
        if (expanded) {
            animateLines(expandLines, this.lineCount, MSG_SHOW_TOGGLE);
        } else {
            animateLines(this.lineCount, expandLines, MSG_SHOW_TOGGLE);
        }
        this.expanded = (!this.expanded);
    }

    /**
     * Sets the state at once with no animation. Both branches keep the toggle visible and the text
     * clickable, and differ only in height, icon and hint.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // lineCount is 0 until the first measurement after setText, so a call made before that
        // takes the collapse() branch.
        if (lineCount > expandLines) {
            if (expanded) {
                toggleLayout.setVisibility(View.VISIBLE);
                toggleIcon.setBackgroundDrawable(expandDrawable);
                contentText.setOnClickListener(this);
                contentText.setMaxLines(expandLines);
                hintText.setText(expandHint);
            } else {
                toggleLayout.setVisibility(View.VISIBLE);
                toggleIcon.setBackgroundDrawable(shrinkDrawable);
                contentText.setOnClickListener(this);
                contentText.setMaxLines(lineCount);
                hintText.setText(shrinkHint);
            }
        } else {
            collapse();
        }
    }
}
