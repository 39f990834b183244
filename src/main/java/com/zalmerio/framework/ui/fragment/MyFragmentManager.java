/*
 * A lazily created singleton maps FRAG_ID to fragment and tracks the current id. Registration sets
 * the current id, changeFragment resets it to -1 until the next registration, and name lookups
 * scan the map comparing each MyFragmentBase's TAG.
 */
package com.zalmerio.framework.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalmerio.framework.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the registered fragments by FRAG_ID and which one is current. A fragment registers itself
 * in onResume, which also makes it the current one.
 */
public class MyFragmentManager {
	private static MyFragmentManager instance = null;

	/**
	 * Insertion order is kept, so a name lookup returns the earliest registered of several
	 * matches; registering an id again replaces its fragment but keeps its place.
	 */
	private Map<Integer, Fragment> fragmentList = new LinkedHashMap<Integer, Fragment>();
	private int curFragID = -1;

	public static synchronized MyFragmentManager getInstance() {
		if (instance == null) {
			instance = new MyFragmentManager();
		}
		return instance;
	}

	public void putToFragmentList(int fragID, Fragment fragment) {
		fragmentList.put(fragID, fragment);
		curFragID = fragID;
	}

	public int getCurFragID() {
		return curFragID;
	}

	public Fragment getFragmentByFragID(int fragID) {
		return fragmentList.get(fragID);
	}

	public Fragment getFragmentByName(String name) {
		for (Fragment fragment : fragmentList.values()) {
			// Fragments that do not extend MyFragmentBase are never found by name.
			if (fragment instanceof MyFragmentBase && name.equals(((MyFragmentBase) fragment).TAG)) {
				return fragment;
			}
		}
		return null;
	}

	public void removeFragmentByName(String name) {
		Fragment fragment;
		// Each pass removes one matching entry, so every id registered with that TAG goes, not
		// only the first.
		while ((fragment = getFragmentByName(name)) != null) {
			fragmentList.values().remove(fragment);
		}
	}

	/**
	 * Shows fragment in the activity's fragment_container. mode 0 switches without animation,
	 * 1 opens (forward), 2 closes (back). The fragment becomes the current one when it registers
	 * in onResume; until then there is none (-1), so no result reaches a fragment on its way out.
	 */
	public void changeFragment(FragmentActivity activity, Fragment fragment, int mode) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		if (mode == 1) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		} else if (mode == 2) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		}
		transaction.replace(R.id.fragment_container, fragment);
		// commitAllowingStateLoss does not throw when the activity has already saved its state,
		// and the replacement happens later on the main thread rather than within this call.
		transaction.commitAllowingStateLoss();

		curFragID = -1;
	}
}
