/*
 * Holds a progress indicator above a text line and switches between them by state. Loading shows
 * only the indicator, empty and exception show only the text, and content hides the whole view.
 * Every change goes through show or showContent, which record the state for getState. The view
 * starts out loading.
 */
package io.zenrozo.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.zenrozo.base.R;

/**
 * 列表页的加载 / 内容 / 空 / 异常视图，盖在内容之上，显示内容时隐藏自己。
 * 点击交给页面的监听，页面在 EXCEPTION 状态下重试。
 */
public class EmptyView extends LinearLayout {
    public enum State { LOADING, CONTENT, EMPTY, EXCEPTION }

    /**
     * Only one value, and setLoadingAnim ignores its argument: any call swaps in the horizontal
     * bar.
     */
    public enum LoadingAnim { LineScalePulseOutIndicator }

    private State state;
    private View loadingView;
    private final TextView textView;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Default indeterminate spinner until setLoadingAnim replaces it.
        loadingView = new ProgressBar(context);
        addView(loadingView);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView);
        // A new view shows loading until the page reports a result.
        showLoading();
    }

    public void setLoadingAnim(LoadingAnim anim) {
        // 线条动画：用不定进度的横条代替默认的圆圈
        ProgressBar line = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        line.setIndeterminate(true);
        // Copies the visibility, so swapping during a non-loading state doesn't reveal the new
        // bar.
        line.setVisibility(loadingView.getVisibility());
        removeView(loadingView);
        loadingView = line;
        // Index 0 keeps the indicator above the text; its width is a third of the screen width.
        addView(line, 0, new LayoutParams(getResources().getDisplayMetrics().widthPixels / 3, LayoutParams.WRAP_CONTENT));
    }

    public State getState() {
        return state;
    }

    public void showLoading() {
        show(State.LOADING, null);
    }

    public void showContent() {
        state = State.CONTENT;
        // Hides the whole overlay but leaves the children's visibility as it was.
        setVisibility(GONE);
    }

    public void showEmpty() {
        setNull(getContext().getString(R.string.empty_view_empty));
    }

    public void showException() {
        setException(getContext().getString(R.string.empty_view_exception));
    }

    public void setNull(String text) {
        show(State.EMPTY, text);
    }

    public void setException(String text) {
        show(State.EXCEPTION, text);
    }

    private void show(State state, String text) {
        this.state = state;
        setVisibility(VISIBLE);
        loadingView.setVisibility(state == State.LOADING ? VISIBLE : GONE);
        textView.setVisibility(state == State.LOADING ? GONE : VISIBLE);
        // Loading passes null, which clears any earlier message.
        textView.setText(text);
    }
}
