/*
 * Extends IReceiverCallback with notifications through which a worker reports log text, errors,
 * fatal failures, progress and page titles to its implementer.
 */
package com.dalteria.myreader.api;

import com.dalteria.myreader.IReceiverCallback;

public interface EventCallback extends IReceiverCallback {

    public void onLogMessage(String msg);

    public void onError(String msg);

    public void onError(Throwable ex);

    void onFatalError(Throwable ex, String tag);

    void onProgressMessage(String msg);

    void onPageTitleAvailable(String title);

    void onProgressChanged(int msgId, int current, boolean isError);
}
