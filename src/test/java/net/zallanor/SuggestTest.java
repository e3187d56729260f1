/*
 * Checks the translation-suggestion path of LoxilyLocalize. The suggestion screen,
 * ReviewChatActivity in community_suggest mode, opens only once a user id is set; it lists the
 * current fr translations and posts to COMMUNITY_SUGGEST_URL only the rows given a suggestion or a
 * rating. submitTranslationSuggestions must report, through SuggestSubmitCallback, either the
 * server's rating and suggestion counts or one failure message per bad call.
 */
package net.zallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zallanor.common.API;
import net.zallanor.config.UserConfig;
import net.zallanor.data.model.TranslationSuggestion;
import net.zallanor.init.LoxilyLocalize;
import net.zallanor.logic.callback.SuggestSubmitCallback;
import net.zallanor.ui.activity.ReviewChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Suggestion screen and suggestion submits */
public class SuggestTest extends SdkTestBase {

    /**
     * Each callback outcome is appended in order; tests wait on the list's size and then compare
     * the whole list.
     */
    private final List<String> results = new ArrayList<>();
    private final SuggestSubmitCallback callback = new SuggestSubmitCallback() {
        @Override
        public void onSuccess(int ratingCount, int suggestionCount) {
            results.add(ratingCount + " ratings, " + suggestionCount + " suggestions");
        }

        @Override
        public void onFailure(String errorMsg) {
            results.add("failed: " + errorMsg);
        }
    };

    @Test
    public void theSuggestionFormNeedsAUserAndSubmitsWhatWasEntered() throws Exception {
        initSdk("fr");
        LoxilyLocalize.suggestTranslation(new String[]{"home.title", "home.start"});
        // No user is set yet, so once the looper has settled, no activity may have been started.
        settle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        LoxilyLocalize.updateUserInfo(new UserConfig.Builder().setUserId("player-7").build());
        // With a user id set, evaluateString starts the screen as well.
        LoxilyLocalize.evaluateString("home.title", "ignored");
        Intent[] intent = new Intent[1];
        // The one-element array lets the lambda store the intent. getNextStartedActivity consumes
        // the intent, so it must be kept on the first non-null read.
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("community_suggest", intent[0].getStringExtra("extra_mode"));

        // A third id, home.subtitle, is added to the intent so that one row is left untouched.
        intent[0].putExtra("extra_string_ids", new String[]{"home.title", "home.start", "home.subtitle"});
        ReviewChatActivity form = Robolectric.buildActivity(ReviewChatActivity.class, intent[0]).setup().get();
        View list = form.findViewById(R.id.zallanor_message_list);
        // Each row shows the id and its current fr text.
        assertTrue(textOf(list).contains("home.title: Bienvenue"));
        ((EditText) findAll(list, EditText.class).get(0)).setText("Bienvenue !");
        // The second row is home.start. With text entered for home.title and home.start rated 4,
        // the send counts 1 rating and 1 suggestion; home.subtitle, given neither, is left out of
        // the two items sent.
        findAll(list, RatingBar.class).get(1).setRating(4);
        form.findViewById(R.id.zallanor_btn_send).performClick();

        TextView status = form.findViewById(R.id.zallanor_tv_status);
        waitFor(() -> status.getText().length() > 0);
        assertEquals("Submitted: 1 ratings, 1 suggestions", status.getText().toString());
        JSONObject sent = server.received(API.COMMUNITY_SUGGEST_URL).get(0);
        assertEquals("player-7", sent.getString("contributorId"));
        // The form sends its screenshot as JPEG.
        assertEquals("image/jpeg", sent.getString("mimeType"));
        JSONArray items = sent.getJSONArray("suggestions");
        assertEquals(2, items.length());
        assertEquals("Commencer", items.getJSONObject(1).getString("currentTranslation"));
    }

    @Test
    public void submitGivesTheServersCountsOrTheReasonItFailed() throws Exception {
        initSdk("fr");
        LoxilyLocalize.updateUserInfo(new UserConfig.Builder().setUserId("player-7").build());
        // home.title has the text Salut and rating 5, and home.start has only a rating of 3, which
        // gives 2 ratings and 1 suggestion.
        LoxilyLocalize.submitTranslationSuggestions(Arrays.asList(
                new TranslationSuggestion("home.title", "Salut", null, 5),
                new TranslationSuggestion("home.start", null, "Commencer", 3)), new byte[]{1, 2, 3}, callback);
        waitFor(() -> results.size() == 1);
        assertEquals("2 ratings, 1 suggestions", results.get(0));
        // home.title was given null as its third argument, yet the body carries Bienvenue from the
        // fr pack.
        assertEquals("Bienvenue", server.received(API.COMMUNITY_SUGGEST_URL).get(0)
                .getJSONArray("suggestions").getJSONObject(0).getString("currentTranslation"));

        // Each call waits for its own result, so results keep call order.
        submit(Collections.emptyList());
        // A blank id and a row with neither text nor rating are both dropped, which leaves nothing
        // valid.
        submit(Arrays.asList(new TranslationSuggestion("", "x", null, 5), new TranslationSuggestion("home.title", "", null, 0)));
        // A rating of 9 is outside 1 to 5.
        submit(Collections.singletonList(new TranslationSuggestion("home.title", null, null, 9)));
        // A single null suggestion fails the same way as an empty list.
        LoxilyLocalize.submitTranslationSuggestions((TranslationSuggestion) null, null, callback);
        waitFor(() -> results.size() == 5);
        assertEquals(Arrays.asList("2 ratings, 1 suggestions", "failed: suggestions must not be empty",
                "failed: no valid suggestions", "failed: rating of home.title is not 1-5",
                "failed: suggestions must not be empty"), results);
    }

    @Test
    public void submitNeedsInitAndAUser() {
        // Before init, the call still reports a failure through the callback.
        LoxilyLocalize.submitTranslationSuggestions(new TranslationSuggestion("home.title", "Salut", null, 0), null, callback);
        waitFor(() -> results.size() == 1);
        initSdk("fr");
        // After init, the missing user id is the failure, even though the suggestion itself is
        // filled in.
        LoxilyLocalize.submitTranslationSuggestions(new TranslationSuggestion("home.title", "Salut", null, 0), null, callback);
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList("failed: SDK not initialized", "failed: userId not set, call updateUserInfo() first"), results);
    }

    private void submit(List<TranslationSuggestion> suggestions) {
        // Counting from the size before the call keeps the wait to this call's own result.
        int before = results.size();
        LoxilyLocalize.submitTranslationSuggestions(suggestions, null, callback);
        waitFor(() -> results.size() == before + 1);
    }
}
