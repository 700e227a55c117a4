/*
 * Shows a list of string maps as rows, binding each map's "title", "url", "foldersize" and
 * "timestamp" entries into a title, a status line and an icon. Callers change rows through
 * addItem, setItem, updateItem and removeItem; each one edits mValues first and then notifies the
 * RecyclerView, and adds, sets and updates are also reported to the RecyclerItemCallBack.
 * updateProgress marks one active row, whose text highlight() then recolors, and shows a Snackbar
 * anchored to the most recently inflated row. Subclasses can swap the layout through
 * getResourceId, mark rows through isSelected and take over icon loading through
 * onBindImageViewHolder.
 */
package com.dalteria.myreader.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.IconProvicer;
import com.dalteria.myreader.R;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DefaultRecyclerViewAdapter extends RecyclerView.Adapter<DefaultRecyclerViewAdapter.ViewHolder> implements IViewAdapter, IProtectedClass {

    /**
     * Receives the resolved selectableItemBackground attribute; only its resourceId is kept, in
     * mBackground.
     */
    protected final TypedValue mTypedValue = new TypedValue();
    /**
     * -1 means updateProgress has not marked a row yet, and highlight() then leaves text colors as
     * they are.
     */
    private int activePosition = -1;
    protected Context context;
    protected int mBackground;
    private Snackbar snackbar;
    private int mHighlightColor;
    /**
     * Holds the constructor's list itself, and getDataMaps returns the same instance, so edits
     * made through that reference reach RecyclerView only after a notify call such as
     * refreshItems.
     */
    protected List<Map<String, String>> mValues;
    protected RecyclerItemCallBack clickListener;
    /**
     * Overwritten on every onCreateViewHolder, so it is the last row inflated; updateProgress uses
     * it as the Snackbar anchor.
     */
    protected View mainView;

    public DefaultRecyclerViewAdapter(Context context, List<Map<String, String>> items, RecyclerItemCallBack clickListener) {
        // resolveRefs is true, so resourceId points at the final drawable rather than at another
        // attribute.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        this.context = context;
        mBackground = mTypedValue.resourceId;
        // Text color for the row marked active by updateProgress.
        mHighlightColor = ContextCompat.getColor(context, R.color.H2_blue);
        mValues = items;
        this.clickListener = clickListener;
    }

    @Override
    public void refreshItems() {
        // notify calls throw IllegalStateException while RecyclerView is computing a layout or
        // scrolling; here the exception is printed and dropped instead of crashing.
        try {
            super.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void removeItem(int position){
        // Runs outside the try, so a position out of range throws from the list before any
        // notification.
        mValues.remove(position);
        try {
            super.notifyItemRemoved(position);
            // Rows after the removed one are rebound because their "[n]" index in the status line
            // has changed.
            super.notifyItemRangeChanged(position, getItemCount());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public List<Map<String, String>> getDataMaps() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mainView = LayoutInflater.from(parent.getContext())
                .inflate(getResourceId(), parent, false);

        // Restores the ripple background that highlight() may later swap for the amber selection
        // color.
        mainView.setBackgroundResource(mBackground);

        return new ViewHolder(mainView);
    }

    /**
     * Any view id that the layout lacks is found as null in ViewHolder, and binding skips that
     * view.
     */
    public int getResourceId(){
        return R.layout.recycler_list_default;
    }

    @Override
    public String getValueAt(int position) {
        return mValues.get(position).get("url");
    }

    @Override
    public boolean removeItem(String url) {
        // A null url returns false without scanning.
        if(url==null) return false;
        int p = -1;
        // Stops at the first row whose "url" equals the argument, so when urls repeat only the
        // earliest row is removed.
        for(int i=0;i<getItemCount();i++){
            if(url.equals(getValueAt(i))) {
                p = i;
                break;
            }
        }
        if(p>=0 && getItemCount()>p){
            mValues.remove(p);
            try {
                notifyItemRemoved(p);
                // As in removeItem(int), later rows are rebound for their new positions.
                notifyItemRangeChanged(p, getItemCount());
            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public boolean isSelected(int position) {
        return false;
    }


    //根据不同的活动标签，设置不同的样式
    protected void highlight(final ViewHolder holder, final int position) {
        // Holders are recycled, so the non-selected branch must reset the background that an
        // earlier selected row may have set.
        if(isSelected(position)) {
            holder.itemView.setBackgroundColor(Color.parseColor("#FFC107"));
        }else{
            holder.itemView.setBackgroundResource(mBackground);
        }

        if(activePosition==-1) return;

        // Example: with activePosition 3, row 3 gets mHighlightColor and row 5 gets its title's
        // original color taken from the holder.
        int color = mHighlightColor;
        if(activePosition!=position){
            if(holder.color!=null) color = holder.color.getDefaultColor();
        }
        if(holder.mTitleView!=null) holder.mTitleView.setTextColor(color);
        if(holder.mStatusBarView!=null) holder.mStatusBarView.setTextColor(color);
    }

    /**
     * Hook for subclasses; returning true skips the default icon loading in onBindViewHolder.
     */
    public boolean onBindImageViewHolder(final ViewHolder holder ,final Map<String, String> item){
        return false;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Map<String, String> item = mValues.get(position);
        holder.mBoundString = item.get("title");

        if (holder.mTitleView != null) holder.mTitleView.setText(item.get("title"));

        highlight(holder, position);

        if (holder.mStatusBarView != null ) {
            StringBuffer sb = new StringBuffer();
            // Example: position 2 with foldersize "2048" gives "[3] ", FileUtils' text for 2048
            // bytes, ", " and then DateUtils' text for the timestamp.
            sb.append("[").append(position + 1).append("] ");
            if (item.get("foldersize") != null) {
                String folderSize = item.get("foldersize");
                // Only digit strings are parsed as byte counts; any other value is appended
                // unchanged as already formatted text.
                if (StringUtils.isNumeric(folderSize)) {
                    sb.append(FileUtils.getFileSize(Long.parseLong(folderSize)));
                } else {
                    sb.append(folderSize);
                }
                sb.append(", ");
            }

            sb.append(DateUtils.getFuzzy2(item.get("timestamp")));
            holder.mStatusBarView.setText(sb.toString());
        }


        if (holder.mView != null) {

            // The listeners capture the position from bind time and write it into the item map
            // itself under "#EXTRA_POSITION" before calling back.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        item.put("#EXTRA_POSITION",String.valueOf(position));
                        clickListener.onClick(v, item, holder, position);
                    }
                }
            });

            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) {
                        item.put("#EXTRA_POSITION",String.valueOf(position));
                        return clickListener.onLongClick(v, item, holder, position);
                    }
                    return false;
                }
            });
        }

        // Default icon order: a built-in icon resource for the url, then the icon file for the
        // trimmed url, then the bundled asset when the url is blank.
        if(!onBindImageViewHolder(holder,item)) {
            if (holder.mImageView != null) {
                DrawableTypeRequest requestBuilder;
                String url = item.get("url");
                if (StringUtils.isNotBlank(url)) {

                    Integer iconRes = IconProvicer.getIconResource(url);
                    if(iconRes!=null){
                        requestBuilder = Glide.with(holder.mImageView.getContext()).load(iconRes);
                    }else {
                        File cover = MyReaderHelper.getIconFile(context, url.trim(), false);
                        requestBuilder = Glide.with(holder.mImageView.getContext()).load(cover);
                    }
                } else {
                    requestBuilder = Glide.with(holder.mImageView.getContext()).load("file:///android_asset/icons/icon_website_large.png");
                }

                // If the load fails, for example because the icon file does not exist, the bundled
                // website drawable is shown.
                requestBuilder.error(R.drawable.icon_website_large).fitCenter().into(holder.mImageView);


            }
        }

    }

    public View getContentView(){
        return mainView;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void updateProgress(int position, String msg){
        if(getContentView()!=null && getContentView().getContext()!=null) {
            // The Snackbar is built once, with the first message, and is only created after a row
            // view has been inflated.
            if (snackbar == null) snackbar = Snackbar.make(getContentView(), msg, Snackbar.LENGTH_INDEFINITE);

            if (snackbar != null && !snackbar.isShown()) snackbar.show();
            // Sets the text on every call because an existing Snackbar still shows the message it
            // was built with.
            if(msg!=null) snackbar.setText(msg);
        }
        // Recorded even when no Snackbar is possible; only the new active row is rebound here.
        this.activePosition = position;
        try {
            notifyItemChanged(position);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (clickListener != null) {
            // Null data tells the callback that this is a progress change rather than a row
            // change.
            clickListener.update(null, position);
        }
    }

    @Override
    public Map<String, String> getData(int i){
        return mValues.get(i);
    }

    @Override
    public void addItem(int pos, Map<String, String> val){
        // -1 means append at the end.
        if(pos==-1) pos = mValues.size();
        mValues.add(pos,val);
        try {
            // Rows after pos move down by one, so they are rebound to update their "[n]" indices.
            notifyItemRangeInserted(pos, 1);
            // Later rows shift down by one, so they are rebound for their new positions.
            notifyItemRangeChanged(pos, getItemCount());
        }catch (Exception e){

        }
        if (clickListener != null) {
            clickListener.update(val, pos);
        }
    }

    @Override
    public void setItem(int pos, Map<String, String> val){
        mValues.set(pos,val);
        try {
            notifyItemChanged(pos);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (clickListener != null) {
            clickListener.update(val, pos);
        }
    }

    @Override
    public void updateItem(int pos, Map<String, String> val) {
        // A pos past the end or a null row is ignored silently, but a negative pos makes get()
        // throw.
        if(mValues.size()>pos && mValues.get(pos)!=null) {
            // Merges keys into the existing map, keeping keys absent from val; the callback
            // receives only the partial map.
            mValues.get(pos).putAll(val);
            try {
                notifyItemRangeChanged(pos,1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (clickListener != null) {
                clickListener.update(val, pos);
            }
        }
    }

    @Override
    public boolean hasItem(String name, String val) {
        boolean has = false;
        for(int i=0;i<mValues.size();i++){
            // A null val never matches, because a null entry is skipped and equals(null) is false.
            if(getData(i).get(name)!=null && getData(i).get(name).equals(val)){
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * update receives null data from updateProgress and a row map from addItem, setItem and
     * updateItem.
     */
    public interface RecyclerItemCallBack {
        public void update(Map<String, String> data, int pos);
        public void onClick(View view, Map<String, String> data, ViewHolder viewHolder, int pos);
        public boolean onLongClick(View view, Map<String, String> data, ViewHolder viewHolder, int pos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTitleView, mStatusBarView;
        public final ColorStateList color;
        public String mBoundString;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.listimage);
            mTitleView = ((TextView) view.findViewById(R.id.txt_title));
            mStatusBarView = ((TextView) view.findViewById(R.id.txt_statusbar));
            // The title's original colors, captured once, are used by highlight() to restore rows
            // that are not active.
            color = mTitleView==null?null:mTitleView.getTextColors();
        }

        /**
         * Lets click callbacks reach the owning adapter from the holder they receive.
         */
        public IViewAdapter getAdapter(){
            return DefaultRecyclerViewAdapter.this;
        }
    }
}
