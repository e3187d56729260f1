package net.zallanor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences.
 */
public class SpUtil {

    static final String SP_NAME = "zallanor_sp";
    private static final SpUtil INSTANCE = new SpUtil();
    private SharedPreferences mPreferences;

    public static SpUtil getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or null when there is none or init has not run
     */
    public String getString(String key) {
        return mPreferences == null || key == null ? null : mPreferences.getString(key, null);
    }

    public void putString(String key, String value) {
        if (mPreferences != null && key != null) {
            mPreferences.edit().putString(key, value).apply();
        }
    }
}
