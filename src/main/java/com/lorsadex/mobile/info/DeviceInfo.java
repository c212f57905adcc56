package com.lorsadex.mobile.info;

import android.provider.Settings;

import com.lorsadex.game.sdk.ChituSDK;

public class DeviceInfo {

    private static final DeviceInfo instance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return instance;
    }

    /** The device's id (apps may not read the IMEI itself), never null. */
    public String getImei() {
        String id = Settings.Secure.getString(ChituSDK.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
