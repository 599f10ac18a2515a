// Stand-in for the player library's DefMediaPlayer (org.stagex.danmaku.player): the default
// engine, over android.media.MediaPlayer.
package org.stagex.danmaku.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Plays through android.media.MediaPlayer and forwards its callbacks, with this object as the
 * player. From prepare on, a timer reports the position while playing.
 */
public class DefMediaPlayer extends AbsMediaPlayer {
    private static final int PROGRESS_PERIOD_MS = 500;

    private final MediaPlayer player = new MediaPlayer();
    /** Set when the last setDataSource could not open the file; prepareAsync then does nothing. */
    private boolean openFailed;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (progressUpdateListener != null && player.isPlaying()) {
                progressUpdateListener.onProgressUpdate(DefMediaPlayer.this, player.getCurrentPosition(), player.getDuration());
            }
            timerHandler.postDelayed(this, PROGRESS_PERIOD_MS);
        }
    };

    public DefMediaPlayer() {
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(DefMediaPlayer.this, percent);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(DefMediaPlayer.this);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return errorListener != null && errorListener.onError(DefMediaPlayer.this, what, extra);
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return infoListener != null && infoListener.onInfo(DefMediaPlayer.this, what, extra);
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setTimerStop(false);
                if (preparedListener != null) {
                    preparedListener.onPrepared(DefMediaPlayer.this);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (videoSizeChangedListener != null) {
                    videoSizeChangedListener.onVideoSizeChangedListener(DefMediaPlayer.this, width, height);
                }
            }
        });
    }

    @Override
    public void reset() {
        setTimerStop(true);
        openFailed = false;
        player.reset();
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void setDataSource(String path) {
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            openFailed = true;
            if (errorListener != null) {
                errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    @Override
    public void prepareAsync() {
        if (!openFailed) {
            player.prepareAsync();
        }
    }

    /** MediaPlayer grabs no frames, so only mode 0 (off) applies. */
    @Override
    public void setFrameGrabMode(int mode) {
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void release() {
        setTimerStop(true);
        player.release();
    }

    @Override
    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public void setTimerStop(boolean stop) {
        timerHandler.removeCallbacks(progressTick);
        if (!stop) {
            timerHandler.postDelayed(progressTick, PROGRESS_PERIOD_MS);
        }
    }
}
