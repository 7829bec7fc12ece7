/*
 * Sets the password transformation once in the constructor, so only the drawn text is masked while
 * the stored text keeps the typed digits.
 */
package com.kb.tikkio.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

/**
 * PIN field filled by the on-screen keypad. The digits are shown masked; getText() gives them in
 * clear.
 */
public class PinInputView extends AppCompatTextView {
    public PinInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
