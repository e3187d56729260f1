/*
 * Robolectric tests of screenshot capture and storage. They cover automatic capture per page, the
 * floating window's entry to the screenshot screen, grouping and manual upload there, and the
 * server's toggles. They also cover the database records, sampled uploads of newly seen codes and
 * the capture permission flow. Server settings are changed before initSdk so the SDK reads them at
 * start. Results are awaited by polling the database or the server's received requests.
 */
package net.zallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import net.zallanor.common.API;
import net.zallanor.common.zallaNorContext;
import net.zallanor.db.zallaNorDBHelper;
import net.zallanor.init.LoxilyLocalize;
import net.zallanor.init.zallaNorCore;
import net.zallanor.logic.screenshot.ScreenShotHelper;
import net.zallanor.ui.activity.PreviewActivity;
import net.zallanor.ui.activity.ScreenshotActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Page screenshots, floating window and screenshot screen, sampling, screenshot records */
public class ScreenshotTest extends SdkTestBase {

    /**
     * The shared database singleton, queried directly to check what the SDK stored.
     */
    private final zallaNorDBHelper db = zallaNorDBHelper.getInstance();

    @Test
    public void inAutoModeANewPageGetsOneScreenshotWithItsCodes() throws Exception {
        // Sampling off leaves the floating window's auto mode as the source of the capture.
        server.settings("demo").put("toggleEnableSampling", false);
        initSdk("fr");
        // Passing true turns on auto mode, so setting the page id below triggers a capture.
        LoxilyLocalize.showFloatingWindow(true);
        // Both codes looked up before the page id is set are attached to its screenshot, in lookup
        // order.
        LoxilyLocalize.getPageString("home", "home.title");
        LoxilyLocalize.getPageString("home", "home.start");
        LoxilyLocalize.setScreenshotPageId("home");
        waitFor(() -> db.getScreenshotsByPageId("home").size() == 1);
        // Waiting past the first capture shows that no second screenshot follows for the same
        // page.
        settle(1000);

        List<String> paths = db.getScreenshotsByPageId("home");
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).length() > 0);
        assertEquals("[\"home.title\",\"home.start\"]", db.getTargetScreenshotInfo(paths.get(0)).getCodes());
        assertTrue(db.getTargetScreenshotInfo(paths.get(0)).isAuto());
    }

    @Test
    public void withTheServersAutoToggleAPageIdAlsoGetsOneScreenshot() throws Exception {
        // With the server's auto toggle on, setting a page id captures once even though no code
        // was looked up.
        server.settings("demo").put("toggleAutoTakeScreenshot", true);
        initSdk("fr");
        LoxilyLocalize.showFloatingWindow(true);
        LoxilyLocalize.setScreenshotPageId("settings");
        waitFor(() -> db.getScreenshotsByPageId("settings").size() == 1);
        settle(1000);
        assertEquals(1, db.getScreenshotsByPageId("settings").size());
    }

    @Test
    public void theScreenshotScreenGroupsPagesAndUploadsTheCheckedOne() throws Exception {
        server.settings("demo").put("toggleEnableSampling", false);
        HostActivity host = initSdk("fr");
        LoxilyLocalize.showFloatingWindow(false);
        LoxilyLocalize.getPageString("home", "home.title");
        TextView entry = findAll(host.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> "Screenshot".contentEquals(v.getText())).findFirst().get();
        // Clicking the floating window's Screenshot entry starts ScreenshotActivity.
        entry.performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(ScreenshotActivity.class.getName(), started[0].getComponent().getClassName());
        // A direct capture of settings adds a second page next to home, so the screen shows two
        // groups.
        zallaNorCore.getInstance().takeScreenshot("settings", false);
        waitFor(() -> db.getPageIds().size() == 2);

        ScreenshotActivity screen = Robolectric.buildActivity(ScreenshotActivity.class, started[0]).setup().get();
        RecyclerView groups = screen.findViewById(R.id.zallanor_rv_groups);
        // Two check views, one per image, show once both groups are bound.
        waitFor(() -> findAll(groups, View.class).stream().filter(v -> v.getId() == R.id.zallanor_iv_selected).count() == 2);
        // Groups follow getPageIds order, which puts home first.
        assertTrue(textOf(groups).startsWith("home\n"));
        View homeCheck = findAll(groups, View.class).stream().filter(v -> v.getId() == R.id.zallanor_iv_selected).findFirst().get();
        // Checking the home image updates the count label through onCheckChanged.
        homeCheck.performClick();
        assertEquals("Selected: 1", ((TextView) screen.findViewById(R.id.zallanor_tv_selected_count)).getText().toString());

        String homePath = db.getScreenshotsByPageId("home").get(0);
        // Upload sends home with its codes and the "manual" source. It removes the record and
        // file, and the refreshed list shows only settings.
        screen.findViewById(R.id.zallanor_btn_upload).performClick();
        waitFor(() -> db.getPageIds().size() == 1);
        JSONObject uploaded = server.received(API.UPLOAD_SCREENSHOT_URL).get(0);
        assertEquals("home", uploaded.getString("pageId"));
        assertEquals("home.title", uploaded.getJSONArray("codes").getString(0));
        assertEquals("manual", uploaded.getString("source"));
        assertTrue(!new File(homePath).exists());
        waitFor(() -> "settings\n".equals(textOf(groups)));

        // Tapping an image opens PreviewActivity, which is then built to show it starts without
        // throwing.
        findAll(groups, View.class).stream().filter(v -> v.getId() == R.id.zallanor_iv_image).findFirst().get().performClick();
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        Robolectric.buildActivity(PreviewActivity.class, preview).setup();
    }

    @Test
    public void withTheServersScreenshotToggleOffNoEntryShows() throws Exception {
        // With the server's screenshot toggle off, the floating window shows no Screenshot entry.
        server.settings("demo").put("toggleTakeScreenshot", false);
        HostActivity host = initSdk("fr");
        LoxilyLocalize.showFloatingWindow(true);
        settle(300);
        assertTrue(findAll(host.getWindow().getDecorView(), TextView.class).stream()
                .noneMatch(v -> "Screenshot".contentEquals(v.getText())));
    }

    @Test
    public void screenshotRecordsAreStoredListedUpdatedAndDeleted() {
        // The database needs the application context set, and no SDK init runs in this test.
        zallaNorContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        db.storeScreenshots("home", 2, "/shots/b.jpg", "[\"a\"]", false);
        db.storeScreenshots("home", 1, "/shots/a.jpg", "[]", true);
        db.storeScreenshots("about", 3, "/shots/c.jpg", "[]", false);
        // Pages come back as about then home, and home's paths as a.jpg (created at 1) then b.jpg
        // (created at 2).
        assertEquals(List.of("about", "home"), db.getPageIds());
        assertEquals(List.of("/shots/a.jpg", "/shots/b.jpg"), db.getScreenshotsByPageId("home"));

        // Updating the codes leaves the creation value 2 unchanged.
        db.updateRelatedCodes("/shots/b.jpg", "[\"a\",\"b\"]");
        assertEquals("[\"a\",\"b\"]", db.getTargetScreenshotInfo("/shots/b.jpg").getCodes());
        assertEquals(2, db.getTargetScreenshotInfo("/shots/b.jpg").getCreatedAt());

        // After a delete, the lookup returns null and the path leaves its page's list.
        db.deleteScreenshotRecord("/shots/b.jpg");
        assertNull(db.getTargetScreenshotInfo("/shots/b.jpg"));
        assertEquals(List.of("/shots/a.jpg"), db.getScreenshotsByPageId("home"));
    }

    @Test
    public void aSampledSessionUploadsEachNewCodeOnce() throws Exception {
        initSdk("fr");
        // With sampling left on, the first codes seen on home go up together in one upload with
        // source "sampling".
        LoxilyLocalize.setScreenshotPageId("home");
        LoxilyLocalize.getPageString("home", "home.title");
        LoxilyLocalize.getPageString("home", "home.start");
        waitFor(() -> server.received(API.UPLOAD_SCREENSHOT_URL).size() == 1);
        JSONObject sampled = server.received(API.UPLOAD_SCREENSHOT_URL).get(0);
        assertEquals("sampling", sampled.getString("source"));
        assertEquals("[\"home.title\",\"home.start\"]", sampled.getJSONArray("codes").toString());

        // A code already sent is not uploaded again, checked over 1.5 seconds.
        LoxilyLocalize.getPageString("home", "home.title");
        settle(1500);
        assertEquals(1, server.received(API.UPLOAD_SCREENSHOT_URL).size());
        // A new code triggers a second upload that carries only that code.
        LoxilyLocalize.getPageString("home", "home.subtitle");
        waitFor(() -> server.received(API.UPLOAD_SCREENSHOT_URL).size() == 2);
        assertEquals("[\"home.subtitle\"]", server.received(API.UPLOAD_SCREENSHOT_URL).get(1).getJSONArray("codes").toString());
    }

    @Test
    public void captureAsksForPermissionAndFallsBackWhenNoFrameComes() {
        HostActivity host = initSdk("fr");
        // Asking for permission starts an activity for result. An OK result with an empty intent
        // is enough for the helper to report permission.
        zallaNorCore.getInstance().requestCapturePermission();
        shadowOf(host.getMainLooper()).idle();
        Intent ask = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(ask, Activity.RESULT_OK, new Intent());
        assertTrue(ScreenShotHelper.getInstance().hasPermission());

        // No frame arrives from the empty grant, yet a screenshot is still stored for home.
        zallaNorCore.getInstance().takeScreenshot("home", false);
        waitFor(() -> db.getScreenshotsByPageId("home").size() == 1);
    }
}
