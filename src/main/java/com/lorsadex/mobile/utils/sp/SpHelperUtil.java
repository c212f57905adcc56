/*
 * Reads strings from the private preferences file named by NAME. The tests write to that same name
 * directly, so NAME must stay in step with them.
 */
package com.lorsadex.mobile.utils.sp;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's stored values (session_id, adult, kid_online_time, kid_ban_time), written by its login. */
public class SpHelperUtil {

    public static final String NAME = "lorsadex_sdk";
    private final SharedPreferences preferences;

    private SpHelperUtil(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SpHelperUtil getInstance(Context context) {
        // Each call builds a new wrapper rather than sharing a single instance.
        return new SpHelperUtil(context);
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
