/*
 * Shows a fixed list of entry points instead of stored data: one Sogou headline page and twelve
 * chuansong.me category pages, each held as a map with url and title keys. refreshAdapter ignores
 * its keyword and rebuilds the same thirteen entries each time it runs. Tapping a row hands its
 * map to MyReaderHelper.openGetNewsActivity, which opens that source.
 */
package com.dalteria.myreader.func.news;

import android.view.View;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜狗微信公众号文章头条及公众号分类入口列表
 */
public class WeixinTopFragment extends MrRecyclerFragment {

    @Override
    protected void refreshAdapter(String kw) {
        // Entries are shown in the order they are added here.
        List<Map<String, String>> objects = new ArrayList<Map<String, String>>();
        // One variable is reused, but each entry gets a new HashMap. Putting into the same map
        // again would make every element the same object holding only the last url and title.
        Map<String, String> map = null;

        // The first entry points at the Sogou address, the same value as
        // SogouTopFragment.HOST_URL.
        map = new HashMap<String, String>();
        map.put("url", "http://weixin.sogou.com/");
        map.put("title", "搜狗 - 热点公众号文章");
        objects.add(map);

        // chuansong.me
        // 最新
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/");
        map.put("title", "公众号 - 最新");
        objects.add(map);
        // 精选
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/select");
        map.put("title", "公众号 - 精选");
        objects.add(map);
        // 金融·理财
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/finance");
        map.put("title", "公众号 - 金融·理财");
        objects.add(map);
        // 创意·科技
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/ideatech");
        map.put("title", "公众号 - 创意·科技");
        objects.add(map);
        // 媒体·达人
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/newsmedia");
        map.put("title", "公众号 - 媒体·达人");
        objects.add(map);
        // 娱乐·休闲
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/fun");
        map.put("title", "公众号 - 娱乐·休闲");
        objects.add(map);
        // 汽车
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/auto");
        map.put("title", "公众号 - 汽车");
        objects.add(map);
        // 生活·旅行
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/lifejourney");
        map.put("title", "公众号 - 生活·旅行");
        objects.add(map);
        // 学习·工具
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/utility");
        map.put("title", "公众号 - 学习·工具");
        objects.add(map);
        // 历史·读书
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/hisbook");
        map.put("title", "公众号 - 历史·读书");
        objects.add(map);
        // 美食·菜谱
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/food");
        map.put("title", "公众号 - 美食·菜谱");
        objects.add(map);
        // 电影·音乐
        map = new HashMap<String, String>();
        map.put("url", "http://chuansong.me/moviemusic");
        map.put("title", "公众号 - 电影·音乐");
        objects.add(map);

        // update does nothing, a click opens the source, and onLongClick returns false so long
        // presses are not consumed.
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), objects, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public void update(Map<String, String> data, int position) {

            }

            @Override
            public void onClick(View view, Map<String, String> data,
                                DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // The map passed on holds only the url and title keys set above.
                MyReaderHelper.openGetNewsActivity(view.getContext(), data);
            }

            @Override
            public boolean onLongClick(View view, Map<String, String> data,
                                       DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                return false;
            }
        }) {
            // This anonymous subclass overrides getResourceId so that rows use the
            // recycler_list_news layout.
            @Override
            public int getResourceId() {
                return R.layout.recycler_list_news;
            }
        });
    }

}
