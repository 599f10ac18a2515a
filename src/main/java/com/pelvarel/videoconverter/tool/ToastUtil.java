/*
 * Every overload funnels into the three-argument String show. That method posts the work to a
 * main-looper Handler, so the Toast is built and shown on the UI thread whichever thread calls it.
 */
package com.pelvarel.videoconverter.tool;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.pelvarel.videoconverter.VideoEditorApplication;

/**
 * Toasts through the application context, from any thread. gravity -1 keeps the system position
 * (80 = bottom); duration 0 is short, any other value long.
 */
public class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(String text) {
        show(text, -1, Toast.LENGTH_SHORT);
    }

    public static void show(String text, int gravity) {
        show(text, gravity, Toast.LENGTH_SHORT);
    }

    public static void show(int resId) {
        show(resId, -1, Toast.LENGTH_SHORT);
    }

    public static void show(int resId, int gravity, int duration) {
        // The string is resolved on the calling thread, so appContext must already be set.
        show(VideoEditorApplication.appContext.getString(resId), gravity, duration);
    }

    public static void show(final String text, final int gravity, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(VideoEditorApplication.appContext, text,
                        duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                if (gravity != -1) {
                    // CENTER_HORIZONTAL is ORed in, so Gravity.TOP (48) shows the toast
                    // top-centred. The x offset is 0 and the system's y offset is kept.
                    toast.setGravity(gravity | Gravity.CENTER_HORIZONTAL, 0, toast.getYOffset());
                }
                toast.show();
            }
        });
    }
}
