// Stand-in for the EZVIZ SDK's network check: the app's own check (is a network connected).
package com.videogo.util;

import android.content.Context;

import com.zalmerio.framework.net.MyNetHelper;

public class ConnectionDetector {
	public static boolean isNetworkAvailable(Context context) {
		return MyNetHelper.isNetworkAvailable(context);
	}
}
