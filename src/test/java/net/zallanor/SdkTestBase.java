/*
 * Gives each Robolectric test a fresh StubServer and a reset SDK. startServerAndClearSdk starts
 * the server on a port the OS picks, points API at it, and then empties or nulls the SDK's static
 * and singleton fields by reflection through clear; stopServer shuts the server after the test.
 * initSdk starts the SDK from a new host activity and pumps the main looper in waitFor until the
 * translation-prepared callback has fired once more. restartSdk clears only the core instance and
 * the string memory, so the user profile, counters and the server's received bodies carry over.
 * settle runs the looper for a fixed time, to check that something does not happen.
 */
package net.zallanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import net.zallanor.common.API;
import net.zallanor.common.UserProfile;
import net.zallanor.init.LoxilyLocalize;
import net.zallanor.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the server stand-in for each test and clears the SDK's singletons, which outlive a test
 * under Robolectric as they outlive an app's activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected StubServer server;
    /**
     * JUnit makes a new instance per test method, so this starts at 0 in each test. initSdk
     * compares against the value read before init, so a second call in the same test waits for a
     * new callback, for example from 1 to 2.
     */
    protected final AtomicInteger prepared = new AtomicInteger();

    /** A screen of the host app. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Host screen");
            setContentView(text);
        }
    }

    @Before
    public void startServerAndClearSdk() throws Exception {
        // Port 0 makes the OS pick a free port, which getPort reads back below. The relative path
        // stubs/data is resolved against the working directory, and the server throws IOException
        // if no folder is there.
        server = StubServer.start(0, new File("stubs/data"));
        API.REQUEST_SCHEME = "http://";
        API.HOST_URL = "localhost:" + server.getPort();
        // The default handler is JVM-wide, so one set during an earlier test would otherwise stay
        // in place for the next.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // null is the state before any updateUserInfo call; updateUserInfo(null) leaves USER_ID as
        // "" instead.
        UserProfile.USER_ID = null;
        UserProfile.USER_TAGS = null;
        // The target is null because the field is static. Names are looked up as strings, so
        // renaming any of these fields makes every test fail here with NoSuchFieldException.
        clear(Class.forName("net.zallanor.init.zallaNorCore$Holder"), null, "instance");
        clear(net.zallanor.logic.helper.InitHelper.class, null, "sUserListener", "sNativeBridgeEnabled");
        clear(net.zallanor.logic.local.MemoryManager.class, net.zallanor.logic.local.MemoryManager.getInstance(), "mStrings");
        // mCounts is declared on CodeCounter, and getDeclaredField does not see inherited fields.
        // So the field is looked up on CodeCounter and read from each subclass instance.
        clear(net.zallanor.logic.exposure.CodeCounter.class, net.zallanor.logic.exposure.ExposureCounter.getInstance(), "mCounts");
        clear(net.zallanor.logic.exposure.CodeCounter.class, net.zallanor.logic.exposure.MissingStringCounter.getInstance(), "mCounts");
        // The sampled flag is reset by a call rather than by clear, so each test starts unsampled;
        // stringsAreCounted expects init to turn it on.
        net.zallanor.logic.exposure.ExposureCounter.getInstance().setSampled(false);
        clear(net.zallanor.logic.helper.PageCodeMappingHelper.class,
                net.zallanor.logic.helper.PageCodeMappingHelper.getInstance(), "mPageCodes");
        clear(net.zallanor.logic.helper.FloatWindowHelper.class, net.zallanor.logic.helper.FloatWindowHelper.getInstance(),
                "mPageId", "mShown", "mAutoScreenshot", "mLifecycleRegistered", "mEntry", "mEntryActivity");
        clear(net.zallanor.logic.screenshot.ScreenshotSampler.class,
                net.zallanor.logic.screenshot.ScreenshotSampler.getInstance(), "mCapturedCodes", "mPendingCodes");
        clear(net.zallanor.logic.screenshot.ScreenShotHelper.class,
                net.zallanor.logic.screenshot.ScreenShotHelper.getInstance(), "mResultData");
        clear(net.zallanor.db.screenshot.controller.ScreenshotDBController.class,
                net.zallanor.db.screenshot.controller.ScreenshotDBController.getInstance(), "mOpenHelper");
    }

    /** As if the app's process started again: the SDK's memory is gone, its files stay. */
    protected void restartSdk() throws Exception {
        // Only these two are cleared. The user profile, counters, page codes and the server stay
        // as they are, so a test can check what a second initSdk does with them.
        Thread.setDefaultUncaughtExceptionHandler(null);
        clear(Class.forName("net.zallanor.init.zallaNorCore$Holder"), null, "instance");
        clear(net.zallanor.logic.local.MemoryManager.class, net.zallanor.logic.local.MemoryManager.getInstance(), "mStrings");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Empties collections, and sets other fields to null, false or 0. */
    private static void clear(Class<?> type, Object target, String... names) throws Exception {
        for (String name : names) {
            // getDeclaredField finds only fields declared on type itself, which is why callers
            // pass the declaring class apart from the instance.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(target);
            // Collections and maps are emptied in place, so the same object stays referenced and
            // final fields of this kind can be reset too.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (!(Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))) {
                Class<?> t = field.getType();
                // Only boolean and int get a primitive zero. Every other type gets null, so a
                // field of another primitive type such as long would make set throw
                // IllegalArgumentException.
                field.set(target, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null);
            }
        }
    }

    protected ActivityController<HostActivity> startHost() {
        // setup() runs the activity through create, start, postCreate, resume and visible. The
        // controller is returned so a test can later pause and stop it.
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    /** Starts the SDK from the given activity as an app does and waits for its language pack. */
    protected HostActivity initSdk(String language) {
        HostActivity activity = startHost().get();
        // The callback is registered and the count is read before init, so a callback fired during
        // init cannot be missed.
        LoxilyLocalize.setOnTranslationPreparedCallback(cacheWasUsed -> prepared.incrementAndGet());
        int before = prepared.get();
        LoxilyLocalize.init(activity, "demo", language, false);
        waitFor(() -> prepared.get() > before);
        return activity;
    }

    /** The views of the given type under root, depth first. */
    protected static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts and comes first, then each child subtree in order. For a layout
        // holding TextView A and a frame with TextView B, asking for TextView gives [A, B].
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** All text shown under root, one line per TextView. */
    protected static String textOf(View root) {
        StringBuilder text = new StringBuilder();
        // EditText and Button extend TextView, so entered text and button labels are included.
        for (TextView view : findAll(root, TextView.class)) text.append(view.getText()).append('\n');
        return text.toString();
    }

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            // The condition is checked before any looper run, so one that already holds returns at
            // once.
            while (!condition.call()) {
                // fail throws AssertionError, which is an Error, so it passes through the catch
                // below without being wrapped.
                if (System.currentTimeMillis() > end) fail("condition not met in time");
                // Moves the paused main looper's clock on by 100 ms and runs the tasks that fall
                // due. The short sleep gives the server's and other background threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given time, for what must not happen. */
    protected static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Looper time runs ahead of wall time. If each round took about 10 ms, settle(500) would
        // make about 50 rounds and move the looper clock about 5 s.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
