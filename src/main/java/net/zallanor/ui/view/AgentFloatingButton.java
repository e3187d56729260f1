/*
 * Draws a 56dp round button with a drop shadow, a diagonal grey gradient, a faint white ring and a
 * sparkle icon. It pins the button to an activity's bottom-right corner by wrapping it in a
 * full-size FrameLayout added to the window's decor view. attachTo first calls detach, so repeated
 * attaches never leave two copies, and detach removes both the button and its wrapper. The
 * activity is held only weakly, and isAttachedTo checks it by identity. A press shrinks the
 * drawing to 0.9 with an overshoot; release restores it and fires the callback only if the finger
 * is still inside the view.
 */
package net.zallanor.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * 微信式小浮窗按钮（右下角固定位置，可点击）
 */
public class AgentFloatingButton extends View {
    /** 点击回调接口 */
    public interface OnClickCallback {
        void onClick();
    }

    // 颜色定义
    private static final int COLOR_GRAY_800 = 0xFF1F2937;
    private static final int COLOR_GRAY_900 = 0xFF111827;
    private static final int COLOR_RING = 0x1AFFFFFF;

    // 绘制资源
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 状态值
    private float scaleFactor = 1f;
    /**
     * The same value is used for the layout params and in onMeasure, so the view is always this
     * square size whatever spec the parent gives.
     */
    private int sizePx = dp(56);
    private OnClickCallback callback;
    private FrameLayout container;
    private WeakReference<Activity> attachedActivity;

    public AgentFloatingButton(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // 初始化画笔
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(1));
        ringPaint.setColor(COLOR_RING);

        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(dp(1.8f));
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);
        iconPaint.setColor(Color.WHITE);

        shadowPaint.setColor(0x40000000);
    }

    /** 设置点击回调 */
    public void setOnClickCallback(OnClickCallback callback) {
        this.callback = callback;
    }

    /** 附着到Activity（固定右下角） */
    public void attachTo(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        detach(); // 防止重复添加
        attachedActivity = new WeakReference<>(activity);
        // The wrapper fills the decor view, so the bottom-end gravity and the 20dp/24dp margins
        // place the button relative to the whole window.
        container = new FrameLayout(activity);

        // 设置按钮布局
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(sizePx, sizePx);
        btnParams.gravity = Gravity.BOTTOM | Gravity.END; // 右下角定位
        btnParams.rightMargin = dp(20); // 右侧间距20dp
        btnParams.bottomMargin = dp(24); // 底部间距24dp
        container.addView(this, btnParams);

        // 添加到Window装饰视图
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        decorView.addView(container, containerParams);

        // 淡入动画
        setAlpha(0f);
        animate().alpha(1f).setDuration(200).start();
    }

    /** 从Activity分离 */
    public void detach() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // The wrapper has to be removed on its own; removing only the button would leave an empty
        // full-window FrameLayout on the decor view.
        if (container != null && container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        container = null;
        attachedActivity = null;
    }

    /** 是否已附加到指定Activity */
    public boolean isAttachedTo(Activity activity) {
        // Returns false after detach, and also once the activity has been garbage-collected,
        // because get() then yields null.
        return attachedActivity != null && attachedActivity.get() == activity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(sizePx, sizePx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example at density 2: the view is 112px, so cx is 56 and r is 56 - 4 = 52. The shadow
        // circle, drawn dp(2) lower, shows just below the fill.
        float r = Math.min(cx, cy) - dp(2); // 预留阴影空间

        canvas.save();
        // 点击缩放动画
        canvas.scale(scaleFactor, scaleFactor, cx, cy);

        // 绘制阴影
        canvas.drawCircle(cx, cy + dp(2), r, shadowPaint);

        // 绘制渐变背景
        bgPaint.setShader(new LinearGradient(
                0, 0, getWidth(), getHeight(), COLOR_GRAY_800, COLOR_GRAY_900, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, bgPaint);

        // 绘制半透明白色描边
        canvas.drawCircle(cx, cy, r - dp(0.5f), ringPaint);

        // 绘制Sparkles图标
        drawSparklesIcon(canvas, cx, cy, r * 0.42f);

        canvas.restore();
    }

    /** 绘制星星+闪亮图标 */
    private void drawSparklesIcon(Canvas canvas, float cx, float cy, float scale) {
        // The star's tips sit at 7·s, so s = scale/7 puts them exactly scale px from the centre;
        // for scale 21.84, s is 3.12. The inner corners at 1.5·s give the star its narrow waist.
        float s = scale / 7f;

        // 1. 主符号：四角星
        Path mainStar = new Path();
        mainStar.moveTo(cx, cy - 7 * s);
        mainStar.lineTo(cx + 1.5f * s, cy - 1.5f * s);
        mainStar.lineTo(cx + 7 * s, cy);
        mainStar.lineTo(cx + 1.5f * s, cy + 1.5f * s);
        mainStar.lineTo(cx, cy + 7 * s);
        mainStar.lineTo(cx - 1.5f * s, cy + 1.5f * s);
        mainStar.lineTo(cx - 7 * s, cy);
        mainStar.lineTo(cx - 1.5f * s, cy - 1.5f * s);
        mainStar.close();

        canvas.drawPath(mainStar, iconPaint);

        // 2. 点缀：右下方的小星
        float sx = cx + 5.5f * s;
        float sy = cy + 5.0f * s;
        float ss = 2.0f * s;

        Path smallStar = new Path();
        smallStar.moveTo(sx, sy - ss);
        smallStar.lineTo(sx + ss * 0.25f, sy - ss * 0.25f);
        smallStar.lineTo(sx + ss, sy);
        smallStar.lineTo(sx + ss * 0.25f, sy + ss * 0.25f);
        smallStar.lineTo(sx, sy + ss);
        smallStar.lineTo(sx - ss * 0.25f, sy + ss * 0.25f);
        smallStar.lineTo(sx - ss, sy);
        smallStar.lineTo(sx - ss * 0.25f, sy - ss * 0.25f);
        smallStar.close();

        canvas.drawPath(smallStar, iconPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down is what lets this view receive the matching up or cancel
                // events.
                animateScale(0.9f);
                return true;
            case MotionEvent.ACTION_UP:
                animateScale(1f);
                // A release outside the view, such as after sliding the finger off, only restores
                // the scale. Bounds are in local coordinates and include the edges, and they
                // ignore the drawn scale.
                if (isPointInside(event.getX(), event.getY()) && callback != null) {
                    callback.onClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                animateScale(1f);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** 判断点击点是否在按钮内 */
    private boolean isPointInside(float x, float y) {
        return x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight();
    }

    /** 缩放动画 */
    private void animateScale(float target) {
        // Each animation starts from the current scaleFactor, so a quick release during the shrink
        // continues from the present size. The overshoot briefly pushes past the target.
        ValueAnimator anim = ValueAnimator.ofFloat(scaleFactor, target);
        anim.setDuration(150);
        anim.setInterpolator(new OvershootInterpolator(2f));
        anim.addUpdateListener(animation -> {
            scaleFactor = (float) animation.getAnimatedValue();
            invalidate();
        });
        anim.start();
    }

    /** dp转px */
    private int dp(float val) {
        // applyDimension returns a float and the cast truncates it; for example, 1.8dp at density
        // 2.625 is 4.725, which becomes 4px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                val,
                getContext().getResources().getDisplayMetrics()
        );
    }
}
