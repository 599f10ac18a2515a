// Stand-in for the effect engine's settings (hl.productor.fxlib.EffectLib): the static limits and
// switches the app reads and sets. The exports themselves run through Tools' natives (stubs/native).
package hl.productor.fxlib;

/** The engine's limits and switches. */
public class EffectLib {
    /** Engine version, part of cached image names. */
    private static final int VERSION = 1;

    /** 0 until the app's background init has set the engine up. */
    public static int initState = 0;
    /** Largest short side (px) a free user may compress or convert; above it needs the paid version. */
    public static int maxFreeResolution = 1080;
    /** Size estimate: 0 = w*h bytes per second; otherwise 7/32 of that (the encoder's w*h*1.75 bit/s). */
    public static int bitrateMode = 1;
    /** 1 = software encoder, whose output is estimated at half the mode-0 size. */
    public static int encodeMode = 1;
    /** Shows export progress in a notification when the export goes to the background. */
    public static boolean notificationEnabled = true;
    public static boolean hwEncodeEnabled = false;
    public static boolean videoHwEncodeEnabled = false;
    public static boolean hwExportEnabled = false;
    public static boolean hwSwitchSupported = false;
    public static boolean hwSwitchEnabled = false;
    public static boolean h264EncodeEnabled = true;
    /** 0 = MPEG-4, 1 = H.264. */
    public static int encoderType = 0;
    /** Unlocked only by the paid engine; stays false here. */
    public static boolean proUnlocked = false;

    public static int maxOutputWidth = 1920;
    public static int maxOutputHeight = 1080;
    public static int maxDisplayWidth = 1440;
    public static int maxDisplayHeight = 1440;
    public static int captureMinSize = 1080;
    public static int captureMaxSize = 1920;
    public static boolean cameraCaptureEnabled = false;
    public static boolean renderTargetScaleModeEnabled = false;
    public static int renderMode = 0;
    /** 1 = effects unsupported on this device. */
    public static int fallbackMode = 0;

    /** The engine version; the flag (full version or not) makes no difference here. */
    public static int getVersion(boolean full) {
        return VERSION;
    }
}
