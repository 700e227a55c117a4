/*
 * Downloads pages in the background one at a time. Each start command either carries a URL, which
 * is checked and then queued on a single-thread executor, or carries a cancel flag. One WebZipper
 * serves every task: it is reset before each one and reports through PostSaveEventCallback, which
 * updates notifications and sends found links as broadcasts within the app. The service stops
 * itself only when a task ends and the queue is empty, so queued URLs still run after an earlier
 * one finishes or fails.
 */
package com.dalteria.myreader.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.api.EventCallback;
import com.dalteria.myreader.core.NotificationTools;
import com.dalteria.myreader.func.webzip.WebZipper;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Download posts in background
 */
public class FetchPostsService extends Service {
	private final String TAG="GetPostsService";
	private ThreadPoolExecutor executor;
	private NotificationTools notificationTools;
	private WebZipper pageSaver;

	@Override
	public void onCreate() {
		// With one core thread, one maximum thread and an unbounded deque, tasks run in submission
		// order and never in parallel; the 60-second keep-alive does not apply to the core thread.
		executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
		pageSaver = new WebZipper(new PostSaveEventCallback());
		notificationTools = new NotificationTools(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// USER_CANCELLED stops only the running download, while USER_CANCELLED_ALL also clears
		// every queued URL first. Either flag must be exactly the string "true".
		if("true".equals(intent.getStringExtra("USER_CANCELLED")) || "true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))) {
			if("true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))) {
				// We cancel all tasks
				executor.getQueue().clear();
			}

			Log.w(TAG, "已取消");
			// The cancel call runs on a new thread rather than on the main thread, which is where
			// onStartCommand runs.
			new Thread(new Runnable() {
				@Override
				public void run() {
					pageSaver.cancel();
				}
			}).start();
		} else {
			String url = intent.getStringExtra("url");
			String _id=intent.getStringExtra("_id");
			// Missing or invalid URLs are reported in a failure notification and are never queued.
			if(url != null && PatternUtils.matchesUrl(url)) {
				executor.submit(new DownloadUrlTask(url,_id));
			} else {
				if(url == null) {
					notificationTools.notifyFailure("URL为空", null);
				} else {
					notificationTools.notifyFailure("URL非法:" + url, null);
				}
			}
		}

		// START_NOT_STICKY: the system does not recreate the service to redeliver these intents if
		// it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Turns WebZipper events into notification updates, log lines and broadcasts limited to this
	 * app. Each notification update includes the number of URLs still waiting in the queue.
	 */
	private class PostSaveEventCallback implements EventCallback {

		/**
		 * Holds the action; each broadcast is a new intent of this action for this app only, so it
		 * carries just its own extra.
		 */
		private Intent receiverIntent;
		{
			this.receiverIntent= new Intent("com.dalteria.myreader.func.webzip.RECEIVER");
		}
		@Override
		public void onFatalError(final Throwable throwable, String threadId) {
			// A fatal error stops the service only if nothing is queued, and a failure
			// notification is shown either way.
			Log.e("FetchPostsService", throwable.getMessage(), throwable);
			stopService();
			notificationTools.notifyFailure(throwable.getMessage(), null);
		}

		@Override
		public void onProgressChanged(int posts, int count, boolean estimate) {
			notificationTools.updateProgress(posts, count, estimate, executor.getQueue().size());
		}

		@Override
		public void onProgressMessage(String msg) {
			notificationTools.updateText(null, msg, executor.getQueue().size());
		}

		@Override
		public void onPageTitleAvailable(String title) {
			notificationTools.updateText(title, null, executor.getQueue().size());
		}

		@Override
		public void onLogMessage(String logMessage) {
			Log.d("FetchPostsService", logMessage);
		}

		@Override
		public void onError(Throwable throwable) {
			Log.d("FetchPostsService", throwable.getMessage(), throwable);
		}

		@Override
		public void onError(String message) {
			Log.e("GetPostsService", message);
		}

		@Override
		public void addLinkToList(String url, Map<String, String> map) {
			// The caller's map is changed in place to add url and method. It is then turned into
			// CSV and sent under an extra named after the method, here addLinkToList.
			map.put("url",url);
			map.put("method","addLinkToList");
			Intent receiverIntent = new Intent(this.receiverIntent.getAction()).setPackage(getPackageName());
			receiverIntent.putExtra(map.get("method"), CsvUtil.mapToCsv(map));
			sendBroadcast(receiverIntent);
		}

		@Override
		public void onDownloadUrl(String url, Map<String, String> map) {
			// The broadcast has the same shape as in addLinkToList, with the extra named
			// onDownloadUrl.
			map.put("url",url);
			map.put("method","onDownloadUrl");
			Intent receiverIntent = new Intent(this.receiverIntent.getAction()).setPackage(getPackageName());
			receiverIntent.putExtra(map.get("method"), CsvUtil.mapToCsv(map));
			sendBroadcast(receiverIntent);
		}
	}


	private class DownloadUrlTask implements Runnable {

		private final String pageUrl;
		private String threadId;

		public DownloadUrlTask(String pageUrl,String threadId) {
			this.pageUrl = pageUrl;
			this.threadId = threadId;
		}

		@Override
		public void run() {
			try {
				// One saver instance serves all queued tasks, so its state is reset before each
				// URL.
				pageSaver.resetState();
				final Map<String, Integer> stats = pageSaver.fetchUrls(FetchPostsService.this, pageUrl,threadId);

				/**
				 * Task has ended, report the outcomes
				 * Also report potential cancellation
				 */
				if (pageSaver.isCancelled() || stats == null || stats.size() == 0) {
					// A null or empty result with no cancellation ends the task without any
					// notification. A cancellation also clears all notifications and tries to stop
					// the service.
					if(pageSaver.isCancelled()) {
						Log.e("OfflineService", "停止服务,URL:" + pageUrl);
						notificationTools.cancelAll();
						stopService();
					}
					return;
				}
				notificationTools.updateText(null, "完成处理中...", executor.getQueue().size());
				stopService();
				notificationTools.notifyFinished(pageSaver.getPageTitle(), null);
			} catch (Exception ex) {
				// A failure shows a toast and a failure notification, and the service stops only
				// if nothing else is queued.
				ToastUtils.showLong(FetchPostsService.this,"离线异常:"+ex.getMessage());
				ex.printStackTrace();
				stopService();
				notificationTools.notifyFailure(ex.getMessage(), null);
			}
		}

		@Override
		public String toString() {
			return pageUrl;
		}
	}

	private void stopService() {
		// Stops only when no URLs wait in the queue, so a task that finishes does not end the
		// service while others are still pending.
		if(executor.getQueue().isEmpty()) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Service destroyed");
		// shutdown lets the running task and any queued tasks still execute, but it accepts no new
		// submissions.
		executor.shutdown();
	}
}
