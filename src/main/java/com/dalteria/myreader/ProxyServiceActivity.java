/*
 * Starts the service whose class name arrives in the PROXY_SERVICE extra. The started service gets
 * PROXY_SERVICE set to "true" and the forwarded PROXY_ACTION extra. The activity then finishes
 * whether or not the start succeeded.
 */
package com.dalteria.myreader;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Description  中断服务...
 */
public class ProxyServiceActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle("中断服务");
        setContentView(R.layout.activity_proxy);

        String serviceName = getIntent().getStringExtra("PROXY_SERVICE");
        try {

            // A missing extra becomes the string "null" through String.valueOf. The class lookup
            // then fails, the catch below prints the exception, and finally still closes the
            // activity.
            Class<?> cls = Class.forName(String.valueOf(serviceName));
            Intent intent = new Intent(this, cls);
            intent.putExtra("PROXY_SERVICE", "true");
            intent.putExtra("PROXY_ACTION", getIntent().getStringExtra("PROXY_ACTION"));
            startService(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }
}
