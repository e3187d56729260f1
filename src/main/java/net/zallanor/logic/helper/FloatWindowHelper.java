package net.zallanor.logic.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.zallanor.R;
import net.zallanor.common.Const;
import net.zallanor.init.zallaNorCore;
import net.zallanor.ui.activity.ScreenshotActivity;

/**
 * The floating screenshot entry: follows the resumed activity while shown; a click screenshots the
 * current page and opens the screenshot screen.
 */
public class FloatWindowHelper {

    private static final FloatWindowHelper INSTANCE = new FloatWindowHelper();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile String mPageId;
    private boolean mShown;
    private boolean mAutoScreenshot;
    private boolean mLifecycleRegistered;
    private TextView mEntry;
    private Activity mEntryActivity;

    public static FloatWindowHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the current page id. In auto mode a new page gets one screenshot, unless the server's
     * auto screenshot toggle is on: zallaNorCore then takes it.
     */
    public void updateScreenshotPageId(final String pageId) {
        if (TextUtils.isEmpty(pageId) || pageId.equals(mPageId)) return;
        mPageId = pageId;
        if (mShown && mAutoScreenshot && !Const.TOGGLE_AUTO_TAKE_SCREENSHOT) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zallaNorCore.getInstance().takeScreenshot(pageId, true);
                }
            }, 300);
        }
    }

    public String getScreenshotPageId() {
        return mPageId;
    }

    public void showFloatingWindow(Context context, boolean isEnableAutoScreenshot) {
        mShown = true;
        mAutoScreenshot = isEnableAutoScreenshot;
        if (!mLifecycleRegistered) {
            mLifecycleRegistered = true;
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new LifecycleTracker());
        }
        attach(zallaNorCore.getInstance().getTopActivity());
    }

    public void hideFloatingWindow() {
        mShown = false;
        detach();
    }

    private void attach(final Activity activity) {
        // The SDK's own screens get no entry.
        if (activity == null || activity.isFinishing() || activity == mEntryActivity
                || activity.getClass().getName().startsWith("net.zallanor.ui.")) return;
        detach();
        TextView entry = new TextView(activity);
        entry.setText(R.string.zallanor_screenshot_entry);
        entry.setTextColor(Color.WHITE);
        entry.setBackgroundColor(0xFF2563EB);
        int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
        entry.setPadding(padding, padding, padding, padding);
        entry.setOnClickListener(v -> PageCodeMappingHelper.getInstance().takeScreenshot(activity, mPageId, false,
                () -> activity.startActivity(new Intent(activity, ScreenshotActivity.class))));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        params.setMargins(padding * 2, padding * 2, padding * 2, padding * 2);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(entry, params);
        mEntry = entry;
        mEntryActivity = activity;
    }

    private void detach() {
        if (mEntry != null && mEntry.getParent() != null) {
            ((ViewGroup) mEntry.getParent()).removeView(mEntry);
        }
        mEntry = null;
        mEntryActivity = null;
    }

    private class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            if (mShown) attach(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == mEntryActivity) detach();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
