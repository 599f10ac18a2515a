/*
 * Draws a 90-degree arc inside a square sized to the view's smaller side. Each draw advances the
 * start angle and then schedules the next draw itself, so the wheel animates without an animator.
 */
package com.pelvarel.videoconverter.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Busy indicator: an arc that turns while the view is drawn. */
public class ProgressWheel extends View {
    private static final long FRAME_DELAY_MS = 16;
    private static final float STEP_DEGREES = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF29B6F6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // Insetting by the stroke width keeps the stroke inside the view. The square is anchored
        // top-left.
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, angle, 90, false, paint);
        // At 6 degrees every 16 ms, one turn takes 60 frames, about 0.96 s. The modulo keeps the
        // angle in [0, 360).
        angle = (angle + STEP_DEGREES) % 360;
        postInvalidateDelayed(FRAME_DELAY_MS);
    }
}
