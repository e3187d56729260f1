/*
 * Handles screen capture through MediaProjection in two steps. requestCapturePermission adds a
 * headless fragment that shows the system prompt and stores an accepted result in the singleton.
 * Later, captureBitmapOnly uses that stored grant for each capture: it creates a projection and a
 * virtual display that mirrors the screen into an ImageReader, then takes the first frame. The
 * projection is torn down after the first frame or after a timeout, whichever comes first.
 */
package net.zallanor.logic.screenshot;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen capture through MediaProjection, once the user has granted it.
 */
public class ScreenShotHelper {

    private static final String TAG = "zallanor_capture_permission";
    /**
     * Lets onActivityResult recognise the answer to this fragment's own prompt.
     */
    private static final int REQUEST_CODE = 0x5A11;
    private static final long FRAME_TIMEOUT_MS = 2000;
    private static final ScreenShotHelper INSTANCE = new ScreenShotHelper();

    /**
     * Kept for the process lifetime; hasPermission only checks that an Intent was stored, not that
     * it is still usable.
     */
    private int mResultCode;
    private Intent mResultData;

    public interface OnBitmapCapturedCallback {
        void onBitmapCaptured(Bitmap bitmap);

        void onCaptureFailed(String error);
    }

    public static ScreenShotHelper getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission() {
        return mResultData != null;
    }

    /**
     * Asks the user for screen capture; a grant is kept for later captures.
     */
    public void requestCapturePermission(Activity activity) {
        // commitAllowingStateLoss avoids the exception a plain commit throws after the activity
        // has saved its state.
        activity.getFragmentManager().beginTransaction()
                .add(new PermissionFragment(), TAG).commitAllowingStateLoss();
    }

    /**
     * Delivers one frame of the screen on a background thread, or onCaptureFailed when nothing
     * was granted or no frame came.
     */
    public void captureBitmapOnly(Activity activity, final OnBitmapCapturedCallback callback) {
        if (mResultData == null) {
            callback.onCaptureFailed("Screen capture permission not granted");
            return;
        }
        try {
            MediaProjectionManager manager = (MediaProjectionManager)
                    activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // A new projection is made from the kept grant on every call, and a clone of the
            // stored Intent is passed rather than the stored object itself.
            final MediaProjection projection = manager.getMediaProjection(mResultCode, (Intent) mResultData.clone());
            if (projection == null) {
                callback.onCaptureFailed("Screen capture grant not accepted");
                return;
            }
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            final int width = metrics.widthPixels;
            final int height = metrics.heightPixels;
            final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            // Frame handling and the timeout both run on this thread, so each callback method is
            // invoked off the main thread.
            final HandlerThread thread = new HandlerThread("ScreenShotHelper");
            thread.start();
            final Handler handler = new Handler(thread.getLooper());
            // Android 14 and later require a callback to be registered before
            // createVirtualDisplay, even an empty one.
            projection.registerCallback(new MediaProjection.Callback() {
            }, handler);
            final VirtualDisplay display = projection.createVirtualDisplay("zallanor_capture", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
            // Whichever comes first, the first frame or the timeout, sets this flag; the other one
            // then does nothing, so exactly one callback method runs.
            final AtomicBoolean done = new AtomicBoolean(false);
            final Runnable release = () -> {
                display.release();
                reader.close();
                projection.stop();
                thread.quitSafely();
            };
            reader.setOnImageAvailableListener(r -> {
                Image image = r.acquireLatestImage();
                if (image == null) return;
                // Frames that arrive after the first are closed at once, so the reader's two-image
                // buffer never fills.
                if (done.getAndSet(true)) {
                    image.close();
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                // Rows can be padded. For example, a width of 1080 with a rowStride of 4352 bytes
                // and a pixelStride of 4 gives a 1088-pixel-wide bitmap, which is cropped back to
                // 1080 below.
                Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height,
                        Bitmap.Config.ARGB_8888);
                padded.copyPixelsFromBuffer(plane.getBuffer());
                image.close();
                // The display, reader, projection and thread are released before the callback, so
                // a slow callback doesn't keep the capture running.
                release.run();
                callback.onBitmapCaptured(Bitmap.createBitmap(padded, 0, 0, width, height));
            }, handler);
            // Fails after FRAME_TIMEOUT_MS (2 s) when no frame has arrived, still releasing
            // everything first.
            handler.postDelayed(() -> {
                if (!done.getAndSet(true)) {
                    release.run();
                    callback.onCaptureFailed("No frame from screen capture");
                }
            }, FRAME_TIMEOUT_MS);
        } catch (Exception e) {
            callback.onCaptureFailed("Screen capture failed: " + e);
        }
    }

    /**
     * Headless fragment that asks for the grant and receives the answer.
     */
    public static class PermissionFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only a first creation shows the prompt; a fragment restored after recreation doesn't
            // ask again.
            if (savedInstanceState == null) {
                MediaProjectionManager manager = (MediaProjectionManager)
                        getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A denial or a cancel leaves any earlier grant untouched.
            if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
                INSTANCE.mResultCode = resultCode;
                INSTANCE.mResultData = data;
            }
            // The fragment removes itself after any answer, including one for another request
            // code.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
