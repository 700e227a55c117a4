/*
 * Preference screen whose onCreate only forwards to PreferenceActivity, so it adds no preferences
 * itself.
 */
package com.dalteria.myreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MyReaderPreferenceActivity  extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
