package com.dalteria.common.widgets.gridgrag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.MyReaderAppcation;

import java.io.Serializable;
import java.util.List;

/**
 * The start menu's upper grid. In edit mode each cell shows a delete mark; deleting and
 * reordering save the list as "UsersTemp", as MenuManageActivity.AddMenu does.
 */
public class DragGridAdapter extends BaseAdapter {
    private final Context context;
    private final MyReaderAppcation appContext;
    private final List<MenuEntity> menuList;
    private boolean isEdit = false;
    private int hidePosition = -1;

    public DragGridAdapter(Context context, MyReaderAppcation appContext, List<MenuEntity> menuList) {
        this.context = context;
        this.appContext = appContext;
        this.menuList = menuList;
    }

    @Override
    public int getCount() {
        return menuList.size();
    }

    @Override
    public MenuEntity getItem(int position) {
        return menuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.gridgrag_item, parent, false);
        }
        MenuEntity entity = menuList.get(position);
        ((TextView) view.findViewById(R.id.tv_title)).setText(entity.getTitle());
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(getIconRes(context, entity));
        ImageView badge = view.findViewById(R.id.iv_badge);
        if (isEdit) {
            badge.setImageResource(android.R.drawable.ic_delete);
            badge.setVisibility(View.VISIBLE);
            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(position);
                }
            });
        } else {
            badge.setOnClickListener(null);
            badge.setVisibility(View.GONE);
        }
        view.setVisibility(position == hidePosition ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    public boolean getEditStatue() {
        return isEdit;
    }

    public void setEdit() {
        isEdit = true;
        notifyDataSetChanged();
    }

    /**
     * The cell at position is drawn invisible while DragGridView drags it; -1 shows all.
     */
    public void setHideItem(int position) {
        hidePosition = position;
        notifyDataSetChanged();
    }

    public void reorderItems(int from, int to) {
        MenuEntity entity = menuList.remove(from);
        menuList.add(to, entity);
        save();
        notifyDataSetChanged();
    }

    private void deleteItem(int position) {
        if (position < 0 || position >= menuList.size()) {
            return;
        }
        MenuEntity entity = menuList.remove(position);
        save();
        if (context instanceof MenuManageActivity) {
            ((MenuManageActivity) context).delMenu(entity, position);
        } else {
            notifyDataSetChanged();
        }
    }

    private void save() {
        if (appContext != null) {
            appContext.saveObject((Serializable) menuList, "UsersTemp");
        }
    }

    /**
     * The entry's "ico" names a drawable of the app; without one the start-menu icon is used.
     */
    static int getIconRes(Context context, MenuEntity entity) {
        int resId = 0;
        if (entity.getIco() != null && entity.getIco().length() > 0) {
            resId = context.getResources().getIdentifier(entity.getIco(), "drawable", context.getPackageName());
        }
        return resId != 0 ? resId : R.drawable.icons_moremenus_96;
    }
}
