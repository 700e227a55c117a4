package com.dalteria.common.widgets.flowtag;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.Mr_Dao;
import com.dalteria.myreader.func.search.TagMgrActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tag screen of TagMgrActivity for rows of any table: it writes nothing itself and returns
 * the edited tags (RET_DATA = CSV {tags:"#a#,#b#"}, RET_CODE 2) for the caller to store.
 */
public class TagManageActivity extends TagMgrActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void doSave() {
        FlowTagLayout offlineTags = findViewById(R.id.offline_tags);
        List<String> tags = ((TagAdapter<String>) offlineTags.getAdapter()).getDataList();
        Map<String, String> retMap = new HashMap<>();
        retMap.put("tags", Mr_Dao.strTags(tags.toArray(new String[0])));
        getIntent().putExtra("RET_DATA", CsvUtil.mapToCsv(retMap));
        MyReaderHelper.okFinish(this, getIntent(), 2);
    }
}
