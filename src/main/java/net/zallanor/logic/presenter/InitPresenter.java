/*
 * Front presenter for SDK initialization, string lookup, language and user settings, screenshots
 * and the floating window, handing most of the work to mRepo and helper singletons. The
 * constructor saves the init configs and rolls one sampling number. getStringById then resolves a
 * code, fills its {n} placeholders and, on Lollipop and later, feeds the page mapping, exposure
 * counting and screenshot sampling. The sampling decision is made on the first getStringById call
 * on Lollipop or later and then holds for the life of the presenter.
 */
package net.zallanor.logic.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zallanor.base.mvp.AbsPresenter;
import net.zallanor.base.mvp.IView;
import net.zallanor.common.Const;
import net.zallanor.config.UserConfig;
import net.zallanor.logic.callback.OnTranslationPreparedListener;
import net.zallanor.logic.exposure.ExposureCounter;
import net.zallanor.logic.exposure.MissingStringCounter;
import net.zallanor.logic.helper.FloatWindowHelper;
import net.zallanor.logic.helper.InitHelper;
import net.zallanor.logic.helper.PageCodeMappingHelper;
import net.zallanor.logic.local.MemoryManager;
import net.zallanor.logic.repo.LocalRepository;
import net.zallanor.logic.screenshot.ScreenshotSampler;
import net.zallanor.utils.LocaleUtil;
import net.zallanor.utils.SyncHelper;
import net.zallanor.utils.TLog;

public class InitPresenter extends AbsPresenter<IView, LocalRepository> {

    /**
     * Function：保存初始化配置，并生成本次会话的采样随机数
     */
    public InitPresenter(Context context, String appKey, String targetLan, boolean isAutoReplace, boolean isDebug) {
        super(context);
        mRepo.saveInitConfigs(appKey, targetLan, isAutoReplace, isDebug);

        // Rolls a number from 0 to 9999, later compared with Const.SAMPLING_RATE_VALUE.
        mSampleRandomCount = new Random().nextInt(10000);
    }

    // 采样决定（配置 + tag 命中）在 Presenter 生命周期内只算一次。
    private boolean mSamplingDecided = false;
    /**
     * Fixed at construction, so the one sampling decision uses this single roll.
     */
    private int mSampleRandomCount;

    public void setLoadingListener(OnTranslationPreparedListener listener) {
        if (listener != null) {
            // A null listener is ignored, so nothing is passed to InitHelper.
            InitHelper.setUserListener(listener);
        }
    }

    public void requestInit() {
        InitHelper.runInitRelatedTask();
        //内部请求
        SyncHelper.syncInfoToServerWhenInit();
    }

    public String getStringInternal(String code) {
        // A plain lookup, without the placeholder filling, missing-string counting or tracking
        // that getStringById does.
        return mRepo.getStringById(code);
    }

    /**
     * Function： 根据 code 拿到语言包中映射的字符串，并用 content 替换其中的 {n} 占位符
     *
     * @param code
     * @return
     */
    public String getStringById(String pageId, String code, String[] content) {
        String result = mRepo.getStringById(code);
        // An empty or missing value is recorded, and the lookup still goes on with that result.
        if (TextUtils.isEmpty(result)) {
            // 捕获到丢失文案，记录 code
            MissingStringCounter.getInstance().record(code);
        }
        try {
            if (content != null) {
                // Example: "Hi {0}, {2}" with content {"Ann"} gives "Hi Ann, {2}". An index that
                // is out of range or points at null stays as written.
                Pattern p = Pattern.compile("\\{(\\d+)\\}");
                Matcher matcher = p.matcher(result);
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    int index = Integer.parseInt(matcher.group(1));
                    String replacement;
                    if (index >= 0 && index < content.length && content[index] != null) {
                        replacement = content[index];
                    } else {
                        replacement = matcher.group();
                    }
                    // quoteReplacement makes "$" and "\" in the content literal text rather than
                    // group references.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                }
                matcher.appendTail(sb);
                result = sb.toString();
            }
        } catch (Exception e) {
            // If filling fails, result keeps the value the repository returned.
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FloatWindowHelper.getInstance().updateScreenshotPageId(pageId);
            //code -> page 的映射打点：每条文案都会经过此处
            PageCodeMappingHelper.getInstance().logCode2Page(pageId, code);
            // 曝光采样：首次调用时一次性判定本次会话是否采样（配置 toggle/rate + tag 命中）。
            if (!mSamplingDecided) {
                mSamplingDecided = true;
                // Example: with a rate of 500, rolls from 0 to 500 pass, which is 501 of the 10000
                // possible values, and the tags must also match.
                boolean sampled = Const.TOGGLE_ENABLE_SAMPLING
                        && mSampleRandomCount <= Const.SAMPLING_RATE_VALUE
                        && mRepo.isTagMatched(Const.SAMPLING_TAGS);
                ExposureCounter.getInstance().setSampled(sampled);
                TLog.e("ExposureDebug", "init sampled=" + sampled
                        + " toggle=" + Const.TOGGLE_ENABLE_SAMPLING
                        + " rate=" + Const.SAMPLING_RATE_VALUE
                        + " roll=" + mSampleRandomCount);
            }
            //曝光打点：每条文案进来记录一次
            ExposureCounter.getInstance().record(code);
            //采样截图打点：记录 code
            ScreenshotSampler.getInstance().recordCode(code);
        }

        //格式为"code:value"
        TLog.e("zallaNor", String.format("code:%s, value:%s", code, result));

        return result;
    }


    public void updateLanguage(String lan) {
        // Clears the cache before the language changes, so nothing from the previous language is
        // left when translations are prepared again.
        MemoryManager.getInstance().clear();
        mRepo.updateConst("Const.TARGET_LAN", LocaleUtil.getFormatLanguage(lan));
        InitHelper.prepareGlobalTranslation();
    }


    public void updateUserInfo(UserConfig config) {
        if (config == null) {
            // A null config is replaced with a default-built one, so the repository always
            // receives a config.
            config = new UserConfig.Builder().build();
        }
        mRepo.updateUserInfo(config);
    }

    /**
     * 对当前页面截图，并关联到 pageId
     *
     * @param activity
     * @param pageId
     * @param isAuto
     */
    public void takeScreenshot(Activity activity, String pageId, boolean isAuto) {
        // Does nothing below Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PageCodeMappingHelper.getInstance().takeScreenshot(activity, pageId, isAuto);
        }
    }

    /**
     * 显示『zallaNor』浮窗入口；参数 isEnableAutoScreenshot 控制是否开启自动截屏
     */
    public void showFloatingWindow(boolean isEnableAutoScreenshot) {
        // Uses the context given to the constructor.
        FloatWindowHelper.getInstance().showFloatingWindow(mContext, isEnableAutoScreenshot);
    }

    /**
     * 隐藏浮窗入口
     */
    public void hideFloatingWindow() {
        FloatWindowHelper.getInstance().hideFloatingWindow();
    }

}
