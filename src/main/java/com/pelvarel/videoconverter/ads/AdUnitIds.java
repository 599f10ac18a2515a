package com.pelvarel.videoconverter.ads;

/**
 * Ad unit ids (the ad service's public test units). The splash screen replaces the first six
 * when the app runs under another package name.
 */
public class AdUnitIds {
    public static String bannerId = "ca-app-pub-3940256099942544/6300978111";
    public static String interstitialId = "ca-app-pub-3940256099942544/1033173712";
    public static String nativeId = "ca-app-pub-3940256099942544/2247696110";
    public static String rewardId = "ca-app-pub-3940256099942544/5224354917";
    public static String splashId = "ca-app-pub-3940256099942544/9257395921";
    public static String openAdId = "ca-app-pub-3940256099942544/9257395921";

    /** The export and trim banners: the preferred unit, and the one used when it has no fill. */
    public static final String NEW_BANNER_HIGH_ID = "ca-app-pub-3940256099942544/9214589741";
    public static final String BANNER_ADMOB_ID = "ca-app-pub-3940256099942544/6300978111";
}
