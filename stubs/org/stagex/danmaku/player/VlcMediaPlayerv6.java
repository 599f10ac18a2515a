// Stand-in for the player library's VlcMediaPlayerv6 (org.stagex.danmaku.player): the VLC engine
// built for ARMv6, which here plays through android.media.MediaPlayer like DefMediaPlayer.
package org.stagex.danmaku.player;

/** The VLC engine for ARMv6 devices. */
public class VlcMediaPlayerv6 extends DefMediaPlayer {
}
