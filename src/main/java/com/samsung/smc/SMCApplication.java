/*
 * Keeps the running Application in a static field during onCreate so code without a Context can
 * reach it. All three getters return that same object, and they return null until onCreate has
 * run.
 */
package com.samsung.smc;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest; the static getters hand out its running instance.
 */
public class SMCApplication extends Application {
    private static SMCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SMCApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
