/*
 * Hosts the file-sharing screen: it starts and binds WebServerService, shows a connection dialog
 * and routes service messages to whichever tab is in view. Once the service is bound,
 * initServiceMessage sends it a message whose replyTo is the activity's Messenger, so replies
 * arrive in handler, which forwards them to the current MyReaderFragment. onDestroy sends the stop
 * action, unbinds and dismisses the dialog. setupViewPager fixes the tab order, and
 * refreshActionBarTitle picks the floating button's icon by tab index, so the two must agree.
 */
package com.dalteria.share.fileserver;

import android.app.Service;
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.app.MyAppHelper;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderFragment;
import com.dalteria.myreader.services.WebServerService;
import com.dalteria.myreader.utils.PreferencesUtils;

public class FileServerActivity extends MyReaderActivity implements OnFragmentInteractionListener {

    public static final String KEY_STARTSERVICE = "startService";
    private Messenger mActivityMessenger,mServiceMessenger;
    private PopupMenuDialog menuDialog;

    /**
     * Preference keys for the shared list's sort direction, sort field and filter, read and passed
     * to the order-by screen from the options menu.
     */
    public static final String key_order = "MyShared_order",
            key_orderby = "MyShared_orderby",
            key_filter = "MyShared_filter";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindService(new Intent(this, WebServerService.class),connection, Service.BIND_AUTO_CREATE);

        // handler is a field initialiser, so it already exists here, and onServiceConnected is
        // delivered on the main thread after onCreate returns, so this Messenger is set before any
        // replyTo uses it.
        if (mActivityMessenger == null) {
            mActivityMessenger = new Messenger(handler);
        }

        //启动web共享服务
        Intent intent = new Intent(FileServerActivity.this, WebServerService.class);
        intent.setAction("com.dalteria.myreader.services.action.START_WEB_SERVICE");
        startService(intent);

        // Posted to the ViewPager so the dialog is built and shown after onCreate has finished
        // setting up the window.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                menuDialog = new PopupMenuDialog(FileServerActivity.this).builder();
                menuDialog.setCanceledOnTouchOutside(false);
                menuDialog.setCancelable(true);
                menuDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The service is both told to stop and unbound; a started and bound service ends only when
        // both have happened.
        Intent intent = new Intent(this, WebServerService.class);
        intent.setAction("com.dalteria.myreader.services.action.STOP_WEB_SERVICE");
        startService(intent);
        unbindService(connection);
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected int getFabGoneDelay() {
        return -1; //加号不需要延时消失
    }

    @Override
    protected String getReceiverName() {
        return "com.dalteria.myreader.func.fileserver.RECEIVER";
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {
        // Index 0 is 我的共享 (my shares), 1 is online shares and 2 is download management;
        // refreshActionBarTitle relies on indices 0 and 1.
        MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
        adapter.addFragment(new MySharedFragment(), "我的共享");
        adapter.addFragment(new WebSharedFragment(), "在线共享");
        adapter.addFragment(new DownloadFragment(), "下载管理");
        viewPager.setAdapter(adapter);
    }

    @Override
    public TabLayout setupWithViewPager(ViewPager viewPager) {

        TabLayout tabLayout = super.setupWithViewPager(viewPager);
        if (tabLayout != null && viewPager != null && function_filter != null && function_filter.length() > 0) {

            for(int i=0;i<tabLayout.getTabCount();i++) {
            }
        }

        return tabLayout;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with what 18 are dropped. All others go to the fragment in view, and an
            // exception it throws is printed instead of propagating out of the message loop.
            if (msg.what == 18) {
                return;
            }
            if (viewPager == null) {
                return;
            }
            Fragment fragment = ((MyReaderAdapter)viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
            if (fragment instanceof MyReaderFragment) {
                try {
                    ((MyReaderFragment)fragment).handleMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mServiceMessenger = new Messenger(iBinder);
            initServiceMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}
    };

    private void initServiceMessage() {
        if (mServiceMessenger==null) {
            return;
        }
        Message msg = Message.obtain();
        if (msg == null) {
            return;
        }
        msg.what = 17;
        msg.arg1 = 2016;
        msg.arg2 = 1;
        // replyTo gives the service a channel back into handler.
        msg.replyTo = mActivityMessenger;

        try {
            if (mServiceMessenger != null)
                mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_fileserver_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSelectDirectory(String path) {
        // Passes a directory chosen in the file chooser on to the selected tab, if there is one.
        if (getSelectedFragment() != null)
            getSelectedFragment().onSelectDirectory(path);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_export) { //上传
            // Opens the system picker for any openable file; request code 100 identifies the
            // result when it returns.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 100);
            return true;
        } else if (id == R.id.action_showconn) {
            if (menuDialog != null)
                menuDialog.show();
            return true;
        } else if (id == R.id.action_orderby) {
            // The stored order boolean is passed as "0" when true and "1" otherwise, with the
            // current sort field and filter.
            MyAppHelper.openOrderByActivity(this,
                    key_order,
                    key_orderby,
                    key_filter,
                    PreferencesUtils.getBoolean(getApplicationContext(), key_order) ? "0" : "1",
                    PreferencesUtils.getString(getApplicationContext(), key_orderby),
                    PreferencesUtils.getString(getApplicationContext(), key_filter),
                    null,
                    30);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean appBarAutoCollapse() {
        return true;
    }

    @Override
    public void refreshActionBarTitle() {
        super.refreshActionBarTitle();

        // With fewer than two pages there is no tab to switch to, so the button is left unchanged.
        ViewPager viewPager = findViewById(R.id.viewpager);
        if (viewPager == null || viewPager.getChildCount() <= 1) {
            return;
        }

        int selectedIndex = viewPager.getCurrentItem();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        if (fab == null) {
            return;
        }

        // Pins the button to the middle of the trailing edge; tab 0 shows an add icon, tab 1 a
        // scan icon, and tab 2 keeps the current icon.
        CoordinatorLayout.LayoutParams LP = (CoordinatorLayout.LayoutParams)fab.getLayoutParams();
        LP.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

        if (selectedIndex == 0) { //我的共享
            fab.setImageResource(R.drawable.ic_add_96);
        } else if (selectedIndex == 1) {
            fab.setImageResource(R.drawable.ic_scan_96);
        }
    }
}
