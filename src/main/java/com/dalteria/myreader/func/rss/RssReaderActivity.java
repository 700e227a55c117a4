/*
 * Hosts the RSS reader screen: a ViewPager with three pages (item list, feed list, online
 * recommendations) and a floating action button whose icon follows the selected page. On creation
 * the activity binds to RssFeedService and wraps its own Handler in a Messenger. Once the binding
 * hands over an IBinder, initServiceMessage sends a registration message carrying that Messenger
 * as replyTo. Messages that come back to the handler are forwarded to the page currently on screen
 * if it is a MyReaderFragment. The binding is released in onDestroy.
 */
package com.dalteria.myreader.func.rss;

import android.content.ComponentName;
import android.content.Context;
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
import com.dalteria.myreader.services.RssFeedService;

/**
 * Rss（Really Simple Syndication）源阅读器。
 */
public class RssReaderActivity extends MyReaderActivity {

    /**
     * Null until onServiceConnected runs, which happens on the main thread after onCreate returns,
     * so the initServiceMessage call in onCreate finds it null and sends nothing.
     */
    private RssReaderMessenger mServiceMessenger;
    /**
     * Wraps handler; it travels as replyTo so that messages addressed to it arrive in
     * handler.handleMessage.
     */
    private Messenger mActivityMessenger;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, the main thread
     * here, so forwarded messages reach fragments on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what!=18){
                // Only the fragment the adapter returns for the current page index receives the
                // message; pages that are not shown get nothing.
                MyReaderAdapter adapter = (MyReaderAdapter) viewPager.getAdapter();
                Fragment fragment = adapter.getItem(viewPager.getCurrentItem());
                // Pages that are not MyReaderFragment ignore the message, and any exception from a
                // fragment's handler is printed and swallowed instead of escaping through the main
                // looper.
                if(fragment instanceof MyReaderFragment){
                    try {
                        ((MyReaderFragment) fragment).handleMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * The same instance is passed to bindService in onCreate and to unbindService in onDestroy, as
     * Android requires for unbinding.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is the call of initServiceMessage that actually reaches the service, because
            // the one in onCreate runs before any binder exists.
            mServiceMessenger = new RssReaderMessenger(RssReaderActivity.this, service);
            // 初始化与Service的信息交流
            initServiceMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Page order is fixed, 0 item list, 1 feed list, 2 online; a non-empty function_filter only
     * changes which page starts selected.
     */
    @Override
    public void setupViewPager(ViewPager viewPager) {
        MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
        if(function_filter==null||function_filter.length()==0) {
            adapter.addFragment(new RssItemListFragment(), "订阅内容");
            adapter.addFragment(new RssFeedListFragment(), "订阅帐号");
            adapter.addFragment(new RssOnlineFragment(), "推荐订阅");
        }else{
            adapter.addFragment(new RssItemListFragment(), "订阅内容");
            adapter.addFragment(new RssFeedListFragment(), "订阅帐号");
            adapter.addFragment(new RssOnlineFragment(), "推荐订阅");
            // Example: a filter starting with RssFeedListFragment's class name gives index 1; a
            // filter matching none of the three class names leaves -1, which Math.max turns into
            // page 0.
            int index = -1;
            // 显示默认界面
            if(function_filter.startsWith(RssItemListFragment.class.getName()))
                index = 0;
            else if(function_filter.startsWith(RssFeedListFragment.class.getName()))
                index = 1;
            else if(function_filter.startsWith(RssOnlineFragment.class.getName()))
                index = 2;
            adapter.setCurrentItem(Math.max(index,0));
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 绑定Service
        Intent it = new Intent(this, RssFeedService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback comes later, not
        // during this call.
        this.bindService(it, connection, Context.BIND_AUTO_CREATE);
        // The Messenger must exist before initServiceMessage reads it as replyTo; creating it
        // after bindService is enough because onServiceConnected cannot run until onCreate has
        // returned.
        if (mActivityMessenger == null) {
            mActivityMessenger = new Messenger(handler);
        }
        // 初始化与Service的信息交流
        initServiceMessage();
    }

    /**
     * Sends message code 17 with arg1 2016 and arg2 1; when not yet connected it returns without
     * sending, so calling it early has no effect.
     */
    private void initServiceMessage(){
        if(mServiceMessenger == null)
            return ;
        Message msg = Message.obtain();
        if(msg == null)
            return ;
        msg.what=17;
        msg.arg1=2016;
        msg.arg2=1;
        // replyTo gives the receiver a Messenger pointing back at handler.
        msg.replyTo=mActivityMessenger;
        // A RemoteException, for example when the service process is gone, is printed and not
        // rethrown.
        try {
            if(mServiceMessenger!=null) {
                mServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        if(fab!=null) {
            // The cast requires the button's parent to be a CoordinatorLayout, otherwise it throws
            // ClassCastException.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            // Page 0 (item list) shows the refresh icon; every other page shows the add icon.
            if (viewPager.getCurrentItem() == 0) {
                fab.setImageResource(R.drawable.ic_refresh_96);
            } else {
                fab.setImageResource(R.drawable.ic_add_96);
            }
        }
    }

    /**
     * 切换标签时刷新title并显示悬浮菜单
     */
    @Override
    public void refreshActionBarTitle() {
        super.refreshActionBarTitle();
        // Looks the pager up again by id; with at most one child view attached there is nothing to
        // switch between, so the button is left alone.
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager == null || viewPager.getChildCount() <= 1) {
            return;
        }

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        if(fab ==null)
            return;
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        lp.gravity = Gravity.BOTTOM|Gravity.END;
        // Same icon rule as onInit, reapplied on every tab switch.
        if(viewPager.getCurrentItem()==0){
            fab.setImageResource(R.drawable.ic_refresh_96);
        }else {
            fab.setImageResource(R.drawable.ic_add_96);
        }
    }

    @Override
    public void onPageComplete(ViewPager viewPager) {
        super.onPageComplete(viewPager);
        final FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        if(fab !=null) {   //5s后自动隐藏
            // The runnable is posted on the button itself, so it runs on the main thread 5000 ms
            // after the page completes.
            fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fab != null)
                        fab.setVisibility(View.GONE);
                }
            },5000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The RSS actions are inflated first, so the superclass call sees them already in the
        // menu.
        getMenuInflater().inflate(R.menu.rss_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The sort action starts OrderByRssReaderActivity for a result under
        // MyReaderFragment.REQ_FOR_RESULT and returns true to mark the item handled; other items
        // go to the base class.
        if (id == R.id.action_sort_by) {
            Intent it = new Intent(getApplicationContext(), OrderByRssReaderActivity.class);
            startActivityForResult(it, MyReaderFragment.REQ_FOR_RESULT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unbinding comes before the superclass teardown and uses the connection instance bound in
        // onCreate.
        unbindService(connection);
        super.onDestroy();
    }
}
