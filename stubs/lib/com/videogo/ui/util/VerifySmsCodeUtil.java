// Stand-in for the EZVIZ demo's SMS-code / dynamic-password dialog: the stand-in cloud asks for no code, so the check passes at once.
package com.videogo.ui.util;

import android.content.Context;

public class VerifySmsCodeUtil {
	public interface OnVerifyListener {
		/** type: 1 SMS code, 2 dynamic password; result 0 = verified. */
		void onVerify(int type, int result);
	}

	public static void openSmsVerifyDialog(int type, Context context, OnVerifyListener listener) {
		listener.onVerify(type, 0);
	}
}
