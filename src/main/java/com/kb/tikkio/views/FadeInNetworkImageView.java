/*
 * Hooks the point where the loaded bitmap is set. A non-null bitmap starts fully transparent and
 * fades to opaque over 300 ms, while a null leaves the alpha unchanged.
 */
package com.kb.tikkio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view that fades a loaded bitmap in.
 */
public class FadeInNetworkImageView extends NetworkImageView {
    private static final int FADE_IN_MILLIS = 300;

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_IN_MILLIS);
        }
    }
}
