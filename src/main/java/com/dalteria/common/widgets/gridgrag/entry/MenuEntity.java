package com.dalteria.common.widgets.gridgrag.entry;

import java.io.Serializable;
import java.util.List;

/**
 * One start-menu entry as read by Gson from assets/menulist/*: title, id, activity (class name or
 * ""), ico (drawable name), select (shown in the upper grid) and childs (a group's entries).
 */
public class MenuEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String id;
    private String activity;
    private String ico;
    private boolean select;
    private List<MenuEntity> childs;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivity() {
        return activity;
    }

    public String getIco() {
        return ico;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public List<MenuEntity> getChilds() {
        return childs;
    }

    public void setChilds(List<MenuEntity> childs) {
        this.childs = childs;
    }
}
