package net.zallanor.base.ui.image;

import android.content.Context;

import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * The SDK's image loader: hands on to com.squareup.picasso, and loads plain file paths as files.
 */
public class Picasso {

    private static volatile Picasso sInstance;
    private final com.squareup.picasso.Picasso mDelegate;

    private Picasso(com.squareup.picasso.Picasso delegate) {
        mDelegate = delegate;
    }

    public static Picasso get() {
        return sInstance;
    }

    public static void setSingletonInstance(Picasso picasso) {
        sInstance = picasso;
    }

    public RequestCreator load(String path) {
        if (path != null && path.startsWith(File.separator)) {
            return mDelegate.load(new File(path));
        }
        return mDelegate.load(path);
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Picasso build() {
            return new Picasso(new com.squareup.picasso.Picasso.Builder(mContext).build());
        }
    }
}
