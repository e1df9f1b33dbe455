/*
 * Text view that fills a bar upward from the bottom in proportion to an error rate and draws its
 * text on top.
 */
package app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * 能力名称竖条：按错误率从底部向上画一段深色条，文字在条上。
 */
public class ErrorBarView extends TextView {
    public final int errorPercent;
    public final Paint barPaint = new Paint();

    /**
     * @param errorPercent 错误率乘以 10000，例如 0.1234 为 1234
     */
    public ErrorBarView(Context context, int errorPercent) {
        super(context);
        this.errorPercent = errorPercent;
        barPaint.setColor(0x66000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: errorPercent 1234 on a 200px tall view puts the top at 200 * 0.8766 = 175.3, a
        // bar about 24.7px tall; it is drawn before super, so the text lies over it.
        canvas.drawRect(0, getHeight() * (1 - errorPercent / 10000f), getWidth(), getHeight(), barPaint);
        super.onDraw(canvas);
    }
}
