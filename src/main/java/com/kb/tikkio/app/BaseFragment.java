package com.kb.tikkio.app;

import android.support.v4.app.Fragment;

/**
 * Base fragment class for tikkio application
 *
 */
public class BaseFragment extends Fragment {
}
