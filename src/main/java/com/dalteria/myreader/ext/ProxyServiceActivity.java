/*
 * Starts a service named by the PROXY_SERVICE extra. It forwards the PROXY_ACTION extra and sets
 * PROXY_SERVICE to "true". The activity then closes itself.
 */
package com.dalteria.myreader.ext;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.myreader.R;

public class ProxyServiceActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("中断服务");
        setContentView(R.layout.activity_proxy);

        String serviceName = getIntent().getStringExtra("PROXY_SERVICE");
        try {
            // Appending "" turns a missing extra into the string "null", so lookup fails with
            // ClassNotFoundException rather than a null argument.
            Class<?> serviceClass = Class.forName(serviceName + "");
            Intent intent = new Intent(this, serviceClass);
            intent.putExtra("PROXY_SERVICE", "true");
            intent.putExtra("PROXY_ACTION", getIntent().getStringExtra("PROXY_ACTION"));
            startService(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the class was found.
            finish();
        }
    }
}
