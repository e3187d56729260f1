package net.zallanor;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "net.zallanor";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_PLATFORM = "2";
    public static final String SDK_VERSION = "1.7.8";
    public static final boolean DEBUG = false;
}
