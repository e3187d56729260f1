package net.zallanor.common;

/**
 * Server address and endpoint paths. The address is a setting: an app points REQUEST_SCHEME and
 * HOST_URL at its server before init.
 */
public class API {

    public static String REQUEST_SCHEME = "http://";
    public static String HOST_URL = "localhost:8765";

    public static final String APP_SETTINGS_URL = "/api/sdk/settings";
    public static final String LANGUAGE_PACK_URL = "/api/sdk/language";
    public static final String UPLOADING_SAMPLING_RESULT_URL = "/api/sdk/exposure";
    public static final String TRACK_EXCEPTION = "/api/sdk/track";
    public static final String CRASH_REPORT_URL = "/api/sdk/crash";
    public static final String UPLOAD_SCREENSHOT_URL = "/api/sdk/screenshot";
    public static final String AGENT_REVIEW_URL = "/api/agent/review";
    public static final String AGENT_CHAT_URL = "/api/agent/chat";
    public static final String COMMUNITY_SUGGEST_URL = "/api/community/suggest";
}
