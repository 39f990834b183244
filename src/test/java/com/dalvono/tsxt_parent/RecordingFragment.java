/*
 * A test screen that puts itself into MyFragmentManager's list under 99 on every resume and
 * records each refresh call in arrival order. It throws as soon as a refresh arrives off the main
 * thread, so tests can check both what the app delivered to it and on which thread.
 */
package com.dalvono.tsxt_parent;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import java.util.ArrayList;
import java.util.List;

/** A screen that registers like the app's fragments and keeps what reaches it: {taskId, args} per refresh. */
public class RecordingFragment extends MyFragmentBase implements IFragment {
	/**
	 * Entries are {taskId, args} in arrival order; tests read this list directly.
	 */
	public final List<Object[]> got = new ArrayList<Object[]>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".RecordingFragment";
		FRAG_ID = 99;
		return new View(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering again on every resume keeps this instance the one the manager delivers
		// refreshes to.
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
	}

	@Override
	public void refresh(int taskId, Object args) {
		// The AssertionError surfaces in whatever code called refresh, on that thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new AssertionError("refresh off the main thread");
		}
		got.add(new Object[] { taskId, args });
	}

	@Override
	public void onBackClick() {
	}
}
