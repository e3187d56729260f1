/*
 * Takes a screenshot of an Activity and turns it into a scaled, JPEG-compressed Base64 string. It
 * either hands that string to a CaptureCallback or posts it to the review endpoint and parses the
 * reply into ReviewResult items. captureScreenAsync tries sources in order: MediaProjection when
 * ScreenShotHelper reports permission, otherwise PixelCopy of the first SurfaceView, then
 * PixelCopy of the whole window, then a drawing-cache or View.draw() copy. Scaling, JPEG encoding
 * and Base64 run in an ApiExecutorFactory async task. Every result and error reaches the caller
 * through the notify* helpers, which post to the UI thread and drop results when the callback is
 * null.
 */
package net.zallanor.logic.presenter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zallanor.base.net.AIHelpRequest;
import net.zallanor.base.net.callback.BaseCallback;
import net.zallanor.base.util.concurrent.ApiExecutorFactory;
import net.zallanor.common.API;
import net.zallanor.common.Const;
import net.zallanor.data.model.ReviewResult;
import net.zallanor.logic.callback.ReviewCallback;
import net.zallanor.logic.screenshot.ScreenShotHelper;
import net.zallanor.utils.TLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Review Presenter
 * Captures current screen screenshot with compression, and sends to review API
 * in a single operation.
 * Also provides a screenshot-only method for sampling analysis.
 */
public class ReviewPresenter {

    private static final String TAG = "ReviewPresenter";

    /**
     * Longest edge, in pixels, allowed for review and external-image encodes, and the default for
     * CaptureOptions; larger bitmaps are scaled down proportionally in scaleBitmap.
     */
    private static final int MAX_DIMENSION = 1080;
    /**
     * Starting JPEG quality; encodeJpegCapped clamps any requested quality into 30..95, so 72 is
     * used as is.
     */
    private static final int JPEG_QUALITY = 72;

    /**
     * Byte cap used by forSampling, 500 * 1024 = 512000 bytes of JPEG data, checked before Base64
     * encoding, which makes the string about a third larger.
     */
    public static final int SAMPLING_MAX_JPEG_BYTES = 500 * 1024;

    /**
     * Screenshot capture options.
     */
    public static final class CaptureOptions {
        /**
         * Public mutable fields, so callers may also build an instance and set each field directly
         * instead of using the factories.
         */
        public int maxEdgePx = MAX_DIMENSION;
        public int jpegQuality = JPEG_QUALITY;
        /** 0 表示不限制（用于 review 等接口）；采样分析请使用 forSampling */
        public int maxBytes = 0;

        public static CaptureOptions defaults() {
            return new CaptureOptions();
        }

        /**
         * Unlike defaults(), this turns on the byte cap, so encodeJpegCapped may lower quality and
         * then shrink the image until the JPEG fits in SAMPLING_MAX_JPEG_BYTES.
         */
        public static CaptureOptions forSampling(int maxEdgePx, int jpegQuality) {
            CaptureOptions o = new CaptureOptions();
            o.maxEdgePx = maxEdgePx;
            o.jpegQuality = jpegQuality;
            o.maxBytes = SAMPLING_MAX_JPEG_BYTES;
            return o;
        }
    }

    /**
     * 内部截屏回调
     */
    private interface OnScreenCapturedCallback {
        /**
         * Receives null when every capture path failed; callers treat null as a capture failure.
         * It may run on the UI thread or on a PixelCopy HandlerThread, depending on which path
         * succeeded.
         */
        void onCaptured(Bitmap screenshot);
    }

    /**
     * 截屏 + 压缩 + Base64 编码结果回调（不经过 agent-review 接口，外部自行处理）
     */
    public interface CaptureCallback {
        /**
         * 截屏编码成功
         *
         * @param base64   压缩后的 Base64 编码字符串（不含 data URI 前缀）
         * @param mimeType 图片 MIME 类型，如 "image/jpeg"
         */
        void onCaptureSuccess(String base64, String mimeType);

        /**
         * 截屏编码失败
         *
         * @param errorMsg 错误信息
         */
        void onCaptureFailure(String errorMsg);
    }

    /**
     * Capture current screen screenshot with default compression options.
     *
     * @param activity current Activity
     * @param callback result callback with Base64 and MIME type
     */
    public void captureAndEncode(Activity activity, CaptureCallback callback) {
        // Defaults mean at most 1080 px on the long edge, quality 72 and no byte cap, so a single
        // JPEG encode is done.
        captureAndEncode(activity, CaptureOptions.defaults(), callback);
    }

    /**
     * Capture current screen screenshot with custom compression options.
     */
    public void captureAndEncode(final Activity activity,
                                 final CaptureOptions options,
                                 final CaptureCallback callback) {
        // Scaling and encoding are moved off the capturing thread into runAsync, because the
        // capture callback may arrive on the UI thread.
        captureScreenAsync(activity, new OnScreenCapturedCallback() {
            @Override
            public void onCaptured(Bitmap screenshot) {
                // A null bitmap means even the legacy fallback failed, so the caller gets a
                // generic failure and no background work is started.
                if (screenshot == null) {
                    notifyCaptureFailure(callback, "Failed to capture screenshot");
                    return;
                }

                ApiExecutorFactory.getHandlerExecutor().runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // scaleBitmap returns the same object when the bitmap already fits, so
                            // the recycle steps below compare references before freeing the second
                            // bitmap.
                            Bitmap compressed = scaleBitmap(screenshot, options.maxEdgePx);
                            // With maxBytes 0 this is one encode at the clamped quality; with a
                            // positive cap it may loop through lower qualities and smaller sizes,
                            // and it never recycles the bitmap passed in.
                            byte[] jpegBytes = encodeJpegCapped(compressed, options.jpegQuality, options.maxBytes);
                            String base64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP);

                            // Both bitmaps are freed only after the Base64 string exists, since
                            // encodeJpegCapped reads their pixels.
                            if (!screenshot.isRecycled()) {
                                screenshot.recycle();
                            }
                            if (compressed != screenshot && !compressed.isRecycled()) {
                                compressed.recycle();
                            }

                            notifyCaptureSuccess(callback, base64, "image/jpeg");
                        } catch (Exception e) {
                            TLog.e(TAG, "captureAndEncode error: " + e.getMessage());
                            notifyCaptureFailure(callback, e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Encode external image bytes to compressed Base64 without capturing current screen.
     */
    public void encodeExternalImage(final byte[] imageBytes, final CaptureCallback callback) {
        // Empty input fails right away on the caller's thread path, through the UI-thread failure
        // post, without decoding.
        if (imageBytes == null || imageBytes.length == 0) {
            notifyCaptureFailure(callback, "External image bytes is null or empty");
            return;
        }

        ApiExecutorFactory.getHandlerExecutor().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // BitmapFactory returns null for bytes it cannot decode, which is reported as
                    // a decode failure instead of throwing.
                    Bitmap original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (original == null) {
                        notifyCaptureFailure(callback, "Failed to decode external image bytes");
                        return;
                    }

                    // External images always use the fixed 1080 px limit and quality 72 with no
                    // byte cap; CaptureOptions does not apply here.
                    Bitmap compressed = compressBitmap(original);
                    String base64 = bitmapToBase64(compressed);

                    if (!original.isRecycled()) {
                        original.recycle();
                    }
                    // compressBitmap may return the decoded bitmap itself, so it is recycled only
                    // once.
                    if (compressed != original && !compressed.isRecycled()) {
                        compressed.recycle();
                    }

                    notifyCaptureSuccess(callback, base64, "image/jpeg");
                } catch (Exception e) {
                    TLog.e(TAG, "encodeExternalImage error: " + e.getMessage());
                    notifyCaptureFailure(callback, e.getMessage());
                }
            }
        });
    }

    /**
     * Review current screen content.
     *
     * @param activity current Activity
     * @param pageId   optional page identifier
     * @param callback result callback
     */
    public void reviewCurrentScreen(Activity activity, final String pageId, final ReviewCallback callback) {
        captureScreenAsync(activity, new OnScreenCapturedCallback() {
            @Override
            public void onCaptured(Bitmap screenshot) {
                if (screenshot == null) {
                    notifyFailure(callback, "Failed to capture screenshot");
                    return;
                }

                ApiExecutorFactory.getHandlerExecutor().runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The review path uses the fixed defaults, 1080 px and quality 72 with
                            // no size cap.
                            Bitmap compressed = compressBitmap(screenshot);
                            String base64 = bitmapToBase64(compressed);

                            if (!screenshot.isRecycled()) {
                                screenshot.recycle();
                            }
                            if (compressed != screenshot && !compressed.isRecycled()) {
                                compressed.recycle();
                            }

                            // The request is started from the background task; its outcome reaches
                            // the callback through parseReviewResponse or notifyFailure, both of
                            // which post to the UI thread.
                            sendReviewRequest(base64, pageId, callback);
                        } catch (Exception e) {
                            TLog.e(TAG, "reviewCurrentScreen error: " + e.getMessage());
                            notifyFailure(callback, e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Capture screen using MediaProjection once the user granted it, else the PixelCopy API
     * (API 26+) with View.draw() fallback for older versions or when PixelCopy yields a black/null
     * bitmap.
     */
    private void captureScreenAsync(final Activity activity, final OnScreenCapturedCallback callback) {
        // The MediaProjection result goes to the caller's callback unwrapped, so it skips the
        // black-frame check the PixelCopy path gets below.
        if (ScreenShotHelper.getInstance().hasPermission()) {
            captureWithMediaProjection(activity, callback);
            return;
        }
        // PixelCopy needs API 26 here; older devices go straight to the View-based copy on the UI
        // thread, because views must be drawn there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            captureWithPixelCopy(activity, new OnScreenCapturedCallback() {
                @Override
                public void onCaptured(Bitmap bitmap) {
                    // Any PixelCopy result, from the SurfaceView or the window, gets a second
                    // black check here. A window copy that succeeded but is all black, for example
                    // from secure or not-yet-drawn content, still falls back.
                    if (bitmap != null && !isBitmapBlack(bitmap)) {
                        callback.onCaptured(bitmap);
                    } else {
                        TLog.e(TAG, "PixelCopy produced black/null bitmap, falling back to View.draw");
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        // The fallback is posted to the UI thread because this listener may run on
                        // a PixelCopy HandlerThread, and drawing views requires the UI thread.
                        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCaptured(captureScreenLegacy(activity));
                            }
                        });
                    }
                }
            });
        } else {
            ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptured(captureScreenLegacy(activity));
                }
            });
        }
    }

    /**
     * Capture with PixelCopy.
     * Strategy:
     * 1. API 26+ with SurfaceView: PixelCopy.request(SurfaceView, Bitmap, callback)
     * 2. Fallback / no SurfaceView: PixelCopy.request(Window, Bitmap, callback)
     * 3. Fallbacks after a failed copy are posted to the UI thread.
     */
    private void captureWithPixelCopy(final Activity activity, final OnScreenCapturedCallback callback) {
        // This guard repeats the version check done by captureScreenAsync, so the method stays
        // usable on its own on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptured(captureScreenLegacy(activity));
                }
            });
            return;
        }

        // The view tree is walked and measured on the UI thread, so that width, height and surface
        // state are read on the thread that owns them.
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View decorView = activity.getWindow().getDecorView();
                    // Only the first SurfaceView found depth-first is copied. Any other
                    // SurfaceViews and the normal view content are not part of that copy.
                    final SurfaceView surfaceView = findSurfaceView(decorView);

                    // Each condition guards a later step: Bitmap.createBitmap rejects zero sizes,
                    // and PixelCopy needs a live, valid Surface. Failing any of them goes straight
                    // to the window copy.
                    if (surfaceView != null &&
                            surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0 &&
                            surfaceView.getHolder() != null &&
                            surfaceView.getHolder().getSurface() != null &&
                            surfaceView.getHolder().getSurface().isValid()) {
                        TLog.e(TAG, "Found SurfaceView (" + surfaceView.getWidth() + "x" + surfaceView.getHeight() + "), trying PixelCopy(SurfaceView)");
                        pixelCopySurfaceView(activity, surfaceView, decorView, callback);
                    } else {
                        pixelCopyWindow(activity, decorView, callback);
                    }
                } catch (Exception e) {
                    TLog.e(TAG, "captureWithPixelCopy exception: " + e.getMessage());
                    // The legacy result still passes through the caller's wrapper, which applies
                    // its black check and, on a black or null bitmap, runs the legacy capture once
                    // more.
                    callback.onCaptured(captureScreenLegacy(activity));
                }
            }
        });
    }

    /**
     * Legacy screen capture using the drawing cache or View.draw(). Used as last-resort fallback.
     */
    @SuppressWarnings("deprecation")
    private Bitmap captureScreenLegacy(Activity activity) {
        try {
            View decorView = activity.getWindow().getDecorView();
            View rootView = decorView.getRootView();
            // Enabling the cache and building it with auto-scale is what makes getDrawingCache
            // return a bitmap. It can still be null, for example when the view is too large for
            // the cache.
            rootView.setDrawingCacheEnabled(true);
            rootView.buildDrawingCache(true);
            Bitmap bitmap;
            Bitmap drawingCache = rootView.getDrawingCache();
            if (drawingCache != null) {
                // The bitmap is made from the cache before the cache is turned off below, because
                // disabling it releases the cached image.
                bitmap = Bitmap.createBitmap(drawingCache);
            } else {
                // Drawing the root view onto a fresh ARGB_8888 canvas covers the case where no
                // cache could be built. A zero-sized root view makes createBitmap throw, which
                // ends in the null return.
                bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                rootView.draw(canvas);
            }
            rootView.setDrawingCacheEnabled(false);
            return bitmap;
        } catch (Exception e) {
            TLog.e(TAG, "captureScreenLegacy error: " + e.getMessage());
            // Null signals failure to every caller, and each of them reports "Failed to capture
            // screenshot" or tries again.
            return null;
        }
    }

    /**
     * Recursively find the first SurfaceView in the view hierarchy.
     * SurfaceView content is not captured by View.draw() and requires PixelCopy.
     */
    private SurfaceView findSurfaceView(View root) {
        // The root is tested before its children, so a root that is itself a SurfaceView is
        // returned at once.
        if (root instanceof SurfaceView) {
            return (SurfaceView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                // Returning on the first non-null hit makes the search pre-order in child index
                // order and stops it as soon as one SurfaceView is found.
                SurfaceView found = findSurfaceView(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Check whether a bitmap is mostly black (e.g. PixelCopy returned black frames).
     * Samples a grid of pixels and returns true if >95% are black.
     */
    private boolean isBitmapBlack(Bitmap bitmap) {
        if (bitmap == null) return true;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Only every 20th pixel in each direction is read. A 1080x2400 bitmap gives 54 x 120 =
        // 6480 samples instead of about 2.6 million getPixel calls.
        int step = 20;
        int totalSampled = 0;
        int blackCount = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int pixel = bitmap.getPixel(x, y);
                // getPixel returns a packed ARGB int, so shifting by 24, 16 and 8 and masking with
                // 0xFF extracts alpha, red, green and blue in the range 0..255.
                int alpha = (pixel >> 24) & 0xFF;
                int red = (pixel >> 16) & 0xFF;
                int green = (pixel >> 8) & 0xFF;
                int blue = pixel & 0xFF;
                totalSampled++;
                // Consider fully transparent OR near-black pixels as "black"
                if (alpha == 0 || (red < 10 && green < 10 && blue < 10)) {
                    blackCount++;
                }
            }
        }
        // With no samples the ratio is 1.0, so an empty result is treated as black and triggers a
        // fallback.
        float blackRatio = totalSampled > 0 ? (float) blackCount / totalSampled : 1.0f;
        TLog.e(TAG, "Black pixel ratio: " + blackRatio + " (" + blackCount + "/" + totalSampled + ")");
        // The ratio must be strictly above 0.95. For the 6480-sample example above, at least 6157
        // black samples are needed, so a mostly dark screen with some visible content still
        // passes.
        return blackRatio > 0.95f;
    }

    /**
     * PixelCopy from a specific SurfaceView.
     * The copy result is delivered on a dedicated HandlerThread.
     * Falls back to Window-level PixelCopy on failure.
     */
    private void pixelCopySurfaceView(final Activity activity,
                                      final SurfaceView surfaceView,
                                      final View displayView,
                                      final OnScreenCapturedCallback callback) {
        // PixelCopy.request for a SurfaceView exists only from API 24, so older devices go to the
        // window copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            pixelCopyWindow(activity, displayView, callback);
            return;
        }

        try {
            final Bitmap bitmap = Bitmap.createBitmap(
                    surfaceView.getWidth(),
                    surfaceView.getHeight(),
                    Bitmap.Config.ARGB_8888
            );
            // A dedicated HandlerThread receives the copy result, so this listener never waits on
            // the UI thread that started the request. The thread is quit inside the listener once
            // the result is known.
            final HandlerThread ht = new HandlerThread("PixelCopySV");
            ht.start();

            PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    // quitSafely lets the message that is now running finish, so the rest of this
                    // listener still runs on that thread.
                    ht.quitSafely();
                    // A successful copy that is more than 95% black is treated like a failed copy,
                    // since a protected or unrendered surface can produce black frames.
                    if (copyResult == PixelCopy.SUCCESS &&
                            !isBitmapBlack(bitmap)) {
                        TLog.e(TAG, "PixelCopy(SurfaceView) succeeded");
                        callback.onCaptured(bitmap);
                    } else {
                        TLog.e(TAG, "PixelCopy(SurfaceView) " +
                                (copyResult != PixelCopy.SUCCESS
                                    ? "failed(code=" + copyResult + ")"
                                    : "black") + ", trying Window");
                        if (!bitmap.isRecycled()) bitmap.recycle();
                        // The window copy touches the window and decor view, so it is posted back
                        // to the UI thread instead of running on this HandlerThread.
                        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pixelCopyWindow(activity, displayView, callback);
                            }
                        });
                    }
                }
            }, new Handler(ht.getLooper()));
        } catch (Exception e) {
            TLog.e(TAG, "pixelCopySurfaceView exception: " + e.getMessage());
            // A synchronous exception goes to the window copy on the current thread, which is the
            // UI thread when called from captureWithPixelCopy.
            pixelCopyWindow(activity, displayView, callback);
        }
    }

    /**
     * PixelCopy from the Activity Window (captures everything painted on the window surface).
     * The copy result is delivered on a dedicated HandlerThread. Falls back to legacy capture on failure.
     */
    private void pixelCopyWindow(final Activity activity,
                                 final View displayView,
                                 final OnScreenCapturedCallback callback) {
        // Window PixelCopy needs API 26; below that the View-based copy is returned directly, with
        // no black check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            callback.onCaptured(captureScreenLegacy(activity));
            return;
        }

        Bitmap target = null;
        final HandlerThread ht = new HandlerThread("PixelCopyWin");
        try {
            // The bitmap matches the decor view's current size; a zero width or height makes
            // createBitmap throw, which goes to the catch below.
            final Bitmap bitmap = Bitmap.createBitmap(
                    displayView.getWidth(),
                    displayView.getHeight(),
                    Bitmap.Config.ARGB_8888
            );
            target = bitmap;
            ht.start();

            // This request copies the whole window surface, so SurfaceView layers and normal views
            // appear together as shown on screen.
            PixelCopy.request(
                    activity.getWindow(),
                    bitmap,
                    new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int result) {
                            ht.quitSafely();
                            // Success is passed on without a black check here; captureScreenAsync
                            // applies that check to this result.
                            if (result == PixelCopy.SUCCESS) {
                                TLog.e(TAG, "PixelCopy(Window) succeeded");
                                callback.onCaptured(bitmap);
                            } else {
                                TLog.e(TAG, "PixelCopy(Window) failed(code=" + result + "), legacy fallback");
                                if (!bitmap.isRecycled()) bitmap.recycle();
                                // The legacy draw is posted to the UI thread because this listener
                                // runs on the PixelCopyWin HandlerThread.
                                ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onCaptured(captureScreenLegacy(activity));
                                    }
                                });
                            }
                        }
                    },
                    new Handler(ht.getLooper())
            );
        } catch (Exception e) {
            TLog.e(TAG, "pixelCopyWindow exception: " + e.getMessage());
            // A request that throws at once never reaches the listener, so its thread and bitmap
            // are released here.
            ht.quitSafely();
            if (target != null) target.recycle();
            callback.onCaptured(captureScreenLegacy(activity));
        }
    }

    /**
     * Capture screenshot using MediaProjection (API 21+).
     */
    private void captureWithMediaProjection(final Activity activity, final OnScreenCapturedCallback callback) {
        try {
            // MediaProjection needs API 21; older devices use the View-based copy instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                callback.onCaptured(captureScreenLegacy(activity));
                return;
            }

            // ScreenShotHelper performs the projection capture and reports back through either
            // onBitmapCaptured or onCaptureFailed.
            ScreenShotHelper.getInstance().captureBitmapOnly(activity,
                    new ScreenShotHelper.OnBitmapCapturedCallback() {
                        @Override
                        public void onBitmapCaptured(final Bitmap bitmap) {
                            // The bitmap is handed over on the UI thread as received, including
                            // null, which the caller then reports as a capture failure.
                            ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCaptured(bitmap);
                                }
                            });
                        }

                        @Override
                        public void onCaptureFailed(String error) {
                            TLog.e(TAG, "MediaProjection capture failed: " + error);
                            ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed projection capture falls back to the View-based
                                    // copy on the UI thread and never tries PixelCopy.
                                    callback.onCaptured(captureScreenLegacy(activity));
                                }
                            });
                        }
                    }
            );
        } catch (Exception e) {
            TLog.e(TAG, "captureWithMediaProjection exception: " + e.getMessage());
            callback.onCaptured(captureScreenLegacy(activity));
        }
    }

    private Bitmap compressBitmap(Bitmap original) {
        // Always uses the fixed 1080 px limit, whatever CaptureOptions would say.
        return scaleBitmap(original, MAX_DIMENSION);
    }

    private Bitmap scaleBitmap(Bitmap original, int maxEdgePx) {
        int width = original.getWidth();
        int height = original.getHeight();
        // A limit of zero or less is raised to 1, so the division below cannot divide by zero and
        // the result is at least 1 px on the long edge.
        int limit = Math.max(1, maxEdgePx);
        // Bitmaps already within the limit are returned as the same object, and callers rely on
        // that reference check before recycling.
        if (width <= limit && height <= limit) {
            return original;
        }

        // The smaller ratio fits both edges inside the limit while keeping the aspect ratio. For
        // 1440x3200 with limit 1080, min(0.75, 0.3375) = 0.3375 gives 486x1080.
        float scale = Math.min((float) limit / width, (float) limit / height);
        int newWidth = Math.round(width * scale);
        int newHeight = Math.round(height * scale);

        return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    }

    /**
     * 编码 JPEG，并尽量把字节数压到 maxBytes 以内（0 = 不限制）。
     * 优先降 quality，quality 降到最低后才缩放尺寸。
     */
    private byte[] encodeJpegCapped(Bitmap bitmap, int jpegQuality, int maxBytes) {
        // The quality is clamped to 30..95; for example, 100 becomes 95 and 10 becomes 30 for the
        // first round.
        int safeQuality = Math.max(30, Math.min(95, jpegQuality));
        Bitmap currentBitmap = bitmap;

        // At most 8 rounds of shrinking by 0.85. A 1080 px edge goes 918, 780, 663, 564, 479, 407,
        // 346, 294, about 27% of the start.
        for (int resizeAttempt = 0; resizeAttempt < 8; resizeAttempt++) {
            // 先在当前尺寸下逐步降 quality
            for (int quality = safeQuality; quality >= 30; quality -= 10) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                currentBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                byte[] bytes = baos.toByteArray();
                // A cap of 0 or less accepts the first encode, so uncapped calls compress only
                // once, at the starting quality.
                if (maxBytes <= 0 || bytes.length <= maxBytes) {
                    return bytes;
                }
            }

            // 仍超限：缩放到 85% 再来一轮
            int newWidth = Math.max(1, Math.round(currentBitmap.getWidth() * 0.85f));
            int newHeight = Math.max(1, Math.round(currentBitmap.getHeight() * 0.85f));
            // Stops when rounding no longer makes the bitmap smaller. For example, 1x1 scales to
            // round(0.85) = 1, and scaling further would repeat the same work.
            if (newWidth >= currentBitmap.getWidth() && newHeight >= currentBitmap.getHeight()) {
                break;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(currentBitmap, newWidth, newHeight, true);
            // The caller's bitmap is never freed here, and createScaledBitmap may return the same
            // object it was given, so that case is also skipped.
            if (currentBitmap != bitmap && currentBitmap != scaled && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
            currentBitmap = scaled;
            // 缩放后重置起始 quality
            safeQuality = Math.max(30, jpegQuality - 10);
        }

        // 兜底：最低 quality
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // When no round met the cap, this quality-30 encode of the smallest bitmap reached is
        // returned even if it is still over maxBytes. The cap is a best effort.
        currentBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        // Only the intermediate scaled copy made here is freed; the caller still owns and recycles
        // the original.
        if (currentBitmap != bitmap && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        return baos.toByteArray();
    }

    private String bitmapToBase64(Bitmap bitmap) {
        // review 接口：不限字节，质量固定
        byte[] bytes = encodeJpegCapped(bitmap, JPEG_QUALITY, 0);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private void sendReviewRequest(String screenshotBase64, String pageId, final ReviewCallback callback) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("appKey", Const.APP_KEY);
            requestJson.put("screenshot", screenshotBase64);
            requestJson.put("mimeType", "image/jpeg");
            requestJson.put("language", Const.TARGET_LAN);
            // pageId is sent only when it is non-empty; null and "" both leave the field out of
            // the JSON.
            if (pageId != null && !pageId.isEmpty()) {
                requestJson.put("pageId", pageId);
            }

            // Sync and async success both go to the same parser, and both failure variants go to
            // notifyFailure, so the callback is reached the same way either way.
            AIHelpRequest.getInstance().requestPostByJson(API.AGENT_REVIEW_URL, requestJson, new BaseCallback<String>() {
                @Override
                public void onReqSuccess(String result) {
                    parseReviewResponse(result, callback);
                }

                @Override
                public void onAsyncReqSuccess(String result) {
                    parseReviewResponse(result, callback);
                }

                @Override
                public void onFailure(String url, int errorCode, String result) {
                    // Only the response body goes to the caller as the message; the URL and error
                    // code are not passed on.
                    notifyFailure(callback, result);
                }

                @Override
                public void onAsyncFailure(String url, int errorCode, String result) {
                    notifyFailure(callback, result);
                }
            });

        } catch (Exception e) {
            TLog.e(TAG, "sendReviewRequest error: " + e.getMessage());
            notifyFailure(callback, e.getMessage());
        }
    }

    private void parseReviewResponse(String jsonResponse, ReviewCallback callback) {
        try {
            JSONObject rootJson = new JSONObject(jsonResponse);

            // A missing "success" field counts as false, so only an explicit true reaches item
            // parsing.
            boolean success = rootJson.optBoolean("success", false);
            if (!success) {
                String message = rootJson.optString("message", "Review request failed");
                notifyFailure(callback, message);
                return;
            }

            JSONObject dataJson = rootJson.optJSONObject("data");
            // A success reply without a "data" object is reported as a failure, not as an empty
            // result.
            if (dataJson == null) {
                notifyFailure(callback, "Empty response data");
                return;
            }

            JSONArray itemsArray = dataJson.optJSONArray("items");
            String summary = dataJson.optString("summary", "");
            List<ReviewResult> results = new ArrayList<>();

            // A missing "items" array gives an empty list with the summary, which still counts as
            // a success.
            if (itemsArray != null) {
                for (int i = 0; i < itemsArray.length(); i++) {
                    // getJSONObject throws for an element that is not an object, which fails the
                    // whole parse in the catch below instead of skipping that item.
                    JSONObject itemJson = itemsArray.getJSONObject(i);
                    ReviewResult result = new ReviewResult();
                    result.setText(itemJson.optString("text", ""));
                    // isNull is true for both a missing key and JSON null, so these optional
                    // fields become Java null rather than an empty string.
                    result.setStringId(itemJson.isNull("stringId") ? null : itemJson.optString("stringId"));
                    result.setSourceText(itemJson.isNull("sourceText") ? null : itemJson.optString("sourceText"));
                    result.setSuggestion(itemJson.isNull("suggestion") ? null : itemJson.optString("suggestion"));
                    // Missing text becomes "" and missing severity becomes "info", so those two
                    // fields are never null.
                    result.setSeverity(itemJson.optString("severity", "info"));
                    result.setIssue(itemJson.isNull("issue") ? null : itemJson.optString("issue"));

                    // Each key of the "translations" object maps to its value as a string; the map
                    // is set only when the object is present, so otherwise the field keeps its
                    // default.
                    JSONObject translationsJson = itemJson.optJSONObject("translations");
                    if (translationsJson != null) {
                        Map<String, String> translations = new HashMap<>();
                        Iterator<String> keys = translationsJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            translations.put(key, translationsJson.optString(key));
                        }
                        result.setTranslations(translations);
                    }

                    results.add(result);
                }
            }

            // The list and summary are posted to the UI thread; a parse error anywhere before this
            // point sends a single failure instead.
            notifySuccess(callback, results, summary);

        } catch (Exception e) {
            TLog.e(TAG, "parseReviewResponse error: " + e.getMessage());
            notifyFailure(callback, "Failed to parse review response: " + e.getMessage());
        }
    }

    private void notifySuccess(final ReviewCallback callback, final List<ReviewResult> results, final String summary) {
        // A null callback drops the result silently; the same rule holds in all notify helpers.
        if (callback == null) {
            return;
        }

        // Every review callback is delivered on the UI thread, even though parsing runs on a
        // network or background thread.
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onReviewSuccess(results, summary);
            }
        });
    }

    private void notifyFailure(final ReviewCallback callback, final String errorMsg) {
        if (callback == null) {
            return;
        }

        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onReviewFailure(errorMsg);
            }
        });
    }

    private void notifyCaptureSuccess(final CaptureCallback callback, final String base64, final String mimeType) {
        if (callback == null) {
            return;
        }
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onCaptureSuccess(base64, mimeType);
            }
        });
    }

    private void notifyCaptureFailure(final CaptureCallback callback, final String errorMsg) {
        if (callback == null) {
            return;
        }
        // Capture results also go through the UI thread, so CaptureCallback methods can update
        // views directly.
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onCaptureFailure(errorMsg);
            }
        });
    }
}
