package com.dalteria.myreader.ext.lock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteria.myreader.R;

/**
 * Sets the gesture password: a pattern of at least 4 dots, drawn twice the same, is stored in
 * ACache under "GesturePassword".
 */
public class CreateGestureActivity extends Activity {

    private static final int MIN_DOTS = 4;

    private TextView tipView;
    private GestureLockView lockView;
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_lock);
        setTitle("设置手势密码");
        setResult(RESULT_CANCELED);

        tipView = (TextView) findViewById(R.id.gesture_tip);
        lockView = (GestureLockView) findViewById(R.id.gesture_lock_view);
        tipView.setText("请绘制解锁图案，至少连接4个点");

        lockView.setOnPatternListener(new GestureLockView.OnPatternListener() {
            @Override
            public void onPatternDetected(String pattern) {
                if (firstPattern == null) {
                    if (pattern.length() < MIN_DOTS) {
                        refuse("至少连接4个点，请重新绘制");
                        return;
                    }
                    firstPattern = pattern;
                    tipView.setText("请再次绘制解锁图案");
                    lockView.clearPattern();
                } else if (firstPattern.equals(pattern)) {
                    ACache.get(CreateGestureActivity.this).put(GestureLoginActivity.KEY_GESTURE_PASSWORD, GestureLockView.toPassword(pattern));
                    Toast.makeText(CreateGestureActivity.this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    firstPattern = null;
                    refuse("与上次绘制不一致，请重新绘制");
                }
            }
        });
    }

    private void refuse(String tip) {
        tipView.setText(tip);
        lockView.setError(true);
        lockView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lockView.clearPattern();
            }
        }, 800);
    }
}
