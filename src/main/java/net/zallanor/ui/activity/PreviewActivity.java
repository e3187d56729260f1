/*
 * Shows one image full screen on black, loading the given path through Picasso; tapping anywhere
 * closes it.
 */
package net.zallanor.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import net.zallanor.base.ui.image.Picasso;

/**
 * A screenshot, full screen; a tap closes it.
 */
public class PreviewActivity extends Activity {

    private static final String EXTRA_PATH = "extra_path";

    public static void startAct(Context context, String path) {
        Intent intent = new Intent(context, PreviewActivity.class).putExtra(EXTRA_PATH, path);
        // A start from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
        // The extra is passed straight to Picasso's load; a missing extra gives null.
        Picasso.get().load(getIntent().getStringExtra(EXTRA_PATH)).into(imageView);
    }
}
