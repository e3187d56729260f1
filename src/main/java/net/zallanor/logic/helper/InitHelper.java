/*
 * Start-up runs as two chained requests. runInitRelatedTask posts the app-settings request, and
 * whatever its outcome it calls prepareGlobalTranslation, which posts the language-pack request.
 * Each request body is built by requestBody from the Const values current at that moment. A loaded
 * pack replaces the contents of MemoryManager and is cached on disk, with its version kept in
 * SpUtil. The pack is then announced through notifyPrepared to the listener and, if
 * enableNativeBridge was called, to the native side.
 */
package net.zallanor.logic.helper;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zallanor.BuildConfig;
import net.zallanor.base.net.AIHelpRequest;
import net.zallanor.base.net.callback.ReqCallback;
import net.zallanor.common.API;
import net.zallanor.common.Const;
import net.zallanor.common.zallaNorContext;
import net.zallanor.init.LoxilyLocalize;
import net.zallanor.logic.callback.OnTranslationPreparedListener;
import net.zallanor.logic.local.FileUtil;
import net.zallanor.logic.local.MemoryManager;
import net.zallanor.utils.SpUtil;
import net.zallanor.utils.TLog;

import org.json.JSONObject;

/**
 * Init's server work: the app's settings, then the language pack of Const.TARGET_LAN.
 */
public class InitHelper {

    private static final String TAG = "InitHelper";

    /**
     * Volatile because these are set by the host and read later in response callbacks, possibly on
     * another thread, so each write is seen by the next read.
     */
    private static volatile OnTranslationPreparedListener sUserListener;
    private static volatile boolean sNativeBridgeEnabled;

    public static void setUserListener(OnTranslationPreparedListener listener) {
        sUserListener = listener;
    }

    /**
     * Also tells Cocos2d-x's native side when a pack is loaded.
     */
    public static void enableNativeBridge() {
        sNativeBridgeEnabled = true;
    }

    /**
     * Loads the app's settings into Const, then the language pack, which comes even when the
     * settings do not.
     */
    public static void runInitRelatedTask() {
        AIHelpRequest.getInstance().requestPostByJson(API.APP_SETTINGS_URL, requestBody(), new ReqCallback<String>() {
            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    // The opt getters fall back to defaults when a key is missing: false for the
                    // toggles, 0 for the rate and an empty string for the tags.
                    Const.TOGGLE_ENABLE_SAMPLING = data.optBoolean("toggleEnableSampling");
                    Const.TOGGLE_TAKE_SCREENSHOT = data.optBoolean("toggleTakeScreenshot");
                    Const.TOGGLE_AUTO_TAKE_SCREENSHOT = data.optBoolean("toggleAutoTakeScreenshot");
                    Const.SAMPLING_RATE_VALUE = data.optInt("samplingRate");
                    Const.SAMPLING_TAGS = data.optString("samplingTags");
                } catch (Exception e) {
                    // Reached when the result isn't JSON or has no "data" object; any fields
                    // assigned before the throw keep their new values.
                    TLog.e(TAG, "bad app settings: " + e.getMessage());
                }
                prepareGlobalTranslation();
            }

            @Override
            public void onFailure(String url, int errorCode, String result) {
                TLog.e(TAG, "app settings failed (" + errorCode + "): " + result);
                prepareGlobalTranslation();
            }
        });
    }

    /**
     * Loads the pack of Const.TARGET_LAN: the cached file when the server names the version that
     * was cached with it, else the server's pack, which is cached with its version under the key
     * Const.TARGET_LAN.
     */
    public static void prepareGlobalTranslation() {
        final Context context = zallaNorContext.getInstance().getContext();
        // Captured now so the staleness check, the cache key and the log all use the language the
        // request was made for.
        final String language = Const.TARGET_LAN;
        final File cacheFile = new File(FileUtil.getFileLocation(context));
        // A stored version is sent only while its file still exists, so when the file is gone the
        // server is asked without a version.
        final String cachedVersion = cacheFile.exists() ? SpUtil.getInstance().getString(language) : null;
        JSONObject body = requestBody();
        try {
            // With cachedVersion null, org.json's put removes the key, so the request carries no
            // version at all.
            body.put("version", cachedVersion);
        } catch (Exception ignored) {
        }
        AIHelpRequest.getInstance().requestPostByJson(API.LANGUAGE_PACK_URL, body, new ReqCallback<String>() {
            @Override
            public void onReqSuccess(String result) {
                // A pack that arrives after the language was switched again is dropped.
                if (!language.equals(Const.TARGET_LAN)) return;
                try {
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    String version = data.getString("version");
                    JSONObject strings = data.optJSONObject("strings");
                    // Example: cached version "7" and a response with version "7" and no strings,
                    // so the file is read. A response that carries strings is taken as the new
                    // pack and overwrites the cache.
                    boolean cacheWasUsed = strings == null && version.equals(cachedVersion);
                    if (cacheWasUsed) {
                        strings = new JSONObject(new String(FileUtil.readBytes(cacheFile), "UTF-8"));
                    } else {
                        FileUtil.writeBytes(cacheFile, strings.toString().getBytes("UTF-8"));
                        // The version is saved under the language captured at request time, which
                        // matches the file path chosen then.
                        SpUtil.getInstance().putString(language, version);
                    }
                    Map<String, String> pack = new HashMap<>();
                    for (Iterator<String> keys = strings.keys(); keys.hasNext(); ) {
                        String code = keys.next();
                        pack.put(code, strings.getString(code));
                    }
                    // Clearing first leaves the map holding exactly the new pack, with no codes
                    // left over from the previous language.
                    MemoryManager.getInstance().clear();
                    MemoryManager.getInstance().putAll(pack);
                    notifyPrepared(cacheWasUsed);
                } catch (Exception e) {
                    TLog.e(TAG, "language pack of " + language + " not loaded: " + e);
                }
            }

            @Override
            public void onFailure(String url, int errorCode, String result) {
                TLog.e(TAG, "language pack of " + language + " failed (" + errorCode + "): " + result);
            }
        });
    }

    private static void notifyPrepared(boolean cacheWasUsed) {
        // Read once into a local so that a concurrent setUserListener(null) can't null it between
        // the check and the call.
        OnTranslationPreparedListener listener = sUserListener;
        if (listener != null) {
            listener.onTranslationPrepared(cacheWasUsed);
        }
        if (sNativeBridgeEnabled) {
            try {
                LoxilyLocalize.onCocos2dxTranslationPrepared(cacheWasUsed);
            } catch (UnsatisfiedLinkError e) {
                TLog.e(TAG, "Cocos2d-x bridge has no native library: " + e.getMessage());
            }
        }
    }

    /**
     * Built fresh for each request, so each call picks up the current APP_KEY, APP_VERSION and
     * TARGET_LAN.
     */
    private static JSONObject requestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("appKey", Const.APP_KEY);
            body.put("platform", BuildConfig.SDK_PLATFORM);
            body.put("appVersion", Const.APP_VERSION);
            body.put("language", Const.TARGET_LAN);
        } catch (Exception ignored) {
        }
        return body;
    }
}
