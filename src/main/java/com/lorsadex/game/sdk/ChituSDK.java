/*
 * Keeps the game's Activity in one shared instance, set by init, and from it serves the manifest
 * meta-data and posts work to the main thread.
 */
package com.lorsadex.game.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class ChituSDK {

    private static final ChituSDK instance = new ChituSDK();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity context;

    public static ChituSDK getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        context = activity;
    }

    public Activity getContext() {
        return context;
    }

    public Bundle getMetaData() {
        try {
            // init must come first, because with no Activity set this line throws
            // NullPointerException. A missing meta-data block or package gives an empty Bundle, so
            // getAppID then returns 0.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public int getAppID() {
        return getMetaData().getInt("LORSADEX_APP_ID");
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
