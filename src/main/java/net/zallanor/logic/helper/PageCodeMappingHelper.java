package net.zallanor.logic.helper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.zallanor.db.zallaNorDBHelper;
import net.zallanor.logic.local.FileUtil;
import net.zallanor.logic.presenter.ReviewPresenter;
import net.zallanor.utils.TLog;

import org.json.JSONArray;

/**
 * Which string codes each page shows, and the page screenshots stored with them.
 */
public class PageCodeMappingHelper {

    private static final String TAG = "PageCodeMapping";
    private static final String SCREENSHOT_DIR = "zallanor_screenshots";
    private static final PageCodeMappingHelper INSTANCE = new PageCodeMappingHelper();

    private final Map<String, Set<String>> mPageCodes = new HashMap<>();

    public static PageCodeMappingHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void logCode2Page(String pageId, String code) {
        if (TextUtils.isEmpty(pageId) || code == null) return;
        Set<String> codes = mPageCodes.get(pageId);
        if (codes == null) {
            codes = new LinkedHashSet<>();
            mPageCodes.put(pageId, codes);
        }
        codes.add(code);
    }

    /**
     * @return the page's codes as JSON array text
     */
    public synchronized String getPageCodes(String pageId) {
        Set<String> codes = mPageCodes.get(pageId);
        return new JSONArray(codes != null ? codes : new LinkedHashSet<String>()).toString();
    }

    public void takeScreenshot(Activity activity, String pageId, boolean isAuto) {
        takeScreenshot(activity, pageId, isAuto, null);
    }

    /**
     * Captures the activity, saves the image under the app's files and stores it with the page's
     * codes. A page id left empty is the activity's class name.
     *
     * @param onDone run on the main thread once the screenshot is stored or has failed; may be null
     */
    public void takeScreenshot(final Activity activity, String pageId, final boolean isAuto, final Runnable onDone) {
        final String page = TextUtils.isEmpty(pageId) ? activity.getClass().getSimpleName() : pageId;
        new ReviewPresenter().captureAndEncode(activity, new ReviewPresenter.CaptureCallback() {
            @Override
            public void onCaptureSuccess(String base64, String mimeType) {
                try {
                    File dir = new File(activity.getFilesDir(), SCREENSHOT_DIR);
                    dir.mkdirs();
                    File file = File.createTempFile("screenshot_", ".jpg", dir);
                    FileUtil.writeBytes(file, Base64.decode(base64, Base64.NO_WRAP));
                    zallaNorDBHelper.getInstance().storeScreenshots(page, System.currentTimeMillis(),
                            file.getAbsolutePath(), getPageCodes(page), isAuto);
                } catch (Exception e) {
                    TLog.e(TAG, "screenshot of " + page + " not saved: " + e.getMessage());
                }
                if (onDone != null) onDone.run();
            }

            @Override
            public void onCaptureFailure(String errorMsg) {
                TLog.e(TAG, "screenshot of " + page + " failed: " + errorMsg);
                if (onDone != null) onDone.run();
            }
        });
    }
}
