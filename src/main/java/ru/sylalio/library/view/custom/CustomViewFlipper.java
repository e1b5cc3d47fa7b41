package ru.sylalio.library.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * Draws page-indicator dots over its children, one per child, centred horizontally near the
 * bottom. The displayed child gets a darker dot.
 */
public class CustomViewFlipper extends ViewFlipper {
    Paint paint = new Paint();

    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A single child gets no dots. With zero children the loop simply draws nothing.
        if (getChildCount() == 1) return;
        float size = 3.0f * getResources().getDisplayMetrics().density;
        float d = size + (5.0f * getResources().getDisplayMetrics().density);
        // The first dot is placed so the row is centred. At density 1, the dot radius is 3 and d
        // is 8, so centres are 16 px apart. With three children and width 300, posX = 150 - 16 =
        // 134, and the dots sit at 134, 150 and 166. getWidth() / 2 is integer division.
        float posX = (getWidth() / 2) - ((d * 2) * (getChildCount() - 1) / 2);
        float posY = getHeight() - (15.0f * getResources().getDisplayMetrics().density);

        canvas.save();
        for (int i = 0; i < getChildCount(); i++) {
            if (i == getDisplayedChild()) {
                // The current dot is drawn with alpha 210, and the others use alpha 56.
                paint.setColor(Color.argb(210, 0, 0, 0));
                canvas.drawCircle(posX, posY, size, paint);
            } else {
                paint.setColor(Color.argb(56, 0, 0, 0));
                canvas.drawCircle(posX, posY, size, paint);
            }
            posX += d * 2;
        }
        canvas.restore();
    }
}
