package com.dalteria.myreader.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.NotificationTools_Feed;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.ext.HooliganFeedNewsActivity;
import com.dalteria.myreader.ext.HooliganFeedNewsListActivity;
import com.dalteria.myreader.ext.HooliganLoginActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public class FeedNewsService extends Service {
	private final String TAG=FeedNewsService.class.getSimpleName();
	/**
	 * 回写Messager
	 */
	private Messenger mServiceMessenger;
	private Messenger mActivityMessenger;
	// 启动方式
	public static final String ACTION_START = "com.dalteria.myreader.services.Action.start";
	// 广播变量
	public static final String INTENTFILTER_FEED_NEWS = "com.dalteria.myreader.services.IntentFilter.feedNews";

	private FeedNewsServiceReceiver feedNewsServiceReceiver;

	public static final int SERVICE_QUEUE_SIZE = 1;

	// 执行线程池
	protected ThreadPoolExecutor executor;
	// 执行线程池
	protected ThreadPoolExecutor executor_ext;
	// 共享存储器
	protected SharedPreferences sharedPreferences;
	// 通知工具
	protected NotificationTools_Feed notificationTools;

	// 成功/失败/总数
	protected AtomicInteger successCount = new AtomicInteger(0);
	protected AtomicInteger failCount = new AtomicInteger(0);
	protected AtomicInteger totalCount = new AtomicInteger();

	// 线程睡眠时间
	protected AtomicLong sleepValue = new AtomicLong(0);

	protected AtomicBoolean isFeedRunning = new AtomicBoolean(false);

	private AtomicBoolean isRunning = new AtomicBoolean(false);

	protected Map<String, Boolean> loginStateMap = new ConcurrentHashMap<>();
	// 订阅状态
	protected Map<String, Boolean> feedStateMap = new ConcurrentHashMap<>();

	protected Map<String, Boolean> tokenResMap = new ConcurrentHashMap<>();

	private List<Runnable> runnableList = new ArrayList<Runnable>();

	private FeedNewsThread feedNewsThread;

	private Handler handler;

	private HandlerThread handlerThread;

	@Override
	public void onCreate() {
		executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
				new LinkedBlockingDeque<Runnable>());
		executor_ext = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
				new LinkedBlockingDeque<Runnable>());
		// 获取默认的共享存储器
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(FeedNewsService.this);

		// 账号通知工具
		notificationTools = new NotificationTools_Feed(FeedNewsService.this);

		handlerThread=new HandlerThread("FeedNewsService");
		handlerThread.start();
		handler=new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 17: 客户端注册
				if(msg.what== 17) {
					if(msg.replyTo!=null)
					mActivityMessenger=msg.replyTo;
					Message message = obtainMessage();
					message.what = 18;
					message.arg1 = msg.arg1+msg.arg2;
					try {
						mActivityMessenger.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}else {
					try {
						// A copy is sent because the Looper recycles msg once handleMessage
						// returns. Without a registered client the message is dropped.
						Message message=Message.obtain(msg);
						if(mActivityMessenger!=null)
							mActivityMessenger.send(message);
					}catch (Exception e){e.printStackTrace();}
				}
			}
		};
		mServiceMessenger=new Messenger(handler);

		onRegisterReceiver();
	}


	/** 注册广播接收器 */
	@SuppressWarnings("deprecation")
	protected void onRegisterReceiver() {
		// 注册广播接收器
		feedNewsServiceReceiver = new FeedNewsServiceReceiver();
		IntentFilter filter = new IntentFilter(INTENTFILTER_FEED_NEWS);
		registerReceiver(feedNewsServiceReceiver, filter);
	}

	/** 订阅服务广播接收器 */
	public class FeedNewsServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (FeedNewsService.INTENTFILTER_FEED_NEWS.equals(intent
					.getAction())) {
				String extraType = intent.getStringExtra("EXTRA_TYPE");
				String p_url = intent.getStringExtra("URL");
				String title = intent.getStringExtra("title");
				// Counts feeds not yet finished, e.g. 30 total, 12 successes and 3 failures give
				// 15.
				int totalProgress = totalCount.get() - successCount.get()
						- failCount.get();

				Log.d(TAG, String.format("收到广播[type=%s,title=%s](%s/%s/%s)", extraType,
						title, totalCount, successCount, failCount));
				if ("notifySaveStarted".equalsIgnoreCase(extraType)) {
					String content = sFormat("新鲜事订阅中[%s/%s/%s]",
							totalCount, successCount, failCount);
					notificationTools.notifySaveStarted(totalProgress, content);
				} else if ("updateText".equalsIgnoreCase(extraType)) {
					String content = intent.getStringExtra("EXTRA_TEXT");
					notificationTools.updateText(null, content, totalProgress);
				} else if ("finish".equalsIgnoreCase(extraType)) {
					// Unlike the same type arriving through onStartCommand, this path changes no
					// counters; it only marks the url done.
					int num = intent.getIntExtra("EXTRA_DATA", -1);
					// NOTES 单条记录获取成功
					if (num > 0) {
						String msg = format("获取到{0}条{1}的新鲜事", num, title);
						notificationTools.updateText(null, msg, totalProgress);
						// 通知UI更新
						obtainMessage(msg);
					} else {
						String msg = format("无法获取{0}新鲜事", title);
						notificationTools.updateText(null, msg, totalProgress);
						obtainMessage(msg);
					}
					// 赋完成状态
					feedStateMap.put(p_url, true);
				} else if ("pagedown".equalsIgnoreCase(extraType)) {
					isFeedRunning.set(false);
					Log.i(TAG, sFormat("订阅子任务完成,等待任务重启[%s/%s/%s]...", totalCount, successCount, failCount));
					String tokenId = intent.getStringExtra("EXTRA_SERVICE_TOKEN");
					// Records the batch result under its token, and defaults to false when that
					// extra is absent.
					tokenResMap.put(tokenId, intent.getBooleanExtra(tokenId, false));
				} else if ("feedtimeout".equalsIgnoreCase(extraType)) {
					// 无法获取新鲜事
					String msg = format("无法获取{0}新鲜事", title);
					notificationTools.updateText(null, msg, totalProgress);
					obtainMessage( msg);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is read without a null check. Every branch returns START_NOT_STICKY, so the
		// system does not restart the service with a null intent.
		boolean isAppExit = "true".equals(intent.getStringExtra("USER_CANCELLED"));
		boolean isAppExitRemove = "true".equals(intent.getStringExtra("USER_CANCELLED_ALL"));
		if (isAppExit || isAppExitRemove) {
			executor.getQueue().clear();
			executor.shutdownNow();
			stopService();
			return START_NOT_STICKY;
		}

		if ("true".equalsIgnoreCase(intent.getStringExtra("PROXY_SERVICE"))) {
			// This only records the pause. A running FeedNewsTask consumes it after its current
			// feed, e.g. 90 * 1000 = 90000 ms.
			if ("sleep90s".equals(intent.getStringExtra("PROXY_ACTION"))) {
				// 暂停90秒
				sleepValue.set(90 * 1000);
			} else if ("sleep120s".equals(intent.getStringExtra("PROXY_ACTION"))) {
				// 暂停120秒
				sleepValue.set(120 * 1000);
			}

			return START_NOT_STICKY;
		}
		//登录完成
		if ("true".equals(intent.getStringExtra("LOGIN_FINISHED"))) {
			// 标注登录结束
			String hostUrl=MyReaderHelper.getHostDomain(intent.getStringExtra("URL"));
			// Keyed by host domain, the same key checkLoginStatus polls.
			loginStateMap.put(hostUrl, true);
			return START_NOT_STICKY;
		}

		if ((HooliganFeedNewsListActivity.class.getName()).equals(intent
				.getStringExtra("EXTRA_SOURCE"))) {
			// Clearing this list makes any countdown task still running stop at its next
			// one-second tick, because it checks membership.
			runnableList.clear();

			String extraType = intent.getStringExtra("EXTRA_TYPE");
			String url = intent.getStringExtra("URL");
			String title = intent.getStringExtra("title");
			int queueSize = intent.getIntExtra("QUEUE_SIZE", 0);

			if ("notifySaveStarted".equalsIgnoreCase(extraType)) {
				String content = intent.getStringExtra("EXTRA_TEXT");
				notificationTools.notifySaveStarted(queueSize, content);
			} else if ("updateText".equalsIgnoreCase(extraType)) {
				String content = intent.getStringExtra("EXTRA_TEXT");
				notificationTools.updateText(null, content, queueSize);
			} else if ("finish".equalsIgnoreCase(extraType)) {
				// NOTES 单条记录获取成功
				int num = intent.getIntExtra("EXTRA_DATA", -1);
				if (num > 0) {
					String msg = format("获取到{0}条{1}的新鲜事", num, title);
					notificationTools.updateText(null, msg, queueSize);
					successCount.incrementAndGet();
					// 通知UI更新
					obtainMessage(msg);
				} else {
					String msg = format("无法获取{0}新鲜事", title);
					notificationTools.updateText(null, msg, queueSize);
					failCount.incrementAndGet();
					obtainMessage( msg);
				}
				// 赋完成状态
				feedStateMap.put(url, true);
			} else if ("next".equalsIgnoreCase(extraType)) {
				String content = String.format("新鲜事订阅中[%s/%s/%s]",
						totalCount, successCount, failCount);
				notificationTools.notifySaveStarted(queueSize, content);
				String msg = format("正在获取{0}的新鲜事", title);

				final int timeout = intent.getIntExtra("TIMEOUT_SECOND",35);
				notificationTools.updateText(null, msg, queueSize);

				Runnable task = new Runnable() {
					public void run() {
						for (int i = 0; i < timeout; i++) {
							// 退出线程机制(排队等候模式下)
							if (url==null || !"true".equals(String.valueOf(feedStateMap.get(url)))) {
								sleep(1000);
								if (runnableList.contains(this)) {
									String content = msg + String.format("(%s秒)", i);
									notificationTools.updateText(null, content, queueSize);
								} else {
									break;
								}
							} else {
								break;
							}
						}
					}
				};
				runnableList.add(task);
				// executor_ext has one thread, so countdowns run one at a time, each ending within
				// a second once superseded.
				executor_ext.submit(task);
			}else if ("restart".equalsIgnoreCase(extraType)) {
				notificationTools.notifySaveStarted(-1,"正在重启订阅服务...");
				notificationTools.updateText(null, "正在重启订阅服务...", -1);

				// 清理队列
				executor.getQueue().clear();

				// 1: 列表订阅模式
				intent.putExtra("EXTRA_TYPE", 1);
				new FeedNewsThread(intent).start();
			}

		} else if ((HooliganFeedNewsActivity.class.getName()).equals(intent
				.getStringExtra("EXTRA_SOURCE"))) {
			String extraType = intent.getStringExtra("EXTRA_TYPE");
			if ("notifySaveStarted".equalsIgnoreCase(extraType)) {
				String content = intent.getStringExtra("EXTRA_TEXT");
				notificationTools.notifySaveStarted(executor.getQueue().size(),
						content);
			} else if ("updateText".equalsIgnoreCase(extraType)) {
				String content = intent.getStringExtra("EXTRA_TEXT");
				notificationTools.updateText(null, content, executor.getQueue()
						.size());
			}else{
				return START_NOT_STICKY;
			}
		} else if ("true".equals(intent.getStringExtra("FEEDNEWS_FINISHED"))) {
			// 标注页面结束,后续回调操作
			feedStateMap.put(intent.getStringExtra("URL"), true);
		}else if("true".equals(intent.getStringExtra("NEED_LOGIN"))){
			// 打开浏览器进行登录
			MyReaderHelper.openBrowserActivity(this, intent.getStringExtra("URL"));
			stopSelf();
		}else if (ACTION_START.equals(intent.getAction())) {

			// ACTION_START toggles: the first start launches feeding, and the next start shuts it
			// down.
			if(feedNewsThread!=null)
			feedNewsThread.interrupt();

			// 当服务开启时,执行退出逻辑
			if (isRunning.get()) {
				obtainMessage("正在关闭新鲜事订阅服务...");

				// 清理队列
				executor.getQueue().clear();
				executor.shutdownNow();

				// 停止后台服务
				stopService();

				notificationTools=null;
				isRunning.set(false);

			} else {
				obtainMessage( "正在启动新鲜事订阅服务...");

				isRunning.set(true);
				feedNewsThread=new FeedNewsThread(intent);
				feedNewsThread.start();

			}
		}else{
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}


	/** 清理过期的订阅记录 */
	protected void clearExpireFeedFavs() {
		String key = PreferencesUtils.getString(FeedNewsService.this,
				"FeedNewest_Key");
		// Runs at most once per calendar day. The date key is written last, so a failure before
		// that makes the next call retry.
		if (DateUtils.getCurrentDate("yyyy-MM-dd").equals(key)) {
			return;
		}
		// 删除今天和昨天以外的旧资源
		String whereClause = mFormat("({0} = ? or {0} = ?)", "type");
		String[] whereArgs = new String[] { getStr(0),
				getStr(1) };
		// In MessageFormat, '' yields one quote, so the fragment reads: updatetime not like
		// 'yyyy-MM-dd%' for today and yesterday. Rows of either type dated on any other day are
		// deleted.
		StringBuffer whereClause2 = new StringBuffer(whereClause).append(
				mFormat(" and ({0}", "updatetime"))
				.append(mFormat(" not like ''{0}%''",
						DateUtils.getDate("yyyy-MM-dd", 0)))
				.append(mFormat(" and {0}", "updatetime"))
				.append(mFormat(" not like ''{0}%''",
						DateUtils.getDate("yyyy-MM-dd", -1))).append(")");
		getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, whereClause2.toString(),
				whereArgs);

		// 标注所有旧资源状态为已读
		Mr_FeedFav mr_FeedFav = new Mr_FeedFav();
		mr_FeedFav.setState(EnumState.DONE);
		HashMap<String, String> wheres = new HashMap<>();
		wheres.put("type", getStr(0));
		// All remaining type-0 rows are marked done regardless of date.
		getDatabase().dbUpdate(mr_FeedFav, wheres);

		// 重置所有订阅列表位置,总是重新刷新
		PreferencesUtils.putInt(FeedNewsService.this, "FeedFavList_vScrollPos" + "所有订阅",
				0);

		PreferencesUtils.putString(FeedNewsService.this, "FeedNewest_Key",
				DateUtils.getCurrentDate("yyyy-MM-dd"));
	}

	/** 检查订阅站点的登录状态 */
	protected void checkLoginStatus(List<Map<String, String>> feeds) {
		Set<String> urls = new HashSet<String>();
		for (Map<String, String> map : feeds) {
			urls.add(MyReaderHelper.getHostDomain(map.get("url")));
		}
		notificationTools.notifySaveStarted(urls.size(), "正在验证新鲜事订阅登录状态...");

		obtainMessage("正在验证新鲜事订阅登录状态...");

		// 进入登录检测流程
		Map<String, String> map = EnumWebHost.getDemoHostHotMap();
		for (String hosturl : urls) {
			String url = map.get(hosturl);
			Intent intent = new Intent(this, HooliganLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Map<String, String> demoMap = new HashMap<>();
			demoMap.put("url", url);
			demoMap.put("hosturl", hosturl);
			demoMap.put("myreader.EXTRA_CHECK_LOGIN", String.valueOf(true));
			demoMap.put("myreader.EXTRA_AUTO_FINISH", String.valueOf(true));
			MyReaderHelper.putExtra(intent, demoMap);

			try {
				startActivity(intent);
			}catch (Throwable e){
				CrashHandler.getInstance().handleException(e);
			}

			// Waits up to 20 seconds per host for onStartCommand to record the login, blocking the
			// calling thread.
			for (int i = 0; i < 20; i++) {
				// 检测时间20S
				if ("true".equals(String.valueOf(loginStateMap.get(hosturl)))) {
					break;
				}

				sleep(1000);
			}
		}

		Set<Map.Entry<String, Boolean>> entrys = loginStateMap.entrySet();
		long millisecond = 100;
		for (Map.Entry<String, Boolean> entry : entrys) {
			if (entry.getValue() == null || !entry.getValue()) {
				// 打开浏览器
				String url = map.get(entry.getKey());
				MyReaderHelper.openBrowserActivity(this, url);
				// Each host not recorded as logged in adds 10 seconds to the final wait, e.g. two
				// such hosts give 20100 ms.
				millisecond += 10000;
			}
		}

		sleep(millisecond);
	}

	/** 休眠 */
	private void sleep(long timeout) {
		// The interrupt is swallowed and the flag cleared, so callers' loops keep running after an
		// interrupt.
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询已有订阅记录
	 * 
	 * @param p_url 订阅地址
	 * @return 未读的订阅记录
	 */
	public List<Map<String, String>> queryFeedFavs(String p_url) {
		// The 0 is inlined by MessageFormat while url and state are bound as arguments.
		StringBuffer whereClause = new StringBuffer(format("{0} = {1}",
				"type", Integer.valueOf(0))).append(
				format(" and {0} = ? and {1} = ?", "url",
						"state"));
		String[] whereArgs = new String[] { p_url,
				String.valueOf(EnumState.INITED.state) };
		String orderAndLimit = format("{0} DESC", "updatetime");
		return getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, whereClause,
				whereArgs, orderAndLimit);
	}

	/**
	 * MessageFormat groups digits, e.g. a count of 1234 prints as "1,234".
	 */
	public String format(String pattern,Object... args){
		return MessageFormat.format(pattern,args);
	}

	public String mFormat(String pattern,Object... args){
		return MessageFormat.format(pattern,args);
	}

	public String sFormat(String pattern,Object... args){
		return String.format(pattern,args);
	}

	public String getStr(int value){
		return String.valueOf(value);
	}

	/**
	 * Text goes through the service's own Messenger, so it reaches the handler thread with what 7
	 * and is then forwarded to the registered client.
	 */
	public void obtainMessage(String message){
		try {
			Message $message = handler.obtainMessage();
			// 7: 更新通知内容
			$message.what = 7;
			$message.obj=message;

			mServiceMessenger.send($message);
		}catch (Exception e){		e.printStackTrace();	}
	}

	/**
	 * 单条订阅服务
	 * 
	 */
	private class FeedNewsTask implements Runnable {
		Map<String, String> accountMap;

		public FeedNewsTask(Map<String, String> accountMap) {
			this.accountMap = accountMap;
		}

		@Override
		public void run() {
			String content = sFormat("新鲜事订阅中[%s/%s/%s]", totalCount,
					successCount, failCount);
			notificationTools.notifySaveStarted(executor.getQueue().size(),
					content);
			// 追加额外参数
			accountMap.put("myreader.EXTRA_GET_MORE", String.valueOf(false));
			accountMap.put("myreader.EXTRA_MODE_HOOLIGAN", String.valueOf(true));
			accountMap.put("myreader.EXTRA_AUTO_FINISH", String.valueOf(true));
			String msg = format("正在获取{0}的新鲜事", accountMap.get("title"));
			notificationTools.updateText(null, msg, executor.getQueue().size());

			obtainMessage(msg);

			// 失败过多时停止服务
			if (failCount.intValue() > 50 && successCount.intValue() < 10) {
				executor.getQueue().clear();
				executor.shutdown();
				// 停止后台服务
				stopService();
				return;
			} else {
				// 检测秒数
				int timeout = 35;
				String p_url = accountMap.get("url");
				// An empty url counts as a failure without launching any activity.
				if (StringUtils.isEmpty(p_url)) {
					failCount.incrementAndGet();
					return;
				}

				String host = MyReaderHelper.getHostDomain(p_url);
				// 打开浏览器进入点击逻辑
				Intent intent2 = new Intent(FeedNewsService.this,
						HooliganFeedNewsActivity.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 追加自定义host主机
				accountMap.put("hosturl", host);
				MyReaderHelper.putExtra(intent2, accountMap);
				try {
					startActivity(intent2);
				}catch (Throwable e){
					CrashHandler.getInstance().handleException(e);
				}

				for (int i = 0; i < timeout; i++) {
					// 退出线程机制
					if (!"true".equals(String.valueOf(feedStateMap.get(p_url)))) {
						sleep(1000);
						String content2 = msg
								+ String.format("(%s秒)", i);
						notificationTools.updateText(null, content2,
								executor.getQueue().size());
					} else {
						break;
					}
				}

				// 再次验证数据库是否有记录
				List<Map<String, String>> feedFavs = queryFeedFavs(accountMap
						.get("url"));
				if (feedFavs != null && feedFavs.size() > 0) {
					String msg2 = format("获取到{0}条{1}的新鲜事",
							feedFavs.size(), accountMap.get("title"));
					notificationTools.updateText(null, msg2,
							executor.getQueue().size());

					successCount.incrementAndGet();
					obtainMessage(msg2);
				} else {
					String msg2 = format("无法获取{0}新鲜事",
							accountMap.get("title"));
					notificationTools.updateText(null, msg2,
							executor.getQueue().size());
					failCount.incrementAndGet();
					obtainMessage(msg2);
				}

				if (sleepValue.get() > 0) {
					// Counts down inclusively, e.g. 90000 ms gives 91 one-second ticks from 90 to
					// 0.
					for (int i = (int) (sleepValue.get() / 1000); i >= 0; i--) {
						String msg3 = format("用户点击操作：准备休眠{0}秒", i);
						notificationTools.updateText(null, msg3,
								executor.getQueue().size());

						obtainMessage(msg3);

						sleep(1000);
					}

					sleepValue.set(0);
				}

				// 模拟人类操作停止3-8S
				sleep((long) ((Math.random() * 5000) + 3000));

				// This stops the service only when nothing else is queued, so the last queued task
				// is the one that ends it.
				stopService();
			}
		}
	}

	/**
	 * 列表订阅服务
	 */
	private class FeedNewsListTask implements Runnable {
		List<Map<String, String>> accountMapList;

		public FeedNewsListTask(final List<Map<String, String>> accountMapList) {
			this.accountMapList = accountMapList;
		}

		@Override
		public void run() {
			String content = String.format("新鲜事订阅中[%s/%s/%s]", totalCount,
					successCount, failCount);
			notificationTools.notifySaveStarted(executor.getQueue().size(),
					content);

			Log.i(TAG, content);

			Intent intent2 = new Intent(FeedNewsService.this,
					HooliganFeedNewsListActivity.class);

			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The loop ends once isRunning is cleared by stopService or onDestroy, or when the
			// list is drained.
			while (isRunning.get() && accountMapList.size()>0) {
				try {
					List<String> csvArray = new ArrayList<String>();
					long starttime = System.currentTimeMillis();
					// With SERVICE_QUEUE_SIZE at 1, each batch takes a single entry from the head.
					while (csvArray.size()<SERVICE_QUEUE_SIZE && accountMapList.size() > 0) {
						Map<String, String> map = accountMapList.remove(0);
						String csvVal = CsvUtil.mapToCsv(map);
						csvArray.add(csvVal);
					}

					// The current time in milliseconds tags each launch, and the "pagedown"
					// broadcast reports back under this token.
					intent2.putExtra("EXTRA_SERVICE_TOKEN",String.valueOf(System.currentTimeMillis()));
					intent2.putStringArrayListExtra("EXTRA_DATA_LIST",
							(ArrayList<String>)csvArray);

					try {
						startActivity(intent2);
					}catch (Throwable e){
						CrashHandler.getInstance().handleException(e);
					}

					for (int ii=0; ii<csvArray.size(); ii++) {
						long $starttime2 = System.currentTimeMillis();
						String csvData=csvArray.get(ii);
						Map<String, String> accountMap2 = CsvUtil
								.csvToMap(csvData);

						// Entries not yet handled, including this one, e.g. 10 left in the list
						// with ii 0 of 1 gives 11.
						int remain = accountMapList.size()+csvArray.size()-ii;
						String msg = String.format("新鲜事订阅中[%s/%s/%s]",
								totalCount, successCount, failCount);
						notificationTools.notifySaveStarted(remain, msg);

						long timeout = 30000; //订阅超时时间(ms)
						boolean found = false;
						while (isRunning.get()
								&& (System.currentTimeMillis() - $starttime2) < timeout) {

							List<Map<String, String>> feedFavs;
							// 初始等待5秒后再检测数据库
							if (System.currentTimeMillis() - $starttime2 >= 5000
									&& (feedFavs = queryFeedFavs(accountMap2.get("url"))) != null
									&& feedFavs.size() > 0) {
								String msg2 = format("获取到{0}条{1}的新鲜事",
										feedFavs.size(),
										accountMap2.get("title"));
								notificationTools.updateText(null, msg2,
										remain);

								successCount.incrementAndGet();
								obtainMessage(msg2);
								sleep(2500);
								found = true;
								break;
							} else {
								sleep(1000);
								String msg3 = format("正在获取{0}的新鲜事",
										accountMap2.get("title"))
										+ String.format("(%s秒)",
										(System.currentTimeMillis() - $starttime2) / 1000);
								notificationTools.updateText(null, msg3,
										remain);

								obtainMessage(msg3);
							}
						}

						if (!found) {
							String msg2 = format("无法获取{0}新鲜事",
									accountMap2.get("title"));
							notificationTools.updateText(null, msg2, accountMapList.size()
									+ csvArray.size()-ii);

							failCount.incrementAndGet();

							obtainMessage(msg2);
						}
					}

					Log.i(TAG, String.format("子任务执行结束,剩余:%s，耗时:%s", accountMapList.size(),(System.currentTimeMillis() - starttime)));

				} catch (Exception e) {
					CrashHandler.getInstance().handleException(e);
				}
			}
		}
	}

	/**
	 * 单一订阅服务
	 */
	private class FeedNewsThread extends Thread {
		/**
		 * All the work of this class happens in this constructor, on the thread that builds it:
		 * querying, cleanup and task submission finish before start() is called, and run() is not
		 * overridden.
		 */
		public FeedNewsThread(Intent intent) {
			StringBuffer whereClause = new StringBuffer(mFormat(
					"({0} = ? and {1} = ?)", "type",
					"state"));
			String[] whereArgs = new String[] { getStr(2), getStr(EnumState.INITED.state) };
			String orderAndLimit = mFormat("{0} {1}", "_id", "DESC");

			boolean feed_order = PreferencesUtils.getBoolean(getBaseContext(),
					"feed_order", true);
			// The feed_order preference defaults to true, which means descending. An unknown or
			// absent feed_orderby keeps "_id DESC".
			String co = feed_order ? "DESC" : "ASC";
			String feed_orderby = PreferencesUtils.getString(getBaseContext(),
					"feed_orderby");
			if ("title".equals(feed_orderby)) {
				orderAndLimit = mFormat("{0} {1}", "title", co);
			} else if ("url".equals(feed_orderby)) {
				orderAndLimit = mFormat("{0} {1}", "url", co);
			} else if ("date".equals(feed_orderby)) {
				orderAndLimit = mFormat("{0} {1}", "updatetime", co);
			} else if ("create".equals(feed_orderby)) {
				orderAndLimit = mFormat("{0} {1}", "timestamp", co);
			}

			List<Map<String, String>> feedFavs = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME,
					whereClause, whereArgs, orderAndLimit);

			// 清理过期的订阅记录
			clearExpireFeedFavs();

			if(notificationTools==null)
			notificationTools = new NotificationTools_Feed(FeedNewsService.this);

			// Every stop path shuts this executor down, and a shut-down executor rejects submits,
			// so a fresh one is built before queuing.
			if (executor == null || executor.isShutdown()) {
				executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
						new LinkedBlockingDeque<Runnable>());
			}

			try {
				// This list is grown at the head by collectionMyUrls and later drained with
				// remove(0) on the executor thread, so it is a concurrent list.
				List<Map<String, String>> feedFavList = new CopyOnWriteArrayList<Map<String, String>>();
				for (Map<String, String> _accountMap : feedFavs) {
					List<Map<String, String>> feedFavs2 = queryFeedFavs(_accountMap.get("url"));
					// Only feeds with no unread type-0 rows are queued; a feed that still has
					// unread items is skipped.
					if (feedFavs2 == null || feedFavs2.size() == 0) {
						feedFavList.add(_accountMap);
					}
				}
				collectionMyUrls(feedFavList);

				// Set after collectionMyUrls so that the inserted head entries are counted in the
				// total.
				totalCount.set(feedFavList.size());

				// 0: 单条订阅模式
				if (intent.getIntExtra("EXTRA_TYPE", 0) == 0) {
					for (Map<String, String> account : feedFavList) {
						// 追加执行动作
						executor.submit(new FeedNewsTask(account));
					}
				} else {
					executor.submit(new FeedNewsListTask(feedFavList));
				}
			} catch (Exception e) {
				CrashHandler.getInstance().handleException(e);
			}
		}

		/**
		 * 每完成20条时,为列表中出现的站点在队首插入其个人地址
		 */
		private void collectionMyUrls(List<Map<String,String>> list){
			// Runs only when the processed count is a multiple of 20, which includes 0 on a fresh
			// start. For each matching host it inserts one entry at the head per 50 entries. The
			// bound re-reads the growing size, so a 50-entry list gets two inserts (51, then 52)
			// and a 120-entry list gets three.
			if (((successCount.get() + failCount.get()) % 20) == 0){
				Set<String> hosturls = new HashSet<>();
				for (Map<String, String> map : list) {
					String hosturl = MyReaderHelper.getHostDomain(map.get("url"));
					for (EnumWebHost webHost : EnumWebHost.values()){
						if(webHost.hostUrl.equals(hosturl)){
							hosturls.add(webHost.myUrl);
						}
					}
				}
				for (String hosturl:hosturls){
					EnumWebHost webHost = EnumWebHost.getWebUrl(hosturl);
					if(webHost!=null) {
						for (int i=0;i<list.size();i=i+50){
							Mr_FeedFav feedFav= new Mr_FeedFav();
							feedFav.setUrl(webHost.myUrl);
							feedFav.setTitle(webHost.name);
							list.add(0,feedFav.getAttributeMap());
						}
					}
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		Log.w(TAG, getClass().getSimpleName() + "服务即将onLowMemory...");
		super.onLowMemory();
	}

	// 停止后台服务
	public void stopService() {
		Log.w(TAG, getClass().getSimpleName() + "服务即将stopService...");
		// Stopping and disposing happen only with an empty queue, while isRunning is cleared in
		// every case.
		if(executor.getQueue().isEmpty()) {
			notificationTools.dispose();
			stopSelf();
		}
		isRunning.set(false);
	}

	@Override
	public void onDestroy() {
		Log.w(TAG, getClass().getSimpleName() + "服务即将OnDesory...");
		isRunning.set(false);

		feedStateMap.clear();

		if(notificationTools!=null){
			notificationTools.dispose();
			notificationTools=null;
		}

		if(feedNewsServiceReceiver!=null){
			unregisterReceiver(feedNewsServiceReceiver);
			feedNewsServiceReceiver=null;
		}

		if(executor!=null){
			executor.getQueue().clear();
			executor.shutdownNow();
		}

		if(executor_ext!=null){
			executor_ext.getQueue().clear();
			executor_ext.shutdownNow();
		}

		if(feedNewsThread!=null){
			feedNewsThread.interrupt();
		}

		// Pending messages are removed before the handler thread quits, so nothing is forwarded
		// after teardown.
		if(handler!=null) {
			handler.removeCallbacksAndMessages(null);
		}

		disposeHandleThread();

		super.onDestroy();
	}

	private void disposeHandleThread(){
		if(handlerThread!=null){
			handlerThread.quitSafely();
		}
	}

	private DataBaseProxy getDatabase(){
		return DataBaseProxy.getInstance(this);
	}

}
