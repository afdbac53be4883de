/*
 * Supplies ListView rows for MenuItem entries, each showing a title, an optional icon and the
 * item's id in a separate text view. Rows are recycled through a ViewHolder kept in the row's tag,
 * and the icon of a sub item is indented by a left margin.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.widgets.MenuItem;

import java.util.List;

public class MenuItemAdapter extends BaseAdapter {
    private List<MenuItem> items;

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and change when the list order changes.
        return position;
    }

    private List<MenuItem> getItems() {
        return items;
    }

    private void setItems(List<MenuItem> items) {
        this.items = items;
    }

    public MenuItemAdapter(Context context, List<MenuItem> items) {
        setItems(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder vh;

        if (convertView == null) {
            rowView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.adapter_menu_item, parent, false);
            vh = new ViewHolder(rowView);

        } else {
            rowView = convertView;
            // A passed-in view must have been created by this adapter, because its tag is cast to
            // ViewHolder.
            vh = (ViewHolder) rowView.getTag();
        }


        MenuItem menuItem = (MenuItem) getItem(position);

        // A null entry leaves the row as it was, showing whatever a recycled view last held.
        if(menuItem != null) {
            vh.tvItemTitle.setText(menuItem.getTitle());

            // The icon steps are skipped when the row has no view with id menu_item_iv_icon.
            if(vh.ivItemIcon != null) {
                vh.ivItemIcon.setImageDrawable(menuItem.getIcon());
            }

            vh.tvItemId.setText(menuItem.getId());

            // The margin is set in both branches because a recycled row may still carry the
            // 40-pixel indent of an earlier sub item; layout-parameter margins are in pixels, not
            // dp.
            if(vh.ivItemIcon != null) {
                if(menuItem.isSubItem()){
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) vh.ivItemIcon.getLayoutParams();
                    mlp.leftMargin = 40;
                    vh.ivItemIcon.setLayoutParams(mlp);
                }else{
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) vh.ivItemIcon.getLayoutParams();
                    mlp.leftMargin = 0;
                    vh.ivItemIcon.setLayoutParams(mlp);
                }
            }
        }

        return rowView;
    }


    /**
     * ViewHolder.
     */
    static class ViewHolder {
        final TextView tvItemTitle;
        final ImageView ivItemIcon;
        final RelativeLayout rlWrapper;
        final TextView tvItemId;

        ViewHolder(View v) {
            tvItemTitle = v.findViewById(R.id.menu_item_tv_title);
            ivItemIcon = v.findViewById(R.id.menu_item_iv_icon);
            rlWrapper = v.findViewById(R.id.menu_item_adapter_wrapper);
            tvItemId = v.findViewById(R.id.menu_item_tv_id);

            v.setTag(this);
        }
    }
}
