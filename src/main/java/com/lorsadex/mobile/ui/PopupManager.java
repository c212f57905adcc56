/*
 * Finishes the Activity held by ChituSDK, which throws NullPointerException if init was never
 * called.
 */
package com.lorsadex.mobile.ui;

import com.lorsadex.game.sdk.ChituSDK;

public class PopupManager {

    private static final PopupManager instance = new PopupManager();

    public static PopupManager getInstance() {
        return instance;
    }

    public void exit() {
        ChituSDK.getInstance().getContext().finish();
    }
}
