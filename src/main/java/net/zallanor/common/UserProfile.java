package net.zallanor.common;

/**
 * The user set through updateUserInfo.
 */
public class UserProfile {

    public static String USER_ID;
    /** Comma-separated tags, matched against Const.SAMPLING_TAGS */
    public static String USER_TAGS;
}
