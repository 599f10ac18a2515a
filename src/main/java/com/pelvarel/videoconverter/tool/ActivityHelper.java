package com.pelvarel.videoconverter.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The screens' stored settings and one-shot flags.
 */
public class ActivityHelper {
    private static final String PREFS = "activity_helper";
    // The rate prompt is offered on every RATE_INTERVAL-th check until the user has rated.
    private static final int RATE_INTERVAL = 3;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    /** 0 = hardware encoder, 1 = software. */
    public static int getEncodeSwitch(Context context, int defaultValue) {
        return prefs(context).getInt("encode_switch", defaultValue);
    }

    public static void setEncodeSwitch(Context context, int value) {
        putInt(context, "encode_switch", value);
    }

    /** "flag,width" as found by the export probe, or null before the first probe. */
    public static String getExportCapability(Context context) {
        return prefs(context).getString("export_capability", null);
    }

    public static void setExportCapability(Context context, String value) {
        prefs(context).edit().putString("export_capability", value).commit();
    }

    /** 1 = store on the second card, 0 = internal storage. */
    public static int getStoreOnSdCard(Context context, int defaultValue) {
        return prefs(context).getInt("store_on_sdcard", defaultValue);
    }

    public static void setStoreOnSdCard(Context context, int value) {
        putInt(context, "store_on_sdcard", value);
    }

    /** 0 = never asked, 1 = enabled, 2 = declined. */
    public static int getFileScanState(Context context) {
        return prefs(context).getInt("file_scan_state", 0);
    }

    public static void setFileScanState(Context context, int state) {
        putInt(context, "file_scan_state", state);
    }

    /** 0 = keep the selected range, 1 = remove it. */
    public static int getTrimMode(Context context) {
        return prefs(context).getInt("trim_mode", 0);
    }

    public static void setTrimMode(Context context, int mode) {
        putInt(context, "trim_mode", mode);
    }

    /** Folder order in the chooser: 0 = by clip count, 1 = by name. */
    public static int getSortType(Context context) {
        return prefs(context).getInt("folder_sort_type", 0);
    }

    public static void setSortType(Context context, int type) {
        putInt(context, "folder_sort_type", type);
    }

    /** True the first time only. */
    public static boolean shouldShowLongPressTip(Context context) {
        if (prefs(context).getBoolean("long_press_tip_shown", false)) {
            return false;
        }
        prefs(context).edit().putBoolean("long_press_tip_shown", true).commit();
        return true;
    }

    /** Counts the checks; true on every third one until the rate state is -1 (rated). */
    public static boolean shouldShowRateDialog(Context context) {
        int state = prefs(context).getInt("rate_state", 0);
        if (state == -1) {
            return false;
        }
        state++;
        putInt(context, "rate_state", state);
        return state % RATE_INTERVAL == 0;
    }

    public static void setRateState(Context context, int state) {
        putInt(context, "rate_state", state);
    }
}
