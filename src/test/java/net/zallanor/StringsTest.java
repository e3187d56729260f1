/*
 * Checks, against the "demo" app served by StubServer, that LoxilyLocalize returns fr pack strings
 * or the given fallback and records which codes each page looked up and how often. On background
 * it must post the missing codes to TRACK_EXCEPTION and all lookups to
 * UPLOADING_SAMPLING_RESULT_URL, exactly once. Other tests cover placeholder filling, the
 * samplingTags rule, how user info reaches UserProfile and uploaded logs, the toast after
 * evaluateAllStrings, and lookups before init.
 */
package net.zallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.zallanor.common.API;
import net.zallanor.common.UserProfile;
import net.zallanor.config.UserConfig;
import net.zallanor.init.LoxilyLocalize;
import net.zallanor.init.zallaNorCore;
import net.zallanor.logic.exposure.ExposureCounter;
import net.zallanor.logic.helper.PageCodeMappingHelper;
import net.zallanor.logic.repo.LocalRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Strings, user info, count uploads and the closed-rating toast */
public class StringsTest extends SdkTestBase {

    @Test
    public void stringsAreCountedAndPostedWhenTheAppGoesToBackground() throws Exception {
        // This controller, not the activity made inside initSdk, is the one paused and stopped
        // below to send the app to the background.
        ActivityController<HostActivity> host = startHost();
        initSdk("fr");
        // home.start is in the fr pack and is looked up twice, here and on the next line.
        // home.later and home.soon are not in the pack, so their fallbacks come back and they
        // count as missing.
        assertEquals("Commencer", LoxilyLocalize.getPageString("home", "home.start", "Start"));
        assertEquals("Commencer", LoxilyLocalize.getPageString("home", "home.start"));
        assertEquals("Later", LoxilyLocalize.getPageString("home", "home.later", "Later"));
        assertEquals("Soon", LoxilyLocalize.getString("home.soon", "Soon"));
        // Only getPageString records a page code, so home.soon from getString is absent; codes
        // appear in the order of their first lookup.
        assertEquals("[\"home.start\",\"home.later\"]", PageCodeMappingHelper.getInstance().getPageCodes("home"));
        assertTrue(ExposureCounter.getInstance().isSampled());

        host.pause().stop();
        // The two uploads may arrive in either order, so the wait covers both.
        waitFor(() -> server.received(API.TRACK_EXCEPTION).size() == 1 && server.received(API.UPLOADING_SAMPLING_RESULT_URL).size() == 1);
        // The errors list holds only the missing codes, once each. The exposure list below holds
        // all four, with home.start at 2 from its two lookups.
        assertEquals(Map.of("home.later", 1, "home.soon", 1),
                counts(server.received(API.TRACK_EXCEPTION).get(0).getJSONArray("errors")));
        assertEquals(Map.of("home.start", 2, "home.later", 1, "home.soon", 1),
                counts(server.received(API.UPLOADING_SAMPLING_RESULT_URL).get(0).getJSONArray("strExposureList")));

        // The counts were taken: a second background sends nothing.
        startHost().pause().stop();
        // Gives a second upload time to appear; the counts must stay at one each.
        settle(500);
        assertEquals(1, server.received(API.TRACK_EXCEPTION).size());
        assertEquals(1, server.received(API.UPLOADING_SAMPLING_RESULT_URL).size());
    }

    @Test
    public void placeholdersTakeTheGivenValues() {
        initSdk("fr");
        // Written straight into the string memory after init, without going through the pack.
        net.zallanor.logic.local.MemoryManager.getInstance().getAll().put("cart.count", "{0} articles pour {1}, {2}");
        // {0} becomes 3, and {1} becomes $Ann with the dollar kept as a literal. {2} has no value
        // and stays as written.
        assertEquals("3 articles pour $Ann, {2}",
                zallaNorCore.getInstance().getString("cart", "cart.count", new String[]{"3", "$Ann"}));
    }

    @Test
    public void aSessionOutsideTheSampledTagsCountsNoExposure() throws Exception {
        // The change shows in the next settings answer. The user tag free shares no tag with vip
        // and beta, so the session is not sampled.
        server.settings("demo").put("samplingTags", "vip, beta");
        LoxilyLocalize.updateUserInfo(new UserConfig.Builder().setUserId("u1").setUserTags("free").build());
        initSdk("fr");
        LoxilyLocalize.getPageString("home", "home.title");
        assertFalse(ExposureCounter.getInstance().isSampled());
        // Even after a lookup, nothing was counted.
        assertTrue(ExposureCounter.getInstance().snapshotAndClear().isEmpty());
    }

    @Test
    public void tagMatchRules() {
        LocalRepository repo = new LocalRepository();
        // Tags are trimmed and split on commas, so beta here matches the beta of "vip, beta". An
        // empty tag setting matches any user.
        UserProfile.USER_TAGS = " beta ,free";
        assertTrue(repo.isTagMatched(""));
        assertTrue(repo.isTagMatched("vip, beta"));
        assertFalse(repo.isTagMatched("vip"));
        // With no user tags, a non-empty tag setting never matches.
        UserProfile.USER_TAGS = null;
        assertFalse(repo.isTagMatched("vip"));
    }

    @Test
    public void theUserFeedsLogUploadAndANullUserIsTheDefault() throws Exception {
        initSdk("fr");
        LoxilyLocalize.updateUserInfo(new UserConfig.Builder().setUserId("player-42").setUserTags("vip").build());
        assertEquals("player-42", UserProfile.USER_ID);
        assertEquals("vip", UserProfile.USER_TAGS);
        // The log is written before restartSdk and reaches the server only after the second init.
        // It carries the user id that UserProfile kept across the restart.
        net.zallanor.utils.SyncHelper.logPatchError("p", "1", "failed");
        restartSdk();
        initSdk("fr");
        waitFor(() -> server.received(API.TRACK_EXCEPTION).size() == 1);
        assertEquals("player-42", server.received(API.TRACK_EXCEPTION).get(0).getString("userId"));

        LoxilyLocalize.updateUserInfo(null);
        // A null config resets the id to "", not to null.
        assertEquals("", UserProfile.USER_ID);
    }

    @Test
    public void closedRatingShowsAToastInTheTargetLanguage() {
        initSdk("fr");
        LoxilyLocalize.evaluateAllStrings();
        // The toast is shown through the main looper, so it only appears while waitFor runs that
        // looper.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("La fonction de notation est désactivée", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeInitNothingIsLookedUp() {
        // The base class cleared the core instance, so a lookup gives "" without a fallback and
        // the fallback itself with one.
        assertEquals("", LoxilyLocalize.getPageString("home", "home.title"));
        assertEquals("Hi", LoxilyLocalize.getPageString("home", "home.title", "Hi"));
    }

    private static Map<String, Integer> counts(JSONArray items) throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A code that repeats keeps its last count.
            counts.put(item.getString("code"), item.getInt("count"));
        }
        return counts;
    }
}
