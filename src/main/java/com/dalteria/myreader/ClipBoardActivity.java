/*
 * Activity that only runs the base onCreate, with no layout and no intent handling.
 */
package com.dalteria.myreader;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ClipBoardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
