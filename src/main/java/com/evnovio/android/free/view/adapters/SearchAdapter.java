/*
 * Shows mixed search results in a RecyclerView and picks each row's view type from the item's
 * class. Headers get a title-only row, and users, courses and institutions share the item row.
 * Clicking a row opens a user profile, a course feed or an institution profile through the search
 * fragment, then collapses the search action view. A user who is an institution admin is shown
 * with the institution name instead of their own title. The adapter holds the caller's list by
 * reference, and remove changes that list.
 */
package com.evnovio.android.free.view.adapters;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Curso;
import com.evnovio.android.free.model.entities.Displayable;
import com.evnovio.android.free.model.entities.Header;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.fragments.SearchFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER = 0;
    private static final int USER = 1;
    private static final int COURSE = 3;
    private static final int INSTITUCION = 4;
    /**
     * Returned for a position past the end or for a Displayable of none of the four classes. No
     * type uses the value 2.
     */
    private static final int UNDEFINED = -1;

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView tvItemName;
        final TextView tvItemRole;
        final SimpleDraweeView ivItemPicture;
        final View view;

        ItemViewHolder(final View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.adapter_search_name);
            tvItemRole = itemView.findViewById(R.id.adapter_search_user_data_label);
            ivItemPicture = itemView.findViewById(R.id.adapter_search_profile);
            // The placeholder appears while the item's picture loads, and it stays when the item
            // has no picture URL.
            ivItemPicture.getHierarchy().setPlaceholderImage(R.drawable.alumnodefault);

            view = itemView;
            view.setTag(this);
        }

        void clear() {
            tvItemName.setText("");
            tvItemRole.setText("");
            // The URI points at the same default drawable as the placeholder, so a recycled row
            // does not keep the previous result's picture.
            final Uri uri = Uri.parse("android.resource://" + BlendedApplication.getAppContext()
                    .getPackageName() + "/drawable/alumnodefault");
            ivItemPicture.setImageURI(uri);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView titleTv;
        final View view;

        HeaderViewHolder(final View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.title);

            view = itemView;
            view.setTag(this);
        }

        void clear() {
            titleTv.setText("");
        }
    }

    private List<Displayable> items;

    private final SearchFragment searchFragment;
    private final BlendedActivity blendedActivity;


    public SearchAdapter(final SearchFragment searchFragment, final List<Displayable> items) {
        // The activity is taken from the fragment once, when the adapter is built, and is later
        // used for the admin lookups.
        blendedActivity = searchFragment.getBActivity();
        this.searchFragment = searchFragment;
        setItems(items);
    }

    public int getCount() {
        return getItems().size();
    }

    public Object getItem(final int i) {
        return getItems().get(i);
    }

    @Override
    public int getItemViewType(final int position) {
        // position not found return an unreachable viewtype
        int viewType = UNDEFINED;

        // The checks run in order, so an item is typed by the first matching class: User, Header,
        // Curso, then Institucion.
        if (position < items.size()) {
            if (items.get(position) instanceof User) {
                viewType = USER;
            } else if (items.get(position) instanceof Header) {
                viewType = HEADER;
            } else if (items.get(position) instanceof Curso) {
                viewType = COURSE;
            } else if (items.get(position) instanceof Institucion) {
                viewType = INSTITUCION;
            }

        }
        return viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                      final int viewType) {
        // Every other type, including UNDEFINED, gets the item layout and an ItemViewHolder.
        if (viewType == HEADER) {
            final View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_search_header, parent, false);
            return new HeaderViewHolder(headerView);
        }

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_search_item, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // This cast depends on onCreateViewHolder having made a HeaderViewHolder for the HEADER
        // type and an ItemViewHolder for every other type.
        if (getItemViewType(position) == HEADER) {
            bind(items.get(position), (HeaderViewHolder) holder);
        } else {
            bind(position, items.get(position), (ItemViewHolder) holder);
        }

    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    private List<Displayable> getItems() {
        return items;
    }

    private void setItems(final List<Displayable> items) {
        this.items = items;
    }

    private void bind(final int position, final Displayable item, final ItemViewHolder holder) {

        // The listener keeps the item and position from bind time, and it works out the type again
        // when the click happens. A type with no case only collapses the search view.
        holder.view.setOnClickListener(v -> {
            switch (getItemViewType(position)) {
                case USER:
                    final User user = (User) item;
                    user.displayProfile(searchFragment);
                    break;
                case COURSE:
                    final Curso curso = (Curso) item;
                    curso.displayCourseFeed(searchFragment);
                    break;
                case INSTITUCION:
                    final Institucion institucion = (Institucion) item;
                    institucion.displayProfile(searchFragment);
                    break;
            }
            // This runs after every case, so the search view closes whatever the row opened.
            MenuItemCompat.collapseActionView(searchFragment.getSearchViewItem());
        });

        // Without a picture URL the row keeps the placeholder, or the default image that clear
        // set.
        if (item.getPictureUrl() != null) {
            FrescoImageController.displayProfilePicture(item.getPictureUrl(), holder.ivItemPicture);
        }

        String title = item.getTitle();
        // It's a user
        if (getItemViewType(position) == USER &&
                InstitucionAdminManager.isAdmin(blendedActivity, (User) item)) {
            title = InstitucionAdminManager.getAdminInstitutionName(blendedActivity, (User) item);
        }
        holder.tvItemName.setText(title);
        holder.tvItemRole.setText(item.getDescription());
    }

    private void bind(final Displayable item, final HeaderViewHolder holder) {
        holder.titleTv.setText(item.getTitle());
    }

    /**
     * This removes the item from the list that the caller passed in and redraws every row. A
     * position outside the list makes List.remove throw.
     */
    public void remove(final int position) {
        getItems().remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).clear();
        }
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).clear();
        }
    }

    /**
     * Item ids are positions, so after a remove every later row takes a new id.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }
}
