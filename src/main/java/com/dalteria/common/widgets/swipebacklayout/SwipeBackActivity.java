package com.dalteria.common.widgets.swipebacklayout;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// An activity whose content can be swiped away from the screen edge when enableSwipeBack() is true.
public class SwipeBackActivity extends AppCompatActivity {

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (enableSwipeBack()) {
            mSwipeBackLayout = new SwipeBackLayout(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // By now the content view is set, so it can move into the swipe layout.
        if (mSwipeBackLayout != null) {
            mSwipeBackLayout.attachToActivity(this);
        }
    }

    /** Null when enableSwipeBack() is false. */
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    public boolean enableSwipeBack() {
        return true;
    }
}
