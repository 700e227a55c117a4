package com.dalteria.myreader.func.adskip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service of the ad-skip feature that the app stops with its other services on exit
 * (MyReaderAppcation.forceStopPackage); nothing in the app starts or binds it.
 */
public class ExecuteIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
