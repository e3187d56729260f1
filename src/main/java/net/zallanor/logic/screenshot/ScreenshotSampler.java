/*
 * Groups string codes shown in a sampled session into timed batches, captures the top activity
 * once per batch, and uploads the downscaled JPEG with the batch's codes. recordCode adds new
 * codes and restarts a one-second timer on the main looper. When the timer fires, capturePending
 * moves the pending codes into the captured set, so each code is captured at most once per
 * process.
 */
package net.zallanor.logic.screenshot;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.zallanor.base.net.callback.ReqCallback;
import net.zallanor.init.zallaNorCore;
import net.zallanor.logic.exposure.ExposureCounter;
import net.zallanor.logic.helper.FloatWindowHelper;
import net.zallanor.logic.presenter.ReviewPresenter;
import net.zallanor.utils.SyncHelper;
import net.zallanor.utils.TLog;

import org.json.JSONArray;

/**
 * In a sampled session, captures the screen once for the codes it shows that were not captured
 * before, and uploads the capture with those codes.
 */
public class ScreenshotSampler {

    private static final String TAG = "ScreenshotSampler";
    /** Codes shown within this time after a new code go into the same capture */
    private static final long CAPTURE_DELAY_MS = 1000;
    private static final int SAMPLING_MAX_EDGE_PX = 720;
    private static final int SAMPLING_JPEG_QUALITY = 60;
    private static final ScreenshotSampler INSTANCE = new ScreenshotSampler();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Captured codes are never removed, so a code that was already uploaded is ignored for the
     * rest of the process.
     */
    private final Set<String> mCapturedCodes = new HashSet<>();
    private final Set<String> mPendingCodes = new LinkedHashSet<>();
    private final Runnable mCaptureTask = this::capturePending;

    public static ScreenshotSampler getInstance() {
        return INSTANCE;
    }

    public synchronized void recordCode(String code) {
        // Codes are ignored outside a sampled session and after they have been captured once.
        if (code == null || !ExposureCounter.getInstance().isSampled() || mCapturedCodes.contains(code)) return;
        // Only a code that wasn't already pending restarts the timer. Example: new codes at 0 ms
        // and 600 ms produce one capture at 1600 ms.
        if (mPendingCodes.add(code)) {
            mHandler.removeCallbacks(mCaptureTask);
            mHandler.postDelayed(mCaptureTask, CAPTURE_DELAY_MS);
        }
    }

    private void capturePending() {
        Activity activity = zallaNorCore.getInstance().getTopActivity();
        // With no live activity the codes stay pending and are only retried when a later new code
        // restarts the timer.
        if (activity == null || activity.isFinishing()) return;
        final JSONArray codes;
        // The snapshot and the move are done under the lock because recordCode can add codes at
        // the same time.
        synchronized (this) {
            codes = new JSONArray(mPendingCodes);
            mCapturedCodes.addAll(mPendingCodes);
            mPendingCodes.clear();
        }
        final String pageId = FloatWindowHelper.getInstance().getScreenshotPageId();
        new ReviewPresenter().captureAndEncode(activity,
                ReviewPresenter.CaptureOptions.forSampling(SAMPLING_MAX_EDGE_PX, SAMPLING_JPEG_QUALITY),
                new ReviewPresenter.CaptureCallback() {
                    @Override
                    public void onCaptureSuccess(String base64, String mimeType) {
                        SyncHelper.uploadScreenshot(pageId, codes, base64, mimeType, "sampling", new ReqCallback<String>() {
                        });
                    }

                    @Override
                    public void onCaptureFailure(String errorMsg) {
                        TLog.e(TAG, "sampling capture failed: " + errorMsg);
                    }
                });
    }
}
