/*
 * Lists user search results in a RecyclerView, each row showing a profile picture, a name and a
 * role, and passes a click on a row to an OnItemClickListener with that row's User. A user whom
 * InstitucionAdminManager reports as an admin is shown under the institution name instead of the
 * full name. The user field keeps the last user bound and can be read through getUser. A recycled
 * row is reset to empty text and the default picture.
 */
package com.evnovio.android.free.view.adapters;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SearchUserAdapter extends RecyclerView.Adapter<SearchUserAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(User item);
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvItemName;
        final TextView tvItemRole;
        final SimpleDraweeView ivItemPicture;

        ViewHolder(final View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.adapter_search_name);
            tvItemRole = itemView.findViewById(R.id.adapter_search_user_data_label);
            ivItemPicture = itemView.findViewById(R.id.adapter_search_profile);
            ivItemPicture.getHierarchy().setPlaceholderImage(R.drawable.alumnodefault);

            itemView.setTag(this);
        }

        void bind(final User item, final OnItemClickListener listener) {
            // The lambda keeps this bind's User, and a later bind on the same row replaces the
            // listener.
            itemView.setOnClickListener(v -> listener.onItemClick(item));
        }

        void clear() {
            tvItemName.setText("");
            tvItemRole.setText("");
            // The reset points at the same default drawable as the placeholder, so a user without
            // a picture never shows the picture of the previous user.
            final Uri uri = Uri.parse("android.resource://" + BlendedApplication.getAppContext()
                    .getPackageName() + "/drawable/alumnodefault");
            ivItemPicture.setImageURI(uri);
        }
    }


    private User user;
    private final OnItemClickListener listener;
    private List<User> items;
    private final BlendedActivity blendedActivity;


    public SearchUserAdapter(final BlendedActivity blendedActivity, final List<User> items, final OnItemClickListener listener) {
        this.blendedActivity = blendedActivity;
        this.listener = listener;
        setItems(items);
    }


    public int getCount() {
        return getItems().size();
    }

    public Object getItem(final int i) {
        return getItems().get(i);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_search_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.bind(items.get(position), listener);
        fillView(position, items.get(position), holder);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }


    private List<User> getItems() {
        return items;
    }

    private void setItems(final List<User> items) {
        this.items = items;
    }


    private void fillView(final int position, final User item, final SearchUserAdapter.ViewHolder holder) {
        // This runs before the null check, so binding a null item sets getUser to null.
        setUser(item);

        // A null item leaves the row as it is, which is the cleared state if the row was recycled.
        if (item != null) {
            item.getId();

            // A picture is loaded only when both the picture and its URL exist. Otherwise the
            // placeholder or default image stays.
            if (item.getProfilePicture() != null && item.getProfilePicture().getFileUrl() != null) {
                FrescoImageController.displayProfilePicture(item.getProfilePicture().getFileUrl(), holder.ivItemPicture);
            }

            String userName;
            if (InstitucionAdminManager.isAdmin(blendedActivity, item)) {
                userName = InstitucionAdminManager.getAdminInstitutionName(blendedActivity, item);
            } else {
                userName = item.getFullName();
            }

            holder.tvItemName.setText(userName);
            // A null role shows as empty text, because TextView treats null as an empty string.
            holder.tvItemRole.setText(item.getRol());

            if (item.getRol() != null) {
                holder.tvItemRole.setText(item.getRol());
            }
        }
    }


    /**
     * This removes the user from the caller's list and redraws every row. A position outside the
     * list makes List.remove throw.
     */
    public void remove(final int position) {
        getItems().remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(@NonNull final ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.clear();
    }

    public User getUser() {
        return user;
    }

    private void setUser(final User user) {
        this.user = user;
    }

    /**
     * Item ids are positions, so every row after a removed one takes a new id.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }
}
