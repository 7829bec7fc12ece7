/*
 * Base activity that, on creation, reads the current theme id from DimenUtils into a public field
 * that subclasses can check.
 */
package com.kb.tikkio.app;

import android.os.Bundle;

import com.kb.tikkio.util.DimenUtils;

/**
 * Base activity class for tikkio application
 *
 */
public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    public int themeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeId = DimenUtils.getThemeId();
    }
}
