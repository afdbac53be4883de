/*
 * Binds users for a broadcast selection into a RecyclerView, with at most selectedLimit chosen at
 * once. Each bind fills the name, role, picture and checkbox. A missing role is fetched from the
 * API and stored on the item. Checkbox taps go to the listener, unless the fragment's static
 * selected list is already full, in which case the box is unchecked again with a toast. Recycled
 * holders are cleared back to empty text and the default picture.
 */
package com.evnovio.android.free.view.adapters;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.SelectionUser;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.fragments.DifusionFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DifusionAdapter extends RecyclerView.Adapter<DifusionAdapter.ViewHolder> {

    /**
     * Compared against the size of DifusionFragment.selectedUserList, not against the items here.
     */
    private final static int selectedLimit = 10;
    private final BlendedActivity blendedActivity;
    private final DifusionAdapter.OnItemClickListener listener;
    private List<SelectionUser> items;
    /**
     * Overwritten on every bind, so getUser returns whichever row was bound last, not a selected
     * user.
     */
    private SelectionUser user;

    public DifusionAdapter(BlendedActivity activity, List<SelectionUser> items, DifusionAdapter.OnItemClickListener listener) {
        blendedActivity = activity;
        this.listener = listener;
        setItems(items);
    }

    /**
     * Not part of RecyclerView.Adapter. It gives callers the same count as getItemCount.
     */
    public int getCount() {
        return getItems().size();
    }

    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    @NonNull
    public DifusionAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, as RecyclerView attaches
        // it.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.difusion_item, parent, false);

        return new DifusionAdapter.ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull DifusionAdapter.ViewHolder viewHolder, int position) {
        SelectionUser item = items.get(position);

        fillView(item, viewHolder);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    private List<SelectionUser> getItems() {
        return items;
    }

    private void setItems(List<SelectionUser> items) {
        this.items = items;
    }

    private void fillView(SelectionUser user, ViewHolder holder) {

        setUser(user);

        if (user != null) {
            final String userId = user.getId();

            // Without a picture nothing is loaded, and the placeholder set in the ViewHolder or by
            // clear stays.
            if (user.getProfilePicture() != null) {
                String imageUrl = user.getProfilePicture().getFileUrl();

                FrescoImageController.displayProfilePicture(imageUrl, holder.ivItemPicture);
            }

            // Admins show the current institution's name. Everyone else shows their full name.
            String name = InstitucionAdminManager.isAdmin(blendedActivity, user) ?
                    BlendedApplication.getCurrentInstitucion().getNombre() :
                    user.getFullName();

            holder.tvItemName.setText(name);
            holder.tvItemRole.setText(user.getRol());
            // The tag marks which user this holder shows. The role callback checks it before
            // writing.
            holder.tvItemRole.setTag(user);

            // Roles missing from the list are fetched one at a time and cached on the item, so
            // later binds skip the request. The callback writes into the holder it captured only
            // while that holder still shows this user.
            if (user.getRol() == null) {

                // The user and institution ids must parse as integers. The reply's "roles" string
                // becomes the cached role.
                Disposable disposable = BlendedApiClient.getClient().getRoles(Integer.parseInt(userId), Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                responseBody -> {
                                    try {

                                        JSONObject jsonObject = new JSONObject(responseBody.string());
                                        String roles = jsonObject.getString("roles");
                                        user.setRol(roles);
                                        // Identity comparison: the text is written only if the
                                        // holder has not been bound to another user since.
                                        if (holder.tvItemRole.getTag() == user) {
                                            holder.tvItemRole.setText(user.getRol());
                                            holder.tvItemRole.invalidate();
                                        }

                                    } catch (JSONException | IOException ex) {
                                        Log.e("BLD", ex.getMessage(), ex);
                                    }
                                }, throwable -> Log.e("BLD", throwable.getMessage(), throwable));

                // Disposed at once only if the activity is already finishing when the request
                // starts. Otherwise it runs to completion.
                if (blendedActivity.isFinishing()) {
                    disposable.dispose();
                }

            } else {
                holder.tvItemRole.setText(user.getRol());
            }

            // The checkbox shows the item's stored flag. The click listener is replaced on every
            // bind so it refers to the current item.
            holder.selectedChckb.setChecked(user.getIsSelected());

            holder.selectedChckb.setOnClickListener(view -> {

                CheckBox selectedBox = (CheckBox) view;

                // The box has already toggled when this runs. With 10 selected, ticking another
                // makes isChecked true, so the tick is undone. Unticking at 10 still reaches the
                // listener with false.
                if ((DifusionFragment.selectedUserList.size() == selectedLimit && selectedBox.isChecked())) {
                    Toast.makeText(BlendedApplication.getAppContext(), "El límite de personas para difusión es de " + String.valueOf(selectedLimit), Toast.LENGTH_SHORT).show();
                    selectedBox.setChecked(false);
                } else {
                    listener.onItemClick(user, selectedBox.isChecked());
                }
            });
        }
    }

    public void remove(int position) {
        getItems().remove(position);
        // Rebinds every row, since positions after the removed one shift.
        notifyDataSetChanged();
    }

    public User getUser() {
        return user;
    }

    private void setUser(SelectionUser result) {
        this.user = result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(SelectionUser item, boolean isSelected);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);

        // Clears the holder so a reused row doesn't briefly show the previous user's name, role or
        // picture.
        holder.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvItemName;
        final TextView tvItemRole;
        final SimpleDraweeView ivItemPicture;
        final CheckBox selectedChckb;

        ViewHolder(View view) {
            super(view);

            tvItemName = view.findViewById(R.id.adapter_search_name);
            tvItemRole = view.findViewById(R.id.adapter_search_user_data_label);
            ivItemPicture = view.findViewById(R.id.adapter_search_profile);
            ivItemPicture.getHierarchy().setPlaceholderImage(R.drawable.alumnodefault);
            selectedChckb = view.findViewById(R.id.selected_usr_chckb);

            view.setTag(this);
        }

        void clear() {
            tvItemName.setText("");
            tvItemRole.setText("");

            // Points the picture at the alumnodefault drawable through an android.resource URI
            // built from the app's package name.
            ivItemPicture.setImageURI(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + BlendedApplication.getAppContext().getPackageName() + "/drawable/" + "alumnodefault"));
        }
    }
}
