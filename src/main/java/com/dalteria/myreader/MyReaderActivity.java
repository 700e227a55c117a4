package com.dalteria.myreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.csv.CsvUtil;
import com.dalteria.myreader.db.dao.EnumState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for the list screens: a toolbar, an optional tab strip and a ViewPager whose pages are
 * MyReaderFragment instances held by MyReaderAdapter. Subclasses supply the pages in
 * setupViewPager and the broadcast action in getReceiverName.
 */
public abstract class MyReaderActivity extends MySwipeBackActivity implements SearchView.OnQueryTextListener, IProtectedClass {
    public static class MyReaderAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();
        private int delta = 0;

        public MyReaderAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Fragments and titles are kept in two parallel lists, and index i of one matches index i
         * of the other. Add every page before the adapter is attached to the pager.
         */
        public void addFragment(Fragment fragment, String title) {
            this.mFragments.add(fragment);
            this.mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance, so the activity can call this directly to reach the
            // live fragment for a position.
            return (Fragment)this.mFragments.get(position);
        }

        public int getCount() {
            // Pages past size minus delta are hidden from the pager, its tabs and every loop
            // bounded by getCount(). With delta at 0, all added pages count.
            return this.mFragments.size() - this.delta;
        }

        public CharSequence getPageTitle(int position) {
            return (CharSequence)this.mFragmentTitles.get(position);
        }
    }

    public class MyReaderMsgReceiver extends BroadcastReceiver {
        public MyReaderMsgReceiver() {
        }

        /**
         * The "method" extra is parsed as CSV into a map whose "url" entry is passed on, and the
         * same string also selects the callback. Every exception, including the one thrown for an
         * unknown name, is swallowed here. A throw therefore stops delivery to any later
         * fragments.
         */
        public void onReceive(Context context, Intent intent) {
            if (viewPager != null) {
                try {
                    if (viewPager.getAdapter() instanceof MyReaderAdapter) {
                        String method = intent.getStringExtra("method");
                        Map<String,String> bundleMap = CsvUtil.csvToMap(method);
                        String url = bundleMap.get("url");
                        if (!StringUtils.isEmpty(method)) {
                            MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter)viewPager.getAdapter();
                            int j = pagerAdapter.getCount();
                            // Each page that implements IReceiverCallback gets the call, not only
                            // the visible one. The bound is getCount(), so pages cut off by delta
                            // are skipped.
                            for(int i = 0; i < j; ++i) {
                                Fragment fragment = pagerAdapter.getItem(i);
                                if (fragment instanceof IReceiverCallback) {
                                    IReceiverCallback callback = (IReceiverCallback)fragment;
                                    if (method.equals("addLinkToList")) {
                                        callback.addLinkToList(url, bundleMap);
                                    } else if (method.equals("onDownloadUrl")) {
                                        callback.onDownloadUrl(url, bundleMap);
                                    } else {
                                        throw new IllegalArgumentException("非法方法名称:" + method);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ef) {
                }
            }
        }
    }

    protected String searchText = "";
    protected SearchView mSearchView;
    protected SearchView.SearchAutoComplete mSeachText;
    protected ViewPager viewPager;
    protected int actionBarSize;

    /**
     * The order matters. beforeInit must set actionBarSize before the offset listener in
     * onCreateContent can use it. onInit runs last because it registers the receiver, which reads
     * viewPager.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeInit(savedInstanceState);
        onCreateContent(savedInstanceState);
        onInit(savedInstanceState);
    }

    protected void beforeInit(Bundle savedInstanceState) {
        TypedArray actionbarSizeTypedArray = this.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Falls back to 0 when the theme gives no action bar size. recycle() returns the
        // TypedArray to the framework pool, so it must not be read afterwards.
        this.actionBarSize = actionbarSizeTypedArray.getLayoutDimension(0, 0);
        actionbarSizeTypedArray.recycle();
    }

    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_function);
        AppBarLayout appBarLayout = (AppBarLayout)this.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public void onOffsetChanged(AppBarLayout layout, int offset) {
                if (MyReaderActivity.this.viewPager != null && MyReaderActivity.this.viewPager.getLayoutParams() != null && MyReaderActivity.this.viewPager.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)MyReaderActivity.this.viewPager.getLayoutParams();
                    // An offset of 0 means the app bar is fully expanded. Only then does the pager
                    // get a bottom margin of one action bar height, and any collapse removes it.
                    if (offset == 0) {
                        layoutParams.bottomMargin = actionBarSize;
                    } else {
                        layoutParams.bottomMargin = 0;
                    }
                    MyReaderActivity.this.viewPager.setLayoutParams(layoutParams);
                }
            }
        });
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);

        toolbar.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // A second click within 300 ms counts as a double click. For example, clicks at
                // 1000 ms and 1250 ms fire it. The time is updated on every click, so three quick
                // clicks fire twice. The first click compares against 0 and never fires.
                if(System.currentTimeMillis()-lastClickTime < 300) {
                    MyReaderActivity.this.titleBarDoubleClick();
                }
                lastClickTime = System.currentTimeMillis();
            }
        });
        this.setSupportActionBar(toolbar);
        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        if (this.viewPager != null) {
            this.setupViewPager(this.viewPager);
            this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageScrollStateChanged(int position) {
                }

                public void onPageSelected(int position) {
                    MyReaderActivity.this.refreshActionBarTitle();
                }
            });
        }

        String title = this.getIntent().getStringExtra("function_name");
        if (title != null && title.length() > 0) {
            ab.setTitle(title);
        }

        FloatingActionButton fab = (FloatingActionButton)this.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MyReaderActivity.this.onPageComplete(MyReaderActivity.this.viewPager);
                }
            });
        }

        TabLayout tabLayout = (TabLayout)this.findViewById(R.id.tabs);
        if (tabLayout != null && this.viewPager != null) {
            tabLayout.setupWithViewPager(this.viewPager);
        }

    }

    @Override
    public boolean enableSwipeBack() {
        return false;
    }

    public void refreshActionBarTitle() {
        MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter)this.viewPager.getAdapter();
        Fragment fragment = pagerAdapter.getItem(this.viewPager.getCurrentItem());
        if (fragment instanceof MyReaderFragment) {
            try {
                // The bar title is the "function_name" extra followed by the page's extra text.
                // The default getPageTitle2 adds nothing.
                String newPageTitle = this.getIntent().getStringExtra("function_name") + ((MyReaderFragment) fragment).getPageTitle2();
                this.getSupportActionBar().setTitle(newPageTitle);
            } catch (Exception ef) {
                ef.printStackTrace();
            }
        }

    }

    public abstract void setupViewPager(ViewPager viewPager);

    protected void onInit(Bundle savedInstanceState) {
        String receiverName = this.getReceiverName();
        // No receiver is registered for a null or empty name. onDestroy relies on msgReceiver
        // being null in that case.
        if (receiverName != null && receiverName.length() > 0) {
            this.msgReceiver = new MyReaderActivity.MyReaderMsgReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(receiverName);
            // The registerReceiver overload that takes flags exists only from API 26. Older
            // devices use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.registerReceiver(this.msgReceiver, intentFilter, RECEIVER_NOT_EXPORTED_FLAG);
            } else {
                this.registerReceiver(this.msgReceiver, intentFilter);
            }
        }

        if (this.enableSwipeBack()) {
            this.initSwipeBackLayout();
        }
    }

    /**
     * Forwards a toolbar double click to the page currently shown.
     */
    public void titleBarDoubleClick() {
        if (this.viewPager != null) {
            if (this.viewPager.getCurrentItem() != -1) {
                MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter)this.viewPager.getAdapter();
                Fragment fragment = pagerAdapter.getItem(this.viewPager.getCurrentItem());
                if (fragment instanceof MyReaderFragment) {
                    try {
                        ((MyReaderFragment)fragment).titleBarDoubleClick();
                    } catch (Exception ef) {
                        ef.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs when the floating button is clicked. It copies the tab title into the fragment, then
     * stores finishPressed()'s result, which onBackPressed later checks.
     */
    public void onPageComplete(ViewPager pager) {
        int selectedItem = pager.getCurrentItem();
        if (selectedItem != -1) {
            MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter)pager.getAdapter();
            CharSequence pageTitle = pagerAdapter.getPageTitle(selectedItem);
            Fragment fragment = pagerAdapter.getItem(selectedItem);
            if (fragment instanceof MyReaderFragment) {
                try {
                    ((MyReaderFragment)fragment).setPageTitle(pageTitle);
                    this.isOkPressed = ((MyReaderFragment)fragment).finishPressed();
                } catch (Exception ef) {
                    ef.printStackTrace();
                }
            }
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null && menu.findItem(R.id.action_search) != null) {
            MenuItem item = menu.findItem(R.id.action_search);
            this.mSearchView = (SearchView) MenuItemCompat.getActionView(item);
            if (mSearchView != null) {
                this.mSeachText = (SearchView.SearchAutoComplete) this.mSearchView.findViewById(R.id.search_src_text);
                this.mSeachText.setBackgroundColor(this.getResources().getColor(R.color.window_background));
                this.mSeachText.setTextColor(this.getResources().getColor(R.color.black));
                this.mSeachText.setHintTextColor(Color.GRAY);
                // Restores the last typed query when the menu is rebuilt, with the cursor placed
                // at its end.
                if (this.searchText != null) {
                    this.mSeachText.setText(this.searchText);
                    this.mSeachText.setSelection(this.searchText.length());
                }
                final LinearLayout search_edit_frame = (LinearLayout) this.mSearchView.findViewById(R.id.search_edit_frame);
                search_edit_frame.setClickable(true);
                this.mSeachText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        search_edit_frame.setPressed(hasFocus);
                    }
                });
                this.mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search view submits an empty query, so the current page
                        // reloads unfiltered.
                        return MyReaderActivity.this.onQueryTextSubmit("");
                    }
                });
                this.mSeachText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        search_edit_frame.setPressed(true);
                    }
                });
                this.mSearchView.setOnQueryTextListener(this);
                this.mSearchView.setQueryHint("输入关键字...");
            }
        }

        return true;
    }

    public boolean onQueryTextSubmit(String searchText) {
        try {
            if (this.viewPager != null && this.viewPager.getAdapter() instanceof MyReaderActivity.MyReaderAdapter) {
                int selectedItem = this.viewPager.getCurrentItem();
                MyReaderActivity.MyReaderAdapter myAdapter = (MyReaderActivity.MyReaderAdapter)this.viewPager.getAdapter();
                Fragment fragment = myAdapter.getItem(selectedItem);
                if (fragment instanceof MyReaderFragment) {
                    ((MyReaderFragment)fragment).refreshAdapter(searchText);
                    this.refreshActionBarTitle();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    public boolean onQueryTextChange(String searchText) {
        // The text is only stored here. Filtering happens on submit, and refreshAdapter reuses the
        // stored text after a result comes back.
        this.searchText = searchText;
        return false;
    }

    protected void doSearch(String searchText) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                flag = true;
                break;
            // The search item expands its action view, so it only needs to be reported as handled.
            case  R.id.action_search:
                flag = true;
                break;
            case R.id.action_refresh:
                this.onQueryTextSubmit("");
                this.refreshActionBarTitle();
                flag = true;
                break;
            case R.id.action_settings:
                this.openSettingActivity();
                flag = true;
                break;
            case R.id.action_share_all:
                if (this.viewPager != null) {
                    if (this.viewPager.getCurrentItem() != -1) {
                        int selectedItem = this.viewPager.getCurrentItem();
                        MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter)this.viewPager.getAdapter();
                        CharSequence pageTitle = pagerAdapter.getPageTitle(selectedItem);
                        Fragment fragment = pagerAdapter.getItem(selectedItem);
                        if (fragment instanceof MrRecyclerFragment) {
                            final MrRecyclerFragment recyFragment = (MrRecyclerFragment)fragment;
                            if (recyFragment.getRecyclerView() == null || recyFragment.getRecyclerView().getAdapter() == null) {
                                // With no list to read, the item is reported as not handled and
                                // nothing is shared.
                                flag = false;
                                break;
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            // For example, function "News", tab "Tab1" and an empty subtitle give
                            // "[News] Tab1 " with a trailing space.
                            String shareTitle = String.format("[%s] %s %s", this.getIntent().getStringExtra("function_name"),pageTitle, recyFragment.getPageSubTitle());
                            shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle );
                            StringBuffer shareContent = new StringBuffer();
                            RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter)recyFragment.getRecyclerView().getAdapter();
                            if (!(adapter instanceof IViewAdapter)) {
                                flag = false;
                                break;
                            }
                            // The text is a "##" title line followed by one "[title==url]" line
                            // per row, in adapter order.
                            shareContent.append("##").append(shareTitle).append("\n");
                            for(int i=0;i<adapter.getItemCount();i++) {
                                Map<String,String> dataItemMap = ((IViewAdapter)adapter).getData(i);
                                String title = dataItemMap.get("title");
                                String url = dataItemMap.get("url");
                                shareContent.append(String.format("[%s==%s]", title, url)).append("\n");
                            }
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent.toString());
                            startActivity(Intent.createChooser(shareIntent, "分享链接"));
                        }
                    }
                }
                flag = true;
                break;
            case R.id.action_copy_all:
                if (this.viewPager != null) {
                    if (this.viewPager.getCurrentItem() != -1) {
                        int selectedItem = this.viewPager.getCurrentItem();
                        MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter)this.viewPager.getAdapter();
                        CharSequence pageTitle = pagerAdapter.getPageTitle(selectedItem);
                        Fragment fragment = pagerAdapter.getItem(selectedItem);
                        if (fragment instanceof MrRecyclerFragment) {
                            final MrRecyclerFragment recyFragment = (MrRecyclerFragment)fragment;
                            if (recyFragment.getRecyclerView() == null || recyFragment.getRecyclerView().getAdapter() == null) {
                                flag = false;
                                break;
                            }
                            String shareTitle = String.format("[%s] %s %s", this.getIntent().getStringExtra("function_name"),pageTitle, recyFragment.getPageSubTitle());
                            StringBuffer shareContent = new StringBuffer();
                            RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter)recyFragment.getRecyclerView().getAdapter();
                            if (!(adapter instanceof IViewAdapter)) {
                                flag = false;
                                break;
                            }
                            shareContent.append("##").append(shareTitle).append("\n");
                            for(int i=0;i<adapter.getItemCount();i++) {
                                Map<String,String> dataItemMap = ((IViewAdapter)adapter).getData(i);
                                String title = dataItemMap.get("title");
                                String url = dataItemMap.get("url");
                                String state = "";
                                if (String.valueOf(EnumState.PAUSE.state).equals(dataItemMap.get("state"))) {
                                    state = "##";
                                }
                                shareContent.append(String.format("[%s%s==%s]", state,title, url)).append("\n");
                            }
                            if (MyReaderHelper.copyToClipboard(MyReaderActivity.this, shareContent.toString())) {
                                Snackbar.make(this.viewPager, "复制成功!:" + shareTitle, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                flag = true;
                break;
            default:
                // Other items go to the current page first. Only when it declines does the
                // framework handler get them.
                if (this.onOptionsItemSelected(item.getItemId())) {
                    flag = true;
                } else {
                    flag = super.onOptionsItemSelected(item);
                }
        }

        return flag;
    }

    protected boolean onOptionsItemSelected(int itemId) {
        boolean result = false;
        if (this.viewPager != null) {
            if (this.viewPager.getCurrentItem() != -1) {
                int selectedItem = this.viewPager.getCurrentItem();
                if (selectedItem != -1) {
                    MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter)this.viewPager.getAdapter();
                    Fragment fragment = pagerAdapter.getItem(selectedItem);
                    if (fragment instanceof MyReaderFragment) {
                        try {
                            result = ((MyReaderFragment)fragment).onOptionsItemSelected(itemId);
                        } catch (Exception ef) {
                            ef.printStackTrace();
                        }
                    }
                }
            }
        }

        return result;
    }

    protected void openSettingActivity() {
        MyReaderHelper.openSettingActivity(this);
    }

    protected void openBrowserActivity(int itemId) {
        String url = "";
        // Only nav_weibo maps to a URL. Any other id leaves the URL blank, and no browser is
        // opened.
        switch(itemId) {
            case R.id.nav_weibo:
                url="http://m.weibo.cn";
                break;
        }

        if (StringUtils.isNotBlank(url)) {
            MyReaderHelper.openBrowserActivity(this, url);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1024 matches MyReaderFragment.REQ_FOR_RESULT, and -1 is RESULT_OK. The list reloads with
        // the current query only when RET_CODE is 0. A missing RET_CODE reads as -1, and then
        // nothing reloads.
        if (1024 == requestCode) {
            if (resultCode == -1) {
                int result = data.getIntExtra("RET_CODE", -1);
                if (result == 0) {
                    this.refreshAdapter(requestCode, requestCode, data);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void refreshAdapter(int requestCode, int resultCode, Intent data) {
        this.onQueryTextSubmit(this.searchText);
    }

    public void onBackPressed() {
        // After an OK press, the first back press goes to the page's cancelPressed and is
        // consumed. The flag is cleared, so the next back press closes the activity.
        if (this.isOkPressed) {
            ViewPager viewPager = (ViewPager)this.findViewById(R.id.viewpager);
            if (viewPager != null) {
                int selectedItem = viewPager.getCurrentItem();
                if (selectedItem != -1) {
                    MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter)viewPager.getAdapter();
                    Fragment fragment = pagerAdapter.getItem(selectedItem);
                    if (fragment instanceof MyReaderFragment) {
                        ((MyReaderFragment)fragment).cancelPressed();
                        this.isOkPressed = false;
                        return;
                    }
                }
            }

        }

        super.onBackPressed();
    }

    protected abstract String getReceiverName();

    protected void onDestroy() {
        if (this.msgReceiver != null) {
            this.unregisterReceiver(this.msgReceiver);
        }
        super.onDestroy();
    }

    private boolean isOkPressed;
    private MyReaderMsgReceiver msgReceiver;

    // Value of Context.RECEIVER_NOT_EXPORTED: only this app may deliver broadcasts to the receiver.
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;

    /**
     * Uses MessageFormat placeholders, not printf ones. For example, format("{0} of {1}", 3, 10)
     * gives "3 of 10", and a number 1000 is formatted with locale grouping as "1,000" in English.
     */
    public String format(String format, Object... msgArgs) {
        String ret = MessageFormat.format(format, msgArgs);
        return ret;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A failure while saving state is printed and ignored, so the activity keeps stopping
        // normally. Parts of the saved state may be missing as a result.
        try {
            super.onSaveInstanceState(outState);
        } catch(Exception ef) {
            ef.printStackTrace();
        }
    }
}
