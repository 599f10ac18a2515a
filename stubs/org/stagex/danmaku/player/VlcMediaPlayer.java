// Stand-in for the player library's VlcMediaPlayer (org.stagex.danmaku.player): the VLC engine,
// which here plays through android.media.MediaPlayer like DefMediaPlayer.
package org.stagex.danmaku.player;

/** The engine for the formats the default one is not given (flv, mkv, rm, ...). */
public class VlcMediaPlayer extends DefMediaPlayer {
}
