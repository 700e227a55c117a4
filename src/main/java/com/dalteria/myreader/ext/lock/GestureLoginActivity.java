package com.dalteria.myreader.ext.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalteria.myreader.R;

/**
 * Unlocks a private folder: the right pattern returns RESULT_OK with "GesturePassword"=true and the
 * "EXTRA_CSV_DATA" it was started with; a wrong one is refused and may be drawn again.
 */
public class GestureLoginActivity extends Activity {

    public static final String KEY_GESTURE_PASSWORD = "GesturePassword";

    private TextView tipView;
    private GestureLockView lockView;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_lock);
        setTitle("解锁私密文件夹");
        setResult(RESULT_CANCELED);

        password = ACache.get(this).getAsString(KEY_GESTURE_PASSWORD);
        tipView = (TextView) findViewById(R.id.gesture_tip);
        lockView = (GestureLockView) findViewById(R.id.gesture_lock_view);
        tipView.setText("请绘制解锁图案");

        lockView.setOnPatternListener(new GestureLockView.OnPatternListener() {
            @Override
            public void onPatternDetected(String pattern) {
                if (password != null && password.equals(GestureLockView.toPassword(pattern))) {
                    Intent data = new Intent();
                    data.putExtra(KEY_GESTURE_PASSWORD, true);
                    data.putExtra("EXTRA_CSV_DATA", getIntent().getStringExtra("EXTRA_CSV_DATA"));
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    tipView.setText("图案错误，请重新绘制");
                    lockView.setError(true);
                    lockView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lockView.clearPattern();
                        }
                    }, 800);
                }
            }
        });
    }
}
