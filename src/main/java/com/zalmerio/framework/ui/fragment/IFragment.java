/*
 * Contract the hosting activity uses to pass task results and back presses to fragments.
 */
package com.zalmerio.framework.ui.fragment;

/**
 * Implemented by the fragments the activity forwards to: task results arrive through refresh,
 * the back key through onBackClick.
 */
public interface IFragment {
	void refresh(int taskId, Object args);

	void onBackClick();
}
