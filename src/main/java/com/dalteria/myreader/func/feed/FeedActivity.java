/*
 * Hosts the feed screens in a ViewPager and keeps a Messenger link with FeedNewsService. onCreate
 * binds the service; once it connects, initServiceMessage sends the activity's own Messenger as
 * replyTo, and the service's replies reach handler, which forwards them to the fragment on the
 * current page. setupViewPager picks which feed fragments to show from function_filter.
 * refreshActionBarTitle switches the floating button's icon and visibility by page. If the service
 * drops while the activity is still running, the connection rebinds and restarts it; onDestroy
 * unbinds.
 */
package com.dalteria.myreader.func.feed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderFragment;
import com.dalteria.myreader.services.FeedNewsService;
import com.dalteria.myreader.utils.PreferencesUtils;

public class FeedActivity extends MyReaderActivity {
	private ServiceConnection connection;
	/**
	 * Messages with what 18 are dropped; any other message goes to the current page's fragment
	 * when it is a MyReaderFragment, and exceptions it throws are printed instead of reaching the
	 * main looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 18) {
				return;
			}
			// Until viewPager is assigned, incoming messages are ignored.
			if(viewPager==null) {
				return;
			}
			MyReaderAdapter adapter = (MyReaderAdapter)viewPager.getAdapter();
			Fragment fragment = adapter.getItem(viewPager.getCurrentItem());
			if(fragment instanceof MyReaderFragment) {
				MyReaderFragment item = (MyReaderFragment)fragment;
				try {
					item.handleMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}};
	private Messenger mServiceMessenger;
	private Messenger mActivityMessenger;

	{
		// Built in an instance initializer, so the connection exists before onCreate calls
		// bindService, and the rebind in onServiceDisconnected can pass the same object.
		connection = new ServiceConnection() {
			// 当意图服务与活动关联时调用，这个回调的作用就是让我们能够获用到服务里面的Messenger
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mServiceMessenger = new Messenger(service);
				initServiceMessage();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only a drop while the activity is not finishing triggers a rebind, plus an
				// explicit start of the service with the start action and EXTRA_TYPE 1.
				if(!isFinishing()) {
					//服务意外断开链接，尝试连接新的服务
					bindService(new Intent(FeedActivity.this, FeedNewsService.class), connection, BIND_AUTO_CREATE);
					Intent intent = new Intent("com.dalteria.myreader.func.feed.RECEIVER", null, FeedActivity.this, FeedNewsService.class);
					intent.setAction("com.dalteria.myreader.services.Action.start");
					intent.putExtra("EXTRA_TYPE", 1);
					getBaseContext().startService(intent);
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 绑定后台服务刷新消息
		Intent service = new Intent(this, FeedNewsService.class);
		bindService(service, connection, BIND_AUTO_CREATE);
		// Creating the messenger after bindService still works, because onServiceConnected runs on
		// the main thread only after onCreate returns, so initServiceMessage finds it set.
		if (mActivityMessenger == null) {
			mActivityMessenger = new Messenger(handler);
		}
	}

	@Override
	public void setupViewPager(ViewPager viewPager) {
		MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
		// Fragments are chosen by class-name prefix; a non-empty filter that names none of the
		// three fragments leaves the adapter empty, while no filter shows all three pages with the
		// newest first.
		if (function_filter!=null && function_filter.length()!=0) {
			if (function_filter.startsWith(FeedNewestFragment.class.getName())) {
				adapter.addFragment(new FeedNewestFragment(), "新鲜事");
				adapter.addFragment(new FeedFavListFragment(), "已订阅列表");
				adapter.addFragment(new FeedOnlineFragment(), "推荐订阅");
			} else if (function_filter.startsWith(FeedFavListFragment.class.getName())) {
				adapter.addFragment(new FeedFavListFragment(), "已订阅列表");
			} else if (function_filter.startsWith(FeedOnlineFragment.class.getName())) {
				adapter.addFragment(new FeedOnlineFragment(), "推荐订阅");
				adapter.addFragment(new FeedFavListFragment(), "已订阅列表");
			}
		} else {
			adapter.addFragment(new FeedNewestFragment(), "新鲜事");
			adapter.addFragment(new FeedFavListFragment(), "已订阅列表");
			adapter.addFragment(new FeedOnlineFragment(), "推荐");
		}

		viewPager.setAdapter(adapter);
	}

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			fab.setImageResource(R.drawable.ic_refresh_96);
			CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
			lp.gravity = Gravity.BOTTOM | Gravity.END;
		}
	}

	/**
	 * Returns quietly before the service is connected; otherwise it sends what 17, arg1 2016 and
	 * arg2 1, with replyTo set so the service can send updates back into handler.
	 */
	private void initServiceMessage() {
		if (mServiceMessenger == null) {
			return;
		}
		Message msg = Message.obtain();
		if (msg == null) {
			return;
		}
		msg.what = 17;
		msg.arg1 = 2016;
		msg.arg2 = 1; // registClient
		msg.replyTo = mActivityMessenger;
		try {
			if (mServiceMessenger != null) {
				mServiceMessenger.send(msg);
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void refreshActionBarTitle() {
		super.refreshActionBarTitle();
		ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
		// Icon and visibility change only when the pager has more than one child: page 0 shows
		// refresh, later pages show add, and the button is hidden from the third page on.
		if (viewPager != null && viewPager.getChildCount() > 1) {
			int currentItem = viewPager.getCurrentItem();
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			if(fab==null) {
				return;
			}
			if (currentItem == 0) {
				fab.setImageResource(R.drawable.ic_refresh_96);
			} else {
				fab.setImageResource(R.drawable.ic_add_96);
			}
			fab.setVisibility((currentItem==0 || currentItem==1)?View.VISIBLE:View.INVISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_activity_actions, menu);
		MenuItem item = menu.findItem(R.id.action_showPauseFeed);
		if (item != null) {
			// The check mark mirrors "Show_Pause_FeedSrc", which defaults to true.
			boolean b = PreferencesUtils.getBoolean(this, "Show_Pause_FeedSrc", true);
			if (b) {
				item.setChecked(true);
			} else {
				item.setChecked(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Unbinding pairs with the bind made in onCreate and is done before the superclass tears
		// down the activity.
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_showPauseFeed:
			// The check mark is toggled by hand and the new state is saved before the superclass
			// handles the item.
			item.setChecked(!item.isChecked());
			PreferencesUtils.putBoolean(this, "Show_Pause_FeedSrc", item.isChecked());
			return super.onOptionsItemSelected(item);

		case R.id.action_import_from_fav:
		case R.id.action_clear_all:

			return super.onOptionsItemSelected(item);

		case R.id.action_sort_by:
			// Opens OrderByFeedActivity for a result under MyReaderFragment.REQ_FOR_RESULT and
			// consumes the event.
			Intent i1 = new Intent(getApplicationContext(), OrderByFeedActivity.class);
			startActivityForResult(i1, MyReaderFragment.REQ_FOR_RESULT);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getFabGoneDelay() {
		return -1;
	}

	@Override
	protected String getReceiverName() {
		return null;
	}
}
