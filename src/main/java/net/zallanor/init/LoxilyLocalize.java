package net.zallanor.init;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import net.zallanor.base.util.concurrent.ApiExecutorFactory;
import net.zallanor.config.CheckOverflowConfig;
import net.zallanor.config.UserConfig;
import net.zallanor.data.model.TranslationSuggestion;
import net.zallanor.logic.callback.OnTranslationPreparedListener;
import net.zallanor.logic.callback.ReviewCallback;
import net.zallanor.logic.callback.SuggestSubmitCallback;
import net.zallanor.logic.helper.InitHelper;
import net.zallanor.utils.TLog;

/**
 * Interface class for Android global adaptation SDK
 */
public class LoxilyLocalize {

    /*******************************SDK INITIALIZATION PART**********************************************/
    /**
     * Global adaptation SDK initialization method (basic initialization, dynamically switch to specified language)
     * @param context       application context
     * @param appKey        application key
     * @param initLanguage  language code to initialize (e.g. zh, en)
     * @param isAutoReplace if automatically do translation replacement for normal text controls
     */
    public static void init(Context context, String appKey, String initLanguage, boolean isAutoReplace) {
        // Same as the five-argument overload with isLoxilyDebug fixed to false.
        LoxilyLocalize.init(context, appKey, initLanguage, isAutoReplace, false);
    }

    /**
     * Global adaptation SDK initialization method with debug flag.
     * @param context           context
     * @param appKey            application app_key
     * @param initLanguage      initial language setting for the application
     * @param isAutoReplace     whether to enable "automatic dynamic replacement" for exposed strings
     * @param isLoxilyDebug     setting flag of LoxilyLocalize, (not the same as app's debug/release build flag)
     */
    public static void init(Context context, String appKey, String initLanguage, boolean isAutoReplace, boolean isLoxilyDebug){
        // Runs on the calling thread; it is not posted to the UI thread the way most calls below
        // are.
        zallaNorCore.getInstance().init(context, appKey, initLanguage, isAutoReplace, isLoxilyDebug);
    }

    /*******************************STRING RELATED PART**********************************************/
    /**
     * Get specified string based on page name and stringId
     * @param pageId        page name
     * @param stringId      key to identify specified string
     * @return the translated string
     */
    public static String getPageString(String pageId, String stringId){
        // The third argument is always null on this path.
        return zallaNorCore.getInstance().getString(pageId, stringId, null);
    }

    /**
     * Get specified string based on page name and stringId
     * @param pageId        page name
     * @param stringId      key to identify specified string
     * @param defaultStr    default string returned when no translation is found
     * @return the translated string, or defaultStr if it is empty
     */
    public static String getPageString(String pageId, String stringId, String defaultStr){
        String translationStr = getPageString(pageId, stringId);
        // TextUtils.isEmpty counts both null and "" as empty, so either result is replaced by
        // defaultStr. For example, "" becomes defaultStr and "Hi" is kept. defaultStr itself may
        // be null.
        return TextUtils.isEmpty(translationStr) ? defaultStr : translationStr;
    }

    /**
     * Get specified string based on stringId
     * @param stringId key to identify specified string
     * @return the translated string
     */
    @Deprecated
    public static String getString(String stringId){
        // The pageId is null here, so the lookup is not scoped to any page.
        return zallaNorCore.getInstance().getString(null, stringId, null);
    }

    /**
     * Get specified string based on stringId
     * @param stringId      key to identify specified string
     * @param defaultStr    default string returned when no translation is found
     * @return the translated string, or defaultStr if it is empty
     */
    @Deprecated
    public static String getString(String stringId, String defaultStr){
        String translationStr = getString(stringId);
        return TextUtils.isEmpty(translationStr) ? defaultStr : translationStr;
    }

    /**
     * Evaluate specified string content
     * @param stringId          string ID to identify
     * @param translationData   target string content to evaluate
     * @deprecated This method is deprecated and will forward to suggestTranslation.
     */
    @Deprecated
    public static void evaluateString(String stringId, String translationData){
        TLog.e("LoxilyLocalize",
                "evaluateString() is deprecated; forwarding to suggestTranslation(). " +
                        "Migrate to suggestTranslation() or submitTranslationSuggestions().");
        // Only stringId is forwarded. translationData is not passed on and no screenshot is
        // attached.
        LoxilyLocalize.suggestTranslation(new String[]{stringId});
    }

    /**
     * Evaluate translation contents of all strings of current language
     * @deprecated This method is deprecated and will forward to showRatingClosedToast.
     */
    @Deprecated
    public static void evaluateAllStrings(){
        TLog.e(
                "LoxilyLocalize",
                "evaluateAllStrings() is deprecated; the per-language rating feature is closed. " +
                        "Use submitTranslationSuggestions() for per-string feedback."
        );
        // Nothing is evaluated; the user only sees the closed-rating toast.
        zallaNorCore.getInstance().showRatingClosedToast();
    }

    /*******************************USER LOGIN RELATED PART**********************************************/
    /**
     * update (or login) user basic information
     * @param userConfig  user configuration information
     */
    public static void updateUserInfo(final UserConfig userConfig){
        // The core call is handed to the handler executor's UI thread instead of running on the
        // caller's thread. userConfig is final so the Runnable can capture it.
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zallaNorCore.getInstance().updateUserInfo(userConfig);
            }
        });
    }

    // Language-only update
    public static void updateLanguage(String language) {
        // Unlike updateUserInfo, this calls the core directly on the caller's thread.
        zallaNorCore.getInstance().updateLanguage(language);
    }

    /*******************************TEXT OVERFLOW RELATED PART**********************************************/

    /**
     * Check strings in current page for text that overflows its boundaries
     * @param configParams text overflow check parameters
     * @deprecated This method is deprecated and is a no-op.
     */
    @Deprecated
    public static void checkStringOverflow(CheckOverflowConfig configParams){}

    /**
     * Enable or disable log output for debugging.
     *
     * @param flag true to enable log output
     */
    public static void setLogEnable(boolean flag) {
        // Runs directly on the caller's thread.
        zallaNorCore.getInstance().setLogEnable(flag);
    }

    /**
     * Register the app's current activity with the SDK.
     */
    public static void setAppActivity(Activity activity) {
        // Runs directly on the caller's thread.
        zallaNorCore.getInstance().setAppActivity(activity);
    }

    /**
     * Show the Loxily agent bubble on screen
     */
    public static void showAgentBubble() {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zallaNorCore.getInstance().showAgentBubble();
            }
        });
    }

    /**
     * Hide the Loxily agent bubble from screen
     */
    public static void hideAgentBubble() {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zallaNorCore.getInstance().hideAgentBubble();
            }
        });
    }

    /**
     * Review Current Screen
     */
    public static void reviewCurrentScreen() {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No activity, no second argument and no stringIds are passed.
                zallaNorCore.getInstance().reviewCurrentScreenWithUI(null, null, null);
            }
        });
    }

    /**
     * Request the server to review current screen.
     * @param stringIds Specified stringIds to review on current page
     */
    public static void reviewCurrentScreen(String[] stringIds) {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Runnable captures the array reference, not a copy. Changes the caller makes
                // to stringIds before the Runnable runs are seen by the core.
                zallaNorCore.getInstance().reviewCurrentScreenWithUI(null, null, stringIds);
            }
        });
    }

    /**
     * Request the server to review current screen.
     * @param stringIds Specified stringIds to review on current page
     * @param imageBytes Target screenshot
     */
    public static void reviewCurrentScreen(String[] stringIds, byte[] imageBytes) {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is the four-argument core overload, which adds the screenshot bytes.
                // imageBytes is captured by reference like stringIds.
                zallaNorCore.getInstance().reviewCurrentScreenWithUI(null, null, stringIds, imageBytes);
            }
        });
    }

    /**
     * Shortcut entry for agent to suggest translations for specified stringIds
     * @param stringIds Specified stringIds to translate for current page
     */
    public static void suggestTranslation(String[] stringIds) {
        // Same as the two-argument overload with no screenshot.
        suggestTranslation(stringIds, null);
    }

    /**
     * Shortcut entry for agent to suggest translations for specified stringIds
     * @param stringIds Specified stringIds to translate for current page
     * @param imageBytes Target screenshot
     */
    public static void suggestTranslation(String[] stringIds, byte[] imageBytes) {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first argument is always null from this entry point.
                zallaNorCore.getInstance().suggestTranslationWithUI(null, stringIds, imageBytes);
            }
        });
    }


    /**
     * Preferred entry for submitting suggestions created by the SDK agent.
     *
     * @param suggestions  non-null list.
     * @param imageBytes   optional screenshot bytes. Pass {@code null} to submit text-only.
     * @param callback     optional callback fired after completion
     */
    public static void submitTranslationSuggestions(
            List<TranslationSuggestion> suggestions,
            @Nullable byte[] imageBytes,
            @Nullable SuggestSubmitCallback callback
    ) {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // suggestions goes through unchanged on this overload, with no null check.
                zallaNorCore.getInstance().submitTranslationSuggestions(suggestions, imageBytes, callback);
            }
        });
    }

    /**
     * Convenience: single-suggestion bridge for agents that already hold a {@link TranslationSuggestion}.
     * A null suggestion is submitted as an empty list.
     */
    public static void submitTranslationSuggestions(
            TranslationSuggestion suggestion,
            @Nullable byte[] imageBytes,
            @Nullable SuggestSubmitCallback callback
    ) {
        // Both Collections.emptyList() and singletonList() are immutable, so the core receives a
        // list it cannot modify. A null suggestion still triggers a submit, just with zero items.
        List<TranslationSuggestion> list = (suggestion == null)
                ? Collections.<TranslationSuggestion>emptyList()
                : Collections.singletonList(suggestion);
        submitTranslationSuggestions(list, imageBytes, callback);
    }

     /**
     * Set screenshot page ID for agent, so that a custom pageId is used when a screenshot is sent to server.
     *
     * @param pageId
     */
    public static void setScreenshotPageId(String pageId) {
        // Runs directly on the caller's thread.
        zallaNorCore.getInstance().setScreenshotPageId(pageId);
    }

    /**
     * Show the floating window in your app page.
     *
     * @param isActive Whether or not you want the floating window active (always take screenshot)
     */
    public static void showFloatingWindow(boolean isActive) {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isActive is captured as an effectively final parameter and read when the
                // Runnable runs.
                zallaNorCore.getInstance().showFloatingWindow(isActive);
            }
        });
    }

    /**
     * Hide the floating window.
     */
    public static void hideFloatingWindow() {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zallaNorCore.getInstance().hideFloatingWindow();
            }
        });
    }

    /**
     * Review Current Screen
     * @param activity
     * @param callback
     */
    public static void reviewCurrentScreen(final Activity activity, final ReviewCallback callback) {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This calls reviewCurrentScreen, not reviewCurrentScreenWithUI, and passes the
                // caller's callback.
                zallaNorCore.getInstance().reviewCurrentScreen(activity, null, callback);
            }
        });
    }

    /**
     * Review Current Screen
     * @param activity
     */
    public static void reviewCurrentScreen(final Activity activity) {
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same as the no-argument reviewCurrentScreen() except that the given activity is
                // passed instead of null.
                zallaNorCore.getInstance().reviewCurrentScreenWithUI(activity, null, null);
            }
        });
    }

    /**
     * Enable or disable evaluate function
     * @param enable true for enable, false for disable
     * @deprecated This method is deprecated and no-op
     */
    @Deprecated
    public static void enableEvaluateFunction(boolean enable){
        // The enable flag is ignored; the only effect is this error log.
        TLog.e("LoxilyLocalize", "enableEvaluateFunction() is deprecated and is now a no-op.");
    }

    // Register a callback that fires once the SDK has prepared translation data.
    public static void setOnTranslationPreparedCallback(OnTranslationPreparedListener listener) {
        // This is stored through the core's setOnLanguagePreparedListener. It runs on the caller's
        // thread.
        zallaNorCore.getInstance().setOnLanguagePreparedListener(listener);
    }

    /**
     * Cocos2d-x hook: opt in to the native bridge for translation-prepared notifications.
     */
    public static void registerCocos2dxTranslationPreparedCallback() {
        // Delegates to InitHelper. onCocos2dxTranslationPrepared below is declared native, so
        // calling it throws UnsatisfiedLinkError unless a loaded native library provides it.
        InitHelper.enableNativeBridge();
    }

    /**
     * Cocos2d-x bridge target, implemented in native code.
     */
    public static native void onCocos2dxTranslationPrepared(boolean cacheWasUsed);

    /**
     * DO NOT CALL THIS METHOD!
     * Throws a synthetic crash for crash reporter validation.
     */
    public static void __loxily_testCrash() {
        // Always throws. Any caller outside crash-reporter testing will crash the host app.
        throw new RuntimeException("Synthetic crash from SDK for CrashReporter validation");
    }
}
