package com.pelvarel.videoconverter.util;

import android.content.Context;

import hl.productor.fxlib.EffectLib;

/**
 * First step of the app's background set-up: marks the export engine set up for this process.
 * The engine's settings are EffectLib's static fields, which VideoEditorApplication fills right
 * after this; Tools loads the native library where it is used.
 */
public class AppInitializer {
    private static AppInitializer instance = null;

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /** EffectLib.initState is 1 from then on. */
    public void init(Context context) {
        EffectLib.initState = 1;
    }
}
