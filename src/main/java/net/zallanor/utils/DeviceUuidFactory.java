/*
 * Returns a random UUID for this app install. The first call creates it and saves it in the SDK's
 * preferences file, and later calls read it back.
 */
package net.zallanor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id per app install, kept in the SDK's preferences.
 */
public class DeviceUuidFactory {

    private static final String KEY_DEVICE_ID = "zallanor_device_id";

    /**
     * Synchronized so two first calls cannot each create and save a different id. A null context
     * returns an empty string and stores nothing.
     */
    public static synchronized String id(Context context) {
        if (context == null) return "";
        SharedPreferences sp = context.getSharedPreferences(SpUtil.SP_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
