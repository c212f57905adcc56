package com.lorsadex.mobile.config;

public class ServerConfig {

    /** The SDK's server; set with -Dlorsadex.base_url, this machine by default. */
    public static String BASE_URL = System.getProperty("lorsadex.base_url", "http://localhost/");
}
