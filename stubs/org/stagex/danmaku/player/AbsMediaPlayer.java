// Stand-in for the player library's AbsMediaPlayer (org.stagex.danmaku.player): the common player
// interface and its factory. Every engine here plays through android.media.MediaPlayer.
package org.stagex.danmaku.player;

import android.os.Build;
import android.view.SurfaceHolder;

/**
 * A media player with listener callbacks that hand over the player itself. getMediaPlayer picks
 * the default engine or the VLC one.
 */
public abstract class AbsMediaPlayer {

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AbsMediaPlayer player, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(AbsMediaPlayer player);
    }

    public interface OnErrorListener {
        boolean onError(AbsMediaPlayer player, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(AbsMediaPlayer player, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(AbsMediaPlayer player);
    }

    /** Called about twice a second while playing, with the position and length in ms. */
    public interface OnProgressUpdateListener {
        void onProgressUpdate(AbsMediaPlayer player, int timeMs, int lengthMs);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChangedListener(AbsMediaPlayer player, int width, int height);
    }

    protected OnBufferingUpdateListener bufferingUpdateListener;
    protected OnCompletionListener completionListener;
    protected OnErrorListener errorListener;
    protected OnInfoListener infoListener;
    protected OnPreparedListener preparedListener;
    protected OnProgressUpdateListener progressUpdateListener;
    protected OnVideoSizeChangedListener videoSizeChangedListener;

    /**
     * true gives the default player; false the VLC one, in its ARMv6 build on devices whose only
     * instruction set is the old "armeabi".
     */
    public static AbsMediaPlayer getMediaPlayer(boolean useDefault) {
        if (useDefault) {
            return new DefMediaPlayer();
        }
        if ("armeabi".equals(Build.SUPPORTED_ABIS[0])) {
            return new VlcMediaPlayerv6();
        }
        return new VlcMediaPlayer();
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        this.progressUpdateListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }

    public abstract void reset();

    /** null detaches the surface. */
    public abstract void setDisplay(SurfaceHolder holder);

    /** A file that cannot be opened is reported to the OnErrorListener. */
    public abstract void setDataSource(String path);

    public abstract void prepareAsync();

    /** Frame grabbing while playing: 0 turns it off. */
    public abstract void setFrameGrabMode(int mode);

    public abstract boolean isPlaying();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void release();

    public abstract void seekTo(int ms);

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    /** true stops the progress timer that feeds the OnProgressUpdateListener; false restarts it. */
    public abstract void setTimerStop(boolean stop);
}
