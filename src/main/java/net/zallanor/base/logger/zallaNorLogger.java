package net.zallanor.base.logger;

import android.util.Log;

import net.zallanor.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches the SDK's error logs in preferences, so that they survive a restart until
 * SyncHelper uploads them.
 */
public class zallaNorLogger {

    private static final String KEY_CACHED_LOGS = "zallanor_cached_logs";
    private static final zallaNorLogger INSTANCE = new zallaNorLogger();

    public static zallaNorLogger getInstance() {
        return INSTANCE;
    }

    public static void error(String message, Throwable throwable) {
        INSTANCE.cache(message, throwable);
    }

    private synchronized void cache(String message, Throwable throwable) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("level", "error");
            entry.put("message", message);
            entry.put("stackTrace", throwable != null ? Log.getStackTraceString(throwable) : "");
            entry.put("time", System.currentTimeMillis());
            SpUtil.getInstance().putString(KEY_CACHED_LOGS, getCachedLogs().put(entry).toString());
        } catch (Exception ignored) {
        }
    }

    public synchronized JSONArray getCachedLogs() {
        String cached = SpUtil.getInstance().getString(KEY_CACHED_LOGS);
        try {
            return cached != null && !cached.isEmpty() ? new JSONArray(cached) : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Deletes the oldest {@code count} entries, those an upload has sent. */
    public synchronized void deleteCachedLogs(int count) {
        JSONArray cached = getCachedLogs();
        JSONArray remaining = new JSONArray();
        for (int i = count; i < cached.length(); i++) {
            remaining.put(cached.opt(i));
        }
        SpUtil.getInstance().putString(KEY_CACHED_LOGS, remaining.length() > 0 ? remaining.toString() : null);
    }
}
