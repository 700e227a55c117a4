/*
 * Swipe-back base activity that turns on left-edge swiping and adds vibration feedback. It
 * vibrates when the edge is touched and when the swipe crosses its threshold. Vibration happens
 * only if requestVibrate returns true, and it returns false here, so a subclass must override it
 * to opt in. Subclasses must call initSwipeBackLayout themselves for any of this to take effect.
 */
package com.dalteria.myreader;

import android.app.Service;
import android.os.Vibrator;

import com.dalteria.common.widgets.swipebacklayout.SwipeBackActivity;
import com.dalteria.common.widgets.swipebacklayout.SwipeBackLayout;

public class MySwipeBackActivity extends SwipeBackActivity {
    private SwipeBackLayout mSwipeBackLayout;

    private static final int VIBRATE_DURATION = 20;

    protected void initSwipeBackLayout() {
        mSwipeBackLayout = getSwipeBackLayout();
        if (mSwipeBackLayout != null) {
            // left edge
            mSwipeBackLayout.setEdgeTrackingEnabled(1);

            //增加滑动监听  加振动
            mSwipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener() {
                @Override
                public void onScrollStateChange(int state, float scrollPercent) {
                }

                @Override
                public void onEdgeTouch(int edgeFlag) {
                    vibrate(VIBRATE_DURATION);
                }

                @Override
                public void onScrollOverThreshold() {
                    vibrate(VIBRATE_DURATION);
                }
            });
        }
    }

    private void vibrate(long duration) {
        if (requestVibrate()) {
            Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            // Uses the pattern {0, duration}: no delay, then 20 ms of vibration. The -1 argument
            // means the pattern does not repeat.
            vibrator.vibrate(new long[]{0, duration}, -1);
        }
    }

    public boolean requestWindowFeatureExt(int windows) {
        return false;
    }

    public boolean requestVibrate() {
        return false;
    }


    @Override
    public boolean enableSwipeBack() {
        return true;
    }
}
