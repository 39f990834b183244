/*
 * The defaults mark an unset fragment: FRAG_ID -1 matches MyFragmentManager's no-current value,
 * and TAG is compared in name lookups.
 */
package com.zalmerio.framework.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. Subclasses set TAG (the name MyFragmentManager finds them by) and
 * FRAG_ID (the id results are routed by) in onCreateView.
 */
public class MyFragmentBase extends Fragment {
	protected String TAG = ".MyFragmentBase";
	protected int FRAG_ID = -1;
}
