/*
 * Shares one Gson instance for turning objects into JSON text. A null object gives the text null.
 */
package com.lorsadex.mobile.utils.json;

import com.google.gson.Gson;

public class GsonUtil {

    private static final GsonUtil instance = new GsonUtil();
    private final Gson gson = new Gson();

    public static GsonUtil getInstance() {
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
