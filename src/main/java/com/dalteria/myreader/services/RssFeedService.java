/*
 * Fetches every feed row whose state is INITED, newest updatetime first, on a three-thread pool,
 * stores the feeds and their items in the database, and relays progress to a bound client. A
 * coordinator thread submits one RssFeedTask per row, polls until the pool is idle, then writes
 * the feed records gathered in taskMap. A parallel AsyncTask drains ritemMap, retrying item writes
 * that failed inside the tasks, until the pool is shut down. Messages from obtainMessage pass
 * through the service's own Messenger to a HandlerThread, which forwards them to the last client
 * messenger registered with code 17. stopService disposes the notification, sends ITEM_REFRESH,
 * stops the service and shuts the pool down, which also ends the retry loop.
 */
package com.dalteria.myreader.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.api.rss.MediaThumbnail;
import com.dalteria.myreader.api.rss.RSSFeed;
import com.dalteria.myreader.api.rss.RSSItem;
import com.dalteria.myreader.api.rss.RSSReader;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.NotificationTools_Rss;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_RssFeed;
import com.dalteria.myreader.db.dao.Mr_RssItem;
import com.dalteria.myreader.utils.DateUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RssFeedService extends Service {
	private final String TAG = RssFeedService.class.getSimpleName();
	protected static Map<String, Boolean> loginStateMap = new HashMap<String, Boolean>();
	/**
	 * successCount and failCount appear only in the notification title; each finished task raises
	 * exactly one of them.
	 */
	protected AtomicInteger successCount = new AtomicInteger(0);
	protected AtomicInteger failCount = new AtomicInteger(0);
	/**
	 * Starts at 1 and is raised once per task in its finally block, whether the fetch worked or
	 * not.
	 */
	protected AtomicInteger currentTask = new AtomicInteger(1);
	/**
	 * Set to the number of rows the coordinator's query returned.
	 */
	protected AtomicInteger totalCount = new AtomicInteger();
	/** rss订阅地址列表 **/
	protected static Map<String,Boolean> feedStateMap = new HashMap<String,Boolean>();
	/**
	 * Replaced by a fresh pool whenever it is found shut down, because a shut-down
	 * ThreadPoolExecutor rejects new tasks.
	 */
	protected ThreadPoolExecutor executor;
	protected SharedPreferences sharedPreferences;
	protected NotificationTools_Rss notificationTools;
	private Handler mServiceHandler;
	/**回调消息对象**/
	private Messenger mActivityMessenger;
	private Messenger mServiceMessenger;
	/**
	 * Feed records built by the pool threads; the coordinator writes them only after the pool is
	 * idle. A CopyOnWriteArrayList lets three workers add while another thread removes.
	 */
	private List<Mr_RssFeed> taskMap = new CopyOnWriteArrayList<Mr_RssFeed>();
	/**
	 * Items whose first database write failed in a task; the retry AsyncTask removes them from the
	 * front and re-appends any that fail again.
	 */
	private List<Mr_RssItem> ritemMap = new CopyOnWriteArrayList<Mr_RssItem>();
	
	/****************************************************************************************/
	public static final int ITEM_REFRESH = 0x800;	
	/**
	 * Codes derive from ITEM_REFRESH (0x800 = 2048), so ITEM_SNACKBAR is 2047, ITEM_ADDOBJ 2049
	 * and ITEM_REFRESH_FINISH 2050; none may equal 17, which the handler treats as registration.
	 */
	public static final int ITEM_SNACKBAR = ITEM_REFRESH-1;
	public static final int ITEM_ADDOBJ = ITEM_REFRESH+1;
	public static final int ITEM_REFRESH_FINISH = ITEM_REFRESH+2;
	@Override
	public void onCreate() {
		// Core and maximum size are both 3 and the deque is unbounded, so at most three feeds load
		// at once and the rest wait; the queue size is shown as the remaining count in
		// notifications.
		executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
			new LinkedBlockingDeque<Runnable>());
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		notificationTools = new NotificationTools_Rss(this);
		
		// The handler gets its own looper thread, so forwarding runs off the main thread;
		// onDestroy quits this looper.
		HandlerThread	ht = new HandlerThread("RssFeedService");
		ht.start();
		this.mServiceHandler = new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Code 17 registers the caller. The latest replyTo is kept for all later messages,
				// and the code-18 reply carries arg1 + arg2, so 3 and 4 give 7. The first code-17
				// message must carry replyTo, because the send needs a messenger.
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
						// The received message is still owned by the looper and cannot be sent
						// again, so a copy is forwarded; if no client has registered it is
						// dropped.
						Message msg2 = Message.obtain(msg);
						if(null!= mActivityMessenger)
						mActivityMessenger.send(msg2);
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
		};
		// onBind hands out this messenger's binder, and obtainMessage sends through it too, so the
		// service's own updates take the same forwarding path as client messages.
		this.mServiceMessenger = new Messenger(this.mServiceHandler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Either extra holding the string "true" cancels: queued feeds are dropped, running ones
		// interrupted, and the service stopped.
		String cancelled = intent.getStringExtra("USER_CANCELLED");
		String cancelled_all = intent.getStringExtra("USER_CANCELLED_ALL");
		if (("true".equals(cancelled)) || ("true".equals(cancelled_all))) {
			executor.getQueue().clear();
			executor.shutdownNow();
			stopService();
			return START_NOT_STICKY;
		}
		// Feeds still waiting in the queue or being fetched mean a run is in progress, so a second
		// start ends that run instead of starting another.
		if(executor.getQueue().size()>0 || executor.getActiveCount()>0){
			executor.getQueue().clear();
			executor.shutdownNow();
			stopService();
			return START_NOT_STICKY;
		}
		// A pool shut down by an earlier run or cancel cannot take tasks, so it is rebuilt before
		// the new run.
		if(executor.isShutdown()){
			executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
					new LinkedBlockingDeque<Runnable>());
		}
		
		{
			new RssFeedThread(new Runnable() {
				@Override
				public void run() {
					// Builds the where clause "(state = ?)" and the order "updatetime DESC" for
					// the query below.
					StringBuffer sb = new StringBuffer(mFormat("({0} = ?)", "state"));
					String[] whereArgs = new String[] { String.valueOf(EnumState.INITED.state) };
					String order = mFormat("{0} {1}", "updatetime","DESC");
					List<Map<String, String>> rssFeedMapList = getDatabase().dbQuery(Mr_RssFeed.TABLE_NAME,
							sb, whereArgs, order);
					
					totalCount.set(rssFeedMapList.size());
					taskMap.clear(); //清空缓冲
					ritemMap.clear(); //清空缓冲
					if (null == notificationTools) {
						notificationTools = new NotificationTools_Rss(RssFeedService.this);
					}
					// Rechecked on this thread because a cancel or stopService can shut the pool
					// between onStartCommand and here.
					if(executor.isShutdown()){
						executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
								new LinkedBlockingDeque<Runnable>());
					}
					try{
						for (Map<String, String> rssFeedMap : rssFeedMapList) {
							executor.submit(new RssFeedTask(rssFeedMap));
						}
						
						// Polls every five seconds until no feed is waiting or being fetched.
						while(!executor.getQueue().isEmpty() || executor.getActiveCount() > 0){
							sleep(5000L);
						}
						
						// Feeds are written one by one with a url condition, only after every task
						// has added its record.
						while(taskMap.size()>0){
							Mr_RssFeed feed = taskMap.remove(0);
							Map<String,String> condation = new HashMap<String,String>();
							condation.put("url", feed.getUrl());
							getDatabase().dbReplace(feed, condation);
						}
						// Waits until the retry loop has stored every item that failed on its
						// first attempt, or until the pool is shut down.
						while(ritemMap.size()>0 && !executor.isShutdown()){
							sleep(500L);
						}
						// Sends ITEM_REFRESH with empty text; stopService then sends a second
						// ITEM_REFRESH with its own text.
						obtainMessage("",ITEM_REFRESH);
					}catch (Throwable e) {
						CrashHandler.getInstance().handleException(e);
					}
					// Runs after success or failure; its pool shutdown is what ends the retry loop
					// below.
					stopService();
				}
			}).start();
			
			// Counts items stored by the retry loop, reported when that loop ends.
			final AtomicInteger ai = new AtomicInteger(0);
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... args) {
					// Polls every 100 ms while the pool is open; a failed write goes back to the
					// end of the list, so the same item is tried again later, possibly many times.
					while(!executor.isShutdown()){
						//清空任务
						if(ritemMap.size()>0){
							Mr_RssItem item = ritemMap.remove(0);
							try{
								Map<String,String> condation = new HashMap<String,String>();
								condation.put("url", item.getUrl());
								getDatabase().dbReplace(item, condation);
								ai.incrementAndGet();
							}catch (Exception e) {
								ritemMap.add(item);
							}
						}
						sleep(100L);
					}
					// Returns the count as text, e.g. "3" after three retried items were stored.
					return String.valueOf(ai.toString());
				}

				@Override
				protected void onPostExecute(String values) {
					if (null != notificationTools) {
						// Skipped when stopService has already disposed and nulled
						// notificationTools.
						notificationTools.updateText(null, sFormat("入库完成！%s项", values), 0);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			return START_NOT_STICKY;
		}
	}

	/****************************************************************************************/
	private void sleep(long millis){
		// The interrupt from shutdownNow only cuts the current sleep short; the calling loops
		// recheck their own conditions.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 更新订阅地址
	 * @param mRSSFeed
	 * @param url
	 */
	private void updateRssFeed(RSSFeed mRSSFeed,String url){
		//修正订阅链接地址
		Mr_RssFeed mrssFeed = new Mr_RssFeed();
		// The record keeps the address it was loaded from rather than the channel link, so the
		// write at the end of the run matches the stored row by url.
		mrssFeed.setTitle(mRSSFeed.getTitle());
		mrssFeed.setLink(mRSSFeed.getLink());
		mrssFeed.setUrl(url);
		mrssFeed.setDescription(mRSSFeed.getDescription());
		taskMap.add(mrssFeed);
	}
	/**
	 * 获取缩略图
	 * @param thumbnails
	 * @return
	 */
	private String[] getThumbnails(List<MediaThumbnail> thumbnails){
		// One string per thumbnail in list order; String.valueOf turns a null url into the text
		// "null".
		String[] _thumbnails = new String[thumbnails.size()];
		for (int i = 0; i < thumbnails.size(); i++) {
			_thumbnails[i] = String.valueOf(thumbnails.get(i).getUrl());
		}
		return _thumbnails;
	}
	/****************************************************************************************/
	private class RssFeedTask implements Runnable {
		/**
		 * One row of the coordinator's query; only its "title" and "url" values are read.
		 */
		Map<String, String> rssFeedMapList;
		public RssFeedTask(Map<String,String> rssFeedMapList) {
			this.rssFeedMapList = rssFeedMapList;
		}
		@Override
		public void run() {
			// AtomicInteger prints its value, so a run of 10 feeds with 4 done and 1 failed shows
			// "[10/4/1]".
			String title = String.format("RSS订阅中[%s/%s/%s]", totalCount,successCount,failCount);
			notificationTools.notifySaveStarted(executor.getQueue().size(),title);
			String text = format("正在获取{0}的RSS新鲜事",rssFeedMapList.get("title"));
            notificationTools.updateText(null,text,executor.getQueue().size());
            String url = rssFeedMapList.get("url");
            String rssfeed_title = rssFeedMapList.get("title");
            RSSReader reader = new RSSReader();
            try{
			    RSSFeed mRSSFeed = reader.load(url,5000,10000);
			    updateRssFeed(mRSSFeed, url);
			    List<RSSItem> items = mRSSFeed.getItems();
			    for (RSSItem item : items) {
			    	Mr_RssItem ritem = new Mr_RssItem();
			    	// Each item takes the channel's link, the subscription url, and the stored
			    	// feed title as author.
			    	ritem.setLink(mRSSFeed.getLink());
			    	ritem.setFeedUrl(url);
			    	ritem.setAuthor(rssfeed_title);
			    	ritem.setTitle(item.getTitle().trim());
			    	ritem.setUrl(item.getLink());
			    	ritem.setPubDate(item.getPubDate());
			    	ritem.setContent(item.getContent());
			    	ritem.setDescription(item.getDescription());
			    	ritem.setUpdateTime(DateUtils.formatLocal(item.getPubDate()));
			    	ritem.setCreateStamp(System.currentTimeMillis());
			    	ritem.setMediaThumbnails(getThumbnails(item.getThumbnails()));
			    	
			    	// Each item is written at once; a failed write is handed to the retry loop,
			    	// and the item is still announced to the client as CSV under ITEM_ADDOBJ.
			    	try{
			    		Map<String,String> condation = new HashMap<String,String>();
						condation.put("url", ritem.getUrl());
						getDatabase().dbReplace(ritem, condation);
			    	}catch (Exception e) {
			    		//将失败项放入另外一个执行体
			    		ritemMap.add(ritem);
					}
			    	obtainMessage(CsvUtil.mapToCsv(ritem.getAttributeMap()),ITEM_ADDOBJ);
				}
			    // A feed that loads but has no items counts as a failure, the same as one that
			    // throws.
			    if(items!=null && items.size()>0){
			    	String rItemMsg = format("获取到{0}条{1}的新鲜事",items.size(),rssfeed_title);
					notificationTools.updateText(null,rItemMsg,executor.getQueue().size());
					successCount.incrementAndGet();
			    }else{
			    	String rItemMsg = format("无法获取{0}新鲜事",rssfeed_title);
					notificationTools.updateText(null,rItemMsg,executor.getQueue().size());
					failCount.incrementAndGet();
			    }
            }catch (Throwable e) {
            	String reason = rssfeed_title+"获取失败:"+url;
				CrashHandler.getInstance().handleException(reason,e);
				failCount.incrementAndGet();
			}finally{
				// Runs after success or any Throwable, so every task advances currentTask and
				// closes its reader.
				currentTask.incrementAndGet();
				reader.close();
			}
		    //quiet
			sleep(1000L);
		}
	};
	
	/**
	 * A plain Thread; it only names the coordinator's type.
	 */
	private static class RssFeedThread extends Thread{
		public RssFeedThread(Runnable runnable) {
			super(runnable);
		}
	}
	
	/** 系统通用方法开始 **/
	/**
	 * 格式化
	 * 
	 * @param msg
	 * @param value
	 * @return
	 */
	public String format(String msg, Object...value) {
		// MessageFormat may group digits by locale, so 1234 items can print as "1,234".
		return MessageFormat.format(msg,value);
	}

	public String mFormat(String msg, Object... value) {
		return MessageFormat.format(msg, value);
	}
	
	/**
	 * Unlike format and mFormat, this uses printf-style %s placeholders.
	 */
	public String sFormat(String msg, Object... value) {
		return String.format(msg, value);
	}

	public String getStr(int i) {
		return String.valueOf(i);
	}

	/** 系统通用方法结束 **/

	/**
	 * 传输消息到activity
	 * 
	 * @param msg
	 */
	public void obtainMessage(String msg,int what) {
		// Routes through the service messenger so the message runs on the handler thread and is
		// forwarded to the client; a send failure is only printed.
		try {
			Message msgObj = mServiceHandler.obtainMessage();
			msgObj.what = what;
			msgObj.obj = msg;
			this.mServiceMessenger.send(msgObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes the notification first, then reports completion, stops the service and shuts the
	 * pool down; the shutdown ends the retry loop.
	 */
	public void stopService() {
		if (null != notificationTools) {
			notificationTools.dispose();
			notificationTools = null;
		}
		obtainMessage("获取完成", ITEM_REFRESH);

		stopSelf();
		if (null != executor)
			executor.shutdown();
	}

	@Override
	public void onDestroy() {
		if (null != notificationTools) {
			notificationTools.dispose();
			notificationTools = null;
		}
		// Ends the forwarding thread; messages posted after this are not delivered.
		mServiceHandler.getLooper().quit();
	}
	
	/**
	 * Each call fetches the proxy through getInstance with this service as context.
	 */
	private DataBaseProxy getDatabase(){
		return DataBaseProxy.getInstance(this);
	}
}
