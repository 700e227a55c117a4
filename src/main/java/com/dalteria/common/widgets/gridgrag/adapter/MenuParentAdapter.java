package com.dalteria.common.widgets.gridgrag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.common.widgets.ExpandGridView;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;

import java.util.List;

/**
 * The start menu's lower groups: a title row per group and one child row holding the group's
 * entries in a grid. A tap opens the entry; in edit mode it adds an unselected entry to the
 * upper grid.
 */
public class MenuParentAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<MenuEntity> menuList;
    private boolean isEdit = false;

    public MenuParentAdapter(Context context, List<MenuEntity> menuList) {
        this.context = context;
        this.menuList = menuList;
    }

    public void setEdit() {
        isEdit = true;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return menuList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<MenuEntity> childs = menuList.get(groupPosition).getChilds();
        return childs == null || childs.isEmpty() ? 0 : 1;
    }

    @Override
    public MenuEntity getGroup(int groupPosition) {
        return menuList.get(groupPosition);
    }

    @Override
    public List<MenuEntity> getChild(int groupPosition, int childPosition) {
        return menuList.get(groupPosition).getChilds();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.gridgrag_group_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_group_title)).setText(menuList.get(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.gridgrag_child_grid, parent, false);
        }
        final List<MenuEntity> childs = menuList.get(groupPosition).getChilds();
        ExpandGridView gridView = view.findViewById(R.id.gv_menu);
        gridView.setAdapter(new ChildAdapter(childs));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onChildClick(childs.get(position));
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private void onChildClick(MenuEntity entity) {
        if (isEdit) {
            if (!entity.isSelect()) {
                MenuManageActivity.AddMenu(entity);
            }
        } else if (context instanceof MenuManageActivity) {
            try {
                ((MenuManageActivity) context).openUrl(entity);
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }
    }

    private class ChildAdapter extends BaseAdapter {
        private final List<MenuEntity> childs;

        ChildAdapter(List<MenuEntity> childs) {
            this.childs = childs;
        }

        @Override
        public int getCount() {
            return childs.size();
        }

        @Override
        public MenuEntity getItem(int position) {
            return childs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.gridgrag_item, parent, false);
            }
            MenuEntity entity = childs.get(position);
            ((TextView) view.findViewById(R.id.tv_title)).setText(entity.getTitle());
            ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(DragGridAdapter.getIconRes(context, entity));
            ImageView badge = view.findViewById(R.id.iv_badge);
            if (isEdit && !entity.isSelect()) {
                badge.setImageResource(android.R.drawable.ic_input_add);
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
