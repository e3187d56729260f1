/*
 * Acts as the library's central shared object. `init` stores the application context, sets up
 * image loading, preferences and crash reporting, builds an `InitPresenter`, asks it to
 * initialise, and registers activity lifecycle callbacks. Those callbacks keep `mActivity` on the
 * latest resumed activity (except `ReviewChatActivity`), move the agent bubble between activities,
 * and flush exposure and missing-string data once every started activity has stopped. Most
 * operations first pass `checkSdkInitStatus` and then delegate to the presenter or to
 * `ReviewPresenter`. Screen review and community suggestion capture or encode an image, write its
 * Base64 text to a cache file and start `ReviewChatActivity` with that file path.
 */
package net.zallanor.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RestrictTo;

import net.zallanor.base.crash.CrashReporter;
import net.zallanor.base.ui.image.Picasso;
import net.zallanor.common.Const;
import net.zallanor.common.zallaNorContext;
import net.zallanor.config.UserConfig;
import net.zallanor.logic.callback.OnTranslationPreparedListener;
import net.zallanor.logic.callback.ReviewCallback;
import net.zallanor.logic.helper.FloatWindowHelper;
import net.zallanor.logic.presenter.InitPresenter;
import net.zallanor.logic.screenshot.ScreenShotHelper;
import net.zallanor.ui.view.AgentFloatingButton;
import net.zallanor.utils.SpUtil;
import net.zallanor.utils.TLog;

/**
 * `getInstance` returns one lazily created shared instance, and the rest of the library reaches
 * this state through it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class zallaNorCore {

    /**
     * The application context set by `init`. Together with a non-null `mPresenter`, it is what
     * `checkSdkInitStatus` treats as initialised.
     */
    private Context mContext;
    /**
     * The activity that screenshots and reviews target. It is set by `init` when given an
     * `Activity`, by `setAppActivity`, and on every resume except `ReviewChatActivity`. It can be
     * null or finishing, so users check `isFinishing` first.
     */
    private Activity mActivity;
    private InitPresenter mPresenter;
    /**
     * Holds a listener set before `init`; `init` hands it to the presenter once the presenter
     * exists.
     */
    private OnTranslationPreparedListener onTranslationListener;
    /**
     * Bound to the main looper, so toasts and delayed screenshots run on the UI thread whatever
     * thread the caller is on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts activities that have started but not yet stopped; when it drops to zero, the app is
     * treated as having gone to the background.
     */
    private int mStartedActivityCount = 0;

    /**
     * Must run before the other operations, which do nothing or return an empty string until it
     * has. A null or empty `appKey` throws before any state is touched.
     */
    public void init(Context context, String appKey, String targetLanguage,
                     final boolean isAutoReplace,
                     final boolean isLoxilyDebug) {

        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("AppKey cannot be null");
        }

        // The long-lived shared object keeps the application context, not the caller's context.
        mContext = context.getApplicationContext();

        zallaNorContext.getInstance().setContext(mContext);
        Picasso.setSingletonInstance(new Picasso.Builder(mContext).build());

        // The caller's activity becomes the initial target until the first tracked resume replaces
        // it.
        if (context instanceof Activity) {
            setAppActivity((Activity) context);
        }
        // Registration needs `mContext`, so it has to come after the context is stored.
        registerActivityLifecycleTracking();
        SpUtil.getInstance().init(mContext);
        mPresenter = new InitPresenter(mContext, appKey, targetLanguage, isAutoReplace, isLoxilyDebug);
        // Passes the listener buffered by `setOnLanguagePreparedListener`, or null if none was
        // set.
        mPresenter.setLoadingListener(onTranslationListener);

        mPresenter.requestInit();
        // Crash reporting starts after the init request, and reports saved from earlier runs are
        // uploaded right away.
        CrashReporter.init(mContext);
        CrashReporter.uploadPendingCrashes();
    }

    /**
     * Returns an empty string before `init`; otherwise returns the presenter's lookup for this
     * page and code with the given variables.
     */
    public String getString(String pageId, String code, String[] variable) {
        if (checkSdkInitStatus()) {
            return mPresenter.getStringById(pageId, code, variable);
        }
        return "";
    }

    void updateUserInfo(UserConfig userConfig) {
        if (checkSdkInitStatus()) {
            mPresenter.updateUserInfo(userConfig);
        }
    }

    /**
     * Does nothing before `init`. It logs and returns when there is no live activity or the device
     * is below API 21.
     */
    public void takeScreenshot(String pageId, boolean isAuto) {
        if (checkSdkInitStatus()) {
            if (mActivity == null || mActivity.isFinishing()) {
                TLog.e("AIHelp", "Caught runtime exception, please check if your activity is still running.");
                return;
            }
            // The capture path is used only on API 21 (`LOLLIPOP`) and above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                TLog.e("Go2Global#takeScreenshot is only available between API 21 and 28.");
                return;
            }
            mPresenter.takeScreenshot(mActivity, pageId, isAuto);
        }
    }

    /**
     * Uses the same activity guard as `takeScreenshot`, but below API 21 it returns without
     * logging.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void requestCapturePermission() {
        if (checkSdkInitStatus()) {
            if (mActivity == null || mActivity.isFinishing()) {
                TLog.e("AIHelp", "Caught runtime exception, please check if your activity is still running.");
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return;

            ScreenShotHelper.getInstance().requestCapturePermission(mActivity);
        }
    }

    void updateLanguage(String targetLanguage) {
        if (checkSdkInitStatus()) {
            mPresenter.updateLanguage(targetLanguage);
        }
    }

    /**
     * Works before `init`, because it touches only the logger.
     */
    void setLogEnable(boolean enable) {
        TLog.initLog(enable);
    }


    /**
     * Maps a lowercase base language code to the rating-closed message, with `"en"` as the
     * fallback key.
     */
    private static final java.util.Map<String, String> RATING_CLOSED_I18N = new java.util.HashMap<>();
    static {
        RATING_CLOSED_I18N.put("zh", "评分功能已关闭");
        RATING_CLOSED_I18N.put("en", "Rating feature is closed");
        RATING_CLOSED_I18N.put("ja", "評価機能は終了しました");
        RATING_CLOSED_I18N.put("ko", "평가 기능이 종료되었습니다");
        RATING_CLOSED_I18N.put("de", "Die Bewertungsfunktion ist deaktiviert");
        RATING_CLOSED_I18N.put("fr", "La fonction de notation est désactivée");
        RATING_CLOSED_I18N.put("es", "La función de calificación está deshabilitada");
        RATING_CLOSED_I18N.put("pt", "A função de avaliação está desativada");
        RATING_CLOSED_I18N.put("ru", "Функция оценки отключена");
        RATING_CLOSED_I18N.put("th", "ปิดใช้งานฟังก์ชันการให้คะแนนแล้ว");
        RATING_CLOSED_I18N.put("vi", "Tính năng đánh giá đã bị đóng");
        RATING_CLOSED_I18N.put("id", "Fitur penilaian telah ditutup");
        RATING_CLOSED_I18N.put("tr", "Derecelendirme özelliği kapalı");
        RATING_CLOSED_I18N.put("it", "La funzione di valutazione è disattivata");
        RATING_CLOSED_I18N.put("ar", "تم إغلاق ميزة التقييم");
    }

    /**
     * Resolves the language from `Const.TARGET_LAN`, defaulting to `"en"` when null. For example,
     * `"pt_BR"` becomes `"pt_br"` and then base `"pt"`, so the Portuguese text is used. `"zh-TW"`
     * matches the `zh` prefix. `"sr-Latn"` reduces to `"sr"`, which has no entry, so English is
     * used.
     */
    private String ratingClosedText() {
        String lang = (Const.TARGET_LAN != null ? Const.TARGET_LAN : "en").toLowerCase();
        String key = "en";
        if (lang.startsWith("zh")) {
            key = "zh";
        } else {
            // The region is cut after an underscore first and then after a hyphen, so both
            // `"es_MX"` and `"es-419"` reduce to `"es"`.
            String base = lang.contains("_") ? lang.substring(0, lang.indexOf("_")) : lang;
            base = base.contains("-") ? base.substring(0, base.indexOf("-")) : base;
            if (RATING_CLOSED_I18N.containsKey(base)) key = base;
        }
        String v = RATING_CLOSED_I18N.get(key);
        return v != null ? v : RATING_CLOSED_I18N.get("en");
    }

    /**
     * Can be called from any thread because the toast is posted to the main handler. It does
     * nothing before `init`, and the text is resolved when the runnable runs, so it uses the
     * language current at that moment.
     */
    void showRatingClosedToast() {
        if (mContext == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, ratingClosedText(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Before `init`, the listener is buffered for `init` to pass on. After `init`, it goes
     * straight to the presenter and the buffered field is left unchanged.
     */
    void setOnLanguagePreparedListener(OnTranslationPreparedListener listener) {
        if (mPresenter == null) {
            this.onTranslationListener = listener;
            return;
        }
        mPresenter.setLoadingListener(listener);
    }

    void setAppActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * May return null or an activity that is already finishing.
     */
    public Activity getTopActivity() {
        return mActivity;
    }

    /**
     * Set by `showAgentBubble` and cleared by `hideAgentBubble`; the lifecycle callbacks read it
     * to decide whether to reattach the bubble on resume and detach it on pause.
     */
    private boolean agentBubbleEnabled = false;
    /**
     * Created once in `showAgentBubble` and then reused, moving from one activity to the next.
     */
    private AgentFloatingButton agentFloatingButton;

    private void registerActivityLifecycleTracking() {
        if (mContext == null) return;

        // This cast expects the application context to be an `Application` instance.
        android.app.Application app = (android.app.Application) mContext.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // 1. 如果是 ReviewChatActivity，直接忽略，防止覆盖掉底层 UI 界面
                if (activity instanceof net.zallanor.ui.activity.ReviewChatActivity) {
                    return;
                }

                // 2. 正常记录顶层 UI
                mActivity = activity;

                // The bubble follows whichever tracked activity is resumed.
                if (agentBubbleEnabled) {
                    showAgentBubbleOn(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counted against onActivityStopped to detect when the app goes to background
                mStartedActivityCount++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Detaching on pause keeps the bubble from staying on an activity that is leaving
                // the foreground; the next resume reattaches it.
                if (agentBubbleEnabled && agentFloatingButton != null) {
                    agentFloatingButton.detach();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivityCount--;
                // Clamping keeps the count from going negative. For example, if `init` runs while
                // an activity is already started, that start is never counted, so its stop takes
                // the count to -1. That is still treated as background, and the count resets to 0.
                if (mStartedActivityCount <= 0) {
                    mStartedActivityCount = 0;
                    // App fully entered background — flush pending exposures
                    TLog.e("ExposureDebug", "app entered background -> flushExposure");
                    net.zallanor.utils.SyncHelper.flushExposure();
                    net.zallanor.utils.SyncHelper.flushMissingStrings();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Enables the bubble and creates the button once, provided a context exists. If the current
     * activity is live, the bubble is attached right away; otherwise the next resume attaches it.
     */
    void showAgentBubble() {
        agentBubbleEnabled = true;

        if (agentFloatingButton == null && mContext != null) {
            agentFloatingButton = new AgentFloatingButton(mContext);
            // The click reads `mActivity` at click time, so it reviews whatever screen is on top
            // then, with no prompt and no string ids.
            agentFloatingButton.setOnClickCallback(() ->
                    reviewCurrentScreenWithUI(mActivity, null, null)
            );
        }

        if (mActivity != null && !mActivity.isFinishing()) {
            showAgentBubbleOn(mActivity);
        }
    }

    /**
     * Clears the flag so resumes stop reattaching the bubble; the button object is kept for reuse.
     */
    void hideAgentBubble() {
        agentBubbleEnabled = false;
        if (agentFloatingButton != null) {
            agentFloatingButton.detach();
        }
    }

    /**
     * Detaching before attaching keeps the single button on at most one activity. Nothing happens
     * if it is already attached to this one.
     */
    private void showAgentBubbleOn(Activity activity) {
        if (agentFloatingButton == null || activity == null || activity.isFinishing()) return;
        if (!agentFloatingButton.isAttachedTo(activity)) {
            agentFloatingButton.detach();
            agentFloatingButton.attachTo(activity);
        }
    }

    /**
     * Only the exact value `"1"` counts as a debug build; a null value gives false.
     */
    boolean isDebugBuild() {
        return "1".equals(Const.BUILD_TYPE);
    }

    /**
     * Updates the page id for the floating window. When automatic screenshots are toggled on, it
     * also schedules one 300 ms later on the main thread, and `takeScreenshot` re-checks the
     * activity at that time.
     */
    void setScreenshotPageId(String pageId) {
        if (checkSdkInitStatus()) {
            FloatWindowHelper.getInstance().updateScreenshotPageId(pageId);

            if (Const.TOGGLE_AUTO_TAKE_SCREENSHOT) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takeScreenshot(pageId, true);
                    }
                }, 300);
            }
        }
    }

    void reviewCurrentScreen(final Activity activity, final String customPrompt, final ReviewCallback callback) {
        if (checkSdkInitStatus()) {
            // The given activity is used if it is live; otherwise the tracked top activity is
            // used.
            final Activity targetActivity = (activity != null && !activity.isFinishing()) ? activity : mActivity;

            if (targetActivity == null || targetActivity.isFinishing()) {
                TLog.e("zallaNorCore", "Activity not available for screenshot review");
                // The callback is invoked only on the two failure paths here; on success, control
                // passes on without it.
                if (callback != null) callback.onReviewFailure("Activity not available");
                return;
            }

            reviewCurrentScreenWithUI(targetActivity, customPrompt, null);
        } else {
            if (callback != null) callback.onReviewFailure("SDK not initialized");
        }
    }

    /**
     * Passes no image bytes, so the target activity's screen is captured.
     */
    void reviewCurrentScreenWithUI(final Activity activity, final String customPrompt, @androidx.annotation.Nullable final String[] stringIds) {
        reviewCurrentScreenWithUI(activity, customPrompt, stringIds, null);
    }

    /**
     * Resolves a live target activity, then either encodes the supplied image or captures the
     * screen. On success it starts the review chat. Failures are logged only, and no caller is
     * notified.
     */
    void reviewCurrentScreenWithUI(final Activity activity, final String customPrompt,
                                   @androidx.annotation.Nullable final String[] stringIds,
                                   @androidx.annotation.Nullable final byte[] imageBytes) {
        if (checkSdkInitStatus()) {
            final Activity targetActivity = (activity != null && !activity.isFinishing()) ? activity : mActivity;

            if (targetActivity == null || targetActivity.isFinishing()) {
                TLog.e("zallaNorCore", "Activity not available for screenshot review");
                return;
            }

            net.zallanor.logic.presenter.ReviewPresenter.CaptureCallback captureCallback =
                new net.zallanor.logic.presenter.ReviewPresenter.CaptureCallback() {
                    @Override
                    public void onCaptureSuccess(String base64Image, String mimeType) {
                        // 1. 同步将 base64 写入临时文件
                        String tempFilePath = writeBase64ToTempFile(base64Image);
                        if (tempFilePath == null) {
                            TLog.e("zallaNorCore", "Failed to write screenshot to temp file");
                            return;
                        }

                        // 2. 构建预填让 Agent 优化的指令
                        String optimizePrompt =
                                "请使用中文回复。用户已上传应用截图，请执行页面文本AI优化分析。当前显示语言为：" + Const.TARGET_LAN;

                        // 3. 拼装 Intent，传文件路径而非 Base64 字符串
                        Intent intent = new Intent(mContext, net.zallanor.ui.activity.ReviewChatActivity.class);
                        intent.putExtra("extra_image_file_path", tempFilePath);
                        intent.putExtra("extra_image_mime_type", mimeType);
                        intent.putExtra("extra_prompt", optimizePrompt);
                        // 聊天语言固定为中文
                        intent.putExtra("extra_chat_language", "zh-cn");

                        if (stringIds != null && stringIds.length > 0) {
                            intent.putExtra("extra_string_ids", stringIds);
                        }
                        // The activity is started from the application context rather than an
                        // Activity, and Android requires a new task in that case.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }

                    @Override
                    public void onCaptureFailure(String errorMsg) {
                        TLog.e("zallaNorCore", "Screenshot capture failed: " + errorMsg);
                    }
                };

            net.zallanor.logic.presenter.ReviewPresenter presenter = new net.zallanor.logic.presenter.ReviewPresenter();
            // An empty array is treated like null, so the screen is captured instead.
            if (imageBytes != null && imageBytes.length > 0) {
                presenter.encodeExternalImage(imageBytes, captureCallback);
            } else {
                presenter.captureAndEncode(targetActivity, captureCallback);
            }
        }
    }

    // Community Suggestion 入口
    void suggestTranslationWithUI(final Activity activity, final String[] stringIds,
                                  @androidx.annotation.Nullable final byte[] imageBytes) {
        // The guards run in order: initialised, non-empty string ids, user id present, live
        // activity. Every failure after the first is logged, and none is reported to the caller.
        if (!checkSdkInitStatus()) {
            return;
        }
        if (stringIds == null || stringIds.length == 0) {
            TLog.e("zallaNorCore", "suggestTranslation requires non-empty stringIds");
            return;
        }
        String userId = net.zallanor.common.UserProfile.USER_ID;
        // The user id is read from `UserProfile` at call time; the log message points callers to
        // `updateUserInfo` for setting it.
        if (TextUtils.isEmpty(userId)) {
            TLog.e("zallaNorCore", "suggestTranslation requires userId to be set via updateUserInfo()");
            return;
        }

        final Activity targetActivity = (activity != null && !activity.isFinishing()) ? activity : mActivity;
        if (targetActivity == null || targetActivity.isFinishing()) {
            TLog.e("zallaNorCore", "Activity not available for community suggest");
            return;
        }

        net.zallanor.logic.presenter.ReviewPresenter.CaptureCallback captureCallback =
            new net.zallanor.logic.presenter.ReviewPresenter.CaptureCallback() {
                @Override
                public void onCaptureSuccess(String base64Image, String mimeType) {
                    String tempFilePath = writeBase64ToTempFile(base64Image);
                    if (tempFilePath == null) {
                        TLog.e("zallaNorCore", "Failed to write screenshot to temp file");
                        return;
                    }
                    Intent intent = new Intent(mContext, net.zallanor.ui.activity.ReviewChatActivity.class);
                    // Marks the launch as `community_suggest`. Unlike the review path, no prompt
                    // or chat language is sent, and the string ids are always included.
                    intent.putExtra("extra_mode", "community_suggest");
                    intent.putExtra("extra_image_file_path", tempFilePath);
                    intent.putExtra("extra_image_mime_type", mimeType);
                    intent.putExtra("extra_string_ids", stringIds);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }

                @Override
                public void onCaptureFailure(String errorMsg) {
                    TLog.e("zallaNorCore", "Screenshot capture failed for community suggest: " + errorMsg);
                }
            };

        net.zallanor.logic.presenter.ReviewPresenter presenter = new net.zallanor.logic.presenter.ReviewPresenter();
        if (imageBytes != null && imageBytes.length > 0) {
            presenter.encodeExternalImage(imageBytes, captureCallback);
        } else {
            presenter.captureAndEncode(targetActivity, captureCallback);
        }
    }

    /**
     * Before `init`, it reports failure through the callback. After `init`, each call uses a new
     * `CommunitySuggestPresenter`.
     */
    void submitTranslationSuggestions(java.util.List<net.zallanor.data.model.TranslationSuggestion> suggestions,
                                      @androidx.annotation.Nullable final byte[] imageBytes,
                                      final net.zallanor.logic.callback.SuggestSubmitCallback callback) {
        if (!checkSdkInitStatus()) {
            if (callback != null) {
                // The failure is posted rather than called directly, so the callback runs later on
                // the main thread even when the caller is on another thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure("SDK not initialized");
                    }
                });
            }
            return;
        }
        net.zallanor.logic.presenter.CommunitySuggestPresenter presenter = new net.zallanor.logic.presenter.CommunitySuggestPresenter();
        presenter.submit(suggestions, imageBytes, callback);
    }

    /**
     * 将 Base64 字符串同步写入 App 缓存目录，返回文件绝对路径；失败时返回 null
     */
    private String writeBase64ToTempFile(String base64) {
        // A null result covers a missing context, null input and I/O failure alike, so callers
        // need only one null check.
        if (mContext == null || base64 == null) return null;
        java.io.FileOutputStream fos = null;
        try {
            // Each call creates a new, uniquely named file in the cache directory, so two reviews
            // in progress do not overwrite each other.
            java.io.File tempFile = java.io.File.createTempFile(
                    "zallanor_screenshot_", ".txt", mContext.getCacheDir());
            fos = new java.io.FileOutputStream(tempFile);
            // The file holds the Base64 text as UTF-8, not the decoded image bytes.
            fos.write(base64.getBytes("UTF-8"));
            fos.flush();
            return tempFile.getAbsolutePath();
        } catch (java.io.IOException e) {
            TLog.e("zallaNorCore", "writeBase64ToTempFile failed: " + e.getMessage());
            return null;
        } finally {
            // Closing in `finally` releases the stream on both success and failure. Close errors
            // are ignored because the result is already decided.
            if (fos != null) {
                try { fos.close(); } catch (java.io.IOException ignore) {}
            }
        }
    }

    /**
     * Requires both the screenshot feature toggle and a completed `init`.
     */
    void showFloatingWindow(boolean isEnableAutoScreenshot) {
        if (Const.TOGGLE_TAKE_SCREENSHOT && checkSdkInitStatus()) {
            mPresenter.showFloatingWindow(isEnableAutoScreenshot);
        }
    }

    void hideFloatingWindow() {
        if (Const.TOGGLE_TAKE_SCREENSHOT && checkSdkInitStatus()) {
            mPresenter.hideFloatingWindow();
        }
    }

    public static zallaNorCore getInstance() {
        return Holder.getInstance();
    }

    private static class Holder {

        private static zallaNorCore instance;

        /**
         * The instance is created on the first call and returned on every later call.
         */
        private static zallaNorCore getInstance() {
            if (instance == null) {
                instance = new zallaNorCore();
            }
            return instance;
        }
    }

    /**
     * True only once `init` has stored the context and built the presenter.
     */
    private boolean checkSdkInitStatus() {
        return mContext != null && mPresenter != null;
    }

    /**
     * Returns an empty string before `init`; otherwise returns the presenter's internal lookup for
     * the given text.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public String getStringInternal(String text) {
        if (checkSdkInitStatus()) {
            return mPresenter.getStringInternal(text);
        }
        return "";
    }
}
