/*
 * Supplies the content shown inside the expanded search box: a row of fixed hot-search tags.
 * Tapping a tag writes its text into the SearchViewLayout given to the constructor and calls that
 * layout's callSearchBtnClick. When the fragment comes from the no-argument constructor, which the
 * fragment manager uses on re-creation, the layout is null and taps do nothing.
 */
package com.dalteria.myreader.func.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalteria.common.widgets.flowtag.FlowTagLayout;
import com.dalteria.common.widgets.flowtag.TagAdapter;
import com.dalteria.myreader.R;

import java.util.ArrayList;
import java.util.List;

public class SearchStaticScrollFragment extends Fragment {
    private TagAdapter<String> mSearchTagAdapter;
    private FlowTagLayout hotSearch_tags;
    private SearchViewLayout searchViewLayout;

    public SearchStaticScrollFragment(SearchViewLayout search) {
        searchViewLayout=search;
    }

    public SearchStaticScrollFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_search_hot_scroll,container,false);
        hotSearch_tags = v.findViewById(R.id.hotsearch_tags);
        (mSearchTagAdapter = new TagAdapter<String>(getContext()){
            @Override
            public void onItemClick(View v, int position) {
                if (searchViewLayout == null) return;
                String text = (String) getItem(position);
                // The text is set before the button click is triggered, so the search runs on the
                // tapped tag.
                searchViewLayout.setExpandedText(text);
                searchViewLayout.callSearchBtnClick();
            }
        }).canAdd(false);
        hotSearch_tags.setTagCheckedMode(1);
        hotSearch_tags.setAdapter(mSearchTagAdapter);
        initTagDatas(mSearchTagAdapter);
        return v;
    }

    /**
     * Loads fifteen fixed tags into the adapter passed in, which here is the same adapter stored
     * in the field.
     */
    private void initTagDatas(TagAdapter<String> mSearchTagAdapter){
        List<String> datas = new ArrayList<>();
        datas.add("读乐乐");
        datas.add("#读乐乐");
        datas.add("星标文章");
        datas.add("华为");
        datas.add("教育");
        datas.add("人工智能");
        datas.add("区块链");
        datas.add("段子");
        datas.add("Java");
        datas.add("Python");
        datas.add("鸡汤");
        datas.add("漫威");
        datas.add("互联网");
        datas.add("安卓");
        datas.add("情感");
        mSearchTagAdapter.onlyAddAll(datas);
    }
}
