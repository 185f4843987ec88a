package com.dalderel.app.ui.fragment;

import android.app.Fragment;

/**
 * Base of the fragments that play video.
 */
public abstract class BaseVideoFragment extends Fragment {
}
