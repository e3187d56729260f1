/*
 * Collects exposure counts, missing-string counts, cached log entries, screenshots and
 * patch-failure details, and sends them as JSON through AIHelpRequest. At init,
 * syncInfoToServerWhenInit runs the exposure flush, then the missing-string flush, then the
 * cached-log upload. Each flush drains its counter with snapshotAndClear before posting and never
 * puts the data back, so a failed post loses that batch. Cached logs are deleted only after a
 * successful response. Most methods swallow their exceptions, while uploadScreenshot reports them
 * to its callback.
 */
package net.zallanor.utils;

import android.os.Build;
import android.util.Log;

import java.util.Map;

import net.zallanor.BuildConfig;
import net.zallanor.base.logger.zallaNorLogger;
import net.zallanor.base.net.AIHelpRequest;
import net.zallanor.base.net.callback.ReqCallback;
import net.zallanor.common.API;
import net.zallanor.common.Const;
import net.zallanor.common.UserProfile;
import net.zallanor.common.zallaNorContext;
import net.zallanor.logic.exposure.ExposureCounter;
import net.zallanor.logic.exposure.MissingStringCounter;
import net.zallanor.logic.local.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncHelper {


    /**
     * Each step catches its own exceptions, so an error while flushing counters does not prevent
     * the cached-log upload.
     */
    public static void syncInfoToServerWhenInit(){
        uploadResultsToServer();

        uploadLogMessage();
    }

    /**
     * Snapshots the exposure counter and posts the per-code counts to the sampling result endpoint.
     */
    public static void flushExposure() {
        try {
            // The snapshot is taken before any checks, so if building the payload or the request
            // fails later, these counts are not restored.
            Map<String, Integer> toUpload =
                    ExposureCounter.getInstance().snapshotAndClear();
            // A null or empty map means there is nothing to send, so it logs the sampling state
            // and returns without making a request.
            if (toUpload == null || toUpload.isEmpty()) {
                Log.e("ExposureDebug", "flushExposure: nothing to upload (sampled=" + ExposureCounter.getInstance().isSampled() + ")");
                return;
            }

            JSONArray exposureList = new JSONArray();
            // One object is made per code: a snapshot of {"a":3,"b":1} becomes two entries with
            // counts 3 and 1, and both carry the same target language and sampling tags.
            for (Map.Entry<String, Integer> e : toUpload.entrySet()) {
                JSONObject o = new JSONObject();
                o.put("code", e.getKey());
                o.put("value", "");
                o.put("count", e.getValue());
                o.put("lan", Const.TARGET_LAN);
                o.put("tags", Const.SAMPLING_TAGS);
                exposureList.put(o);
            }

            JSONObject root = new JSONObject();
            root.put("appKey", Const.APP_KEY);
            root.put("platform", BuildConfig.SDK_PLATFORM);
            root.put("appVersion", Const.APP_VERSION);
            root.put("buildType", Const.BUILD_TYPE);
            root.put("lgAlias", Const.TARGET_LAN);
            // The target language alias is also the SpUtil key under which the published version
            // string is read.
            root.put("publishVersion", SpUtil.getInstance().getString(Const.TARGET_LAN));
            root.put("strExposureList", exposureList);

            Log.e("ExposureDebug", "flushExposure: uploading " + exposureList.length() + " codes to " + API.UPLOADING_SAMPLING_RESULT_URL);

            // Only success is handled, and only by logging, since the callback overrides nothing
            // for failure.
            AIHelpRequest.getInstance().requestPostByJson(API.UPLOADING_SAMPLING_RESULT_URL, root, new ReqCallback<String>() {
                @Override
                public void onReqSuccess(String result) {
                    Log.e("ExposureDebug", "flushExposure: upload OK -> " + result);
                }
            });
        } catch (Exception ignored) {}
    }


    /**
     * Snapshots the missing string counts and posts them to the exception tracking endpoint
     * under the "missing" category, as code and count pairs.
     */
    public static void flushMissingStrings() {
        try {
            Map<String, Integer> toReport = MissingStringCounter.getInstance().snapshotAndClear();
            // Returns quietly on no data, unlike flushExposure, which logs this case.
            if (toReport == null || toReport.isEmpty()) return;

            JSONArray errors = new JSONArray();
            for (Map.Entry<String, Integer> e : toReport.entrySet()) {
                JSONObject entry = new JSONObject();
                entry.put("code", e.getKey());
                entry.put("count", e.getValue());
                errors.put(entry);
            }

            JSONObject root = new JSONObject();
            root.put("appKey", Const.APP_KEY);
            root.put("platform", BuildConfig.SDK_PLATFORM);
            // The category marks these entries apart from the log uploads that also go to
            // TRACK_EXCEPTION, which carry a logs array and no category field.
            root.put("category", "missing");
            root.put("sdkVersion", BuildConfig.SDK_VERSION);
            root.put("appVersion", Const.APP_VERSION);
            root.put("language", Const.TARGET_LAN);
            root.put("buildType", Const.BUILD_TYPE);
            root.put("deviceId", DeviceUuidFactory.id(zallaNorContext.getInstance().getContext()));
            root.put("errors", errors);

            // The callback overrides nothing, so neither success nor failure of this report is
            // acted on.
            AIHelpRequest.getInstance().requestPostByJson(API.TRACK_EXCEPTION, root, new ReqCallback<String>() {
            });
        } catch (Exception ignored) {
        }
    }


    /**
     * Exposure is flushed before missing strings, and both already catch internally, so this outer
     * catch only sees what escapes them.
     */
    private static void uploadResultsToServer(){
        try {
            flushExposure();
            flushMissingStrings();
        }catch (Exception ignored){}
    }

    private static void uploadLogMessage(){
        try {

            // Nothing is sent when the cache is empty, and a null result would throw and end in
            // the printStackTrace below.
            JSONArray cachedLogs = zallaNorLogger.getInstance().getCachedLogs();
            if (cachedLogs.length() > 0){
                //report to server
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appKey", Const.APP_KEY);
                jsonObject.put("platform", BuildConfig.SDK_PLATFORM);
                jsonObject.put("deviceModel", Build.MODEL);
                // This payload takes the app version from AppInfoUtil, while the other payloads
                // use Const.APP_VERSION.
                jsonObject.put("appVersion", AppInfoUtil.getAppVersion(zallaNorContext.getInstance().getContext()));
                jsonObject.put("userId", UserProfile.USER_ID);
                jsonObject.put("deviceId", DeviceUuidFactory.id(zallaNorContext.getInstance().getContext()));
                jsonObject.put("sdkVersion", BuildConfig.SDK_VERSION);
                jsonObject.put("logs", cachedLogs);

                // The deletion count is the length of the array captured when the payload was
                // built. Nothing is deleted on failure, so those logs are sent again on a later
                // init.
                AIHelpRequest.getInstance().requestPostByJson(API.TRACK_EXCEPTION, jsonObject, new ReqCallback<String>() {
                    @Override
                    public void onReqSuccess(String result) {

                        //delete the uploaded log frames; any cached during the request stay
                        zallaNorLogger.getInstance().deleteCachedLogs(cachedLogs.length());

                    }
                });


            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Posts a screenshot with its page and the codes it shows; source is "manual" for the
     * screenshot screen and "sampling" for ScreenshotSampler.
     */
    public static void uploadScreenshot(String pageId, JSONArray codes, String imageBase64, String mimeType,
                                        String source, ReqCallback<String> callback) {
        // Any exception while building the payload or issuing the request is passed to
        // callback.onFailure with code -1 and the exception message. The callback must be
        // non-null, or this catch block itself throws.
        try {
            JSONObject root = new JSONObject();
            root.put("appKey", Const.APP_KEY);
            root.put("platform", BuildConfig.SDK_PLATFORM);
            root.put("appVersion", Const.APP_VERSION);
            root.put("language", Const.TARGET_LAN);
            root.put("pageId", pageId);
            root.put("codes", codes);
            root.put("source", source);
            root.put("mimeType", mimeType);
            root.put("screenshot", imageBase64);
            AIHelpRequest.getInstance().requestPostByJson(API.UPLOAD_SCREENSHOT_URL, root, callback);
        } catch (Exception e) {
            callback.onFailure(API.UPLOAD_SCREENSHOT_URL, -1, e.getMessage());
        }
    }

    /**
     * Builds a JSON description of a failed patch and hands it to the logger as the message of an
     * UnknownError instead of posting it directly.
     */
    public static void logPatchError(String patchFilePath, String requestFileVersion, String appliedPatchResult) {
        try {
            JSONObject err = new JSONObject();
            err.put("appKey", Const.APP_KEY);
            err.put("appVersion", Const.APP_VERSION);
            err.put("sdkVersion", BuildConfig.SDK_VERSION);
            err.put("patchFilePath", patchFilePath);
            err.put("requestedFileVersion", requestFileVersion);
            // Reads the same SpUtil key as publishVersion in flushExposure, so the stored version
            // can be compared with the requested one.
            err.put("cachedFileVersion", SpUtil.getInstance().getString(Const.TARGET_LAN));
            err.put("cachedJsonPath", FileUtil.getFileLocation(zallaNorContext.getInstance().getContext()));
            // Epoch milliseconds at the time the error is recorded.
            err.put("timestamp", System.currentTimeMillis());
            err.put("appliedResult[1]", appliedPatchResult);

            zallaNorLogger.error("patch failed", new UnknownError(err.toString()));

        } catch (Exception ignored) {
        }
    }

}
