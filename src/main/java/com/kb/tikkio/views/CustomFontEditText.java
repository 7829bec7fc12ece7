/*
 * Runs the shared font setup in CustomFontTextView right after the base constructor, so the field
 * reads the same attribute and falls back to the same default font.
 */
package com.kb.tikkio.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Text field drawn in the asset font named by its customFont attribute.
 */
public class CustomFontEditText extends AppCompatEditText {
    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontTextView.applyCustomFont(this, attrs);
    }
}
