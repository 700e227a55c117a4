/*
 * Hosts the share pages in a ViewPager and connects them to GithubFeedService through two
 * Messengers. onCreate binds the service. Once the binding connects, initServiceMessage sends a
 * request whose replyTo is this activity's Messenger. Replies arrive on the handler, which passes
 * them to whichever fragment is on screen. The floating button shows a refresh icon and is hidden
 * on page index 2 and five seconds after a page completes. The sort menu item opens
 * OrderByShareActivity for a result.
 */
package com.dalteria.myreader.func.share;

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
import com.dalteria.myreader.func.rss.RssReaderMessenger;
import com.dalteria.myreader.services.GithubFeedService;

public class ShareActivity extends MyReaderActivity {

    private Messenger mActivityMessenger;
    private RssReaderMessenger mServiceMessenger;
    /**
     * Runs on the thread that built the activity. It reads the inherited viewPager on every
     * message, so messages must not arrive before setupViewPager has set an adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // forward everything except code 18 to the current page
            if (msg.what != 18) {
                // Gets the fragment from the adapter by the current page index, not by tag, so the
                // message goes to whatever page is visible when it arrives.
                Fragment currentFragment = ((MyReaderAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
                if (currentFragment instanceof MyReaderFragment) {
                    try {
                        ((MyReaderFragment) currentFragment).handleMessage(msg);
                    } catch (Exception e) {
                        // Catches exceptions here so a fragment that fails on a message does not
                        // take down the activity's handler.
                        e.printStackTrace();
                    }
                }
            }

        }
    };
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is the point where sending actually happens: onCreate's own call to
            // initServiceMessage returns early because this field is still null then.
            mServiceMessenger = new RssReaderMessenger(ShareActivity.this, service);
            initServiceMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void setupViewPager(ViewPager viewPager) {
        MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
        // A non-empty function_filter gives two tabs and may choose the start tab. Without one,
        // only the announcements tab is added.
        if (function_filter != null && function_filter.length() != 0) {
            adapter.addFragment(new ShareUsersFragment(), "随便看看");
            adapter.addFragment(new ShareTopFragment(), "系统公告");

            // Matched by class-name prefix. A filter starting with ShareTopFragment's name selects
            // index 1. A filter matching neither class stays at -1, and Math.max turns that into
            // 0, the users tab.
            int currentItem = -1;
            if (function_filter.startsWith(ShareTopFragment.class.getName())) {
                currentItem = 1;
            } else if (function_filter.startsWith(ShareUsersFragment.class.getName())) {
                currentItem = 0;
            }

            adapter.setCurrentItem(Math.max(currentItem, 0));
        } else {
            adapter.addFragment(new ShareTopFragment(), "系统公告");
        }

        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent2feedservice = new Intent(this, GithubFeedService.class);
        // Binding is asynchronous, and BIND_AUTO_CREATE starts the service if needed. The
        // connection callback finishes the setup later.
        bindService(intent2feedservice, connection, Context.BIND_AUTO_CREATE);

        // The reply Messenger must exist before any request is sent, because initServiceMessage
        // puts it in replyTo.
        if (mActivityMessenger == null)
            mActivityMessenger = new Messenger(handler);
        initServiceMessage();
    }

    /**
     * Safe to call before the service connects: it returns without sending while mServiceMessenger
     * is null.
     */
    private void initServiceMessage() {
        RssReaderMessenger messager = mServiceMessenger;

        if (messager == null)
            return;

        Message message = Message.obtain();
        if (message == null)
            return;
        message.what = 17;
        message.arg1 = 2016;
        message.arg2 = 1;
        // replyTo is how the service learns where to answer. Its replies reach the handler above.
        message.replyTo = mActivityMessenger;
        try {
            // 调用服务端的api
            if (mServiceMessenger != null)
                mServiceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setImageResource(R.drawable.ic_refresh_96);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.END;

            // Index 2 is treated as a page without the refresh button, both here and in
            // refreshActionBarTitle.
            if (viewPager != null && viewPager.getCurrentItem() == 2) {
                fab.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void refreshActionBarTitle() {
        super.refreshActionBarTitle();

        ViewPager viewPager = findViewById(R.id.viewpager);
        // With one child or fewer there are no pages to switch between, so the button's visibility
        // is left as it is.
        if (viewPager == null || viewPager.getChildCount() <= 1)
            return;

        int currentItem = viewPager.getCurrentItem();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab == null)
            return;

        fab.setVisibility(currentItem == 2 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPageComplete(ViewPager pager) {
        super.onPageComplete(pager);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            // Hides the button (GONE) five seconds after the page completes. The posted Runnable
            // is not cancelled if the page changes during that time.
            fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fab != null)
                        fab.setVisibility(View.GONE);
                }
            }, 5000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toutiao_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort_by) {
            Intent intent2sortBy = new Intent(getApplicationContext(), OrderByShareActivity.class);
            // The chosen preferences are saved by OrderByShareActivity itself. This activity only
            // starts it with MyReaderFragment.REQ_FOR_RESULT.
            startActivityForResult(intent2sortBy, MyReaderFragment.REQ_FOR_RESULT);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, pairing with the bindService call in onCreate.
        unbindService(connection);
        super.onDestroy();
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
