package com.evnovio.android.free.view.widgets;

import android.graphics.drawable.Drawable;

/**
 * A row of a menu list: title, icon, whether it is indented under a header, an optional id text
 * and a type code telling what a click on it does.
 */
public class MenuItem {

    private final String title;
    private final Drawable icon;
    private final boolean subItem;
    private final String id;
    /**
     * 0 until setType is called; it is the only field that may change after construction.
     */
    private int type;

    public MenuItem(String title, Drawable icon, boolean subItem) {
        // Rows built this way have a null id.
        this(title, icon, subItem, null);
    }

    public MenuItem(String title, Drawable icon, boolean subItem, String id) {
        this.title = title;
        this.icon = icon;
        this.subItem = subItem;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSubItem() {
        return subItem;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
