/*
 * Reads the app's display label from the Activity held by ChituSDK, and gives an empty string
 * rather than throwing before init.
 */
package com.lorsadex.mobile.info;

import android.content.Context;

import com.lorsadex.game.sdk.ChituSDK;

public class AppInfo {

    private static final AppInfo instance = new AppInfo();

    public static AppInfo getInstance() {
        return instance;
    }

    public String getAppName() {
        Context context = ChituSDK.getInstance().getContext();
        if (context == null) return "";
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
