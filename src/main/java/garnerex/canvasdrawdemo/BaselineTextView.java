/*
 * Moves the canvas up by the height minus the baseline before the normal draw. For example, a
 * height of 60 and a baseline of 45 shift the text up by 15 pixels.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// ベースラインの位置に合わせて描画位置を上へずらすTextView
public class BaselineTextView extends AppCompatTextView {

    public BaselineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // translating
        canvas.translate(0, getBaseline() - getHeight());
        super.onDraw(canvas);
    }
}
