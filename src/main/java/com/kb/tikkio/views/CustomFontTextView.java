/*
 * Sets each view's typeface from a layout attribute through one static helper, which the button
 * and text field classes also call from their constructors. The helper reads the attribute string,
 * gives the typed array back, and then loads the typeface through FontUtils.
 */
package com.kb.tikkio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.kb.tikkio.R;
import com.kb.tikkio.util.FontUtils;

/**
 * Text view drawn in the asset font named by its customFont attribute.
 */
public class CustomFontTextView extends AppCompatTextView {
    /**
     * Asset used when the layout names no font.
     */
    static final String DEFAULT_FONT = "fonts/Tikkio-Regular.ttf";

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the base constructor, so the font set here replaces any typeface the base
        // applied from the layout.
        applyCustomFont(this, attrs);
    }

    /**
     * A null typeface keeps the custom family, so setTypeface(null, Typeface.BOLD) gives the
     * custom font in bold instead of the system's bold font.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf == null ? getTypeface() : tf, style);
    }

    /**
     * Set the typeface named by the customFont attribute, or the default font when none is given.
     *
     * @param view  view to set the typeface on
     * @param attrs the view's layout attributes
     */
    static void applyCustomFont(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.CustomFont);
        String font = a.getString(R.styleable.CustomFont_customFont);
        // The string is already copied out before the recycle, and the array must not be read
        // after it.
        a.recycle();
        view.setTypeface(FontUtils.loadTypeface(font != null ? font : DEFAULT_FONT));
    }
}
