package com.pelvarel.context;

import android.content.Context;

/** Holds the application context for helpers that are handed none. */
public class AppContext {
    private static Context context;

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
