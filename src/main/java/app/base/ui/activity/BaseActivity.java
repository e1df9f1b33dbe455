/*
 * Base activity that gives every screen short helpers. They find a view by id, either in the
 * activity or under a given parent, and then set its click listener, text or image. It also sets
 * the status bar colour. The view type is inferred at the call site, so each helper gets the type
 * it needs.
 */
package app.base.ui.activity;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 所有界面的基类：查找视图、设置点击和文字的小工具。
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 返回类型随赋值推断；类型不符时在调用处抛出 ClassCastException。
     */
    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    public <T extends View> T findView(View parent, int id) {
        return parent.findViewById(id);
    }

    public void setOnClick(int id, View.OnClickListener l) {
        // The inferred type here is plain View, which is enough for a listener; an id that isn't
        // found gives null and fails at this call.
        findView(id).setOnClickListener(l);
    }

    public void setOnClick(View parent, int id, View.OnClickListener l) {
        findView(parent, id).setOnClickListener(l);
    }

    public void setText(int id, CharSequence text) {
        // The explicit type argument makes the result a TextView, so setText can be called on it.
        this.<TextView>findView(id).setText(text);
    }

    public void setText(View parent, int id, CharSequence text) {
        this.<TextView>findView(parent, id).setText(text);
    }

    public void setTextRes(int id, int res) {
        // res is a string resource id, which the TextView resolves itself.
        this.<TextView>findView(id).setText(res);
    }

    public void setImageDrawable(int id, Drawable d) {
        this.<ImageView>findView(id).setImageDrawable(d);
    }

    /**
     * 状态栏颜色
     */
    public void applyColor(int color) {
        // Changes only this activity's window.
        getWindow().setStatusBarColor(color);
    }
}
