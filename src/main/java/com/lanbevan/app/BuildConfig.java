package com.lanbevan.app;

public final class BuildConfig {
    public static final String APP_ID = "com.kaihui.app";
    public static final String DEFAULT_SERVER = "https://server.example";

    public static final String APPLICATION_ID = "com.kaihui.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.0.3";
}
