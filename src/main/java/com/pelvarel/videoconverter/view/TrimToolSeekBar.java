package com.pelvarel.videoconverter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvarel.videoconverter.tool.Logger;

import java.io.IOException;
import java.util.Arrays;

/**
 * Trim bar over a strip of video frames. Two thumbs mark the trim start and end as fractions
 * 0..1 of the whole video; a thin mark shows the play position within that range. Dragging a
 * thumb reports the new range; a touch between the thumbs seeks.
 */
public class TrimToolSeekBar extends View {
    private static final String TAG = "TrimToolSeekBar";
    /** Number of frames in the strip. */
    private static final int FRAME_COUNT = 10;
    /** Message sent to the handler from initDuration whenever a new frame is ready. */
    private static final int MSG_REDRAW = 10;
    private static final int THUMB_ID_NONE = -1;
    private static final int THUMB_ID_LEFT = 0;
    private static final int THUMB_ID_RIGHT = 1;

    public interface SeekBarListener {
        /** percent: the touched position as a fraction of the selected range. */
        void onSeekProgress(TrimToolSeekBar seekBar, float percent);

        /**
         * minValue, maxValue: the range as fractions of the whole video. thumbID: 0 left, 1 right,
         * -1 when the touch hit no thumb. Called for each event of a touch.
         */
        void onRangeChanged(TrimToolSeekBar seekBar, float minValue, float maxValue, int thumbID, MotionEvent e);
    }

    private final float thumbWidth;
    private final float frameStroke;
    private final float progressWidth;
    private final float touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];

    private SeekBarListener listener;
    private String videoPath;
    private float minValue = 0.0f;
    private float maxValue = 1.0f;
    private float progress = 0.0f;
    private boolean triming = true;
    private int pressedThumb = THUMB_ID_NONE;
    private float touchOffset;
    private volatile boolean released;

    public TrimToolSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 12 * density;
        frameStroke = 3 * density;
        progressWidth = 2 * density;
        touchSlop = 12 * density;
    }

    public void setSeekBarListener(SeekBarListener listener) {
        this.listener = listener;
    }

    /** The video whose frames fill the strip once initDuration is called. */
    public void setVideoPath(String path) {
        this.videoPath = path;
    }

    /**
     * Loads FRAME_COUNT frames spread over durationMs on a worker thread and sends message 10 to
     * handler after each one, so the owner redraws the bar.
     */
    public void initDuration(final int durationMs, final Handler handler) {
        final String path = videoPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    for (int i = 0; i < FRAME_COUNT && !released; i++) {
                        long timeUs = (long) (durationMs * (i + 0.5f) / FRAME_COUNT) * 1000L;
                        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null && !released) {
                            frames[i] = scaleFrame(frame);
                            handler.sendEmptyMessage(MSG_REDRAW);
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.error(TAG, "no frames from " + path + ": " + e);
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        Logger.error(TAG, "release: " + e);
                    }
                }
            }
        }, TAG).start();
    }

    /** Sets the range from times in ms; totalMs is the whole video. */
    public void setRange(int startMs, int endMs, int totalMs) {
        minValue = (float) startMs / totalMs;
        maxValue = (float) endMs / totalMs;
        invalidate();
    }

    /** The play position as a fraction 0..1 of the selected range. */
    public void setProgress(float progress) {
        this.progress = Math.max(0.0f, Math.min(1.0f, progress));
        invalidate();
    }

    /** true while paused or editing (thumbs shown active), false while playing. */
    public void setTriming(boolean triming) {
        this.triming = triming;
        invalidate();
    }

    /** Stops the frame loading and drops the frames. */
    public void release() {
        released = true;
        Arrays.fill(frames, null);
    }

    /** Shrinks a frame to the strip's height, keeping its shape. */
    private Bitmap scaleFrame(Bitmap frame) {
        int height = (int) trackBottom() - (int) trackTop();
        if (height <= 0 || frame.getHeight() <= height) {
            return frame;
        }
        int width = Math.max(1, frame.getWidth() * height / frame.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbWidth;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbWidth;
    }

    private float trackTop() {
        return getPaddingTop();
    }

    private float trackBottom() {
        return getHeight() - getPaddingBottom();
    }

    private float xOf(float fraction) {
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    private float fractionOf(float x) {
        float fraction = (x - trackLeft()) / (trackRight() - trackLeft());
        return Math.max(0.0f, Math.min(1.0f, fraction));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft();
        float right = trackRight();
        float top = trackTop();
        float bottom = trackBottom();
        float minX = xOf(minValue);
        float maxX = xOf(maxValue);

        paint.setColor(0xFF303030);
        canvas.drawRect(left, top, right, bottom, paint);
        float cellWidth = (right - left) / FRAME_COUNT;
        for (int i = 0; i < FRAME_COUNT; i++) {
            Bitmap frame = frames[i];
            if (frame == null) {
                continue;
            }
            dstRect.set(left + i * cellWidth, top, left + (i + 1) * cellWidth, bottom);
            // Centre crop: the largest part of the frame with the cell's shape.
            float scale = Math.max(dstRect.width() / frame.getWidth(), dstRect.height() / frame.getHeight());
            int srcW = (int) (dstRect.width() / scale);
            int srcH = (int) (dstRect.height() / scale);
            int srcX = (frame.getWidth() - srcW) / 2;
            int srcY = (frame.getHeight() - srcH) / 2;
            srcRect.set(srcX, srcY, srcX + srcW, srcY + srcH);
            canvas.drawBitmap(frame, srcRect, dstRect, paint);
        }

        // Dim what lies outside the range.
        paint.setColor(0x99000000);
        canvas.drawRect(left, top, minX, bottom, paint);
        canvas.drawRect(maxX, top, right, bottom, paint);

        paint.setColor(triming ? 0xFFFFB300 : 0xFFBDBDBD);
        canvas.drawRect(minX, top, maxX, top + frameStroke, paint);
        canvas.drawRect(minX, bottom - frameStroke, maxX, bottom, paint);
        canvas.drawRect(minX - thumbWidth, top, minX, bottom, paint);
        canvas.drawRect(maxX, top, maxX + thumbWidth, bottom, paint);

        float progressX = xOf(minValue + (maxValue - minValue) * progress);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(progressX - progressWidth / 2, top, progressX + progressWidth / 2, bottom, paint);
    }

    /** The thumb under x (nearer one if both), or -1. */
    private int thumbAt(float x) {
        float leftDistance = Math.abs(x - (xOf(minValue) - thumbWidth / 2));
        float rightDistance = Math.abs(x - (xOf(maxValue) + thumbWidth / 2));
        float reach = thumbWidth / 2 + touchSlop;
        if (leftDistance > reach && rightDistance > reach) {
            return THUMB_ID_NONE;
        }
        return leftDistance <= rightDistance ? THUMB_ID_LEFT : THUMB_ID_RIGHT;
    }

    /** Moves the play mark to x and reports it, when x lies within the range. */
    private void seekTo(float x) {
        float fraction = fractionOf(x);
        if (maxValue > minValue && fraction >= minValue && fraction <= maxValue) {
            progress = (fraction - minValue) / (maxValue - minValue);
            if (listener != null) {
                listener.onSeekProgress(this, progress);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(x);
                if (pressedThumb == THUMB_ID_LEFT) {
                    touchOffset = xOf(minValue) - x;
                } else if (pressedThumb == THUMB_ID_RIGHT) {
                    touchOffset = xOf(maxValue) - x;
                } else {
                    seekTo(x);
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each thumb stops at the other one.
                if (pressedThumb == THUMB_ID_LEFT) {
                    minValue = Math.min(fractionOf(x + touchOffset), maxValue);
                } else if (pressedThumb == THUMB_ID_RIGHT) {
                    maxValue = Math.max(fractionOf(x + touchOffset), minValue);
                } else {
                    seekTo(x);
                }
                break;
            default:
                break;
        }
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, minValue, maxValue, pressedThumb, event);
        }
        return true;
    }
}
