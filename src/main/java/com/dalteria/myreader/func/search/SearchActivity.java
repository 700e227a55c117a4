/*
 * Runs the advanced search screen, where the user builds a list of search tags and hands them back
 * to the caller. Tags enter the search row from the expanding search box, from taps on history or
 * recommended tags, or through the search row's own add button. Tags typed in the box or through
 * that add button are also written to a CSV history string in preferences, newest first. The
 * floating button returns the current search tags in the launching intent and finishes. The
 * history row is loaded from preferences at start and again after clearing.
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
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchActivity extends MyReaderActivity {
    private static final String TAG = "SearchActivity";
    /**
     * Preferences key for the search history, stored as one CSV string with the newest tag first.
     */
    public static final String SEARCH_HISTORY = "search_history";
    public static final String SEARCH_HOT = "search_hot";
    /**
     * Holds the tags that form the query; doSearch returns its data list as is.
     */
    private TagAdapter<String> mSearchTagAdapter;
    private TagAdapter<String> mHistoryTagAdapter;
    private TagAdapter<String> mRecommandTagAdapter;
    private FlowTagLayout search_tags;
    private FlowTagLayout history_tags;
    private FlowTagLayout recommend_tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)
            actionBar.setTitle("读乐乐-高级搜索");
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
            }
        });

        final SearchViewLayout searchViewLayout = findViewById(R.id.search_view_container);
        // The fragment shown inside the expanded box gets this layout, so its hot tags can fill in
        // the box and submit it.
        searchViewLayout.setExpandedContentSupportFragment(this, new SearchStaticScrollFragment(searchViewLayout));
        searchViewLayout.handleToolbarAnimation(toolbar);
        searchViewLayout.setCollapsedHint("点击开始搜索");
        searchViewLayout.setExpandedHint("请输入搜索条件");
        searchViewLayout.setTransitionDrawables(
            new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)),
            new ColorDrawable(ContextCompat.getColor(this, R.color.default_color_expanded))
        );
        // A finished search collapses the box, appends the keyword to the search tags and records
        // it in history.
        searchViewLayout.setSearchListener(new SearchViewLayout.SearchListener() {
            @Override
            public void onFinished(String searchKeyWord) {
                searchViewLayout.collapse();
                addSearchTag(searchKeyWord);
                addHistoryTag(searchKeyWord);
            }
        });
        // Hides the button while the box expands and shows it again when it collapses, which is
        // why fab is declared final above.
        searchViewLayout.setOnToggleAnimationListener(new SearchViewLayout.OnToggleAnimationListener(){

            @Override
            public void onStart(boolean expanded) {
                if(expanded) {
                    fab.hide();
                }else{
                    fab.show();
                }
            }

            @Override
            public void onFinish(boolean expanded) {

            }
        });
        // These text-change callbacks only log; nothing is filtered as the user types.
        searchViewLayout.setSearchBoxListener(new SearchViewLayout.SearchBoxListener() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "beforeTextChanged: "+s+","+start+","+count+","+after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged: "+s+","+start+","+before+","+count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged: "+s);
            }
        });

        search_tags = findViewById(R.id.search_tags);
        history_tags = findViewById(R.id.history_tags);
        recommend_tags = findViewById(R.id.recommend_tags);
        (mSearchTagAdapter = new TagAdapter<String>(this){
            @Override
            public void onLongClick(View v, int position) {
                String text = (String) getItem(position);
                mSearchTagAdapter.remove(text);
                ToastUtils.show(SearchActivity.this, "标签删除成功："+text);
            }

            @Override
            public void notifyItemAdd(View v, String msg) {
                super.notifyItemAdd(v, msg);
                addHistoryTag(msg);
            }
        }).canAdd(true);
        search_tags.setTagCheckedMode(1);
        search_tags.setAdapter(mSearchTagAdapter);
        (mHistoryTagAdapter = new TagAdapter<String>(this){
            @Override
            public void onItemClick(View v, int position) {
                String text = (String) getItem(position);
                mSearchTagAdapter.add(text);
            }
            @Override
            protected View buildAddBtn() {
                View v = super.buildAddBtn();
                EditText editText = v.findViewById(R.id.tv_tag);
                editText.setText("长按清空");
                editText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The row and the stored string are emptied first, so initHistoryTags sees
                        // a blank history and shows only its single fallback tag.
                        mHistoryTagAdapter.clearAndAddAll(new ArrayList<String>());
                        PreferencesUtils.putString(SearchActivity.this, SEARCH_HISTORY, "");
                        initHistoryTags();
                        ToastUtils.show(SearchActivity.this.getApplicationContext(), "已清除搜索历史记录");
                        return true;
                    }
                });
                return v;
            }
        }).canAdd(true);
        history_tags.setAdapter(mHistoryTagAdapter);
        (mRecommandTagAdapter = new TagAdapter<String>(this){
            @Override
            public void onItemClick(View v, int position) {
                String text = (String) getItem(position);
                mSearchTagAdapter.add(text);
            }
        }).canAdd(false);
        recommend_tags.setAdapter(mRecommandTagAdapter);
        // Loading comes last because both methods use adapters created just above.
        initHistoryTags();
        initRecommandTags();
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {

    }

    @Override
    protected String getReceiverName() {
        return null;
    }

    /**
     * Puts the query as a String array extra RET_DATA_ARRAY on the launching intent and finishes
     * through MyReaderHelper.okFinish with code 28; an empty query returns an empty array.
     */
    protected void doSearch(){
        List<String> tags = mSearchTagAdapter.getDataList();
        getIntent().putExtra("RET_DATA_ARRAY", tags.toArray(new String[0]));
        MyReaderHelper.okFinish(SearchActivity.this, getIntent(), 28);
    }

    private void addSearchTag(String tag) {
        mSearchTagAdapter.add(tag);
    }

    private void addHistoryTag(String tag) {
        String str = PreferencesUtils.getString(this, SEARCH_HISTORY, "");
        // A null tag, or one whose text already appears anywhere in the stored string, returns
        // without writing.
        if(tag==null||str.contains(tag))
            return;
        // The copy into an ArrayList is needed because Arrays.asList is fixed-size and add(0, tag)
        // on it would throw.
        List<String> vs = new ArrayList<>(Arrays.asList(CsvUtil.csvToStringArray(str)));
        // Example: 101 stored entries are cut to 99, and the new tag makes 100; a list of exactly
        // 100 is not cut and grows to 101.
        if(vs.size()>100){
            vs = vs.subList(0, 99);
        }
        // Exact-match check on the parsed entries, after the raw-string check above.
        if(!vs.contains(tag)) {
            vs.add(0, tag);//最新的标签在最前
            str = CsvUtil.stringArrayToCsv(vs.toArray(new String[0]));
            PreferencesUtils.putString(this, SEARCH_HISTORY, str);
        }
    }

    private void initHistoryTags(){
        /***** 获取搜索历史数据-读取历史标签*****/
        String str = PreferencesUtils.getString(this, SEARCH_HISTORY);
        // A null or blank stored history fails isNoneBlank, so the row shows one fallback tag
        // instead of parsed entries.
        if(StringUtils.isNoneBlank(str))
            mHistoryTagAdapter.onlyAddAll(Arrays.asList(CsvUtil.csvToStringArray(str)));
        else mHistoryTagAdapter.add("读乐乐");
    }

    /**
     * 固定的推荐标签
     */
    private void initRecommandTags(){
        // Fourteen fixed tags, loaded into the recommendation row once during onCreate.
        List<String> tags = new ArrayList<>();
        tags.add("#读乐乐");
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
}
