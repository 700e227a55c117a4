/*
 * Lets the user edit the tag list of a single offline item and then save it. The item arrives as a
 * CSV string in the "CSV_MAP" intent extra and is parsed into itemValueMap. Its "tags" value seeds
 * the editable tag flow. Tags can be added to that flow by submitting the search box or by
 * clicking a history tag or a recommended tag. History is kept in preferences as a CSV string
 * under TAG_HISTORY, and search submissions are prepended to it. The floating button calls doSave,
 * which writes the current tag list to the database row matching the item's "_id" and returns the
 * saved attributes as CSV in "RET_DATA".
 */
package com.dalteria.myreader.func.search;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.flowtag.FlowTagLayout;
import com.dalteria.common.widgets.flowtag.TagAdapter;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_Dao;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 显示标签管理的页面
 */
public class TagMgrActivity extends MyReaderActivity {

    private static final String TAG = TagMgrActivity.class.getSimpleName();
    /**
     * Preferences key under which the tag history is stored as one CSV string, newest tag first.
     */
    public final static String TAG_HISTORY = "tag_history";
    public final static String TAG_HOT = "tag_hot";

    //书标签，支持编辑
    private TagAdapter<String> mOfflineTagAdapter;
    //书籍原始信息
    private Map<String, String> itemValueMap;

    //历史标签
    private TagAdapter<String> mHistoryTagAdapter;
    //历史标签
    private FlowTagLayout history_tags;

    //推荐标签
    private TagAdapter<String> mRecommandTagAdapter;
    //推荐标签
    private FlowTagLayout recommend_tags;

    private FlowTagLayout offline_tags;

    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagmgr);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Declared final because both the click listener and the toggle-animation listener below
        // use it.
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSave();
            }
        });
        final SearchViewLayout searchViewLayout = findViewById(R.id.search_view_container);
        searchViewLayout.setExpandedContentSupportFragment(this, new SearchStaticScrollFragment(searchViewLayout));
        searchViewLayout.handleToolbarAnimation(toolbar);
        //设置输入框占位符
        searchViewLayout.setCollapsedHint("点击添加标签");
        searchViewLayout.setExpandedHint("请输入标签");
        //动画transition背景
        searchViewLayout.setTransitionDrawables(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
                , new ColorDrawable(ContextCompat.getColor(this, R.color.default_color_expanded)));

        //添加监听
        searchViewLayout.setSearchListener(new SearchViewLayout.SearchListener() {
            @Override
            public void onFinished(String userQuery) {
                // Collapses the search view first, then sends the submitted text to the item's
                // tags and to the history. addHistoryTag ignores a null query, but addSearchTag
                // passes it on unchecked.
                searchViewLayout.collapse();
                addSearchTag(userQuery);
                addHistoryTag(userQuery);
            }
        });

        //展开收起动画监听
        searchViewLayout.setOnToggleAnimationListener(new SearchViewLayout.OnToggleAnimationListener() {

            @Override
            public void onStart(boolean expanded) {
                // The button is hidden or shown as soon as the expand or collapse animation
                // starts, so it is never visible over the expanded search content.
                if (expanded)
                    fab.hide();
                else
                    fab.show();
            }

            @Override
            public void onFinish(boolean expanded) {
            }
        });

        //搜索输入框监听
        searchViewLayout.setSearchBoxListener(new SearchViewLayout.SearchBoxListener() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // These three callbacks only log the input; typing does not change any tag list
                // until the query is submitted.
                Log.d(TAG, "beforeTextChanged: " + s + "," + start + "," + count + "," + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged: " + s + "," + start + "," + before + "," + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged: " + s);
            }
        });

        //书籍标签
        offline_tags = (FlowTagLayout) findViewById(R.id.offline_tags);
        //历史标签
        history_tags = (FlowTagLayout) findViewById(R.id.history_tags);
        //热门标签
        recommend_tags = (FlowTagLayout) findViewById(R.id.recommend_tags);

        //=================<初始化本书标签>=================
        mOfflineTagAdapter = new TagAdapter<String>(this) {
            @Override
            public void onLongClick(View view, int i) {
                String remoteTag = (String) getItem(i);
                // A long press removes the pressed tag from the item's tags by its text and
                // confirms with a toast.
                mOfflineTagAdapter.remove(remoteTag);
                ToastUtils.show(TagMgrActivity.this, "标签删除成功：" + remoteTag);
            }

            @Override
            public void notifyItemAdd(View view, String addTagName) {
                // Every tag the adapter reports as added to the item's tags is also recorded in
                // the history.
                super.notifyItemAdd(view, addTagName);
                //添加到历史标签
                addHistoryTag(addTagName);
            }
        };
        // The item's tag flow gets no add button. Its tags come only from the search box, history
        // clicks or recommended clicks.
        mOfflineTagAdapter.canAdd(false);
        offline_tags.setTagCheckedMode(1);
        offline_tags.setAdapter(mOfflineTagAdapter);
        //=================</初始化本书标签>=================

        //=================<初始化历史标签>=================
        mHistoryTagAdapter = new TagAdapter<String>(this) {
            @Override
            public void onItemClick(View view, int i) {
                String item = (String) getItem(i);
                //添加到标签
                addOfflineTags(item);
            }

            @Override
            protected View buildAddBtn() {
                // The history adapter's add button is reused as a clear control: its label is
                // replaced and a long-press listener is attached.
                View view = super.buildAddBtn();
                EditText editText = view.findViewById(R.id.tv_tag);
                editText.setText("长按清空");
                editText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        //清空历史标签
                        mHistoryTagAdapter.clearAndAddAll(new ArrayList<String>());
                        PreferencesUtils.putString(TagMgrActivity.this, TAG_HISTORY, "");
                        initHistoryTags();
                        ToastUtils.show(getApplicationContext(), "已清除标签历史记录");
                        return true;
                    }
                });
                return view;
            }
        };
        // Turned on so that buildAddBtn above runs and the clear control appears.
        mHistoryTagAdapter.canAdd(true);
        history_tags.setAdapter(mHistoryTagAdapter);
        //=================</初始化历史标签>=================

        //=================<初始化推荐标签>=================
        mRecommandTagAdapter = new TagAdapter<String>(this) {
            @Override
            public void onItemClick(View view, int i) {
                String item = (String) getItem(i);
                //添加到标签
                addOfflineTags(item);
            }
        };
        mRecommandTagAdapter.canAdd(false);
        recommend_tags.setAdapter(mRecommandTagAdapter);
        //=================</初始化推荐标签>=================

        //=================<初始化数据>=================
        String csvStr = getIntent().getStringExtra("CSV_MAP");
        // The incoming map supplies the "tags", "title" and "_id" values that are read later in
        // this class.
        itemValueMap = CsvUtil.csvToMap(csvStr);
        String tagsValue = itemValueMap.get("tags");
        // A null, empty or whitespace-only tags value takes the else branch, which only refreshes
        // the still-empty adapter. Any other value is converted to an array by Mr_Dao.getTags.
        if (StringUtils.isNoneBlank(tagsValue) && StringUtils.isNoneBlank(tagsValue.trim())) {
            List<String> tags = new ArrayList<>();
            tags.addAll(Arrays.asList(Mr_Dao.getTags(tagsValue)));
            mOfflineTagAdapter.onlyAddAll(tags);
        } else {
            mOfflineTagAdapter.notifyDataSetChanged();
        }
        ActionBar actionBar = getSupportActionBar();
        // The toolbar title is replaced only when the item has a non-blank "title". Otherwise it
        // keeps its default.
        if (actionBar != null && StringUtils.isNotBlank(itemValueMap.get("title"))) {
            actionBar.setTitle(itemValueMap.get("title"));
        }
        // Loads the persisted history first, then the fixed recommended list.
        initHistoryTags();
        initRecommandTags();
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {

    }

    protected void doSave() {
        // Only the tags are set on the new Mr_Offline. The update matches the row whose "_id"
        // equals the one in the incoming map.
        Mr_Offline mrOffline = new Mr_Offline();
        mrOffline.setTags(mOfflineTagAdapter.getDataList().toArray(new String[]{}));
        Map<String, String> whereMap = new HashMap<>();
        whereMap.put("_id", itemValueMap.get("_id"));

        DataBaseProxy.getInstance(this).dbUpdate(mrOffline, whereMap);

        // The same intent that started the activity carries the result back, holding the saved
        // object's attribute map encoded as CSV.
        getIntent().putExtra("RET_DATA", CsvUtil.mapToCsv(mrOffline.getAttributeMap()));
        MyReaderHelper.okFinish(this, getIntent(), 2);
    }

    /**
     * 添加搜索tag，添加到书籍保存的标签中
     */
    private void addSearchTag(String tag) {
        addOfflineTags(tag);
    }

    /**
     * 添加到历史记录中
     */
    private void addHistoryTag(String tag) {
        // Nothing is stored when the tag is null or when its text already appears anywhere in the
        // stored history string.
        String tag_history = PreferencesUtils.getString(this, TAG_HISTORY, "");
        if (tag != null && !tag_history.contains(tag)) {
            List<String> tagsList = new ArrayList<>(Arrays.asList(CsvUtil.csvToStringArray(tag_history)));
            //只记录最近的100条记录
            if (tagsList.size() > 100) {
                tagsList = tagsList.subList(0, 99);
            }
            // This second check compares whole entries in the parsed list, not text in the raw
            // string.
            if (!tagsList.contains(tag)) {
                //加到列表前
                tagsList.add(0, tag);
                // The new tag goes to index 0, so the stored CSV stays ordered newest first.
                PreferencesUtils.putString(this, TAG_HISTORY, CsvUtil.stringArrayToCsv(tagsList.toArray(new String[]{})));
            }
        }
    }

    /**
     * 初始化历史标签记录
     */
    private void initHistoryTags() {
        String tag_history = PreferencesUtils.getString(this, TAG_HISTORY);
        if (StringUtils.isNoneBlank(tag_history)) {
            // The stored CSV is split back into tags in their saved order. If the value is blank
            // or missing, only the default tag is shown.
            mHistoryTagAdapter.onlyAddAll(Arrays.<String>asList(CsvUtil.csvToStringArray(tag_history)));
        } else {
            //默认标签
            mHistoryTagAdapter.add("读乐乐");
        }
    }

    /**
     * 初始化推荐标签
     */
    private void initRecommandTags() {
        // A fixed list that is rebuilt on every call. Clicking any of these tags adds it to the
        // item's tags through addOfflineTags.
        List<String> tags = new ArrayList<>();
        tags.add("读乐乐");
        tags.add("星标文章");
        tags.add("科技");
        tags.add("教育");
        tags.add("人工智能");
        tags.add("区块链");
        tags.add("段子");
        tags.add("Java");
        tags.add("Python");
        tags.add("鸡汤");
        tags.add("漫威");
        tags.add("互联网");
        tags.add("安卓");
        tags.add("情感");
        mRecommandTagAdapter.onlyAddAll(tags);
    }

    /**
     * 添加到本书的标签
     */
    private void addOfflineTags(String tag) {
        // Search submissions, history clicks and recommended clicks all reach the item's tag list
        // through this method.
        mOfflineTagAdapter.add(tag);
    }
}
