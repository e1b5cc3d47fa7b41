/*
 * Draws a text label over an image button: the normal button draws first, then the
 * contentDescription is painted twice at the same point with one shared Paint, a white stroke and
 * then a dark fill over it. The stroke width is fixed once in the constructor; the text size is
 * worked out again on every draw.
 */
package ru.sylalio.library.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * An ImageButton whose image is only a placeholder shape: it writes its contentDescription across
 * itself, dark letters on a white rim so the word reads on any colour, shrunk to fit its width.
 */
public class WordImageButton extends AppCompatImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 3dp of stroke, half of it outside the glyph outlines; at density 2 this is 6 px.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() == null) return;
        String word = getContentDescription().toString();
        float size = 12 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(size);
        // the rim and 2dp on each side stay inside the button
        float room = getWidth() - 7 * getResources().getDisplayMetrics().density;
        float width = paint.measureText(word);
        // Scales the size linearly so the measured width equals the room: 200 px of text in 150 px
        // of room gives 0.75 of the starting size. The text is never enlarged.
        if (width > room) paint.setTextSize(size * room / width);
        // The CENTER alignment centres the text on x; ascent is negative, so this baseline puts
        // the glyph box in the vertical middle.
        float x = getWidth() / 2f, y = (getHeight() - paint.ascent() - paint.descent()) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(word, x, y, paint);
        // The fill goes second so the dark letters cover the inner half of the white stroke.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF212121);
        canvas.drawText(word, x, y, paint);
    }
}
