// Stand-in for the EZVIZ SDK's account API: the stand-in cloud has no EZVIZ account, so a request for its login page is only logged.
package com.videogo.openapi;

import android.util.Log;

public class EzvizAPI {
	private static final EzvizAPI INSTANCE = new EzvizAPI();

	public static EzvizAPI getInstance() {
		return INSTANCE;
	}

	public void gotoLoginPage() {
		Log.w("EzvizAPI", "gotoLoginPage: the stand-in camera cloud needs no EZVIZ login");
	}
}
