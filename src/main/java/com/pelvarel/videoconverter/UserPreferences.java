/*
 * Static accessors for the "user_info" shared-preferences file, mostly as getter and setter pairs
 * that reopen the file by name on every call. Setters write with commit(), which saves
 * synchronously, and its result is ignored. The badge-related keys open the same file with
 * MODE_MULTI_PROCESS, so their reads see changes written by another process, while the other keys
 * use MODE_PRIVATE. Defaults differ from key to key, so an unset flag reads as true in some
 * methods and false in others.
 */
package com.pelvarel.videoconverter;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvarel.videoconverter.util.DeviceInfo;

public class UserPreferences {
	
	/**
	 * The key includes the app version from DeviceInfo, so each new version starts with an unset
	 * key and the method returns true until false is stored under that version's key.
	 */
	public static Boolean isFirstRun(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return prefs.getBoolean("is_first_run" + DeviceInfo.getAppVersion(context), true);
	}
	
	/**
	 * Stores the string unchanged under "v7_md5"; getV7Md5 returns "" until it has been set.
	 */
	public static void setV7Md5(Context context, String v7) {
        SharedPreferences settings = 
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString("v7_md5", v7);
        prefsEditor.commit();
	}
	
	public static String getV7Md5(Context context) {
        SharedPreferences settings = 
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return settings.getString("v7_md5", "");
	}
	
	public static void setNewUser(Context context, Boolean newUser) {
        SharedPreferences settings = 
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("is_new_user" , newUser);
        prefsEditor.commit();
	}
	
	public static Boolean isNewUser(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // An unset flag reads as false, unlike isFirstRun, which defaults to true.
        return prefs.getBoolean("is_new_user", false);                
	}
	
	public static void setMyVideoDataInit(Context context, Boolean isInit) {
        SharedPreferences settings = 
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("my_video_data_is_init" , isInit);
        prefsEditor.commit();
	}
	
	public static Boolean isMyVideoDataInit(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return prefs.getBoolean("my_video_data_is_init", false);
	}
	
	public static void setFirstBadgeApp(Context context, Boolean isFirst) {
        // MODE_MULTI_PROCESS makes Android reload the file when another process has changed it, so
        // badge state written elsewhere becomes visible here.
        SharedPreferences settings = context.getSharedPreferences("user_info", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("is_first_badge_app", isFirst);
        prefsEditor.commit();
	}
	
	public static Boolean isFirstBadgeApp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_MULTI_PROCESS);
        // An unset flag reads as true, so any check made before setFirstBadgeApp is called reports
        // true.
        return prefs.getBoolean("is_first_badge_app", true);
	}
	
	public static void setAppIconBadgeTime(Context context, final long time) {
        SharedPreferences settings = context.getSharedPreferences("user_info", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong("app_icon_badge_time", time);
        prefsEditor.commit();		
	}
	
	public static long getAppIconBadgeTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_MULTI_PROCESS);
        // Returns 0 when no time has been stored.
        return prefs.getLong("app_icon_badge_time", 0);
	}

	/**
	 * Stores the flag under "is_badge_app_icon"; isBadgeAppIcon reads false until it is set.
	 */
	public static void setBadgeAppIcon(Context context, Boolean isFirst) {
        SharedPreferences settings = context.getSharedPreferences("user_info", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("is_badge_app_icon", isFirst);
        prefsEditor.commit();
	}
	
	public static Boolean isBadgeAppIcon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("is_badge_app_icon", false);
	}
	
    public static void setEditorChooseSortType(Context context, int sort) {
        SharedPreferences settings = 
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putInt("editorchoose_grid_sorttype" , sort);
        prefsEditor.commit();            
    }
    
    public static int getEditorChooseSortType(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // An unset sort type reads as 0.
        return prefs.getInt("editorchoose_grid_sorttype", 0); 
    }
    
    /**
     * Ignores both the context and the stored preferences and always returns true.
     */
    public static Boolean shouldShowAd(Context context) {
        return true;
    }
    
    public static Boolean isConvertVideoAdUnlocked(Context context) {
        SharedPreferences settings = 
                context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Boolean adUnlocked = settings.getBoolean("convert_video_lock_ad", false);
        // Missing keys read as false and 0. The window is 86,400,000 ms: with the flag true and a
        // time stored 23 hours ago, the difference is 82,800,000 and the result is true; at 25
        // hours it is 90,000,000 and the result is false. Because && tests the flag first, a false
        // flag never reaches the time check.
        long adUnlockedTime = settings.getLong("convert_video_lock_ad_time", 0);
        // unlocked for one day
        return adUnlocked && 
                (System.currentTimeMillis() - adUnlockedTime < 24 * 60 * 60 * 1000);
    }
}
