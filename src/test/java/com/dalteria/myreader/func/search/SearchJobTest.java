package com.dalteria.myreader.func.search;

import static com.dalteria.myreader.func.rss.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.dalteria.common.widgets.flowtag.FlowTagLayout;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.func.offline.OfflineActivity;
import com.dalteria.myreader.utils.PreferencesUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Advanced search from 离线网页 and the tag manager of one offline page. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    private Application app;
    private OfflineActivity offline;
    private RecyclerView list;

    @Before
    public void openOfflinePages() throws Exception {
        freshDatabase();
        app = RuntimeEnvironment.getApplication();
        String[][] pages = {{"安卓开发周报", "http://a.example.org/1", "读乐乐"}, {"Python入门", "http://a.example.org/2", "科技"}};
        for (String[] p : pages) {
            Mr_Offline o = new Mr_Offline();
            o.setTitle(p[0]);
            o.setUrl(p[1]);
            o.setTags(new String[]{p[2]});
            DataBaseProxy.getInstance(app).dbAdd(o);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        ((View) findText(main.getWindow().getDecorView(), "离线网页").getParent()).performClick();
        offline = Robolectric.buildActivity(OfflineActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        list = recycler(offline.findViewById(R.id.viewpager));
        waitFor("offline pages", 5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    static List<String> tags(FlowTagLayout layout) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View c = layout.getChildAt(i);
            if (c instanceof ViewGroup && ((ViewGroup) c).getChildAt(0) instanceof android.widget.TextView && !(((ViewGroup) c).getChildAt(0) instanceof EditText))
                out.add(((android.widget.TextView) ((ViewGroup) c).getChildAt(0)).getText().toString());
            else if (c instanceof android.widget.TextView && !(c instanceof EditText)) out.add(((android.widget.TextView) c).getText().toString());
        }
        return out;
    }

    static View tag(FlowTagLayout layout, String text) {
        for (int i = 0; i < layout.getChildCount(); i++)
            if (findText(layout.getChildAt(i), text) != null) return layout.getChildAt(i);
        throw new AssertionError("no tag " + text + " in " + tags(layout));
    }

    static void search(android.app.Activity a, String text) {
        a.findViewById(R.id.search_layout_collapsed).performClick();
        ((EditText) a.findViewById(R.id.search_layout_edit)).setText(text);
        a.findViewById(R.id.search_layout_search).performClick();
        idle();
    }

    @Test
    public void searchTagsHistoryAndResult() throws Exception {
        shadowOf(offline).clickMenuItem(R.id.action_search_adv);
        ShadowActivity.IntentForResult started = shadowOf(offline).getNextStartedActivityForResult();
        assertEquals(28, started.requestCode);
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        FlowTagLayout current = s.findViewById(R.id.search_tags);
        assertEquals("[读乐乐]", tags(s.findViewById(R.id.history_tags)).toString());

        search(s, " 安卓 ");
        tag(s.findViewById(R.id.recommend_tags), "#读乐乐").performClick();
        idle();
        assertEquals("[安卓, #读乐乐]", tags(current).toString());
        assertEquals("安卓", PreferencesUtils.getString(app, "search_history"));

        s.findViewById(R.id.fab).performClick();
        assertEquals(-1, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        assertEquals(28, result.getIntExtra("RET_CODE", 0));
        assertArrayEquals(new String[]{"安卓", "#读乐乐"}, result.getStringArrayExtra("RET_DATA_ARRAY"));

        shadowOf(offline).receiveResult(started.intent, -1, result);
        idle();
        assertEquals("[安卓开发周报]", shown(list, "title").toString());

        // the history is kept for the next search, newest first
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        search(again, "Python");
        assertEquals("Python,安卓", PreferencesUtils.getString(app, "search_history"));

        // turning the phone rebuilds the screen and its search box fragment (no configChanges)
        org.robolectric.android.controller.ActivityController<SearchActivity> turned =
                Robolectric.buildActivity(SearchActivity.class, started.intent).setup();
        turned.recreate();
        assertEquals("[Python, 安卓]", tags(turned.get().findViewById(R.id.history_tags)).toString());
    }

    @Test
    public void tagManagerEditsOnePage() throws Exception {
        int row = shown(list, "title").indexOf("安卓开发周报");
        longPress(list, row);
        tapInDialog("设置标签");
        ShadowActivity.IntentForResult started = shadowOf(offline).getNextStartedActivityForResult();
        assertNotNull(started);
        TagMgrActivity t = Robolectric.buildActivity(TagMgrActivity.class, started.intent).setup().get();
        FlowTagLayout pageTags = t.findViewById(R.id.offline_tags);
        assertEquals("[读乐乐]", tags(pageTags).toString());

        tag(t.findViewById(R.id.recommend_tags), "科技").performClick();
        search(t, "周报");
        tag(pageTags, "读乐乐").performLongClick();
        idle();
        assertEquals("[科技, 周报]", tags(pageTags).toString());
        assertEquals("周报", PreferencesUtils.getString(app, "tag_history"));

        t.findViewById(R.id.fab).performClick();
        assertEquals(2, shadowOf(t).getResultIntent().getIntExtra("RET_CODE", 0));
        assertEquals("#科技#,#周报#", rows(app, "select tags from Mr_Offline where title = '安卓开发周报'").get(0).get("tags"));
    }
}
