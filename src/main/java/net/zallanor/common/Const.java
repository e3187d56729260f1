package net.zallanor.common;

/**
 * Runtime configuration of the SDK: what init was given, and the app's settings from the server.
 */
public class Const {

    public static String APP_KEY;
    public static String TARGET_LAN;
    public static String APP_VERSION;
    /** "1" when init was called with isLoxilyDebug, else "0" */
    public static String BUILD_TYPE;
    public static boolean IS_AUTO_REPLACE;

    // App settings, filled from the server during init
    public static boolean TOGGLE_ENABLE_SAMPLING;
    public static boolean TOGGLE_TAKE_SCREENSHOT;
    public static boolean TOGGLE_AUTO_TAKE_SCREENSHOT;
    /** Sessions whose roll in 0..9999 is at most this value are sampled */
    public static int SAMPLING_RATE_VALUE;
    /** Comma-separated user tags a sampled session must match; empty matches every user */
    public static String SAMPLING_TAGS = "";
}
