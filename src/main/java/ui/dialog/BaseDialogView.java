/*
 * Base for dialog content: holds a layout id and a context, inflates the layout lazily on the
 * first getView call, and leaves event wiring to onBind, which the builder calls once per created
 * dialog.
 */
package ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseDialogView {
    public View view;
    public Context context;
    public int layoutId = -1;

    public BaseDialogView(int layoutId){
        this.layoutId = layoutId;
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * 如果子类重写了这个方法，是不会自动寻找自定义的 layoutId 的
     * @return view
     */
    public View getView(){
        // Inflates only once and only when a layout id was given; the context must already be set,
        // which setContentView does.
        if(null == view && -1 != layoutId)
            view = LayoutInflater.from(context).inflate(layoutId, null);
        return view;
    }

    /**
     * 子类发生点击事件时需要用到此方法
     * @param dialog CustomDialog
     * @param content getView() 的返回值
     */
    public abstract void onBind(CustomDialog dialog, View content);
}
