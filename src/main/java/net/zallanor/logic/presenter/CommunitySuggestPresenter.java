/*
 * Sends a user's translation suggestions and ratings, with an optional screenshot, to the
 * community-suggest endpoint and reports the server's counts back on the main thread. submit
 * filters TranslationSuggestion items into a JSONArray, fills in a missing current translation
 * from zallaNorCore, Base64-encodes the screenshot and passes everything to submitRaw. submitRaw
 * adds the app key, target language and user id, runs the POST on a new thread and then calls
 * postSuccess or postFailure. The callback gets every outcome through the main-looper handler,
 * early validation failures included.
 */
package net.zallanor.logic.presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zallanor.common.API;
import net.zallanor.common.Const;
import net.zallanor.common.UserProfile;
import net.zallanor.data.model.TranslationSuggestion;
import net.zallanor.init.zallaNorCore;
import net.zallanor.logic.callback.SuggestSubmitCallback;
import net.zallanor.utils.TLog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社区翻译建议提交 Presenter。
 * <p>
 * Function：把用户提交的"翻译建议/评分"列表 + 可选截图 POST 到服务端，
 * 提交后由服务端返回 ratingCount / suggestionCount。
 * 使用独立的 OkHttpClient。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CommunitySuggestPresenter {

    private static final String TAG = "CommunitySuggest";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient submitClient;
    /**
     * Bound to the main looper, so the callbacks run on the UI thread even when they are posted
     * from the worker thread.
     */
    private final Handler mainHandler;

    public CommunitySuggestPresenter() {
        this.submitClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 原始 JSONArray 入口，直接提交已组装好的建议条目。
     */
    public void submitRaw(final JSONArray suggestions,
                          @Nullable final String imageBase64,
                          @Nullable final String imageMimeType,
                          final SuggestSubmitCallback callback) {
        // The check runs on the caller's thread, but the failure still reaches the callback later
        // through the handler.
        if (suggestions == null || suggestions.length() == 0) {
            postFailure(callback, "no valid suggestions");
            return;
        }

        // Starts a new thread for each submission, with no queue, so overlapping submissions run
        // in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("appKey", Const.APP_KEY);
                    body.put("language", Const.TARGET_LAN);
                    body.put("contributorId", UserProfile.USER_ID);
                    // The array is sent as given, with no checks on its items.
                    body.put("suggestions", suggestions);

                    if (!TextUtils.isEmpty(imageBase64)) {
                        body.put("screenshot", imageBase64);
                        // mimeType is sent only together with a screenshot. submit always passes
                        // null here, so its screenshots are labelled image/jpeg.
                        body.put("mimeType", !TextUtils.isEmpty(imageMimeType)
                                ? imageMimeType : "image/jpeg");
                    }

                    String url = API.REQUEST_SCHEME + API.HOST_URL + API.COMMUNITY_SUGGEST_URL;
                    RequestBody reqBody = RequestBody.create(JSON_MEDIA_TYPE, body.toString());
                    Request request = new Request.Builder()
                            .url(url)
                            .post(reqBody)
                            .build();

                    Response response = submitClient.newCall(request).execute();
                    boolean successful = response.isSuccessful();
                    // The body is read before branching, so both the success counts and the error
                    // message can come from it.
                    String bodyStr = response.body() != null ? response.body().string() : "";
                    if (successful) {
                        int ratingCount = 0;
                        int suggestionCount = 0;
                        try {
                            JSONObject respJson = new JSONObject(bodyStr);
                            JSONObject data = respJson.optJSONObject("data");
                            if (data != null) {
                                // Negative counts become 0. A body that is not JSON or has no
                                // "data" field still counts as a success, with both counts at 0.
                                ratingCount = Math.max(0, data.optInt("ratingCount", 0));
                                suggestionCount = Math.max(0, data.optInt("suggestionCount", 0));
                            }
                        } catch (Exception ignored) {
                        }
                        postSuccess(callback, ratingCount, suggestionCount);
                    } else {
                        String msg = "submit failed (HTTP " + response.code() + ")";
                        try {
                            JSONObject errJson = new JSONObject(bodyStr);
                            // Uses the server's "error" field when there is one, and otherwise
                            // keeps the HTTP status message.
                            msg = errJson.optString("error", msg);
                        } catch (Exception ignored) {
                        }
                        postFailure(callback, msg);
                    }
                } catch (Exception e) {
                    TLog.e(TAG, "submit suggestions exception: " + e.getMessage());
                    // An exception with no message is reported as "network error".
                    postFailure(callback, e.getMessage() != null ? e.getMessage() : "network error");
                }
            }
        }).start();
    }

    /**
     * 主入口。
     * 入参过滤规则：
     *   - stringId 非空
     *   - suggestedTranslation 非空 或 rating > 0
     * 满足才纳入提交；一条都没有时短路返回 onFailure。
     *
     * @param submissions 反馈入口收集到的提交项
     * @param screenshotBytes 截图字节（可空）
     * @param callback 主线程回调
     */
    public void submit(final List<TranslationSuggestion> submissions,
                       @Nullable final byte[] screenshotBytes,
                       final SuggestSubmitCallback callback) {
        // The checks run in this order, so a missing app key is reported before a missing user id.
        if (TextUtils.isEmpty(Const.APP_KEY)) {
            postFailure(callback, "SDK not initialized");
            return;
        }
        if (TextUtils.isEmpty(UserProfile.USER_ID)) {
            postFailure(callback, "userId not set, call updateUserInfo() first");
            return;
        }
        if (submissions == null || submissions.isEmpty()) {
            postFailure(callback, "suggestions must not be empty");
            return;
        }

        // 把合法的提交条目拼成 JSONArray
        JSONArray suggestionsArr = new JSONArray();
        for (TranslationSuggestion t : submissions) {
            // Items without a stringId are dropped without notice.
            if (t == null || TextUtils.isEmpty(t.getStringId())) {
                continue;
            }
            String suggested = t.getSuggestedTranslation();
            int rating = t.getRating();
            boolean hasSuggested = !TextUtils.isEmpty(suggested);
            // A rating of 0 or less counts as no rating. Example: an empty suggestion with rating
            // 3 is kept with only "rating", and "Save" with rating 0 is kept with only
            // "suggestedTranslation".
            boolean hasRating = rating > 0;
            // 建议或评分至少存在一项才纳入
            if (!hasSuggested && !hasRating) {
                continue;
            }
            String current = t.getCurrentTranslation();
            if (TextUtils.isEmpty(current)) {
                try {
                    current = zallaNorCore.getInstance().getStringInternal(t.getStringId());
                } catch (Exception ignored) {
                    // A failed lookup sends an empty currentTranslation instead of dropping the
                    // item.
                    current = "";
                }
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("stringId", t.getStringId());
                if (hasSuggested) {
                    obj.put("suggestedTranslation", suggested);
                }
                if (hasRating) {
                    obj.put("rating", rating);
                }
                // If the lookup returned null, the currentTranslation field is left out.
                if (current != null) {
                    obj.put("currentTranslation", current);
                }
            } catch (Exception ignored) {
                // An item that fails to serialize is skipped, and the rest are still submitted.
                continue;
            }
            suggestionsArr.put(obj);
        }

        // Reached when every item was filtered out.
        if (suggestionsArr.length() == 0) {
            postFailure(callback, "no valid suggestions");
            return;
        }

        String screenshotBase64 = null;
        if (screenshotBytes != null && screenshotBytes.length > 0) {
            // NO_WRAP keeps the Base64 text on one line, with no newlines inside the JSON string.
            screenshotBase64 = Base64.encodeToString(screenshotBytes, Base64.NO_WRAP);
        }
        submitRaw(suggestionsArr, screenshotBase64, null, callback);
    }

    private void postSuccess(final SuggestSubmitCallback callback, final int ratingCount, final int suggestionCount) {
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(ratingCount, suggestionCount);
            }
        });
    }

    private void postFailure(SuggestSubmitCallback callback, String msg) {
        // Failures are logged even when there is no callback.
        TLog.e(TAG, "submit failed: " + msg);
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(msg);
            }
        });
    }
}
