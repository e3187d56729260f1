package net.zallanor.common;

import android.content.Context;

/**
 * Holds the application context that init was given.
 */
public class zallaNorContext {

    private static final zallaNorContext INSTANCE = new zallaNorContext();
    private Context mContext;

    public static zallaNorContext getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
