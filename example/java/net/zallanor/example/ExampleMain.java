package net.zallanor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import net.zallanor.common.API;
import net.zallanor.config.UserConfig;
import net.zallanor.init.LoxilyLocalize;
import net.zallanor.stub.StubServer;
import net.zallanor.ui.view.AgentFloatingButton;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example app: one screen that starts the SDK as an app does and shows a few of its strings,
 * run with Robolectric as its Android host against the server stand-in, printing what it shows.
 * Language: -Dexample.language=fr (or de); port of the stand-in: -Dstub.port=8765.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    private static final String[] STRING_IDS = {"home.title", "home.subtitle", "home.start", "home.help"};

    public static class ExampleActivity extends Activity {
        private LinearLayout mTexts;
        private volatile boolean mTranslated;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mTexts = new LinearLayout(this);
            mTexts.setOrientation(LinearLayout.VERTICAL);
            setContentView(mTexts);
            LoxilyLocalize.setOnTranslationPreparedCallback(cacheWasUsed -> showStrings());
            LoxilyLocalize.init(this, "demo", System.getProperty("example.language", "fr"), false);
            LoxilyLocalize.updateUserInfo(new UserConfig.Builder().setUserId("example-user").build());
            LoxilyLocalize.showAgentBubble();
        }

        private void showStrings() {
            mTexts.removeAllViews();
            for (String id : STRING_IDS) {
                TextView text = new TextView(this);
                text.setText(LoxilyLocalize.getPageString("home", id, "[" + id + " not translated]"));
                mTexts.addView(text);
            }
            mTranslated = true;
        }
    }

    @Test
    public void showTheExampleScreen() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 8765), new File("stubs/data"));
        API.HOST_URL = "localhost:" + server.getPort();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10_000;
        while (!activity.mTranslated && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        System.out.println("Example screen, language " + System.getProperty("example.language", "fr") + ":");
        for (int i = 0; i < activity.mTexts.getChildCount(); i++) {
            System.out.println("  " + STRING_IDS[i] + " -> " + ((TextView) activity.mTexts.getChildAt(i)).getText());
        }
        System.out.println("Agent bubble on screen: " + hasBubble(activity.getWindow().getDecorView()));
        server.stop();
        if (!activity.mTranslated) throw new AssertionError("no strings came from the stand-in");
    }

    private static boolean hasBubble(View view) {
        if (view instanceof AgentFloatingButton) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasBubble(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleMain.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
