/*
 * Base dialog that applies the app's dialog theme and sets the application name as its title when
 * constructed.
 */
package com.kb.tikkio.app;

import android.app.Dialog;
import android.content.Context;

import com.kb.tikkio.R;
import com.kb.tikkio.util.Strings;

/**
 * Base dialog class for tikkio application
 *
 */
public class AppDialog extends Dialog {

    public AppDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);
        this.setTitle(Strings.getString(R.string.app_name));
    }
}
