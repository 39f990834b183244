/*
 * Wraps a scanner activity base so it is tracked by the app's activity manager only while visible.
 * It is added on resume and removed by TAG on pause. init and refresh do nothing.
 */
package com.dalvono.tsxt_parent.activity;

import android.os.Bundle;

import com.zalmerio.framework.ui.activity.IActivity;
import com.zalmerio.framework.ui.activity.MyActivityManager;
import com.zxing.activity.CaptureActivityBase;

public class CaptureActivity extends CaptureActivityBase implements IActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // onPause removes by TAG, so TAG is set here, before the first onResume registers the
        // activity.
        TAG = ".CaptureActivity";
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyActivityManager.getInstance().putToActivityList(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyActivityManager.getInstance().removeActivityByName(TAG);
    }

    @Override
    public void init(int act, Object o) {
    }

    @Override
    public void refresh(int flag, Object o) {
    }
}
