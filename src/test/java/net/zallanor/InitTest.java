/*
 * Robolectric tests of SDK startup against the test server: loading a language pack and reusing
 * its cache, refusing keys, switching languages and listener timing. They also cover log gating
 * and saving SDK crashes and patch errors for upload on the next init. Each test drives the public
 * LoxilyLocalize entry points, then polls with waitFor or waits with settle until asynchronous
 * work finishes.
 */
package net.zallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zallanor.common.API;
import net.zallanor.common.Const;
import net.zallanor.init.LoxilyLocalize;
import net.zallanor.init.zallaNorCore;
import net.zallanor.logic.local.FileUtil;
import net.zallanor.utils.SpUtil;
import net.zallanor.utils.SyncHelper;
import net.zallanor.utils.TLog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Init, language switch, prepared listeners, logging, crash and patch-error uploads */
public class InitTest extends SdkTestBase {

    @Test
    public void initLoadsThePackAndASecondStartUsesTheCache() throws Exception {
        // Records the callback's flag for each preparation: false for a network load, true when
        // the cached pack was used.
        List<Boolean> cacheUsed = new ArrayList<>();
        LoxilyLocalize.setOnTranslationPreparedCallback(cacheUsed::add);
        LoxilyLocalize.init(startHost().get(), "demo", "fr", false, true);
        waitFor(() -> cacheUsed.size() == 1);

        assertEquals("Bienvenue", LoxilyLocalize.getPageString("home", "home.title"));
        // A first start downloads: the flag is false, the pack file exists, and the server's
        // settings are stored in Const and the preferences.
        assertFalse(cacheUsed.get(0));
        assertTrue(new File(FileUtil.getFileLocation(RuntimeEnvironment.getApplication())).exists());
        assertEquals("3", SpUtil.getInstance().getString(Const.TARGET_LAN));
        assertEquals("1", Const.BUILD_TYPE);
        assertTrue(Const.TOGGLE_TAKE_SCREENSHOT);
        assertEquals(10000, Const.SAMPLING_RATE_VALUE);

        // The second init must prepare from the cache, so its flag is true.
        restartSdk();
        LoxilyLocalize.setOnTranslationPreparedCallback(cacheUsed::add);
        LoxilyLocalize.init(startHost().get(), "demo", "fr", false);
        waitFor(() -> cacheUsed.size() == 2);
        assertTrue(cacheUsed.get(1));
        assertEquals("Bienvenue", LoxilyLocalize.getPageString("home", "home.title"));
        // Waiting 300 ms shows that no later network load fires a third callback once the cache
        // has been used.
        settle(300);
        assertEquals(2, cacheUsed.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyKeyIsRefused() {
        // An empty app key throws at once, so no host activity is needed.
        LoxilyLocalize.init(RuntimeEnvironment.getApplication(), "", "fr", false);
    }

    @Test
    public void aRefusedKeyOrAnUnreachableServerLoadsNothing() throws Exception {
        LoxilyLocalize.setOnTranslationPreparedCallback(cacheWasUsed -> prepared.incrementAndGet());
        // The server refuses this key, so no pack loads and lookups return the given default.
        LoxilyLocalize.init(startHost().get(), "unknown-app", "fr", false);
        settle(1000);
        assertEquals(0, prepared.get());
        assertEquals("fallback", LoxilyLocalize.getPageString("home", "home.title", "fallback"));

        // Port 1 on localhost is unreachable, so the language switch prepares nothing either.
        API.HOST_URL = "localhost:1";
        LoxilyLocalize.updateLanguage("de");
        settle(1000);
        assertEquals(0, prepared.get());
    }

    @Test
    public void updateLanguageSwitchesThePack() {
        initSdk("fr");
        // Upper-case "DE" is stored as "de". The switch triggers a second preparation, and its
        // stored value is keyed by the language code.
        LoxilyLocalize.updateLanguage("DE");
        assertEquals("de", Const.TARGET_LAN);
        waitFor(() -> prepared.get() == 2);
        assertEquals("Willkommen", LoxilyLocalize.getPageString("home", "home.title"));
        assertEquals("5", SpUtil.getInstance().getString("de"));
    }

    @Test
    public void aListenerSetAfterInitFiresAndAMissingNativeBridgeBreaksNothing() {
        LoxilyLocalize.init(startHost().get(), "demo", "fr", false);
        // The listener is set after init yet still fires once. Registering the Cocos2d-x callback
        // without its native side does not throw.
        LoxilyLocalize.setOnTranslationPreparedCallback(cacheWasUsed -> prepared.incrementAndGet());
        LoxilyLocalize.registerCocos2dxTranslationPreparedCallback();
        waitFor(() -> prepared.get() == 1);
        assertEquals("Bienvenue", LoxilyLocalize.getString("home.title"));
    }

    @Test
    public void logsAreSilentUntilEnabledAndTheGivenActivityIsOnTop() {
        HostActivity activity = startHost().get();
        LoxilyLocalize.setAppActivity(activity);
        assertEquals(activity, zallaNorCore.getInstance().getTopActivity());

        LoxilyLocalize.setLogEnable(false);
        TLog.e("LogTest", "hidden");
        // Only the message logged while enabled reaches the shadow log. Entries are filtered to
        // ERROR so other levels under the tag are ignored.
        LoxilyLocalize.setLogEnable(true);
        TLog.e("LogTest", "shown");
        LoxilyLocalize.setLogEnable(false);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogTest")) {
            if (item.type == Log.ERROR) logged.add(item.msg);
        }
        assertEquals(List.of("shown"), logged);
    }

    @Test
    public void anSdkCrashIsSavedAndUploadedByTheNextInit() throws Exception {
        initSdk("fr");
        File crashDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zallanor_crashes");
        Throwable appCrash = new IllegalStateException("app's own crash");
        appCrash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.App", "onClick", "App.java", 7)});
        // A crash whose only stack frame is host-app code goes through the SDK's default handler
        // without writing a file.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), appCrash);
        assertTrue(crashDir.list() == null || crashDir.list().length == 0);
        // A crash from the SDK's test entry point is saved as one file.
        crash(LoxilyLocalize::__loxily_testCrash);
        assertEquals(1, crashDir.list().length);
        // Eleven more crashes with a short sleep between each leave ten files, so twelve crashes
        // keep ten.
        for (int i = 0; i < 11; i++) {
            Thread.sleep(2);
            crash(LoxilyLocalize::__loxily_testCrash);
        }
        assertEquals(10, crashDir.list().length);

        restartSdk();
        initSdk("fr");
        // The next init uploads the saved crashes and empties the directory. The first report
        // names java.lang.RuntimeException as the exception class.
        waitFor(() -> crashDir.list().length == 0);
        assertEquals("java.lang.RuntimeException",
                server.received(API.CRASH_REPORT_URL).get(0).getJSONArray("crashes").getJSONObject(0).getString("exceptionClass"));
    }

    @Test
    public void aPatchErrorIsCachedUntilTheNextInitUploadsIt() throws Exception {
        initSdk("fr");
        // A patch failure is kept as one cached log entry rather than sent at once.
        SyncHelper.logPatchError("/patch/fr.diff", "4", "hunk 2 failed");
        assertEquals(1, net.zallanor.base.logger.zallaNorLogger.getInstance().getCachedLogs().length());

        restartSdk();
        initSdk("fr");
        // The next init sends the cached entry and empties the cache, and the sent stack trace
        // carries the failure message.
        waitFor(() -> net.zallanor.base.logger.zallaNorLogger.getInstance().getCachedLogs().length() == 0);
        String uploaded = server.received(API.TRACK_EXCEPTION).get(0).getJSONArray("logs").getJSONObject(0).getString("stackTrace");
        assertTrue(uploaded, uploaded.contains("hunk 2 failed"));
    }

    /**
     * Runs the body on its own thread and joins it, so an uncaught throw goes to the default
     * handler and the test carries on after it.
     */
    private static void crash(Runnable body) throws InterruptedException {
        Thread thread = new Thread(body);
        thread.start();
        thread.join();
    }
}
