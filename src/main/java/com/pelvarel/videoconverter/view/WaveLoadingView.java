/*
 * Draws a round fill gauge: setProgressValue stores a percent and asks for a redraw, and onDraw
 * builds a closed wave shape from the fill level down to the circle's bottom, clips it to the
 * circle and strokes the border on top. Both paths are fields, reset and rebuilt on every draw.
 */
package com.pelvarel.videoconverter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress gauge: a circle filled from the bottom up to the progress, with a wave along the
 * top of the fill.
 */
public class WaveLoadingView extends View {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circlePath = new Path();
    private final Path wavePath = new Path();
    private int progress;

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * density);
        borderPaint.setColor(0xFF29B6F6);
        wavePaint.setColor(0xFF29B6F6);
    }

    /** The fill level in percent, 0..100. */
    public void setProgressValue(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Insetting by the stroke width keeps the whole border inside the view.
        float radius = Math.min(cx, cy) - borderPaint.getStrokeWidth();
        // The fill's top in y: 0 percent gives cy + radius (empty), 100 gives cy - radius (full);
        // with radius 50, 25 percent puts it 25 below cy.
        float level = cy + radius - 2 * radius * progress / 100f;
        float amplitude = radius * 0.06f;

        wavePath.reset();
        wavePath.moveTo(cx - radius, level);
        // The wave is sampled every 2 px across the circle's width.
        for (float x = -radius; x <= radius; x += 2) {
            // One and a half waves across the circle.
            wavePath.lineTo(cx + x, level + amplitude * (float) Math.sin(x / radius * 1.5 * Math.PI));
        }
        // These lines close the shape along the circle's bottom, so everything under the wave gets
        // filled.
        wavePath.lineTo(cx + radius, cy + radius);
        wavePath.lineTo(cx - radius, cy + radius);
        wavePath.close();

        circlePath.reset();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip trims the square corners of the fill; save and restore keep it from cutting the
        // border drawn next.
        canvas.save();
        canvas.clipPath(circlePath);
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius, borderPaint);
    }
}
