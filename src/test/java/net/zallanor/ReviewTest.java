/*
 * Robolectric tests of the review features. They cover the floating agent bubble, which moves with
 * the resumed activity and opens the chat screen, and the chat, which sends a captured or given
 * image with string ids and keeps one session. They also cover the review request's failure paths
 * and the local matcher, which maps visible texts to pack ids and merges them with server results.
 * nextStarted polls the application for the next started activity because launches happen
 * asynchronously.
 */
package net.zallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zallanor.common.API;
import net.zallanor.data.model.ReviewResult;
import net.zallanor.init.LoxilyLocalize;
import net.zallanor.logic.callback.ReviewCallback;
import net.zallanor.logic.local.LocalMatcher;
import net.zallanor.logic.presenter.ReviewPresenter;
import net.zallanor.ui.activity.ReviewChatActivity;
import net.zallanor.ui.view.AgentFloatingButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Agent bubble, screen review chat, review request and local match */
public class ReviewTest extends SdkTestBase {

    @Test
    public void theBubbleFollowsTheResumedActivityAndItsClickOpensTheReview() {
        HostActivity first = initSdk("fr");
        LoxilyLocalize.showAgentBubble();
        // The bubble is found in the first host's view tree and is then reported as attached to
        // the second host once it resumes.
        AgentFloatingButton bubble = findAll(first.getWindow().getDecorView(), AgentFloatingButton.class).get(0);
        HostActivity second = startHost().get();
        assertTrue(bubble.isAttachedTo(second));
        // Waits for layout so the touch at (5, 5) falls inside the bubble.
        waitFor(() -> bubble.getWidth() > 0);

        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point count as a click. The click launches
        // ReviewChatActivity with a non-empty capture file.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent review = nextStarted();
        assertEquals(ReviewChatActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(new File(review.getStringExtra("extra_image_file_path")).length() > 0);

        // Hiding removes the bubble from the activity it is attached to at that moment.
        LoxilyLocalize.hideAgentBubble();
        assertTrue(findAll(second.getWindow().getDecorView(), AgentFloatingButton.class).isEmpty());
    }

    @Test
    public void theReviewChatSendsTheScreenAndTheIdsAndGoesOn() throws Exception {
        initSdk("fr");
        // Reviewing with one id opens the chat with a fresh capture, and the chat sends its first
        // request on its own.
        LoxilyLocalize.reviewCurrentScreen(new String[]{"home.title"});
        Intent intent = nextStarted();
        ReviewChatActivity chat = Robolectric.buildActivity(ReviewChatActivity.class, intent).setup().get();
        View screen = chat.findViewById(R.id.zallanor_message_list);
        waitFor(() -> textOf(screen).contains("with an image of"));

        // The first agent request carries the id with its French text, the language as "zh-cn" and
        // a Base64 image longer than 100 characters.
        JSONObject first = server.received(API.AGENT_CHAT_URL).get(0);
        assertTrue(first.getString("message").contains("home.title: Bienvenue"));
        assertEquals("zh-cn", first.getString("language"));
        assertTrue(first.getString("imageBase64").length() > 100);
        // The tool call and its German result from the server's reply appear in the message list.
        assertTrue(textOf(screen).contains("Tool call get_strings"));
        assertTrue(textOf(screen).contains("Willkommen"));

        ((EditText) chat.findViewById(R.id.zallanor_et_input)).setText("Is settings.logout too long?");
        // A typed follow-up goes without an image and reuses the session id of the first request.
        chat.findViewById(R.id.zallanor_btn_send).performClick();
        waitFor(() -> textOf(screen).contains("Got \"Is settings.logout too long?\" with no image."));
        assertEquals(first.getString("sessionId"), server.received(API.AGENT_CHAT_URL).get(1).getString("sessionId"));
        // The status reads "Thought for 1 s" once the reply ends, and by then the capture file has
        // been deleted.
        waitFor(() -> ((android.widget.TextView) chat.findViewById(R.id.zallanor_tv_status)).getText().toString().equals("Thought for 1 s"));
        assertTrue(!new File(intent.getStringExtra("extra_image_file_path")).exists());
    }

    @Test
    public void givenImageBytesAreSentInsteadOfACapture() throws Exception {
        initSdk("fr");
        // A 40 by 30 PNG is given in place of a screen capture.
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF336699);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        LoxilyLocalize.reviewCurrentScreen(new String[]{"home.title"}, png.toByteArray());
        Intent intent = nextStarted();
        // The chat receives a JPEG. The file holds Base64 text that decodes to an image still 40
        // pixels wide.
        assertEquals("image/jpeg", intent.getStringExtra("extra_image_mime_type"));
        String base64 = new String(net.zallanor.logic.local.FileUtil.readBytes(new File(intent.getStringExtra("extra_image_file_path"))));
        byte[] jpeg = android.util.Base64.decode(base64, android.util.Base64.NO_WRAP);
        assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void reviewFailuresReachTheCallback() throws Exception {
        List<String> failures = new ArrayList<>();
        ReviewCallback callback = new ReviewCallback() {
            @Override
            public void onReviewSuccess(List<ReviewResult> results, String summary) {
            }

            @Override
            public void onReviewFailure(String errorMsg) {
                failures.add(errorMsg);
            }
        };
        // Before init the callback gets "SDK not initialized" synchronously, before any request is
        // made.
        LoxilyLocalize.reviewCurrentScreen(startHost().get(), callback);
        assertEquals(List.of("SDK not initialized"), failures);

        initSdk("fr");
        // Changing the key after init makes the server refuse the request, and its error text
        // reaches onReviewFailure.
        net.zallanor.common.Const.APP_KEY = "unknown-app";
        new ReviewPresenter().reviewCurrentScreen(startHost().get(), "home", callback);
        waitFor(() -> failures.size() == 2);
        assertTrue(failures.get(1), failures.get(1).contains("unknown app key"));
    }

    @Test
    public void theReviewEndpointAndLocalMatchesMerge() {
        HostActivity activity = initSdk("fr");
        List<List<ReviewResult>> results = new ArrayList<>();
        String[] summary = new String[1];
        new ReviewPresenter().reviewCurrentScreen(activity, "home", new ReviewCallback() {
            @Override
            public void onReviewSuccess(List<ReviewResult> items, String text) {
                results.add(items);
                summary[0] = text;
            }

            @Override
            public void onReviewFailure(String errorMsg) {
            }
        });
        waitFor(() -> results.size() == 1);
        List<ReviewResult> ai = results.get(0);
        // The server reviews five strings. home.title carries its German translation and has no
        // suggestion.
        assertEquals(5, ai.size());
        assertTrue(summary[0], summary[0].startsWith("Reviewed 5 strings in fr"));
        ReviewResult title = ai.stream().filter(r -> "home.title".equals(r.getStringId())).findFirst().get();
        assertEquals("Willkommen", title.getTranslations().get("de"));
        assertNull(title.getSuggestion());

        // " bienvenue " still finds home.title despite its spaces and lower case, and text outside
        // the pack gives nothing, so three texts give two results.
        List<ReviewResult> local = LocalMatcher.matchLocally(Arrays.asList(" bienvenue ", "Hors pack", "Paramètres"));
        assertEquals(2, local.size());
        assertEquals("home.title", local.get(0).getStringId());
        assertEquals("ok", local.get(0).getSeverity());

        // Merging one server result with the two local ones gives two: the server's first, then
        // settings.title. The local home.title entry does not appear on its own.
        List<ReviewResult> merged = LocalMatcher.mergeResults(local, ai.subList(0, 1));
        assertEquals(2, merged.size());
        assertEquals(ai.get(0), merged.get(0));
        assertEquals("settings.title", merged.get(1).getStringId());
    }

    private static Intent nextStarted() {
        Intent[] intent = new Intent[1];
        // Assigns inside the condition so the polled intent is kept as soon as one arrives.
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }
}
