/*
 * Stores init options and user data in the static fields of Const and UserProfile, and reads
 * translated strings from MemoryManager. It also decides whether the user falls within a sampling
 * tag list, and can set a Const string by name.
 */
package net.zallanor.logic.repo;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import net.zallanor.common.Const;
import net.zallanor.common.UserProfile;
import net.zallanor.common.zallaNorContext;
import net.zallanor.config.UserConfig;
import net.zallanor.logic.local.MemoryManager;
import net.zallanor.utils.AppInfoUtil;
import net.zallanor.utils.LocaleUtil;
import net.zallanor.utils.TLog;

/**
 * The SDK's configuration, user and loaded strings.
 */
public class LocalRepository {

    public void saveInitConfigs(String appKey, String targetLan, boolean isAutoReplace, boolean isDebug) {
        Const.APP_KEY = appKey;
        Const.TARGET_LAN = LocaleUtil.getFormatLanguage(targetLan);
        Const.IS_AUTO_REPLACE = isAutoReplace;
        // BUILD_TYPE is kept as text: "1" for debug, "0" otherwise.
        Const.BUILD_TYPE = isDebug ? "1" : "0";
        Const.APP_VERSION = AppInfoUtil.getAppVersion(zallaNorContext.getInstance().getContext());
    }

    public String getStringById(String code) {
        return MemoryManager.getInstance().get(code);
    }

    /**
     * @param samplingTags comma-separated tags of the sampled users; empty samples every user
     * @return whether the user has one of the tags
     */
    public boolean isTagMatched(String samplingTags) {
        if (TextUtils.isEmpty(samplingTags)) return true;
        if (TextUtils.isEmpty(UserProfile.USER_TAGS)) return false;
        // Spaces are stripped from both lists and matching uses equals, so it is exact and
        // case-sensitive. Example: "vip, beta" against user tags "beta" gives true.
        List<String> sampled = Arrays.asList(samplingTags.replace(" ", "").split(","));
        for (String tag : UserProfile.USER_TAGS.replace(" ", "").split(",")) {
            if (sampled.contains(tag)) return true;
        }
        return false;
    }

    /**
     * Sets a String field of Const by its name, e.g. "Const.TARGET_LAN".
     */
    public void updateConst(String constName, String value) {
        try {
            // Everything up to the first dot is cut: "Const.TARGET_LAN" becomes "TARGET_LAN", and
            // a name with no dot is used whole. The field must be public and static, and must
            // accept a String, or the exception is only logged.
            Const.class.getField(constName.substring(constName.indexOf('.') + 1)).set(null, value);
        } catch (Exception e) {
            TLog.e("LocalRepository", "updateConst failed for " + constName + ": " + e);
        }
    }

    public void updateUserInfo(UserConfig config) {
        UserProfile.USER_ID = config.getUserId();
        UserProfile.USER_TAGS = config.getUserTags();
    }
}
