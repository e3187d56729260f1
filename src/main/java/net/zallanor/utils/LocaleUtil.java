package net.zallanor.utils;

import java.util.Locale;

public class LocaleUtil {

    /**
     * The language code as the server names it: trimmed, lower case, "-" between its parts,
     * e.g. "zh_CN" gives "zh-cn" and " FR " gives "fr".
     */
    public static String getFormatLanguage(String language) {
        if (language == null) return null;
        return language.trim().replace('_', '-').toLowerCase(Locale.US);
    }
}
