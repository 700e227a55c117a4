/*
 * Callback that is handed the View that was clicked.
 */
package com.dalteria.myreader;

import android.view.View;

public interface IClickCallback {
    void click(View view);
}
