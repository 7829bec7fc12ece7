/*
 * Overrides measuring so the view takes exactly the size in each measure spec. This skips
 * VideoView's aspect-ratio sizing, so a video whose shape differs from the view's is stretched to
 * fit.
 */
package com.kb.tikkio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view used as a background: it fills the space its parent gives it, whatever the video's
 * aspect ratio.
 */
public class BackgroundVideoView extends VideoView {
    public BackgroundVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
}
