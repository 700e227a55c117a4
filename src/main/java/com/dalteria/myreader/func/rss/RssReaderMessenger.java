/*
 * Wraps a bound service's IBinder in a Messenger, so RssReaderActivity can post Message objects to
 * the service through send.
 */
package com.dalteria.myreader.func.rss;

import android.content.Context;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class RssReaderMessenger {
    // 用来向服务端发送消息
    private Messenger mServiceMessenger;

    public RssReaderMessenger(Context context,IBinder binder){
        mServiceMessenger = new Messenger(binder);
    }

    /**
     * 向服务端发送消息
     */
    public void send(Message msg) throws RemoteException {
        // RemoteException reaches the caller, which in RssReaderActivity prints it.
        mServiceMessenger.send(msg);
    }
}
