// Stand-in for the EZVIZ SDK's helpers: the error text shown when live view fails.
package com.videogo.util;

import android.content.Context;

public class Utils {
	/** The text of resId, followed by " (code)" when code is not 0. */
	public static String getErrorTip(Context context, int resId, int code) {
		String tip = context.getString(resId);
		return code != 0 ? tip + " (" + code + ")" : tip;
	}
}
