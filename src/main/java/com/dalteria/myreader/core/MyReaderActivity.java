/*
 * Abstract base activity that hosts pages in a ViewPager under a toolbar, with optional tabs, a
 * floating button and a search menu item. onCreate reads the function_* extras and then runs
 * beforeInit, onCreateContent and onInit in that order; subclasses fill the pager in
 * setupViewPager and name their broadcast action in getReceiverName. Search submits, menu items,
 * title double clicks, long presses, activity results and back presses reach the shown page
 * through getSelectedFragment, which finds a page only when the pager's adapter is a
 * MyReaderAdapter. The message receiver lives from onInit to onDestroy, the clipboard receiver
 * from onResume to onPause, and isOkPressed links a button press to the next back press.
 */
package com.dalteria.myreader.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.IReceiverCallback;
import com.dalteria.myreader.MySwipeBackActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.func.offline.AddOfflineActivity;
import com.dalteria.myreader.utils.WidgetHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class MyReaderActivity extends MySwipeBackActivity implements SearchView.OnQueryTextListener, IProtectedClass {
    /**
     * Keeps fragments and titles in two index-aligned lists. addFragment does not notify the
     * pager, so pages should be added before the adapter is set on it.
     */
    public static class MyReaderAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();
        /**
         * Only a stored start page. It does not follow swipes, so getCurrentItem returns the last
         * value set, not the pager's live position.
         */
        private int currentItem = 0;

        public MyReaderAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            this.mFragments.add(fragment);
            this.mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return this.mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated, FragmentPagerAdapter can hand back an existing
            // fragment found by its tag instead of the one from getItem. Writing it back into the
            // list keeps getItem pointing at the instance actually shown, which dispatch and
            // getSelectedFragment rely on.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            this.mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return this.mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.mFragmentTitles.get(position);
        }

        /**
         * Renames a page; a TabLayout bound to the pager redraws its tabs on the change notice.
         */
        public void setPageTitle(int position, String title) {
            this.mFragmentTitles.set(position, title);
            this.notifyDataSetChanged();
        }

        /**
         * The page the pager opens on; the activity applies it right after setupViewPager.
         */
        public void setCurrentItem(int currentItem) {
            this.currentItem = currentItem;
        }

        public int getCurrentItem() {
            return this.currentItem;
        }
    }

    /**
     * The services put the CSV of a call under an extra named after the callback
     * ("addLinkToList" / "onDownloadUrl"). They reuse one Intent, so an extra from an earlier call
     * travels along with the new one: a value already delivered for a name is skipped.
     */
    public class MyReaderMsgReceiver extends BroadcastReceiver {
        /**
         * Holds only the latest CSV per name. For one name, the sequence A, B, A delivers all
         * three, while A, A delivers the second A nowhere.
         */
        private final Map<String, String> delivered = new HashMap<>();

        public MyReaderMsgReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // When one broadcast carries both extras, addLinkToList is dispatched before
            // onDownloadUrl, following the array order.
            for (String method : RECEIVER_METHODS) {
                String csv = intent.getStringExtra(method);
                if (csv == null || csv.equals(delivered.get(method))) {
                    continue;
                }
                delivered.put(method, csv);
                dispatch(method, CsvUtil.csvToMap(csv));
            }
        }

        /**
         * Each page that implements IReceiverCallback gets the call, not only the visible one. A
         * failing page does not stop delivery to the others.
         */
        private void dispatch(String method, Map<String, String> bundleMap) {
            // Messages that arrive before the pager has a MyReaderAdapter are dropped, yet still
            // recorded in delivered.
            if (viewPager == null || !(viewPager.getAdapter() instanceof MyReaderAdapter)) {
                return;
            }
            // The url key may be absent, in which case null is passed on to the callbacks.
            String url = bundleMap.get("url");
            MyReaderAdapter pagerAdapter = (MyReaderAdapter) viewPager.getAdapter();
            for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                Fragment fragment = pagerAdapter.getItem(i);
                if (fragment instanceof IReceiverCallback) {
                    try {
                        IReceiverCallback callback = (IReceiverCallback) fragment;
                        // Any name other than addLinkToList goes to onDownloadUrl.
                        // RECEIVER_METHODS holds only these two.
                        if ("addLinkToList".equals(method)) {
                            callback.addLinkToList(url, bundleMap);
                        } else {
                            callback.onDownloadUrl(url, bundleMap);
                        }
                    } catch (Exception ef) {
                        ef.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * These names serve both as the extra keys read from the intent and as the selector in
     * dispatch.
     */
    private static final String[] RECEIVER_METHODS = {"addLinkToList", "onDownloadUrl"};

    /**
     * Starts empty and follows every text change, not only submits. It is used to refill the
     * search box and to rerun the query after a result.
     */
    protected String searchText = "";
    protected SearchView mSearchView;
    protected SearchView.SearchAutoComplete mSeachText;
    protected ViewPager viewPager;
    /**
     * Set in beforeInit, in pixels.
     */
    protected int actionBarSize;
    /**
     * The three function_* fields are null when the starting intent lacks the extra.
     * setupViewPager can read them because onCreate sets them first.
     */
    protected String function_filter;
    protected String function_tags;
    protected String function_query;

    /**
     * The order matters. The function_* extras are read before setupViewPager uses them, beforeInit
     * must set actionBarSize before the offset listener in onCreateContent can use it, and onInit
     * runs last because it registers the receiver, which reads viewPager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        this.function_filter = intent.getStringExtra("function_filter");
        this.function_tags = intent.getStringExtra("function_tags");
        this.function_query = intent.getStringExtra("function_query");
        beforeInit(savedInstanceState);
        onCreateContent(savedInstanceState);
        onInit(savedInstanceState);
    }

    protected void beforeInit(Bundle savedInstanceState) {
        TypedArray actionbarSizeTypedArray = this.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Falls back to 0 when the theme gives no action bar size.
        this.actionBarSize = actionbarSizeTypedArray.getLayoutDimension(0, 0);
        // A TypedArray must be recycled once its value is read.
        actionbarSizeTypedArray.recycle();
    }

    /**
     * The layout returned here must contain R.id.toolbar, because onCreateContent uses the toolbar
     * and the action bar without a null check. The appbar, viewpager, fab and tabs views are
     * optional.
     */
    public int getContentViewId() {
        return R.layout.fragment_function;
    }

    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(getContentViewId());
        AppBarLayout appBarLayout = (AppBarLayout) this.findViewById(R.id.appbar);
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout layout, int offset) {
                    if (viewPager != null && viewPager.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
                        // An offset of 0 means the app bar is fully expanded. Only then does the
                        // pager get a bottom margin of one action bar height.
                        layoutParams.bottomMargin = offset == 0 ? actionBarSize : 0;
                        viewPager.setLayoutParams(layoutParams);
                    }
                }
            });
        }
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Each click that comes less than 300 ms after the previous one fires. Clicks at 0,
            // 100 and 250 ms therefore give two double clicks, at 100 and at 250.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // A second click within 300 ms counts as a double click.
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    MyReaderActivity.this.titleBarDoubleClick();
                }
                lastClickTime = System.currentTimeMillis();
            }
        });
        // The scroll flags only apply when the toolbar's parent is an AppBarLayout, which the
        // layout params type shows.
        if (this.appBarAutoCollapse() && toolbar.getLayoutParams() instanceof AppBarLayout.LayoutParams) {
            WidgetHelper.setupToolbarScrollFlags(toolbar);
        }
        this.setSupportActionBar(toolbar);
        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        if (this.viewPager != null) {
            this.setupViewPager(this.viewPager);
            if (this.viewPager.getAdapter() instanceof MyReaderAdapter) {
                this.viewPager.setCurrentItem(((MyReaderAdapter) this.viewPager.getAdapter()).getCurrentItem());
            }
            // The listener is added after the initial setCurrentItem, so opening the first page
            // does not refresh the title. That title comes from function_name below.
            this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    MyReaderActivity.this.refreshActionBarTitle();
                }
            });
        }

        String title = this.getIntent().getStringExtra("function_name");
        if (title != null && title.length() > 0) {
            // When the extra is missing or empty, the action bar keeps its default title.
            ab.setTitle(title);
        }

        FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onPageComplete runs the shown page's finish step and records the outcome in
                    // isOkPressed.
                    MyReaderActivity.this.onPageComplete(MyReaderActivity.this.viewPager);
                }
            });
            // A long press is the page's second action (applyPressed, e.g. type an address).
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MyReaderFragment fragment = MyReaderActivity.this.getSelectedFragment();
                    try {
                        // The long press counts as consumed only when a page exists and
                        // applyPressed returns true. Otherwise it returns false.
                        return fragment != null && fragment.applyPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            });
        }

        // Also called when the layout has no pager; setupWithViewPager then binds nothing.
        this.setupWithViewPager(this.viewPager);
    }

    /**
     * Binds the tab strip R.id.tabs to the pager; returns the strip, or null when the layout has
     * none.
     */
    public TabLayout setupWithViewPager(ViewPager viewPager) {
        TabLayout tabLayout = (TabLayout) this.findViewById(R.id.tabs);
        if (tabLayout != null && viewPager != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
        return tabLayout;
    }

    /**
     * True makes the toolbar scroll away with the list (preference "toolbar_enteralways").
     */
    public boolean appBarAutoCollapse() {
        return false;
    }

    /**
     * Milliseconds after start-up before the floating button is hidden; -1 keeps it shown.
     */
    protected int getFabGoneDelay() {
        return 5000;
    }

    /**
     * True offers, while the screen is in front, each link copied to the clipboard.
     */
    protected boolean isListeningClipBoard() {
        return true;
    }

    /**
     * onInit attaches the swipe-back layout only when a subclass returns true here.
     */
    @Override
    public boolean enableSwipeBack() {
        return false;
    }

    /**
     * The page shown by the pager, or null when the pager holds no MyReaderFragment there.
     */
    protected MyReaderFragment getSelectedFragment() {
        if (this.viewPager == null || !(this.viewPager.getAdapter() instanceof MyReaderAdapter)) {
            return null;
        }
        MyReaderAdapter pagerAdapter = (MyReaderAdapter) this.viewPager.getAdapter();
        int selectedItem = this.viewPager.getCurrentItem();
        // The bounds check also covers an empty adapter, where getCount is 0.
        if (selectedItem < 0 || selectedItem >= pagerAdapter.getCount()) {
            return null;
        }
        Fragment fragment = pagerAdapter.getItem(selectedItem);
        return fragment instanceof MyReaderFragment ? (MyReaderFragment) fragment : null;
    }

    /**
     * Does nothing when no page is shown or there is no action bar. With function_name "News" and
     * getPageTitle2 " (3)" the title becomes "News (3)". A missing function_name becomes ""
     * through defaultString, leaving only the page's text.
     */
    public void refreshActionBarTitle() {
        MyReaderFragment fragment = this.getSelectedFragment();
        if (fragment != null && this.getSupportActionBar() != null) {
            try {
                // The bar title is the "function_name" extra followed by the page's extra text.
                String newPageTitle = StringUtils.defaultString(this.getIntent().getStringExtra("function_name")) + fragment.getPageTitle2();
                this.getSupportActionBar().setTitle(newPageTitle);
            } catch (Exception ef) {
                ef.printStackTrace();
            }
        }
    }

    /**
     * Subclasses set the pager's adapter here. The routing to pages only works when that adapter
     * is a MyReaderAdapter.
     */
    public abstract void setupViewPager(ViewPager viewPager);

    /**
     * No message receiver is created when getReceiverName returns null or "", and onDestroy then
     * has nothing to unregister.
     */
    protected void onInit(Bundle savedInstanceState) {
        String receiverName = this.getReceiverName();
        if (receiverName != null && receiverName.length() > 0) {
            this.msgReceiver = new MyReaderMsgReceiver();
            registerLocalReceiver(this.msgReceiver, receiverName);
        }

        final FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.fab);
        int fabGoneDelay = this.getFabGoneDelay();
        // Any negative delay keeps the button, not only -1. A delay of 0 hides it as soon as the
        // posted task runs.
        if (fab != null && fabGoneDelay >= 0) {
            fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.GONE);
                }
            }, fabGoneDelay);
        }

        if (this.enableSwipeBack()) {
            this.initSwipeBackLayout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.isListeningClipBoard()) {
            // ClipBoardService broadcasts each url copied while it runs.
            this.clipboardReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    offerClipboardUrl(intent.getStringExtra("EXTRA_TEXT"));
                }
            };
            registerLocalReceiver(this.clipboardReceiver, MyReaderHelper.RECEIVER_CLIPBOARD);
        }
    }

    @Override
    protected void onPause() {
        // Clearing the field after unregistering keeps a later pause from unregistering the same
        // receiver twice, which Android rejects with an exception.
        if (this.clipboardReceiver != null) {
            this.unregisterReceiver(this.clipboardReceiver);
            this.clipboardReceiver = null;
        }
        super.onPause();
    }

    /**
     * Offers to save a copied link offline.
     */
    private void offerClipboardUrl(final String url) {
        // Blank or null text is ignored.
        if (StringUtils.isBlank(url)) {
            return;
        }
        // A subclass that replaces the layout leaves viewPager detached.
        View anchor = this.viewPager != null && this.viewPager.isAttachedToWindow() ? this.viewPager : this.findViewById(android.R.id.content);
        Snackbar.make(anchor, "复制了网址:" + url, Snackbar.LENGTH_LONG)
                .setAction("离线保存", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action opens AddOfflineActivity with the url under EXTRA_TEXT.
                        Intent intent = new Intent(MyReaderActivity.this, AddOfflineActivity.class);
                        intent.putExtra("EXTRA_TEXT", url);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Registers for broadcasts of this app only.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter intentFilter = new IntentFilter(action);
        // RECEIVER_NOT_EXPORTED exists from API 33. Below that, the two-argument form is used,
        // which takes no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Exceptions from the page are printed so that a page failure does not end the click handling.
     */
    public void titleBarDoubleClick() {
        MyReaderFragment fragment = this.getSelectedFragment();
        if (fragment != null) {
            try {
                fragment.titleBarDoubleClick();
            } catch (Exception ef) {
                ef.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless the pager has a MyReaderAdapter and a valid current page.
     */
    public void onPageComplete(ViewPager pager) {
        if (pager == null || !(pager.getAdapter() instanceof MyReaderAdapter)) {
            return;
        }
        int selectedItem = pager.getCurrentItem();
        MyReaderAdapter pagerAdapter = (MyReaderAdapter) pager.getAdapter();
        if (selectedItem != -1 && selectedItem < pagerAdapter.getCount()) {
            Fragment fragment = pagerAdapter.getItem(selectedItem);
            if (fragment instanceof MyReaderFragment) {
                try {
                    ((MyReaderFragment) fragment).setPageTitle(pagerAdapter.getPageTitle(selectedItem));
                    this.isOkPressed = ((MyReaderFragment) fragment).finishPressed();
                } catch (Exception ef) {
                    ef.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing here inflates a menu. The search item is found only if a subclass inflated a
        // menu into it before calling this; the method returns true either way so the menu is
        // shown.
        MenuItem item = menu != null ? menu.findItem(R.id.action_search) : null;
        if (item != null && item.getActionView() instanceof SearchView) {
            this.mSearchView = (SearchView) item.getActionView();
            this.mSeachText = (SearchView.SearchAutoComplete) this.mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
            this.mSeachText.setBackgroundColor(ContextCompat.getColor(this, R.color.window_background));
            this.mSeachText.setTextColor(ContextCompat.getColor(this, R.color.black));
            this.mSeachText.setHintTextColor(Color.GRAY);
            // Restores the last typed query when the menu is rebuilt, with the cursor at its end.
            if (this.searchText != null) {
                this.mSeachText.setText(this.searchText);
                this.mSeachText.setSelection(this.searchText.length());
            }
            // The edit frame's pressed state follows the text field's focus and clicks, which only
            // changes how the frame is drawn.
            final LinearLayout search_edit_frame = (LinearLayout) this.mSearchView.findViewById(androidx.appcompat.R.id.search_edit_frame);
            search_edit_frame.setClickable(true);
            this.mSeachText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    search_edit_frame.setPressed(hasFocus);
                }
            });
            // Closing the search view submits an empty query, so the page reloads without a
            // filter.
            this.mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return MyReaderActivity.this.onQueryTextSubmit("");
                }
            });
            this.mSeachText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search_edit_frame.setPressed(true);
                }
            });
            // With this as listener, a submit refreshes the page and a text change only stores the
            // text.
            this.mSearchView.setOnQueryTextListener(this);
            this.mSearchView.setQueryHint("输入关键字...");
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String searchText) {
        MyReaderFragment fragment = this.getSelectedFragment();
        if (fragment != null) {
            try {
                fragment.refreshAdapter(searchText);
                this.refreshActionBarTitle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Returns false so SearchView's own default submit handling still runs.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        // Only stores the text; the page is filtered on submit, not while typing.
        this.searchText = searchText;
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity. Search returns true because its action view handles
        // expansion. Refresh reloads with an empty query, ignoring searchText. Share and copy
        // return false when the page has no list.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else if (itemId == R.id.action_search) {
            return true;
        } else if (itemId == R.id.action_refresh) {
            this.onQueryTextSubmit("");
            this.refreshActionBarTitle();
            return true;
        } else if (itemId == R.id.action_settings) {
            this.openSettingActivity();
            return true;
        } else if (itemId == R.id.action_share_all) {
            String shareContent = listContent(false);
            if (shareContent == null) {
                return false;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            startActivity(Intent.createChooser(shareIntent, "分享链接"));
            return true;
        } else if (itemId == R.id.action_copy_all) {
            String shareContent = listContent(true);
            if (shareContent == null) {
                return false;
            }
            if (MyReaderHelper.copyToClipboard(this, shareContent)) {
                // The snackbar is shown only when MyReaderHelper.copyToClipboard reports success.
                Snackbar.make(this.viewPager, "复制成功!:" + shareTitle(), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        // Items not matched above go to the page first, then to the superclass.
        if (this.onOptionsItemClick(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards a menu item to the page currently shown.
     */
    protected boolean onOptionsItemClick(MenuItem item) {
        MyReaderFragment fragment = this.getSelectedFragment();
        if (fragment != null) {
            try {
                return fragment.onOptionsItemClick(item);
            } catch (Exception ef) {
                ef.printStackTrace();
            }
        }
        return false;
    }

    /**
     * For example, function "News", tab "Tab1" and an empty subtitle give "[News] Tab1 ".
     */
    private String shareTitle() {
        // shareTitle is only called after listContent has found a selected list page, so fragment
        // is set and the adapter cast holds on every path.
        MyReaderFragment fragment = this.getSelectedFragment();
        CharSequence pageTitle = ((MyReaderAdapter) this.viewPager.getAdapter()).getPageTitle(this.viewPager.getCurrentItem());
        return String.format("[%s] %s %s", this.getIntent().getStringExtra("function_name"), pageTitle, fragment.getPageSubTitle());
    }

    /**
     * A "##" title line followed by one "[title==url]" line per row of the current list, in adapter
     * order; with markPaused a paused row's title gets a "##" prefix. Null when the page has no
     * list to read.
     */
    private String listContent(boolean markPaused) {
        MyReaderFragment fragment = this.getSelectedFragment();
        if (!(fragment instanceof MrRecyclerFragment)) {
            return null;
        }
        RecyclerView recyclerView = ((MrRecyclerFragment) fragment).getRecyclerView();
        if (recyclerView == null || !(recyclerView.getAdapter() instanceof IViewAdapter)) {
            return null;
        }
        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
        StringBuilder shareContent = new StringBuilder();
        shareContent.append("##").append(shareTitle()).append("\n");
        // Rows {title A, url u1, state PAUSE} and {title B, url u2} give "[##A==u1]" and "[B==u2]"
        // with markPaused, and "[A==u1]" without it. A missing key prints as null.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Map<String, String> dataItemMap = adapter.getData(i);
            String state = "";
            if (markPaused && String.valueOf(EnumState.PAUSE.state).equals(dataItemMap.get("state"))) {
                state = "##";
            }
            shareContent.append(String.format("[%s%s==%s]", state, dataItemMap.get("title"), dataItemMap.get("url"))).append("\n");
        }
        return shareContent.toString();
    }

    protected void openSettingActivity() {
        MyReaderHelper.openSettingActivity(this);
    }

    protected void openBrowserActivity(int itemId) {
        // Only nav_weibo maps to a URL. Any other id opens nothing.
        if (itemId == R.id.nav_weibo) {
            MyReaderHelper.openBrowserActivity(this, "http://m.weibo.cn");
        }
    }

    /**
     * 1024 (MyReaderFragment.REQ_FOR_RESULT) with RESULT_OK and RET_CODE 0 reloads the current
     * page with the current query. Other results the activity started itself (request codes below
     * 0x10000; fragments' own requests come back through the result registry with larger codes)
     * go to the current page: first onFragmentResult, then its onActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (MyReaderFragment.REQ_FOR_RESULT == requestCode) {
            // getIntExtra falls back to -1, so a result without RET_CODE does not reload.
            if (resultCode == RESULT_OK && data != null && data.getIntExtra("RET_CODE", -1) == 0) {
                this.refreshAdapter(requestCode, resultCode, data);
            }
        } else if ((requestCode & 0xffff0000) == 0) {
            MyReaderFragment fragment = this.getSelectedFragment();
            if (fragment != null && !fragment.onFragmentResult(requestCode, resultCode, data)) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        // The superclass always gets the result as well, whichever branch ran.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores its arguments here and reruns the last typed query. Subclasses can override it to
     * use the result data.
     */
    protected void refreshAdapter(int requestCode, int resultCode, Intent data) {
        this.onQueryTextSubmit(this.searchText);
    }

    @Override
    public void onBackPressed() {
        // After a button press set isOkPressed, the first back press goes to the page's
        // cancelPressed and clears the flag instead of leaving. With no page shown, back works
        // normally and the flag stays set.
        if (this.isOkPressed) {
            MyReaderFragment fragment = this.getSelectedFragment();
            if (fragment != null) {
                fragment.cancelPressed();
                this.isOkPressed = false;
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * The action the message receiver listens for. Null or "" registers none.
     */
    protected abstract String getReceiverName();

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onInit, which is skipped when there is no receiver
        // name.
        if (this.msgReceiver != null) {
            this.unregisterReceiver(this.msgReceiver);
            this.msgReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Set by onPageComplete from finishPressed; read and cleared by onBackPressed.
     */
    private boolean isOkPressed;
    private MyReaderMsgReceiver msgReceiver;
    private BroadcastReceiver clipboardReceiver;

    /**
     * Uses MessageFormat placeholders, not printf ones. For example, format("{0} of {1}", 3, 10)
     * gives "3 of 10".
     */
    public String format(String format, Object... msgArgs) {
        // MessageFormat treats single quotes as quoting, so a literal apostrophe must be doubled
        // in the pattern.
        return MessageFormat.format(format, msgArgs);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A failure while saving state is printed and ignored, so the activity keeps stopping
        // normally.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception ef) {
            ef.printStackTrace();
        }
    }
}
