package com.dalteria.myreader.ext.lock;

import android.content.Intent;

/**
 * A page that opens locked content once GestureLoginActivity reports a successful unlock.
 */
public interface IGestureSupport {

    /**
     * Called with the unlock result: extra "GesturePassword" (boolean) and "EXTRA_CSV_DATA" as sent.
     */
    void gesture(Intent intent);
}
