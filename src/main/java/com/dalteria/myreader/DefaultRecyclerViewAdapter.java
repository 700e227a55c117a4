/*
 * Binds a list of string maps to RecyclerView rows showing a title, a status line and a site icon,
 * and forwards clicks, long clicks and changes to a RecyclerItemCallBack. The list passed to the
 * constructor is used directly, so the add, set, update and remove methods change the caller's
 * list and then notify the view. updateProgress marks one active row and shows a persistent
 * Snackbar anchored on the last inflated row; highlight then recolors text against that row.
 * Subclasses can swap the layout, selection and image binding through getResourceId, isSelected
 * and onBindImageViewHolder.
 */
package com.dalteria.myreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DefaultRecyclerViewAdapter extends RecyclerView.Adapter<DefaultRecyclerViewAdapter.ViewHolder> implements IViewAdapter, IProtectedClass {

    /**
     * Last row view inflated by onCreateViewHolder. It doubles as the Snackbar anchor, so it stays
     * null until the first row is created.
     */
    protected View mainView;
    protected final TypedValue mTypedValue = new TypedValue();
    /**
     * Resource id of the theme's selectableItemBackground; it is the default background for rows
     * that are not selected.
     */
    protected int mBackground;
    protected List<Map<String, String>> mValues;

    /**
     * Maps a host domain to a bundled icon. Lookups use MyReaderHelper.getHostDomain(url) as the
     * key, so a domain not listed exactly falls back to the file from MyReaderHelper.getIconFile.
     */
    public static Map<String, Integer> iconMap = new LinkedHashMap<>();
    static {
        iconMap.put("163.com", R.drawable.favicon_163);
        iconMap.put("360doc.com", R.drawable.favicon_360doc);
        iconMap.put("aiweibang.com", R.drawable.favicon_aiweibang);
        iconMap.put("baidu.com", R.drawable.favicon_baidu);
        iconMap.put("bing.com", R.drawable.favicon_bing);
        iconMap.put("bohaishibei.com", R.drawable.favicon_bohaishibei);
        iconMap.put("chuansong.me", R.drawable.favicon_chuansongme);
        iconMap.put("cnblogs.com", R.drawable.favicon_cnblogs);
        iconMap.put("douban.com", R.drawable.favicon_douban);
        iconMap.put("fuliba.net", R.drawable.favicon_fuliba);
        iconMap.put("infzm.net", R.drawable.favicon_infzm);
        iconMap.put("jianshu.com",R.drawable.favicon_jianshu);
        iconMap.put("newrank.cn", R.drawable.favicon_newrank);
        iconMap.put("datagrand.com", R.drawable.favicon_datagrand);
        iconMap.put("mp.weixin.qq.com", R.drawable.favicon_weixin);
        iconMap.put("weixin.sogou.com", R.drawable.favicon_sogou);
        iconMap.put("oschina.net", R.drawable.favicon_oschina);
        iconMap.put("qq.com", R.drawable.favicon_qq);
        iconMap.put("sina.com", R.drawable.favicon_sina);
        iconMap.put("sogou.com", R.drawable.favicon_sogou);
        iconMap.put("tmall.com", R.drawable.favicon_tmall);
        iconMap.put("weibo.com", R.drawable.favicon_weibo);
        iconMap.put("jiemian.com", R.drawable.favicon_jiemian);
        iconMap.put("thepaper.cn", R.drawable.favicon_thepaper);
        iconMap.put("daily.zhihu.com", R.drawable.icons_zhihudaily_96);
        iconMap.put("zhihu.com", R.drawable.favicon_zhihu);
    }

    protected RecyclerItemCallBack clickListener;
    protected Context context;
    protected ProgressDialog pageLoadDialog;

    private int mHighlightColor;
    /**
     * Row chosen by updateProgress, with -1 meaning none; while it is -1, highlight leaves text
     * colors alone.
     */
    private int activePosition = -1;
    private Snackbar snackbar;

    /**
     * Rows are identified by their "url" entry, here and in removeItem(String).
     */
    @Override
    public String getValueAt(int i) {
        return this.mValues.get(i).get("url");
    }

    @Override
    public boolean removeItem(String value) {
        // Removes only the first row whose url equals value; a null or unmatched value returns
        // false without notifying.
        if (value != null) {
            boolean result = false;
            int index = -1;
            for (int i = 0; i < getItemCount(); i++) {
                if (value.equals(getValueAt(i))) {
                    index = i;
                    break;
                }
            }
            if (index >= 0 && getItemCount() > index) {
                this.mValues.remove(index);
                try {
                    this.notifyItemRemoved(index);
                    // As in removeItem(int), the full rebind refreshes the positions of later rows.
                    this.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                result = true;
            }

            return result;
        }
        return false;
    }

    @Override
    public Map<String, String> getData(int pos) {
        return mValues.get(pos);
    }

    @Override
    public void addItem(int pos, Map<String, String> data) {
        // A pos of -1 appends; any other value is passed straight to List.add.
        if(pos == -1) {
            pos = mValues.size();
        }
        mValues.add(pos, data);
        try {
            this.notifyItemInserted(pos);
            // Later rows shift down by one; the full rebind refreshes their positions.
            this.notifyDataSetChanged();
        } catch (Exception ex) {
        }

        // The callback receives the new map and the index it landed on, after the view has been
        // notified.
        if (clickListener != null) clickListener.update(data, pos);
    }

    @Override
    public void setItem(int position, Map<String, String> data) {
        // Replaces the whole map, unlike updateItem, which merges into the existing one.
        mValues.set(position, data);
        try {
            this.notifyItemChanged(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (clickListener != null) clickListener.update(data, position);
    }

    @Override
    public void updateItem(int pos, Map<String, String> data) {
        // Out-of-range positions and null entries are ignored. putAll keeps keys absent from data,
        // so a partial map updates only its own fields, and the callback gets that partial map
        // rather than the merged one.
        if (this.mValues.size() > pos && this.mValues.get(pos) != null) {
            this.mValues.get(pos).putAll(data);
            try {
                this.notifyItemChanged(pos);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (clickListener != null) clickListener.update(data, pos);
        }
    }

    @Override
    public boolean hasItem(String key, String value) {
        for (int i = 0; i < mValues.size(); i++) {
            // Linear scan over every row. A null value never matches, because rows lacking the key
            // are skipped and equals(null) is false for the rest.
            if (this.getData(i).get(key) != null && this.getData(i).get(key).equals(value)) {
                return true;
            }
        }
        return false;
    }

    public View getContentView() {
        return mainView;
    }

    @Override
    public void updateProgress(int position, String progress) {
        if (getContentView() != null && getContentView().getContext() != null) {
            // Created only on the first call that finds a content view, and kept until dismissed.
            // Later calls reshow it if hidden and replace the text when progress is non-null.
            if (snackbar == null) {
                snackbar = Snackbar.make(getContentView(), progress, Snackbar.LENGTH_INDEFINITE);
            }
            if (snackbar != null && !snackbar.isShown()) {
                snackbar.show();
            }
            if (progress != null) {
                snackbar.setText(progress);
            }
        }

        // Marking the row and notifying it reruns highlight, which colors this row's text. The row
        // that was active before is not rebound here, so it keeps the highlight color until it is
        // rebound.
        activePosition = position;
        try {
            this.notifyItemChanged(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The callback gets null data here, so implementations of update must tolerate it.
        if (clickListener != null) clickListener.update(null, position);

    }

    @Override
    public void refreshItems() {
        try {
            super.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void removeItem(int pos) {
        this.mValues.remove(pos);
        try {
            super.notifyItemRemoved(pos);
            super.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public List<Map<String, String>> getDataMaps() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each inflation overwrites mainView, so the Snackbar anchors to whichever row was created
        // last.
        mainView = LayoutInflater.from(parent.getContext()).inflate(getResourceId(), parent, false);
        mainView.setBackgroundResource(mBackground);
        return new ViewHolder(mainView);
    }

    /**
     * Subclasses may return another layout, but it must contain txt_title, because ViewHolder
     * reads its text colors unconditionally; listimage and txt_statusbar are optional.
     */
    public int getResourceId() {
        return R.layout.recycler_list_default;
    }

    protected void highlight(ViewHolder holder, int position) {
        // Selected rows get a fixed fill color and the others get the theme background. Text is
        // recolored only once some row is active: the active row takes mHighlightColor, and every
        // other row takes its original color kept in ViewHolder.color.
        if (isSelected(position)) {
            holder.itemView.setBackgroundColor(Color.parseColor("#FFC107"));
        } else {
            holder.itemView.setBackgroundResource(mBackground);
        }

        if (activePosition != -1) {
            int newColor = mHighlightColor;
            if (activePosition != position && holder.color != null) {
                newColor = holder.color.getDefaultColor();
            }

            if (holder.mTitleView != null) {
                holder.mTitleView.setTextColor(newColor);
            }

            if (holder.mStatusBarView != null) {
                holder.mStatusBarView.setTextColor(newColor);
            }
        }
    }

    /**
     * Selection hook for subclasses; here no row is ever selected, so highlight always applies
     * mBackground.
     */
    public boolean isSelected(int position) {
        return false;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Map<String, String> data = mValues.get(position);
        holder.mBoundString = data.get("title");


        if (holder.mTitleView != null) {
            holder.mTitleView.setText(data.get("title"));
        }
        highlight(holder, position);

        if(holder.mStatusBarView != null) {
            // The status line is the 1-based position in brackets, then an optional folder size
            // and a fuzzy update time. Example: position 4 with foldersize "2048" gives "[5] ",
            // then FileUtils.getFileSize(2048), then ", " and the time. A non-numeric size such as
            // "-1" is copied as is.
            StringBuffer status = new StringBuffer();
            status.append("[").append(position + 1).append("] ");

            if (data.get("foldersize") != null) {
                String folerSizeStr = data.get("foldersize");
                if(StringUtils.isNumeric(folerSizeStr)) {
                    status.append(FileUtils.getFileSize(Long.parseLong(folerSizeStr)));
                } else {
                    status.append(folerSizeStr);
                }
                status.append(", ");
            }

            status.append(DateUtils.getFuzzy2(data.get("updatetime")));

            holder.mStatusBarView.setText(status.toString());
        }

        if (holder.mView != null) {
            // Listeners capture the position and map from this bind. Each click writes that
            // position into the map under "myreader.EXTRA_POSITION" before calling back, which
            // modifies the caller's list entry.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading dialog is shown before the callback and cancelled right after it
                    // returns, so it is visible only while onClick runs on this thread.
                    pageLoadDialog.setMessage("正在载入...");
                    pageLoadDialog.setIndeterminate(true);
                    pageLoadDialog.setCancelable(true);
                    pageLoadDialog.show();

                    if (clickListener != null) {
                        data.put("myreader.EXTRA_POSITION", String.valueOf(position));
                        clickListener.onClick(v, data, holder, position);
                    }
                    pageLoadDialog.cancel();
                }
            });

            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean result = false;
                    if (clickListener != null) {
                        data.put("myreader.EXTRA_POSITION", String.valueOf(position));
                        result = clickListener.onLongClick(v, data, holder, position);
                    }

                    return result;
                }
            });
        }

        // A subclass returning true from onBindImageViewHolder takes over the image. Otherwise, a
        // blank url loads a bundled asset, a url whose host domain is in iconMap loads that
        // drawable, and any other url loads the file from MyReaderHelper.getIconFile. A failed
        // load shows icon_website_large.
        if (!onBindImageViewHolder(holder, data) && holder.mImageView != null) {
            DrawableTypeRequest<?> drawRequest =null;
            String url = data.get("url");
            if(StringUtils.isNotBlank(url)) {
                Integer iconRes = iconMap.get(MyReaderHelper.getHostDomain(url));
                if (iconRes != null) {
                    drawRequest = Glide.with(holder.mImageView.getContext()).load(iconRes);
                } else {
                    File iconFile = MyReaderHelper.getIconFile(this.context, url.trim(), false);
                    drawRequest = Glide.with(holder.mImageView.getContext()).load(iconFile);
                }
            } else {
                String icon_website = "file:///android_asset/icons/icon_website_large.png";
                drawRequest = Glide.with(holder.mImageView.getContext()).load(icon_website);
            }
            drawRequest.error(R.drawable.icon_website_large).fitCenter().into(holder.mImageView);
        }
    }

    /**
     * Image hook for subclasses; returning true skips the default icon loading.
     */
    public boolean onBindImageViewHolder(ViewHolder holder, Map<String, String> data) {
        return false;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Views are looked up once per holder. color keeps the title's original colors so highlight
     * can restore rows that are not active.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTitleView;
        public final TextView mStatusBarView;
        public String mBoundString;
        public final ColorStateList color;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.listimage);
            mTitleView = (TextView) view.findViewById(R.id.txt_title);
            mStatusBarView = (TextView) view.findViewById(R.id.txt_statusbar);
            color = mTitleView.getTextColors();
        }

        public IViewAdapter getAdapter() {
            return DefaultRecyclerViewAdapter.this;
        }
    }

    /**
     * Callbacks for row clicks and data changes; update may receive null data from updateProgress
     * and a partial map from updateItem.
     */
    public interface RecyclerItemCallBack {
        void onClick(View v, Map<String, String> data, ViewHolder holder, int position);
        boolean onLongClick(View v, Map<String, String> data, ViewHolder holder, int position);
        void update(Map<String, String> data, int postion);
    }

    public DefaultRecyclerViewAdapter(Context context, List<Map<String, String>> items, RecyclerItemCallBack listener) {
        // The theme's selectableItemBackground is resolved once here and stored as the default row
        // background.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        this.context = context;
        mBackground = mTypedValue.resourceId;
        mHighlightColor = context.getResources().getColor(R.color.H2_blue);

        mValues = items;
        clickListener = listener;

        pageLoadDialog=new ProgressDialog(context);
    }

}
