/*
 * Shows saved offline articles as a scrolling list and handles what can be done with them: open,
 * delete, tag, share, export and import. refreshAdapter builds a SQL filter and sort from the
 * filter, tags and query given at construction, the search box and stored preferences. It then
 * queries the offline table, sorts and hides some rows, and installs one of two adapters. The
 * adapter's click and long-press callbacks launch other screens. onActivityResult applies their
 * results back to the database and the list rows. Scroll positions and page offsets live in
 * preferences under keys built from the filter and sort settings, so each list view keeps its own
 * place.
 */
package com.dalteria.myreader.func.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.common.widgets.flowtag.TagAdapter;
import com.dalteria.common.widgets.flowtag.TagManageActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.update.BackupHelper;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_Dao;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.func.search.TagMgrActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * 离线列表
 */

public class OfflineListFragment extends MrRecyclerFragment implements OnFragmentInteractionListener {

    /**
     * Prefix of the preference key that stores the saved first-visible row; getScrollPositionKey
     * adds the filter and sort settings to it.
     */
    public static final String OFFLINELIST_VSCROLLPOS = "OfflineList_vScrollPos";

    /**
     * Chooses the sort and page size in refreshAdapter (for example "latest500", "byupdate",
     * "viewby" or "*"). Empty or null means the plain list with its 999-row cap.
     */
    private String filter;
    /**
     * Tag this list is restricted to. refreshAdapter matches it as a whole #-delimited tag and
     * adds it to the tab name.
     */
    private String tags;
    /**
     * Search terms used when the search box is empty, in the same comma-separated syntax that
     * refreshAdapter parses from the box.
     */
    private String func_query;
    /**
     * Leaves filter, tags and query null, which refreshAdapter treats as the unfiltered list.
     */
    public OfflineListFragment() {

    }
    /**
     * Filter only; tags and query become empty strings, which refreshAdapter treats like null.
     */
    public OfflineListFragment(String filter) {
        this(filter, "", "");
    }
    public OfflineListFragment(final String filter, final String tags, final String query) {
        this.filter = filter;
        this.tags = tags;
        this.func_query = query;
    }

    /**
     * Progress bar shown during a batch export. The import and export loops update it only while
     * it is non-null, and its cancel action sets it back to null.
     */
    private Snackbar snackbar;

    @Override
    protected void refreshAdapter(String inputSearchText) {
        // Every list shows only rows whose state column is "0" or "3". Each "?" appended below
        // must be matched by an argument appended to args in the same order, because the
        // placeholders bind by position.
        StringBuffer sqlcmd = new StringBuffer(mFormat("({0} = ? or {0} = ?)", "state"));
        String[] args = new String[]{"0","3"};
        // Text typed in the search box replaces func_query completely; the constructor's query
        // applies only while the box is empty.
        String query = StringUtils.isEmpty(inputSearchText) ? func_query : inputSearchText;
        // Each comma-separated term narrows the result further, since every clause is joined with
        // "and". For example "#news,{abc},java" needs a tag match, an author match and a
        // title-or-url match together.
        if (StringUtils.isNoneBlank(query)) {
            //词组搜索
            for (String q : CsvUtil.csvToStringArray(query)) {
                // A term starting with "#" must appear in tags followed by "#": "#news" binds
                // "%#news#%", so "#new" does not match a row tagged news.
                if (q.startsWith("#")) {
                    sqlcmd.append(mFormat(" and ({0} like ?)", "tags"));
                    args = JavaUtils.append(args, mFormat("%{0}#%", q));
                }else if(PatternUtils.isBetweenBraces(q)) {
                    //只看作者/来源
                    sqlcmd.append(mFormat(" and ({0} like ?)", "author"));
                    // Matches any author containing the text that PatternUtils.extractBraces takes
                    // from the braced term.
                    args = JavaUtils.append(args, mFormat("%{0}%", PatternUtils.extractBraces(q)));
                    final CharSequence tabName0 = OfflineListFragment.this.getTabName();
                    // The regex is true when the tab name already ends in "[...]". That keeps
                    // repeated refreshes from stacking suffixes such as "[只看作者][只看作者]".
                    if (tabName0 != null && !tabName0.toString().matches(".*\\[.*\\]$")) {
                        setTabName(String.format("%s[%s]", tabName0, "只看作者"));
                    }
                }else {
                    // A plain term may hit either title or url, so the same pattern is bound
                    // twice, once per placeholder.
                    sqlcmd.append(mFormat(" and ({0} like ? or {1} like ?)", "title", "url"));
                    args = JavaUtils.append(args, mFormat("%{0}%", q));
                    args = JavaUtils.append(args, mFormat("%{0}%", q));
                }
            }
        }
        // The constructor's tag is wrapped on both sides: tags "news" binds "%#news#%", a
        // whole-tag match that "#newsletter#" does not satisfy.
        if (StringUtils.isNoneBlank(tags)) {
            sqlcmd.append(mFormat(" and {0} like ?", "tags"));
            args = JavaUtils.append(args, mFormat("%#{0}#%", tags));
        }
        // Fallback when the sort preference is unset or unknown: newest insert first, whatever the
        // direction preference says.
        String defaultOrder = mFormat("{0} {1}", "_id", "DESC");

        // Sort direction preference, true (descending) by default; it is read again below inside
        // the viewby branch.
        final boolean descOrder = PreferencesUtils.getBoolean(getContext(), "offline_order", true);

        boolean desc = descOrder;
        String orderby = desc ? "DESC":"ASC";
        // Sort method from preferences. It is cleared at the end of the filter block, so the
        // "size_safe" in-memory sort further down runs only for unfiltered lists.
        final String[] orderby_method = new String[]{PreferencesUtils.getString(getContext(), "offline_orderby")};
        if ("title".equals(orderby_method[0])) {
            defaultOrder = mFormat("{0} {1}", "title", orderby);
        }else if("url".equals(orderby_method[0])) {
            defaultOrder = mFormat("{0} {1}", "url", orderby);
        }else if("date".equals(orderby_method[0])) {
            defaultOrder = mFormat("{0} {1}", "updatetime", orderby);
        }else if("create".equals(orderby_method[0])) {
            defaultOrder = mFormat("{0} {1}", "timestamp", orderby);
        }else if("size".equals(orderby_method[0])) {
            // CAST makes SQLite compare sizes as integers, so sizes kept as text still order
            // numerically ("900" before "1000" ascending).
            defaultOrder = mFormat("CAST ({0} AS INTEGER) {1}", "foldersize", orderby);
        }else if("author".equals(orderby_method[0])) {
            defaultOrder = mFormat("{0} {1}", "websrc", orderby);
        }
        // The limit rides inside the order string passed to dbQuery, so it must stay at its end.
        // Every filter branch below rebuilds the string and so replaces this 999 cap.
        defaultOrder =  defaultOrder + " limit 999";
        int offset = -1;
        // Each recognised filter replaces the sort and row cap and produces a label for the tab
        // name.
        if(filter != null && filter.trim().length() > 0) {
            String filterMsg = "";
            // Fixed to the 500 most recently updated rows; the direction preference is ignored
            // here.
            if(filter.equalsIgnoreCase("latest500")) {
                defaultOrder = mFormat("{0} {1} limit {2}", "updatetime", "DESC", 500);
                filterMsg = "最新500条";
            }
            // Always newest update first. 5001 rows is one more than getPageTitle2's 5000
            // threshold, so a page with more than 5000 matches can be labelled "[5000+]".
            if(filter.equalsIgnoreCase("byupdate")) {
                defaultOrder = mFormat("{0} {1}", "updatetime", "DESC") + " limit 5001";
                filterMsg = "按更新时间";
            }
            // The 500 largest rows by numeric size, always largest first.
            if(filter.equalsIgnoreCase("biggest500")) {
                defaultOrder = mFormat("CAST ({0} AS INTEGER) {1} limit {2}", "foldersize", "DESC", 500);
                filterMsg = "最大500条";
            }
            // The by* filters below keep the direction preference but fix the column; each uses
            // the same 5001 cap.
            if(filter.equalsIgnoreCase("bycreate")) {
                defaultOrder = mFormat("{0} {1}", "timestamp", orderby) + " limit 5001";
                filterMsg = "按创建时间";
            }
            if(filter.equalsIgnoreCase("bytitle")) {
                defaultOrder = mFormat("{0} {1}", "title", orderby) + " limit 5001";
                filterMsg = "按网页标题";
            }
            if(filter.equalsIgnoreCase("byurl")) {
                defaultOrder = mFormat("{0} {1}", "url", orderby) + " limit 5001";
                filterMsg = "按网页网址";
            }
            if(filter.equalsIgnoreCase("byauthor")) {
                defaultOrder = mFormat("{0} {1}", "websrc", orderby) + " limit 5001";
                filterMsg = "按网页来源";
            }
            //过滤字段 viewby 或 *，按偏好设置排序
            if(filter.equalsIgnoreCase("viewby") || filter.equalsIgnoreCase("*")) {
                desc = descOrder;
                orderby = desc ? "DESC":"ASC";
                orderby_method[0] = PreferencesUtils.getString(getContext(), "offline_orderby");
                if("title".equals(orderby_method[0])) {
                    defaultOrder = mFormat("{0} {1}", "title", orderby);
                    filterMsg = "按网页标题";
                }else if("url".equals(orderby_method[0])) {
                    defaultOrder = mFormat("{0} {1}", "url", orderby);
                    filterMsg = "按网页网址";
                }else if("date".equals(orderby_method[0])) {
                    defaultOrder = mFormat("{0} {1}", "updatetime", orderby);
                    filterMsg = "按更新时间";
                }else if("create".equals(orderby_method[0])) {
                    defaultOrder = mFormat("{0} {1}", "timestamp", orderby);
                    filterMsg = "按创建时间";
                }else if("size".equals(orderby_method[0])) {
                    defaultOrder = mFormat("CAST ({0} AS INTEGER) {1}", "foldersize", orderby);
                    filterMsg = "按文件大小";
                }else if("author".equals(orderby_method[0])) {
                    defaultOrder = mFormat("{0} {1}", "websrc", orderby);
                    filterMsg = "按文章博主";
                }
                //全部文章 不加上 limit
                if(!"*".equals(filter))
                    defaultOrder = defaultOrder + " limit 5001";
                // Resets the tab to "已离线[label]". Because that ends with "]", the generic suffix
                // step below leaves it alone.
                setTabName(String.format("%s[%s]", "已离线", filterMsg));
            }
            // An active tag filter is appended to the label, e.g. "按更新时间标签:news".
            if (StringUtils.isNoneBlank(tags)) {
                filterMsg += String.format("标签:%s", tags);
            }
            final CharSequence tabName2 = OfflineListFragment.this.getTabName();
            // Adds the label only if no bracket suffix is already present, so refreshes do not
            // repeat it.
            if (tabName2 != null && !tabName2.toString().matches(".*\\[.*\\]$")) {
                setTabName(String.format("%s[%s]", tabName2, filterMsg));
            }
            // Page offset stored per filter by the 上一页/下一页 actions. A negative value, as written
            // by 第一页, adds no OFFSET clause.
            offset = PreferencesUtils.getInt(getContext(), "offline_offset" + filter);
            if(offset >= 0) {
                defaultOrder += " OFFSET " + offset;
            }
            // Clearing the method here means the size_safe sort below never applies to a filtered
            // list.
            orderby_method[0] = "";
        }

        //离线 [状态:0,3] and (title like/or url like ...) order by ...
        List<Map<String,String>> dataSet = getDatabase().dbQuery(Mr_Offline.TABLE_NAME, sqlcmd, args, defaultOrder);
        //暂时处理一下，按文件大小排序
        try {
            // Sorts in memory with OfflineComparator when the sort preference is "size_safe" and
            // no filter cleared it.
            if ("size_safe".equals(orderby_method[0])) {
                // A TreeSet keeps only one of any rows its comparator reports as equal, for
                // instance two rows whose sizes are equal non-numeric strings.
                Set<Map<String,String>> mapSet=new TreeSet<Map<String,String>>(new OfflineComparator(orderby) );
                mapSet.addAll(dataSet);
                dataSet = new ArrayList<>(mapSet);
                //为了安全起见，只排500
                if(filter != null && filter.equalsIgnoreCase("biggest500")) {
                    dataSet = dataSet.subList(0, 500);
                }
            }
        }catch (IllegalArgumentException e) {
            Collections.sort(dataSet, new OfflineComparator(orderby));
            if(filter != null && filter.equalsIgnoreCase("biggest500")) {
                dataSet = dataSet.subList(0, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In the plain list with no tag or search, rows tagged "#独乐乐#" or carrying a tag that
        // starts with "." are hidden. Any search or tag filter shows them again.
        if (StringUtils.isBlank(tags) && StringUtils.isBlank(query)) {
            // Removal works on a fresh copy, so it does not depend on which list type dbQuery
            // returned.
            dataSet = new CopyOnWriteArrayList<Map<String, String>>(dataSet);
            // Walking from the end means each removal shifts only rows already checked.
            for (int i = dataSet.size()-1; i >= 0; i--) {
                Map<String,String> item = dataSet.get(i);
                String text_tags = item.get("tags");
                if (text_tags != null && (text_tags.contains("#独乐乐#") || text_tags.contains("#."))) {
                    dataSet.remove(i);
                }
            }
        }
        // The "*" filter gets the plain list adapter; every other case, including no filter, gets
        // the timeline adapter.
        if ("*".equals(filter)) {
            setupRecyclerViewAdapter(dataSet, query);
        } else {
            setupTimelineRecyclerViewAdapter(dataSet, query);
        }
        // Tells the user where this page starts, counted from 1: a stored offset of 5000 shows
        // "从第5001项开始展示...".
        if (offset >= 0 && getActivity() != null)   //分段消息提醒
            ToastUtils.showLong(getActivity(), String.format("从第%s项开始展示...", offset +1));
    }

    /**
     * Installs the timeline adapter. Its callbacks open, act on and tag rows, and its subclass
     * adds selection state, the page offset and tag chips.
     */
    private void setupTimelineRecyclerViewAdapter(List<Map<String,String>> dataSet, final String query) {
        // White background only when there is something to show; an empty list keeps the
        // background it had.
        if (dataSet != null && dataSet.size() > 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(),
                    R.color.white));
        }
        // Read once when the adapter is built, so a later offset change needs a new refreshAdapter
        // call to reach getItemOffset.
        final int offline_offset = PreferencesUtils.getInt(getContext(), "offline_offset" + filter);
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(
                getActivity(),
                dataSet,
                new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack(){
                    @Override
                    public void onClick(View view, Map<String,String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                        // While multi-choice mode is active, a tap toggles the row's selection
                        // instead of opening it.
                        if (actionMode != null) {
                            //if choice mode is on
                            addOrRemove(view, position);
                        } else {
                            // Uses the base class's live position, because this class overrides
                            // findFirstVisibleItemPosition to return the saved one.
                            int prevFirstPos = OfflineListFragment.super.findFirstVisibleItemPosition();
                            // Saves the position only for the unsearched list and only when
                            // scrolled past the top, so search results never overwrite it and
                            // position 0 leaves the last saved value.
                            if (StringUtils.isEmpty(query) && prevFirstPos > 0)
                            putVertScrollPosition(prevFirstPos);
                            // The row's map is changed in place to carry its adapter position to
                            // the viewer screen.
                            itemValueMap.put("#EXTRA_POSITION", String.valueOf(position));
                            MyReaderHelper.startViewOfflineActivityForResult(OfflineListFragment.this, itemValueMap);
                        }
                    }

                    @Override
                    public boolean onLongClick(View view, final Map<String,String> itemValueMap, final TimelineRecyclerViewAdapter.TimelineViewHolder holder, final int position) {
                        // Long press opens an action sheet for this one row. Its handlers capture
                        // the map, holder and position as they were at the press.
                        new ActionSheetDialog(getActivity())
                                .builder()
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(true)
                                .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                                    // Deletion is refused while the tags contain "读乐乐" anywhere,
                                    // since this is a substring check and not a whole-tag match.
                                    @Override
                                    public void onClick(int which) {
                                        //检测是否带有读乐乐标签
                                        if (itemValueMap.get("tags") != null && itemValueMap.get("tags").contains("读乐乐")) {
                                            ToastUtils.showLong(getActivity(), "删除失败！请先删除【读乐乐】标签");
                                        }else {
                                            deleteItem(itemValueMap);
                                            // Counted before removeItem, so item count minus one
                                            // is what remains: 10 rows give "删除成功！[9项]".
                                            int number = recyclerView.getAdapter().getItemCount() -1;
                                            ToastUtils.show(getContext(), String.format("删除成功！[%s项]", number));

                                            // Removes the row at the position captured when the
                                            // sheet opened, after the database row and files are
                                            // gone.
                                            holder.getAdapter().removeItem(position);
                                            refreshActionBarTitle();
                                        }
                                    }
                                })
                                .addSheetItem("分享链接", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent1 = new Intent(Intent.ACTION_SEND);
                                        intent1.setType("text/plain");
                                        intent1.putExtra(Intent.EXTRA_TITLE, itemValueMap.get("title") + " (@读乐乐App)");
                                        // Shared text has the form "[title==url]", while the title
                                        // extra carries an app suffix.
                                        intent1.putExtra(Intent.EXTRA_TEXT, sFormat("[%s==%s]", itemValueMap.get("title"), itemValueMap.get("url")));
                                        startActivity(Intent.createChooser(intent1, "分享链接"));
                                    }
                                })
                                .addSheetItem("分享给蓝牙好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent();
                                        // The receiver gets the whole row as CSV plus the file
                                        // location and the main fields as separate extras.
                                        intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
                                        intent.putExtra("file_location", itemValueMap.get("file_location"));
                                        intent.putExtra("title", itemValueMap.get("title"));
                                        intent.putExtra("url", itemValueMap.get("url"));
                                        intent.putExtra("foldersize", itemValueMap.get("foldersize"));
                                        MyReaderHelper.shareToBluetooth(getContext(), intent);
                                    }
                                })
                                .addSheetItem("只看作者", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        String f_name;
                                        // An author is wrapped in braces after dropping "-清博".
                                        // Braces are the form refreshAdapter reads as an author
                                        // term; with no author, the url's host domain is used as a
                                        // plain title-or-url term.
                                        if(!StringUtils.isEmpty(itemValueMap.get("author"))) {
                                            f_name = String.format("{%s}", itemValueMap.get("author").replace("-清博", ""));
                                        }else {
                                            f_name = MyReaderHelper.getHostDomain(itemValueMap.get("url"));
                                        }
                                        Intent intent = new Intent(getContext(), OfflineActivity.class);
                                        // The same string is passed as both the screen name and
                                        // the query of the new list.
                                        intent.putExtra("function_name", f_name);
                                        intent.putExtra("function_filter", OfflineListFragment.class.getName() + "#filtertag");
                                        intent.putExtra("function_query", f_name);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getContext().startActivity(intent);
                                    }
                                })
                                .addSheetItem("设置标签", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // The result comes back to onActivityResult under
                                        // REQ_FOR_TAGS, carrying the position for the single-row
                                        // case.
                                        Intent intent = new Intent(getContext(), TagMgrActivity.class);
                                        intent.putExtra("CSV_MAP", CsvUtil.mapToCsv(itemValueMap));
                                        intent.putExtra("#EXTRA_POSITION", String.valueOf(position));
                                        startActivityForResult(intent, OfflineListFragment.REQ_FOR_TAGS);
                                    }
                                })
                                .addSheetItem("另存为文件", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        doExportFile(itemValueMap);
                                    }
                                }).show();
                        // Returning true marks the long press as consumed.
                        return true;
                    }

                    @Override
                    public void update(Map<String, String> recyclerItemMap, int position) {
                        // Called by the adapter to bring a given position into view.
                        recyclerView.scrollToPosition(position);
                    }
                }) {
                    @Override
                    public boolean isSelected(int position) {
                        // Selection is the positionSet shared with multi-choice mode and read by
                        // the export and tag handlers.
                        return positionSet.contains(position);
                    }

                    @Override
                    public int getItemOffset() {
                        // A stored offset of -1 (first page) becomes 0 for the adapter's
                        // numbering.
                        return Math.max(offline_offset, 0);
                    }

                    @Override
                    public void onBindViewHolder(TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                        // The base binding runs first; this override only adds or hides the tag
                        // chips.
                        super.onBindViewHolder(holder, position);
                        // Reads the row's own tags; this local shadows the tags field of the
                        // fragment.
                        String tags = holder.getAdapter().getData(position).get("tags");
                        // Rows whose tags are empty or only whitespace get no chips.
                        if (!StringUtils.isEmpty(tags) && !StringUtils.isEmpty(tags.trim())) {
                            // Each bind builds a new chip adapter. Tapping a chip opens a fresh
                            // offline list restricted to that tag.
                            TagAdapter<String> tagAdapter = new TagAdapter<String>(getContext(),R.layout.tag_recycler_item) {
                                @Override
                                public void onItemClick(View view, int pos) {
                                    String tag = getItem(pos);
                                    ToastUtils.show(OfflineListFragment.this.getContext(), "搜索标签:"+tag);
                                    // 打开离线 标签搜索
                                    Intent intent = new Intent(context, OfflineActivity.class);
                                    intent.putExtra("function_name", tag);
                                    intent.putExtra("function_filter", OfflineListFragment.class.getName() + "#filtertag");
                                    // function_tags goes where the tags filter of the new list is
                                    // expected, unlike the author action, which uses
                                    // function_query.
                                    intent.putExtra("function_tags", tag);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    OfflineListFragment.this.getContext().startActivity(intent);
                                }
                            };
                            holder.mFlowTags.setAdapter(tagAdapter);
                            holder.mFlowTags.setTagCheckedMode(0);
                            List<String> strings = new ArrayList<>();
                            // The raw tag string is split by Mr_Offline.getTags into the chip
                            // labels.
                            strings.addAll(Arrays.asList(Mr_Offline.getTags(tags)));
                            tagAdapter.onlyAddAll(strings);
                            holder.mFlowTags.setVisibility(View.VISIBLE);
                        }else {
                            // Recycled holders may still show chips from an earlier row, so
                            // untagged rows must hide them explicitly.
                            holder.mFlowTags.setVisibility(View.GONE);
                        }
                    }
        });
        //set first show postion
        if (StringUtils.isEmpty(filter))
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });
    }

    /**
     * Installs the plain list adapter used for the "*" filter. Clicks match the timeline list, and
     * this adapter adds a status line and a site icon per row.
     */
    protected void setupRecyclerViewAdapter(List<Map<String,String>> dataSet, final String query) {
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(
                getActivity(),
                dataSet ,
                new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
                    @Override
                    public void onClick(View view, Map<String,String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                        // In multi-choice mode a tap toggles selection; otherwise the current
                        // position is saved and the viewer opens, as in the timeline list.
                        if (actionMode != null) {
                            //if choice mode is on
                            addOrRemove(view, position);
                        } else {
                            int prevFirstPos = OfflineListFragment.super.findFirstVisibleItemPosition();
                            if (StringUtils.isEmpty(query) && prevFirstPos > 0)
                                putVertScrollPosition(prevFirstPos);
                            itemValueMap.put("#EXTRA_POSITION", String.valueOf(position));
                            MyReaderHelper.startViewOfflineActivityForResult(OfflineListFragment.this, itemValueMap);
                        }
                    }

                    @Override
                    public boolean onLongClick(View view, final Map<String,String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {
                        new ActionSheetDialog(getActivity())
                                .builder()
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(true)
                                .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        //检测是否带有读乐乐标签
                                        if (itemValueMap.get("tags") != null && itemValueMap.get("tags").contains("读乐乐")) {
                                            ToastUtils.showLong(getActivity(), "删除失败！请先删除【读乐乐】标签");
                                        }else {
                                            deleteItem(itemValueMap);
                                            ToastUtils.show(getActivity(), "删除成功!");

                                            holder.getAdapter().removeItem(position);
                                            refreshActionBarTitle();
                                        }
                                    }
                                })
                                .addSheetItem("分享链接", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent1 = new Intent(Intent.ACTION_SEND);
                                        intent1.setType("text/plain");
                                        intent1.putExtra(Intent.EXTRA_TITLE, itemValueMap.get("title") + " (@读乐乐App)");
                                        intent1.putExtra(Intent.EXTRA_TEXT, sFormat("[%s==%s]", itemValueMap.get("title"), itemValueMap.get("url")));
                                        startActivity(Intent.createChooser(intent1, "分享链接"));
                                    }
                                })
                                .addSheetItem("分享给蓝牙好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent();
                                        intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
                                        intent.putExtra("file_location", itemValueMap.get("file_location"));
                                        intent.putExtra("title", itemValueMap.get("title"));
                                        intent.putExtra("url", itemValueMap.get("url"));
                                        intent.putExtra("foldersize", itemValueMap.get("foldersize"));
                                        MyReaderHelper.shareToBluetooth(getContext(), intent);
                                    }
                                })
                                .addSheetItem("只看作者", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        String f_name;
                                        if(!StringUtils.isEmpty(itemValueMap.get("author"))) {
                                            f_name = String.format("{%s}", itemValueMap.get("author").replace("-清博", ""));
                                        }else {
                                            f_name = MyReaderHelper.getHostDomain(itemValueMap.get("url"));
                                        }
                                        Intent intent = new Intent(getContext(), OfflineActivity.class);
                                        intent.putExtra("function_name", f_name);
                                        intent.putExtra("function_filter", OfflineListFragment.class.getName() + "#filtertag");
                                        intent.putExtra("function_query", f_name);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getContext().startActivity(intent);
                                    }
                                })
                                .addSheetItem("分组管理", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // Group management uses TagManageActivity but the same
                                        // request code, so its result goes through the
                                        // REQ_FOR_TAGS handling.
                                        Intent intent = new Intent(getContext(), TagManageActivity.class);
                                        intent.putExtra("CSV_MAP", CsvUtil.mapToCsv(itemValueMap));
                                        intent.putExtra("#EXTRA_POSITION", String.valueOf(position));
                                        startActivityForResult(intent, OfflineListFragment.REQ_FOR_TAGS);
                                    }
                                }).show();
                        return true;
                    }

                    @Override
                    public void update(Map<String, String> recyclerItemMap, int position) {
                        recyclerView.scrollToPosition(position);
                    }
                })
        {
            /**
             * 根据过滤条件选择列表布局
             * @return
             */
            @Override
            public int getResourceId() {
                // Only the latest500 filter selects the timeline row layout; every other filter
                // uses the default row.
                if ("latest500".equalsIgnoreCase(filter)) {
                    return R.layout.recycler_list_timeline;
                }
                return R.layout.recycler_list_default;
            }
            @Override
            public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // Builds "[n] size, time, tags, url", with n counted from 1; the size and tags
                // parts are left out when absent or blank.
                super.onBindViewHolder(holder, position);
                Map<String, String> offlineValueMap = mValues.get(position);
                // Row layouts without a status view skip all of this.
                if (holder.mStatusBarView != null) {
                    StringBuffer statusBar_text = new StringBuffer();
                    statusBar_text.append("[");
                    statusBar_text.append(position+1);
                    statusBar_text.append("] ");
                    String folderSize = offlineValueMap.get("foldersize");
                    if (offlineValueMap.get("foldersize") != null) {
                        // A numeric size is read as bytes and formatted by FileUtils.getFileSize;
                        // any other stored text is shown unchanged.
                        if (StringUtils.isNumeric(folderSize)) {
                            statusBar_text.append(FileUtils.getFileSize(Long.parseLong(folderSize)));
                        }else {
                            statusBar_text.append(folderSize);
                        }
                        statusBar_text.append(", ");
                    }
                    String pref_time = "date";
                    // The time shown follows the sort: update time when sorting by "date",
                    // creation time otherwise.
                    if (pref_time.equals(PreferencesUtils.getString(getContext(), "offline_orderby"))) {
                        statusBar_text.append(DateUtils.getFuzzy2(offlineValueMap.get("updatetime")));
                    }else {
                        statusBar_text.append(DateUtils.getFuzzy2(offlineValueMap.get("timestamp")));
                    }
                    statusBar_text.append(", ");
                    if (StringUtils.isNoneBlank(offlineValueMap.get("tags"))) {
                        statusBar_text.append(offlineValueMap.get("tags"));
                        statusBar_text.append(", ");
                    }
                    // The url closes the line, with its http prefix trimmed by
                    // PatternUtils.trimHttpPrefix.
                    statusBar_text.append(PatternUtils.trimHttpPrefix(offlineValueMap.get("url")));
                    holder.mStatusBarView.setText(statusBar_text.toString());
                }
            }

            @Override
            public boolean isSelected(int position) {
                return positionSet.contains(position);
            }

            @Override
            public boolean onBindImageViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, Map<String, String> offlineValueMap) {
                //加载文章快照的图标信息
                String file_location = offlineValueMap.get("file_location");
                if (file_location != null && file_location.length() > 0) {
                    // A vanished folder gets the bundled website icon at once, and the later file
                    // checks are skipped.
                    if (!new File(file_location).getParentFile().exists()) {
                        Glide.with(holder.mImageView.getContext())
                                .load("file:///android_asset/icons/icon_website_large.png")
                                .error(R.drawable.icon_website_large)
                                .fitCenter()
                                .into(holder.mImageView);
                        return true;
                    }
                    File favicon_ico = new File(new File(file_location).getParentFile(), "favicon.ico");
                    // A non-empty favicon.ico saved beside the article wins over the other icon
                    // sources.
                    if (favicon_ico.exists() && favicon_ico.length() > 0) {
                        Glide.with(holder.mImageView.getContext())
                                .load(favicon_ico)
                                .error(R.drawable.icon_website_large)
                                .fitCenter()
                                .into(holder.mImageView);
                        return true;
                    }else if (offlineValueMap.get("url").contains("daily.zhihu.com")) {
                        Glide.with(holder.mImageView.getContext())
                                .load(R.drawable.icons_zhihudaily_96)
                                .error(R.drawable.icon_website_large)
                                .fitCenter()
                                .into(holder.mImageView);
                        return true;
                    }
                    // Urls matched by isStartWithOtherBaidu stop here with false, before the saved
                    // page icons are tried.
                    if (PatternUtils.isStartWithOtherBaidu(offlineValueMap.get("url"))) {
                        return false;
                    }
                    // The ".pngx" icon file is tried before the ".png" one, and both must be
                    // non-empty to be used.
                    File pagesaver_icons_png = new File(new File(file_location).getParentFile(), "PageSaver_icons.pngx");
                    if (pagesaver_icons_png.exists() && pagesaver_icons_png.length() > 0) {
                        Glide.with(holder.mImageView.getContext())
                                .load(pagesaver_icons_png)
                                .error(R.drawable.icon_website_large)
                                .fitCenter()
                                .into(holder.mImageView);
                        return true;
                    }
                    File pagesaver_icons_png2 = new File(new File(file_location).getParentFile(), "PageSaver_icons.png");
                    if (pagesaver_icons_png2.exists() && pagesaver_icons_png2.length() > 0) {
                        Glide.with(holder.mImageView.getContext())
                                .load(pagesaver_icons_png2)
                                .error(R.drawable.icon_website_large)
                                .fitCenter()
                                .into(holder.mImageView);
                        return true;
                    }
                }
                // False also when the row has no file location at all.
                return false;
            }
        });
        //set first show postion
        if (StringUtils.isEmpty(filter))
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });
    }

    /**
     * 离线 排序比较器
     */

    public class OfflineComparator implements Comparator<Map<String,String>>
    {
        /**
         * "ASC" sorts by ascending size; any other value, including null, sorts by descending
         * size.
         */
        private String prefOrder;
        public OfflineComparator(String prefOrder) {
            this.prefOrder = prefOrder;
        }

        @Override
        public int compare(Map<String, String> lhs, Map<String, String> rhs) {
            // Orders rows by their foldersize text, which may be a byte count or a size string
            // that FileUtils.longFileSize can parse.
            String lhs_size =lhs.get("foldersize");
            String rhs_size =rhs.get("foldersize");
            // Reference equality: two nulls or the same String instance compare as 0, while equal
            // contents in different instances go on to the checks below.
            if (lhs_size == rhs_size)
                return 0;
            else if (lhs_size == null)
                return -1;
            else if (rhs_size == null)
                return 1;

            // Numeric sizes never compare as 0. Ascending, "100" against "200" gives -1, and equal
            // values give -1 ascending and 1 descending.
            if (StringUtils.isNumeric(lhs_size) && StringUtils.isNumeric(rhs_size)) {
                if ("ASC".equals(prefOrder)) {
                    return Long.valueOf(lhs_size) > Long.valueOf(rhs_size) ? 1 : -1;
                }else {
                    return Long.valueOf(lhs_size) <= Long.valueOf(rhs_size) ? 1 : -1;
                }
            }else {
                try {
                    //byte
                    long l_lhs_size = FileUtils.longFileSize(lhs_size);
                    long l_rhs_size = FileUtils.longFileSize(rhs_size);
                    if ("ASC".equals(prefOrder)) {
                        return l_lhs_size > l_rhs_size ? 1 : -1;
                    }else {
                        return l_lhs_size <= l_rhs_size ? 1 : -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Last resort compares the strings themselves, reversed for descending, with 0 only
            // for equal text.
            if ("ASC".equals(prefOrder)) {
                return !lhs_size.equals(rhs_size) ? lhs_size.compareTo(rhs_size) : 0;
            }else {
                return !lhs_size.equals(rhs_size) ? rhs_size.compareTo(lhs_size) : 0;
            }
        }
    }

    /**
     * A filtered page, other than "*", that reached more than 5000 rows is titled "[5000+]". The
     * 5001-row cap in refreshAdapter is what makes this count reachable.
     */
    public CharSequence getPageTitle2() {
        if (filter != null &&
                !"*".equals(filter) &&
                filter.trim().length() > 0 &&
                recyclerView.getAdapter().getItemCount() > 5000)
            return String.format("[%s]", "5000+");
        return super.getPageTitle2();
    }
    /**
     * Returns the saved position instead of the live one; code needing the actual first visible
     * row calls the base class's version directly.
     */
    protected int findFirstVisibleItemPosition() {
        return getVertScrollPosition();
    }
    @Override
    public void titleBarDoubleClick() {
        // Double tapping the title jumps between the top and the saved position: at row 0 with a
        // saved position it goes there, and anywhere else it goes to the top.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int lastPos = getVertScrollPosition();
                int currentPos = OfflineListFragment.super.findFirstVisibleItemPosition();
                if (currentPos == 0 && lastPos > 0)
                    recyclerView.scrollToPosition(lastPos);
                else
                    recyclerView.scrollToPosition(0);
            }
        });
    }
    /**
     * A separate saved position per filter, sort method and direction. With no filter, sort "date"
     * and descending, the key is "OfflineList_vScrollPos_date_DESC"; with filter "byupdate" it is
     * "OfflineList_vScrollPosbyupdate_date_DESC".
     */
    private String getScrollPositionKey() {
        final String orderby_method = PreferencesUtils.getString(getContext(), "offline_orderby");
        boolean desc = PreferencesUtils.getBoolean(getContext(), "offline_order", true);
        String orderby = desc ? "DESC":"ASC";
        return OFFLINELIST_VSCROLLPOS + (StringUtils.isEmpty(filter) ? "" : filter) + "_" + orderby_method + "_" + orderby;
    }
    public int getVertScrollPosition() {
        // Defaults to 0, the top, when nothing is saved for the current key.
        return PreferencesUtils.getInt(getContext(), getScrollPositionKey(), 0);
    }
    private void putVertScrollPosition(int lastPos) {
        PreferencesUtils.putInt(getContext(), getScrollPositionKey(), lastPos);
    }
    /**
     * Opens the add-article screen with startService set; its result returns under REQ_FOR_RESULT.
     */
    public boolean okPressed() throws Exception{
        Intent intent = new Intent(getContext(), AddOfflineActivity.class);
        intent.putExtra("startService", true);
        startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
        return true;
    }

    @Override
    public boolean deleteItem(Map<String, String> itemValueMap) {
        // Deletes the row by _id, removes its saved folder and marks the matching task-list entry
        // as deleted. The result reflects only the task-list update.
        Map<String, String> where = new HashMap<>();
        where.put("_id", itemValueMap.get("_id"));
        //同步更改数据库
        getDatabase().dbDelete(Mr_Offline.TABLE_NAME, where);
        //同时尝试删除文件
        String file_location = itemValueMap.get("file_location");
        if (StringUtils.isNotBlank(file_location)) {
            // The folder that holds the saved file is the one deleted.
            String folderName = new File(file_location).getParentFile().getPath();
            // A file stored directly in the offline root folder would make that root the parent,
            // so the root is never deleted; only per-article subfolders are.
            if (!new File(DirectoryHelper.getOfflineFolder()).getPath().equals(folderName)) {
                DirectoryHelper.deleteFolder(new File(folderName));
            }
        }
        //更新抓取列表
        Mr_TaskList taskList = new Mr_TaskList();
        taskList.setState(EnumState.DELETED);
        taskList.setUpdateTime(DateUtils.getCurrentTime());
        taskList.setHtmlSrc("");
        Map<String, String> where2 = new HashMap<>();
        where2.put("url", itemValueMap.get("url"));

        // True when at least one task-list row was updated; an article with no task-list entry
        // returns false even though it was deleted.
        return (getDatabase().dbUpdate(taskList, where2) > 0);
    }
    /**
     * 本列表的按钮事件
     * @param item_id
     * @return 是否已处理
     */
    public boolean onOptionsItemClick(int item_id) {
        // Sharing needs a multi-choice selection. Without one, the tap switches multi-choice on
        // and asks the user to pick.
        if ( item_id == R.id.action_share_news) {
            List<Map<String,String>> favoriteList = new ArrayList<>();
            // Rows are read from the adapter before actionMode.finish ends multi-choice mode.
            if (actionMode != null && positionSet.size() > 0) {
                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                for(Integer position : positionSet) {
                    favoriteList.add(adapter.getData(position));
                }
                //关闭动作面板
                actionMode.finish();
                MyReaderHelper.shareToGithubNew(getContext(), getActivity(), favoriteList);
                return true;
            }
            //进入多选
            super.onOptionsItemClick(R.id.action_mulitchoice);
            ToastUtils.show(getContext(), "请使用多选要分享的新鲜事");
            return true;
        }else if (item_id ==  R.id.action_offset) {
            // Paging sheet for filtered lists. The stored offset, per filter, feeds the OFFSET
            // clause built in refreshAdapter.
            new ActionSheetDialog(getActivity())
                    .builder()
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(true)
                    .addSheetItem("第一页", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // -1 means no OFFSET clause, so the list starts from its first row.
                            PreferencesUtils.putInt(getContext(), "offline_offset" + filter, -1);
                            refreshAdapter("");
                        }
                    })
                    .addSheetItem("上一页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // Paging only applies to a non-empty filter; otherwise the tap does
                            // nothing.
                            if(filter != null && filter.length() > 0) {
                                final String offset_key = "offline_offset" + filter;
                                final int offset = PreferencesUtils.getInt(getContext(), "offline_offset" + filter);
                                if(filter.equalsIgnoreCase("latest500")
                                        || filter.equalsIgnoreCase("biggest500")) {
                                    // One page back, floored at 0: 500 rows for the 500-row
                                    // filters, 5000 otherwise, so 3000 goes back to 0.
                                    PreferencesUtils.putInt(getContext(), offset_key, Math.max(offset -500, 0));
                                }else{
                                    PreferencesUtils.putInt(getContext(), offset_key, Math.max(offset -5000, 0));
                                }
                                refreshAdapter("");
                            }
                        }
                    })
                    .addSheetItem("下一页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            if(filter != null && filter.length() > 0) {
                                final String offset_key = "offline_offset" + filter;
                                final int offset = PreferencesUtils.getInt(getContext(), "offline_offset" + filter);
                                if(filter.equalsIgnoreCase("latest500")
                                        || filter.equalsIgnoreCase("biggest500")) {
                                    // One page forward from at least 0: an offset of -1 becomes
                                    // 5000 for a 5000-row filter, and 500 for latest500 or
                                    // biggest500.
                                    PreferencesUtils.putInt(getContext(), offset_key, Math.max(offset, 0) +500);
                                }else{
                                    PreferencesUtils.putInt(getContext(), offset_key, Math.max(offset, 0) +5000);
                                }
                                refreshAdapter("");
                            }
                        }
                    })
                    .show();
            return true;
        }else if (item_id == R.id.action_import) { // 导入备份
            // Starts browsing in an AppData folder on external storage, or the storage root when
            // that folder is absent.
            String root_sd = Environment.getExternalStorageDirectory().toString();
            File file = new File(root_sd + "/AppData/");
            if (!file.exists()) {
                file = new File(root_sd);
            }
            FileChooserConfigCsv config = new FileChooserConfigCsv();
            try {
                config.initialDirectory(file.getCanonicalPath());
                config.allowReadOnlyDirectory(false);
                config.allowDisplaySystemFile(false);
                config.allowNewDirectoryNameModification(true);
            }catch (IOException e) {
                e.printStackTrace();
            }
            mFileDialog = FileChooserFragment.newInstance(config);
            mFileDialog.setOperType(4);
            mFileDialog.setData("importFile");
            // Only files ending in .dlls or .dll are offered for import.
            mFileDialog.setFilterExtensions(new String[]{"*.dlls", "*.dll"});
            mFileDialog.setCallBack(new IOnSelectCallBack() {
                @Override
                public void onSelect(File... file) {
                    try {
                        // Every chosen file goes to doImport; a failure is passed to the crash
                        // handler instead of being thrown.
                        doImport(file);
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                    }
                }
                @Override
                public void onCancel() {
                    mFileDialog.dismiss();
                }
            });
            mFileDialog.show(getActivity().getFragmentManager(), null);
            return true;
        }else if (item_id == R.id.action_export) { // 导出备份
            // Export also needs a selection. With one, doExportFile(null) asks for a folder and
            // exports every selected row.
            if (actionMode != null && positionSet.size() > 0){
                doExportFile(null);
                return true;
            }
            //进入多选
            super.onOptionsItemClick(R.id.action_mulitchoice);
            ToastUtils.show(getContext(), "请使用多选要导出的文件");
            return true;
        }
        // Any other menu id is left to the base class.
        return super.onOptionsItemClick(item_id);
    }
    /**
     * Dialogs are kept in fields so their own select and cancel callbacks can dismiss them.
     */
    private DirectoryChooserFragment mDirDialog;
    private FileChooserFragment mFileDialog;

    /////////////////////以下导入导出
    public static final int REQ_FOR_TAGS = 1040;
    /**
     * Handles results from the add-article screen and the two tag screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RET_CODE 3 under REQ_FOR_RESULT is reported as a deletion.
        if (MyReaderFragment.REQ_FOR_RESULT == requestCode &&
                resultCode == Activity.RESULT_OK &&
                data.getIntExtra("RET_CODE", -1) == 3) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                // The number shown is the adapter's current item count.
                int number = recyclerView.getAdapter().getItemCount();
                ToastUtils.show(getContext(), String.format("删除成功！[%s项]", number));
            }else {
                ToastUtils.show(getContext(), "删除成功！");
            }
        }
        // Returned tags are merged into every selected row; without a selection, the result goes
        // to the base class.
        if (REQ_FOR_TAGS == requestCode &&
                resultCode == Activity.RESULT_OK &&
                data.getIntExtra("RET_CODE", -1) == 2) {
            if (actionMode != null && positionSet.size() != 0) {
                String ret_data = data.getStringExtra("RET_DATA");
                // The tag screen returns the edited row as CSV, and only its tags field is used
                // here.
                Map<String, String> m = CsvUtil.csvToMap(ret_data);
                String new_tags = m.get("tags");
                String[] list = Mr_Dao.getTags(new_tags);
                // With no tags returned, this stops early and leaves multi-choice mode open.
                if (list == null || list.length == 0) return;
                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                for(Integer position : positionSet) {
                    Map<String,String> itemValueMap = adapter.getData(position);
                    String[] item_tags = Mr_Dao.getTags(itemValueMap.get("tags"));
                    // New tags are merged with each row's existing ones, so this only adds tags
                    // and never removes them.
                    String[] new_array = JavaUtils.mergeStrs(item_tags, list);
                    Mr_Offline offline = new Mr_Offline();
                    offline.setTags(new_array);
                    Map<String, String> where = new HashMap<>();
                    where.put("_id", itemValueMap.get("_id"));
                    // The database row, the in-memory map and the adapter row are all updated, so
                    // the list matches without a reload.
                    getDatabase().dbUpdate(offline, where);
                    itemValueMap.put("tags", Mr_Dao.strTags(offline.getTags()));
                    adapter.updateItem(position, itemValueMap);
                }
                // Multi-choice ends only after every selected row has been updated.
                actionMode.finish();
            }else {
                // The single-row case is passed to the base class under request code 1024 instead
                // of REQ_FOR_TAGS.
                super.onActivityResult(1024, resultCode, data);
            }
        }
    }

    /**
     * Files are imported one after another in the background. The first exception stops the rest
     * and reports 0; otherwise the count is the files that importFile added.
     */
    private void doImport(final File... files) throws IOException {
        // Nothing is started for an empty selection.
        if(files == null || files.length == 0) return;
        new AsyncTask<String, Integer, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    int count = 0;
                    for (int i = 0; i < files.length; i++) {
                        if ("true".equals(BackupHelper.importFile(getActivity(), files[i]))) count++;
                        // The progress message counts from 0, so the first file shows "正在导入第0条".
                        final String msg = String.format("正在导入第%s条", i);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The bar may be null, since only a batch export creates it and
                                // its cancel action clears it.
                                if (snackbar != null)
                                snackbar.setText(msg);
                            }
                        });
                    }
                    return count;
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                    ToastUtils.show(getContext(), "导入失败!" + e.getMessage());
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // 0 is the failure value from doInBackground: an exception, or no file imported.
                if (integer == 0) {
                    ToastUtils.show(getContext(), "导入失败!");
                }else {
                    ToastUtils.show(getContext(), String.format("导入成功，%s条", integer));
                }
                // An import started from a selection also ends multi-choice mode.
                if (actionMode != null)
                    actionMode.finish();
            }
        }.execute("");
    }

    /**
     * With no item and a multi-choice selection active, this starts a background export over the
     * selected rows and returns. Otherwise it exports the single given item.
     */
    private void doExport(Map<String,String> itemValueMap, File destDir) throws IOException {
        // A null item with an active selection means a batch export of the selected rows.
        if (itemValueMap == null && actionMode != null && positionSet.size() != 0){
            // The indefinite bar stays until dismissed. Its cancel action only hides it; the
            // export loop keeps going and skips progress updates once it is null.
            snackbar = Snackbar.make(recyclerView, "开始导出离线文章...", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("取消", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            });
            snackbar.show();
            new AsyncTask<String, Integer, Integer>() {

                @Override
                protected Integer doInBackground(String... params) {
                    try {
                        // Runs each selected row through doExport with its own map, which takes
                        // the single-item path below.
                        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                        for(final int position : positionSet) {
                            Map<String,String> itemMap = adapter.getData(position);
                            doExport(itemMap, destDir);
                            // The message shows the adapter position of the row just exported, not
                            // a running count.
                            final String msg = String.format("正在导出第%s条", position);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (snackbar != null)
                                    snackbar.setText(msg);
                                }
                            });
                        }
                        // Reached only when every selected row exported; the result is the size of
                        // the selection.
                        return positionSet.size();
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                        ToastUtils.show(getContext(), "导出失败!" + e.getMessage());
                        return 0;
                    }
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    if (integer == 0) {
                        ToastUtils.show(getContext(), "导出失败!");
                    }else {
                        ToastUtils.show(getContext(), String.format("导出成功，%s条", integer));
                    }
                    // Multi-choice ends whether the batch succeeded or failed.
                    actionMode.finish();
                }
            }.execute("");
            return;
        }
        // Single-item export. Metadata is written into the article's folder first, then
        // BackupHelper.exportFile packs the item into destDir.
        Mr_Offline offline = new Mr_Offline(itemValueMap);
        // The task-list record is rebuilt from the offline row with state DONE and an empty html
        // source.
        Mr_TaskList taskList = new Mr_TaskList();
        taskList.setUpdateTime(offline.getUpdateTime());
        taskList.setState(EnumState.DONE);
        taskList.setTitle(offline.getTitle());
        taskList.setWebSrc(offline.getAuthor());
        taskList.setHtmlSrc("");
        taskList.setUrl(offline.getUrl());
        taskList.setFolderSize(offline.getFolderSize());
        BackupHelper.write_metadata(new File(offline.getLocation()).getParent(), offline, taskList);
        String exportFile = BackupHelper.exportFile(getActivity(), destDir, itemValueMap);
        // Reports the exported file's formatted size and path, then offers it to the system share
        // sheet.
        ToastUtils.show(getContext(), String.format("导出成功[%s]:%s", FileUtils.getFileSize(new File(exportFile).length()), exportFile));
        MyReaderHelper.shareSysFile(getActivity(), new File(exportFile));
    }

    /**
     * A null item exports the current selection; a non-null item exports just that row. Both go to
     * a folder the user picks.
     */
    private void doExportFile(final Map<String,String> itemValueMap) {
        // Same starting folder as import: AppData on external storage if present, otherwise the
        // storage root.
        String root_sd = Environment.getExternalStorageDirectory().toString();
        File file = new File(root_sd + "/AppData/");
        if (!file.exists()) {
            file = new File(root_sd);
        }
        DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
        try {
            config.initialDirectory(file.getCanonicalPath());
            // Folders are listed newest first, so recently used export targets appear on top.
            config.setOrderBy("lastModified", "DESC");
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);
        }catch (IOException e) {
            e.printStackTrace();
        }
        mDirDialog = DirectoryChooserFragment.newInstance(config);
        mDirDialog.setOperType(3);
        mDirDialog.setData("exportFile");
        mDirDialog.setCallBack(new IOnSelectCallBack() {
            @Override
            public void onSelect(File... file) {
                try {
                    // Only the first chosen folder is used; an empty choice asks the user to pick
                    // one.
                    if (file != null && file.length > 0)
                        doExport(itemValueMap, file[0]);
                    else
                        ToastUtils.show(getContext(), "请选择导出目录!");
                }catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                }finally {
                    // The dialog is dismissed even when the export throws.
                    mDirDialog.dismiss();
                }
            }
            @Override
            public void onCancel() {
                mDirDialog.dismiss();
            }
        });
        mDirDialog.show(getActivity().getFragmentManager(), null);
    }
}
