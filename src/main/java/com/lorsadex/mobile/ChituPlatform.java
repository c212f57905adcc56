/*
 * Reports the SDK version, a fixed string that callers read through getVersion.
 */
package com.lorsadex.mobile;

public class ChituPlatform {

    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
