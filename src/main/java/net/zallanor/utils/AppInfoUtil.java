package net.zallanor.utils;

import android.content.Context;

public class AppInfoUtil {

    /**
     * @return the host app's versionName, or "" when it has none
     */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (Exception e) {
            return "";
        }
    }
}
