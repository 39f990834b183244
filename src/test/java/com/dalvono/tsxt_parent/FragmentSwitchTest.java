/*
 * Checks screen switching through the app's fragment manager: tapping the school tab must make a
 * resumed FaXianFragment current and remove the home fragment and its grid. A back key press must
 * then return to the home fragment ID, take the school screen away and leave the activity running.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.ixvalia.common.ui.FaXianFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import org.junit.Test;

/** MyFragmentManager.changeFragment makes the new screen current; the back key goes to its onBackClick. */
public class FragmentSwitchTest extends AppTestBase {
	@Test
	public void tabOpensScreenAndBackKeyReturnsHome() {
		MainActivity main = loginToHome();
		MyFragmentManager fm = MyFragmentManager.getInstance();
		main.findViewById(R.id.btn_school).performClick();
		// The new screen counts as current only once the fragment registered under the current ID
		// is a FaXianFragment.
		idleUntil(() -> fm.getFragmentByFragID(fm.getCurFragID()) instanceof FaXianFragment, 5000);
		Fragment faxian = fm.getFragmentByFragID(fm.getCurFragID());
		assertTrue(faxian.isResumed());
		assertNull(fm.getFragmentByName(".MainFragment"));
		assertNull(main.findViewById(R.id.gridView));

		// Down then up is dispatched, as the system delivers a full key press.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idleUntil(() -> fm.getCurFragID() == TSXT_Define.FRAGID_MAIN, 5000);
		assertNotNull(main.findViewById(R.id.gridView));
		// The school screen is removed rather than kept underneath, and back did not finish the
		// activity.
		assertFalse(faxian.isAdded());
		assertFalse(main.isFinishing());
	}
}
