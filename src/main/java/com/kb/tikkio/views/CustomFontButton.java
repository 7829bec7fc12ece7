/*
 * Runs the shared font setup in CustomFontTextView right after the base constructor, so the button
 * reads the same attribute and falls back to the same default.
 */
package com.kb.tikkio.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button drawn in the asset font named by its customFont attribute.
 */
public class CustomFontButton extends AppCompatButton {
    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontTextView.applyCustomFont(this, attrs);
    }
}
