package ru.welsator.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.welsator.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2608003;
    public static final String VERSION_NAME = "1.1";
    public static final String BASE_URL = "https://guesthouse.example/gost/";
    public static final String ALLOWED_HOSTS = "guesthouse.example,www.guesthouse.example";
    public static final boolean SECURE = false;
}
