/*
 * Runs two update checks, an UpdateApkTask and an UpdatePrefTask, when started with ACTION_START,
 * and relays their results to a bound client. A start that arrives while a run is flagged ends
 * that run instead of starting another. isRunning marks a run and is cleared by stopService or by
 * whichever task finishes second. Results go out as codes 102 and 103 through the service's own
 * messenger to a HandlerThread, which forwards them to the last client registered with code 17.
 */
package com.dalteria.myreader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.dalteria.myreader.app.update.UpdateApkTask;
import com.dalteria.myreader.app.update.UpdatePrefTask;
import com.dalteria.myreader.app.update.Version_Apk;
import com.dalteria.myreader.core.NotificationTools_Github;
import com.dalteria.myreader.preference.PreferenceHost;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateService extends Service {
	private final String TAG = UpdateService.class.getSimpleName();
	private AtomicBoolean isRunning = new AtomicBoolean(false);
	protected ThreadPoolExecutor executor;
	protected SharedPreferences sharedPreferences;
	protected NotificationTools_Github notificationTools;
	private Handler _mServiceHandler;
	/**回调消息对象**/
	private Messenger mActivityMessenger;
	private Messenger mServiceMessenger;
	/****************************************************************************************/
	public static final String ACTION_START = "com.dalteria.myreader.services.Action.start";
	/**
	 * Thread that calls startTask; the next ACTION_START interrupts it.
	 */
	private Thread workingThread;
	
	@Override
	public void onCreate() {
		executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
			new LinkedBlockingDeque<Runnable>());
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		notificationTools = new NotificationTools_Github(this);
		
		// Own looper for forwarding; onDestroy quits it.
		HandlerThread	ht = new HandlerThread("UpdateService");
		ht.start();
		this._mServiceHandler = new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Same handshake as the feed service: the latest replyTo of code 17 is kept, and
				// the code-18 reply carries arg1 + arg2.
				if(msg.what == 17){
					if(msg.replyTo!=null){
						mActivityMessenger = msg.replyTo;
					}
					Message _rMsg = this.obtainMessage();
					_rMsg.what = 18;
					_rMsg.arg1 = msg.arg1 + msg.arg2;
					try {
						mActivityMessenger.send(_rMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}else{
					try {
						Message msg2 = Message.obtain(msg);
						if(null!= mActivityMessenger)
						mActivityMessenger.send(msg2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// onBind returns this messenger's binder, and obtainMessage sends through it as well.
		this.mServiceMessenger = new Messenger(_mServiceHandler);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Either extra holding the string "true" stops the service, whatever the action.
		String cancelled = intent.getStringExtra("USER_CANCELLED");
		String cancelled_all = intent.getStringExtra("USER_CANCELLED_ALL");
		if (("true".equals(cancelled)) || ("true".equals(cancelled_all))) {
			executor.getQueue().clear();
			executor.shutdownNow();
			stopService();
			return START_NOT_STICKY;
		}
		
		// Only ACTION_START does work; any other intent returns without effect.
		String action = intent.getAction();
		if(ACTION_START.equals(action)){
			//先kill掉旧的线程
			if(workingThread!=null)workingThread.interrupt();
			if(updateApkTask!=null)updateApkTask.cancel(true);
			if(updatePrefTask!=null)updatePrefTask.cancel(true);
			
			// A second start while flagged stops the service and clears the flag instead of
			// running again.
			if(isRunning.get()){
				executor.getQueue().clear();
				executor.shutdownNow();
				stopService();
				isRunning.set(false);
				return START_NOT_STICKY;
			}
			// stopService clears this flag, and so does the end of both tasks.
			isRunning.set(true);
			// startTask runs on its own thread, and the two tasks do their background work on
			// AsyncTask's executor.
			workingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					startTask("","");
				}
			});
			workingThread.start();
		}
		return START_NOT_STICKY;
	}
	
	private UpdateApkTask updateApkTask;
	private UpdatePrefTask updatePrefTask;
	/**
	 * 启动任务
	 * @param schedule
	 * @param url
	 * @return
	 */
	public boolean startTask(final String schedule,String url){
		// The result object goes to the client in obj under code 102.
		updateApkTask = new UpdateApkTask(getContext()){
			@Override
			protected void onPostExecute(Version_Apk result) {
				obtainMessage(result,102);
				// The run ends with the later of the two tasks.
				if (updatePrefTask != null && updatePrefTask.getStatus() == Status.FINISHED) isRunning.set(false);
			}
		};
		// Both tasks use execute(), which runs them on AsyncTask's serial executor, so the pref
		// task's background work starts after the apk task's.
		updateApkTask.execute();
		updatePrefTask = new UpdatePrefTask(getContext()){
			@Override
			protected void onPostExecute(PreferenceHost[] result) {
				try{
					super.onPostExecute(result);
					// Code 103 carries the number of preferences returned; a null result throws,
					// and the empty catch skips the message, but the flag check below still runs.
					obtainMessage("\ufffd\ufffd\ufffd\u00b3\u0279\ufffd("+result.length+")",103);
				}catch(Exception e){
				}
				if (updateApkTask.getStatus() == Status.FINISHED) isRunning.set(false);
			}
		};
		updatePrefTask.execute();
		return true;
	}
	/**
	 * Returns the service itself as the context for both tasks.
	 */
	private Context getContext(){
		return this;
	}
	
	/**
	 * Same path as the feed service: the message goes to the handler thread and on to the
	 * registered client, and a send failure is only printed.
	 */
	public void obtainMessage(Object msg,int what) {
		try {
			Message msgObj = _mServiceHandler.obtainMessage();
			msgObj.what = what;
			msgObj.obj = msg;
			this.mServiceMessenger.send(msgObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return this.mServiceMessenger.getBinder();
	}

	/**
	 * Cancelled tasks skip onPostExecute, so the flag is cleared here rather than by the tasks.
	 */
	public void stopService() {
		if (null != notificationTools) {
			notificationTools.dispose();
			notificationTools = null;
		}
		stopSelf();
		isRunning.set(false);
		
		if(updateApkTask!=null)updateApkTask.cancel(true);
		if(updatePrefTask!=null)updatePrefTask.cancel(true);
		
		if (null != executor){
			executor.getQueue().clear();
			executor.shutdown();
		}
	}

	@Override
	public void onDestroy() {
		// Quits the forwarding looper and disposes any notification left open.
		if (null != _mServiceHandler) {
			_mServiceHandler.getLooper().quit();
		}
		if (null != notificationTools) {
			notificationTools.dispose();
			notificationTools = null;
		}
		super.onDestroy();
	}

	

}
