/*
 * This activity shows a drag-sortable grid of the user's chosen menu entries above an expandable
 * list of every available entry, split into three groups. Both views are built from JSON menu
 * files read through readMenuEntries. The grid's list and the group list are static, so the static
 * AddMenu and the instance method delMenu can update them and refresh both adapters; the grid's
 * set is saved under "UsersTemp". Taps go through openUrl, which acts only while the header button
 * reads "管理" (not editing). During creation it also asks for storage permission, starts
 * UpdateService after a delay, binds to it with a Messenger for update replies, and registers a
 * Wi-Fi receiver that sends cancel requests to three download services on disconnect.
 */
package com.dalteria.common.widgets.gridgrag;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.gridgrag.adapter.DragGridAdapter;
import com.dalteria.common.widgets.gridgrag.adapter.MenuParentAdapter;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.MyReaderAppcation;
import com.dalteria.myreader.app.update.UpdateApk;
import com.dalteria.myreader.app.update.UpdateApkTask;
import com.dalteria.myreader.app.update.Version_Apk;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.ext.PrivacyPolicyDialog;
import com.dalteria.myreader.func.adskip.ADSUtils;
import com.dalteria.myreader.func.adskip.AccessService;
import com.dalteria.myreader.func.adskip.AccessUtils;
import com.dalteria.myreader.func.adskip.AutoClickADSkipService;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.rss.RssReaderMessenger;
import com.dalteria.myreader.services.FeedNewsService;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.services.RssFeedService;
import com.dalteria.myreader.services.UpdateService;
import com.dalteria.myreader.utils.AndroidUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The lists and adapters are static so that AddMenu, which has no instance, can reach them; they
 * hold whatever the most recently created instance set up.
 */
public class MenuManageActivity extends MyReaderActivity {
	/**
	 * Request code passed to requestPermissions in checkPermission.
	 */
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1023;
	/**
	 * Menu file paths read by readMenuEntries: the offline file gives the grid's default entries
	 * and the "All" snapshot, and the other three fill the list's groups.
	 */
	protected static final String offlineMenuFile = "menulist/menu_offline";
	protected static final String feedMenuFile = "menulist/menu_feeds";
	protected static final String duleleMenuFile = "menulist/menu_dulele";
	protected static final String helpMenuFile = "menulist/menu_help";
 
	protected DragGridView dragGridView;
	protected DragForScrollView sv_index;
	protected LinearLayout ll_top_back;
	protected TextView tv_top_title;
	protected LinearLayout ll_top_sure;
	protected TextView tv_top_sure;
	protected static MenuParentAdapter menuParentAdapter;
	protected static MyReaderAppcation appContext;
	protected static DragGridAdapter adapterSelect;
	/**
	 * indexSelect backs the upper grid through adapterSelect; menuList holds the three group
	 * entries, each with its own child entries.
	 */
	protected static List<MenuEntity> indexSelect = new ArrayList<>();
	protected static List<MenuEntity> menuList = new ArrayList<>();
 
	protected ExpandableListView expandableListView;
	protected TextView tv_drag_tip;


	/**
	 * Registered in listenerWifiConnectState and unregistered in onDestroy.
	 */
	WifiConnectChangedReceiver mWifiConnectChangedReceiver = new WifiConnectChangedReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_manage);
		// appContext must be set before initView, which reads and saves objects through it.
		appContext = (MyReaderAppcation) this.getApplication();
		dragGridView = (DragGridView) findViewById(R.id.gridview);
		sv_index = (DragForScrollView) findViewById(R.id.sv_index);
		// initView must run before initData, because initData marks list entries as selected by
		// comparing them with indexSelect, which initView fills.
		initView();
		initData();
		checkPermission();
		checkUpdateVers();
		listenerWifiConnectState();
		// Posting to the grid view defers the privacy dialog until after onCreate has returned, so
		// it opens over a window that already exists.
		dragGridView.post(new Runnable() {

			@Override
			public void run() {
				PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(MenuManageActivity.this);
				dialog.show();
			}
		});
		Intent intent = new Intent(this, UpdateService.class);
		// Binding is asynchronous; the connection callback later creates mServiceMessenger and
		// sends the first message to the service.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		// The connection callback is delivered later on the main thread, so this Messenger exists
		// by the time initServiceMessage puts it in replyTo.
		if (mActivityMessenger == null) {
			mActivityMessenger = new Messenger(handler);
		}

		// A launch with this action restarts the services; onNewIntent handles the same action
		// when the activity is already running.
		if (getIntent() != null) {
			if ("restartAccessibilityService".equals(getIntent().getAction())) {
				restartAccessibilityService();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			if ("restartAccessibilityService".equals(intent.getAction())) {
				restartAccessibilityService();
			}
		}
		super.onNewIntent(intent);
	}

	/**
	 * 隐藏重启辅助功能服务
	 */
	private void restartAccessibilityService() {
		// Each service first gets a start and an immediate stop, then a plain start that brings it
		// up again fresh ("tryDisable" would turn the accessibility service off instead).
		Intent intent1 = new Intent(this, AutoClickADSkipService.class);
		startService(intent1);
		stopService(intent1);
		startService(new Intent(this, AutoClickADSkipService.class));

		Intent intent2 = new Intent(this, AccessService.class);
		startService(intent2);
		stopService(intent2);
		startService(new Intent(this, AccessService.class));
	}

	/**
	 * Sends one message to the bound service and returns without sending if the service has not
	 * connected yet.
	 */
	private void initServiceMessage() {
		if(mServiceMessenger  == null)
			return;
		Message msg = Message.obtain();
		if(msg == null) {
			return;
		}
		msg.what = 17;
		msg.arg1 = 2016;
		msg.arg2 = 1;
		// replyTo gives the service this activity's Messenger, so its replies reach the handler
		// below on the main thread.
		msg.replyTo = mActivityMessenger;
		try {
			if(mServiceMessenger != null)
				mServiceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private Messenger mActivityMessenger;
	private RssReaderMessenger mServiceMessenger;

	private ServiceConnection connection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder returned by UpdateService; initServiceMessage sends through it
			// right away.
			mServiceMessenger = new RssReaderMessenger(MenuManageActivity.this, service);
			initServiceMessage();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * Waits 1688 ms, then starts UpdateService by explicit component.
	 */
	private void checkUpdateVers() {
		dragGridView.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent("com.dalteria.myreader.func.update.RECEIVER", null,
						MenuManageActivity.this, UpdateService.class);
				// setAction replaces the action given to the constructor, so the service receives
				// "com.dalteria.myreader.services.Action.start".
				intent.setAction("com.dalteria.myreader.services.Action.start");
				startService(intent);
			}
		}, 1688L);

	}

	/**
	 * 检查文件读写权限
	 */
	private void checkPermission() {
		// Does nothing when the permission is already granted. The rationale toast appears only
		// when the platform reports that the user refused before; the request itself is made
		// either way.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// 申请WRITE_EXTERNAL_STORAGE权限
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Toast.makeText(this, "请开通文件操作权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_WRITE_EXTERNAL_STORAGE);
		}

	}


	private void initView() {
		ll_top_back = (LinearLayout) findViewById(R.id.ll_top_back);
		ll_top_sure = (LinearLayout) findViewById(R.id.ll_top_sure);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_sure = (TextView) findViewById(R.id.tv_top_sure);
		// The title is the app name followed directly by the installed version name.
		tv_top_title.setText("读乐乐"+ AndroidUtils.getLocalVersionName(this));
		tv_top_sure.setText("管理");
		tv_top_sure.setVisibility(View.VISIBLE);

		tv_drag_tip = (TextView) findViewById(R.id.tv_drag_tip);

		ll_top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same double-press rule as onBackPressed, sharing currentBackPressedTime: a tap
				// at t=0 ms only shows a toast, and a tap at t=1500 ms (≤ 2000) opens MainActivity
				// with its drawer open. A back-button press followed by a tap within 2000 ms
				// therefore also opens it.
				if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
					currentBackPressedTime = System.currentTimeMillis();
					ToastUtils.show(MenuManageActivity.this, "再按一次返回键打开设置页面");
				} else {
					Intent intent = new Intent(MenuManageActivity.this, MainActivity.class);
					intent.putExtra("openDrawer", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}

		});
		// A long press opens MainActivity at once, without the double-tap check.
		ll_top_back.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(MenuManageActivity.this, MainActivity.class);
				intent.putExtra("openDrawer", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
		});

		tv_top_title.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Each sheet item only writes the "MENU_MANAGE_HOME" preference, true or false;
				// nothing here reads it.
				new ActionSheetDialog(MenuManageActivity.this).builder()
						.setCancelable(true)
						.setCanceledOnTouchOutside(true)
						.addSheetItem("设为主页", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										PreferencesUtils.putBoolean(MenuManageActivity.this, "MENU_MANAGE_HOME", true);
									}
								})
						.addSheetItem("取消主页", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										PreferencesUtils.putBoolean(MenuManageActivity.this, "MENU_MANAGE_HOME", false);
									}
								}).show();
				return true;
			}

		});

		// This read has no try around it, so a bad offline menu file fails the whole creation.
		List<MenuEntity> menuEntries = readMenuEntries(offlineMenuFile);
		// The static list outlives a recreated activity, so it is cleared first to avoid doubling
		// the entries.
		indexSelect.clear();
		// indexSelect is a separate list holding the same entries, so drag reordering does not
		// change the list saved as "All". The user's own set, saved as "UsersTemp", comes back first.
		Serializable usersTemp = appContext.readObject("UsersTemp");
		indexSelect.addAll(usersTemp != null ? (List<MenuEntity>) usersTemp : menuEntries);

		// "All" is overwritten with the freshly read default list on every creation.
		appContext.saveObject((Serializable) menuEntries, "All");

		adapterSelect = new DragGridAdapter(this, appContext, indexSelect);
		dragGridView.setAdapter(adapterSelect);
		// Drag start and end are passed to the scroll view with the same position.
		dragGridView.setDragCallback(new DragCallback() {

			@Override
			public void startDrag(int position) {
				sv_index.startDrag(position);
			}

			@Override
			public void endDrag(int position) {
				sv_index.endDrag(position);
			}
		});
		dragGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Log.e("setOnItemClickListener", "" + adapterSelect.getEditStatue());
				// Taps open an entry only outside edit mode; openUrl checks the header text again.
				if (adapterSelect.getEditStatue() == false) {
					MenuEntity menuEntity = indexSelect.get(position);
					try {
						openUrl(menuEntity);
					} catch (Exception e) {
						// Failures such as a ClassNotFoundException from openUrl go to
						// CrashHandler instead of ending the activity.
						CrashHandler.getInstance().handleException(e);
					}
				}
			}
		});
		dragGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   final int position, long id) {
				// The header text is the edit-mode flag. The first long press switches it to "完成",
				// puts both adapters into edit mode and shows the drag tip; every long press then
				// starts a drag at the pressed position.
				if (tv_top_sure.getText().toString().equals("管理")) {
					tv_top_sure.setText("完成");
					adapterSelect.setEdit();
					if (menuParentAdapter != null) {
						menuParentAdapter.setEdit();
					}
					tv_drag_tip.setVisibility(View.VISIBLE);
				}
				dragGridView.startDrag(position);
				return false;
			}
		});
	}

	private void initData() {
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		expandableListView.setGroupIndicator(null);
		// Cleared for the same reason as indexSelect, since the static list survives activity
		// recreation.
		menuList.clear();
		// If any file read or parse throws, the empty catch below ends setup silently: menuList
		// keeps the groups added so far and the list gets no adapter or listeners.
		try {
			MenuEntity menuEntity1 = new MenuEntity();
			menuEntity1.setTitle("阅读广场");
			// All three groups share id "1", so only their position tells them apart.
			menuEntity1.setId("1");
			List<MenuEntity> menuEntries = readMenuEntries(feedMenuFile);
			menuEntity1.setChilds(menuEntries);
			menuList.add(menuEntity1);

			MenuEntity menuEntity2 = new MenuEntity();
			menuEntity2.setTitle("系统工具");
			menuEntity2.setId("1");
			menuEntity2.setChilds(readMenuEntries(duleleMenuFile));
			menuList.add(menuEntity2);

			MenuEntity menuEntity3 = new MenuEntity();
			menuEntity3.setTitle("使用指南");
			menuEntity3.setId("1");
			menuEntity3.setChilds(readMenuEntries(helpMenuFile));
			menuList.add(menuEntity3);

			// A group's entry counts as selected when the upper grid holds its title.
			for (MenuEntity group : menuList) {
				for (MenuEntity child : group.getChilds()) {
					child.setSelect(false);
					for (MenuEntity shown : indexSelect) {
						// Matching is by title only: a grid entry titled "A" marks every child
						// titled "A" in every group.
						if (shown.getTitle().equals(child.getTitle())) child.setSelect(true);
					}
				}
			}
			menuParentAdapter = new MenuParentAdapter(this, menuList);
			expandableListView.setAdapter(menuParentAdapter);
			// All groups start expanded; the group click listener below keeps them that way.
			for (int i = 0; i < menuParentAdapter.getGroupCount(); i++) {
				expandableListView.expandGroup(i);
			}
			// Returning true consumes the click, so tapping a group header never collapses it.
			expandableListView.setOnGroupClickListener(new OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View view,
											int groupPosition, long id) {
					MenuEntity menuEntity = menuList.get(groupPosition);
					return true;
				}
			});
			expandableListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Entries open only outside edit mode, checked through the header text as in
					// the grid.
					if (tv_top_sure.getText().toString().equals("管理")) {
						MenuEntity menuEntity = menuList.get(position);
						try {
							openUrl(menuEntity);
						} catch (Exception e) {
							CrashHandler.getInstance().handleException(e);
						}
					}
				}
			});
			expandableListView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) {
					// Unlike the grid's long press, this enters edit mode without showing the drag
					// tip or starting a drag.
					if (tv_top_sure.getText().toString().equals("管理")) {
						tv_top_sure.setText("完成");
						adapterSelect.setEdit();
						menuParentAdapter.setEdit();
					}
					return false;
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Acts only outside edit mode and first shows the entry's title. It then picks the first
	 * match: id "skipads"; then an activity name equal to BrowserActivity's; then any other
	 * non-empty activity name, loaded by reflection; otherwise a "cannot view" toast.
	 */
	public void openUrl(MenuEntity info) throws ClassNotFoundException {
		if (tv_top_sure.getText().toString().equals("管理")) {
			String title = info.getTitle();
			String id = info.getId();
			String ma = info.getActivity();
			ToastUtils.show(this, title);

			// Starts AccessService, then checks accessibility and overlay permission separately.
			// Each missing one opens its own settings screen, so both screens may open.
			if ("skipads".equals(id)) {
				Intent accessibility = new Intent(this, AccessService.class);
				startService(accessibility);
				if (AccessUtils.isAccessibilityServiceEnabled(getApplicationContext(), AccessService.class)) {
					ToastUtils.show(getBaseContext(), "权限已开启");
				} else {
					this.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
				}

				if (ADSUtils.canDrawOverlays(getApplicationContext())) {
					Toast.makeText(getBaseContext(), "权限已开启", Toast.LENGTH_SHORT).show();
				} else {
                    this.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
				}
			} else if (BrowserActivity.class.getName().equals(ma)) {
				// The id carries the address after '#': "a#b" splits into ["a","b"] and opens the
				// browser with "b". An id without '#' opens nothing beyond the title toast.
				String urls[] = id.split("#");
				if (urls.length > 1) {
					String url = urls[1];
					MyReaderHelper.openBrowserActivity(this, url);
				}
			} else if (ma != null && ma.length() > 0) {
				// Class.forName throws the ClassNotFoundException that this method declares when
				// the name matches no class. The target receives the title and id as extras.
				Intent intent = new Intent(MenuManageActivity.this, Class.forName(ma));
				intent.putExtra("function_name", title);
				intent.putExtra("function_filter", id);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				ToastUtils.show(this, "无法查看：" + title);
			}
		}
	}

	/**
	 * Only unmarks list entries whose title matches and refreshes both adapters. It does not
	 * change indexSelect or the saved "UsersTemp" list.
	 */
	public void delMenu(MenuEntity menuEntity, int position) {
		for (int i = 0; i < menuList.size(); i++) {
			for (int j = 0; j < menuList.get(i).getChilds().size(); j++) {
				if (menuList.get(i).getChilds().get(j).getTitle().equals(menuEntity.getTitle())) {
					menuList.get(i).getChilds().get(j).setSelect(false);
				}
			}
		}
		if (menuParentAdapter != null) {
			menuParentAdapter.notifyDataSetChanged();
		}
		adapterSelect.notifyDataSetChanged();
	}

	/**
	 * Appends to the grid and saves the whole grid list as "UsersTemp" before marking matching
	 * list entries. No duplicate check is made, and menuParentAdapter must already exist, since it
	 * is used here without a null check.
	 */
	public static void AddMenu(MenuEntity menuEntity) {
		indexSelect.add(menuEntity);
		appContext.saveObject((Serializable) indexSelect, "UsersTemp");
		for (int i = 0; i < menuList.size(); i++) {
			for (int j = 0; j < menuList.get(i).getChilds().size(); j++) {
				if (menuList.get(i).getChilds().get(j).getTitle().equals(menuEntity.getTitle())) {
					menuList.get(i).getChilds().get(j).setSelect(true);
				}
			}
		}
		menuParentAdapter.notifyDataSetChanged();
		adapterSelect.notifyDataSetChanged();
	}

	/**
	 * The file must hold a top-level JSON array: getAsJsonArray throws otherwise, and each element
	 * is mapped to a MenuEntity by Gson. An empty array gives an empty list.
	 */
	public List<MenuEntity> readMenuEntries(String path) {
		List<MenuEntity> menuEntries = new ArrayList<>();
		String configJson = MyReaderAppcation.getJson(this, path);
		JsonArray array = new JsonParser().parse(configJson).getAsJsonArray();
		Gson gson = new Gson();
		for (JsonElement obj : array) {
			menuEntries.add(gson.fromJson(obj, MenuEntity.class));
		}
		return menuEntries;
	}

	/*
		Wifi连接断开，有时候可能需要取消下载
	 */

	private void listenerWifiConnectState() {
		// Listens only for Wi-Fi network state broadcasts.
		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		//注册广播接收者java代码的方式
		registerReceiver(mWifiConnectChangedReceiver, intentFilter);

	}

	public class WifiConnectChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				// Broadcasts without network info are ignored.
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					NetworkInfo.State state = networkInfo.getState();

					onWifiConnectStateChanged(state);
				}
			}
		}
	}

	/**
	 * Only DISCONNECTING and DISCONNECTED act; every other state does nothing. Each of the three
	 * services is started with the string extra "USER_CANCELLED" set to "true", not a boolean.
	 */
	public void onWifiConnectStateChanged(NetworkInfo.State state) {
		boolean disconnected = state == NetworkInfo.State.DISCONNECTING
		|| state == NetworkInfo.State.DISCONNECTED;
		if(disconnected) {
			Intent offlineNewsService = new Intent(this, OfflineService.class);
			offlineNewsService.putExtra("USER_CANCELLED", "true");
			startService(offlineNewsService);
			Intent rssReaderService = new Intent(this, FeedNewsService.class);
			rssReaderService.putExtra("USER_CANCELLED", "true");
			startService(rssReaderService);
			Intent rssService = new Intent(this, RssFeedService.class);
			rssService.putExtra("USER_CANCELLED", "true");
			startService(rssService);
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.mWifiConnectChangedReceiver != null) {
			this.unregisterReceiver(mWifiConnectChangedReceiver);
		}

	}

	/**
	 * Shared by onBackPressed and the header back button, so presses on either count toward the
	 * same 2000 ms window.
	 */
	private long currentBackPressedTime = 0;
	private static final int BACK_PRESSED_INTERVAL = 2000;

	@Override
	public void onBackPressed() {
		// The first press records the time and shows a toast; a second press within 2000 ms
		// finishes the activity.
		if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
			currentBackPressedTime = System.currentTimeMillis();
			ToastUtils.show(this, "再按一次返回键退出程序");
		} else {
			finish();
		}
	}

	@Override
	public boolean enableSwipeBack() {
		// Turns off the swipe-back gesture from MyReaderActivity for this screen.
		return false;
	}

	@Override
	public void setupViewPager(ViewPager viewPager) {

	}

	@Override
	protected String getReceiverName() {
		return null;
	}


	//////////////////// 升级提示 //////////////
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 18 is deliberately ignored
				case 18:
				break;

				// The update result arrives in msg.obj as a Version_Apk; a null result shows no
				// dialog.
				case 102: {
					final Version_Apk result = (Version_Apk) msg.obj;
					if (result == null) {
						return;
					}
					MenuManageActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertSheetDialog(MenuManageActivity.this).builder()
									.setTitle("发现新版本")
									.setText("更新内容：\n" + result.getChangeLog())
									.setPositiveButton("开始更新", new OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												// Any failure to start the update is logged and
												// shown as a "更新失败" toast instead of propagating.
												UpdateApkTask.startUpdate(MenuManageActivity.this, result);
											} catch (Exception e) {
												e.printStackTrace();
												Toast.makeText(MenuManageActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
											}
										}
									}).setNegativeButton("忽略这次更新", new OnClickListener() {
								@Override
								public void onClick(View v) {
									// 把不升级的版本号保存起来
									PreferencesUtils.putLong(MenuManageActivity.this, UpdateApk.UPDATE_VERSION, result.getVersion());
								}
							}).show();
						}
					});
				}
				break;

				case 103: {
					// Only shows a confirmation toast for a finished configuration update.
					ToastUtils.show(MenuManageActivity.this, "配置更新成功!");
				}
				break;

				default: {
					// Other codes go to the fragment on the current pager page when it is a
					// MyReaderFragment; exceptions it throws are only logged.
					Fragment fragment = ((MyReaderAdapter)viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
					if(fragment instanceof MyReaderFragment) {
						try {
							((MyReaderFragment)fragment).handleMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}

	};
}
