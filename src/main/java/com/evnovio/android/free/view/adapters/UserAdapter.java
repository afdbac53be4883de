/*
 * Binds a list of User entities to RecyclerView rows that show a profile picture, a full name and
 * a role. Rows are inflated once and reused. onBindViewHolder attaches the row click listener and
 * then fillView writes the user's data, while onViewRecycled clears a row before it is reused.
 * When a user has no role but has an id, fillView asks the REST client for that user's roles in
 * the current institution. It stores the answer on the User and writes it into the row only if the
 * row still shows that user. The constructor keeps the caller's list reference, so remove changes
 * that same list.
 */
package com.evnovio.android.free.view.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
    /**
     * The list shown by the adapter. Every count, lookup and removal reads this one reference, so
     * callers that still hold it see the changes remove makes.
     */
    private List<com.evnovio.android.free.model.entities.User> items;

    /**
     * Taken from the fragment at construction. fillView reads it only to see whether the screen is
     * finishing when a role request starts.
     */
    private final BlendedActivity blendedActivity;
    private final BlendedFragment  blendedFragment;
    private final OnItemClickListener listener;

    /**
     * fragment must not be null, because getBActivity is called on it at once.
     */
    public UserAdapter(BlendedFragment fragment, List<com.evnovio.android.free.model.entities.User> items, OnItemClickListener listener) {
        this.blendedActivity = fragment.getBActivity();
        this.blendedFragment = fragment;

        setItems(items);
        this.listener = listener;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the User at position as an Object; an index outside 0..size-1 throws, as List.get
     * does.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_user, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserAdapter.ViewHolder holder, int position) {
        // The click listener is set before fillView, because fillView returns early for a null
        // user; every row still gets a click handler.
        holder.bind(items.get(position), listener);
        fillView(items.get(position), holder);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    private List<com.evnovio.android.free.model.entities.User> getItems() {
        return items;
    }

    private void setItems(List<com.evnovio.android.free.model.entities.User> items) {
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onViewRecycled(@NonNull final ViewHolder holder) {
        super.onViewRecycled(holder);
        //when the view is recycled, reset its contents so stale data is not shown
        holder.clear();
    }

    private void fillView(final User item, final ViewHolder holder) {
        if (item == null) {
            return;
        }

        final String id = item.getId();
        // The tag records which User this row shows now; the role callback compares against it by
        // identity to detect a recycled row.
        holder.tvItemRole.setTag(item);

        // Picture and name are written only when present; otherwise a reused row keeps what clear
        // left, the default avatar and empty text.
        if (null != item.getProfilePicture()) {
            FrescoImageController.displayProfilePicture(item.getProfilePicture().getFileUrl(), holder.ivItemPicture);
            holder.ivItemPicture.setOnClickListener(blendedFragment.gotoProfileListener(item.getId(), 4));
        }

        if (null != item.getNombre() && null != item.getApellido()) {
            holder.tvItemName.setText(item.getNombre() + " " + item.getApellido());
            holder.tvItemName.setOnClickListener(blendedFragment.gotoProfileListener(item.getId(), 4));
        }

        // A role already on the User is shown directly. Otherwise the server is asked, and the
        // answer is stored on the User, so later binds of the same object skip the request.
        if (null != item.getRol()) {
            holder.tvItemRole.setText(item.getRol());
        } else if (null != id && !id.isEmpty()) {
            // The id must be numeric here; a non-numeric id makes Integer.parseInt throw
            // NumberFormatException during binding.
            final int userId = Integer.parseInt(id);
            final int currentInstId = Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId());
            // The callback writes into this holder only while it still shows this user, so a
            // holder recycled in the meantime keeps the role of the user it shows.
            final Disposable disposable = BlendedApiClient.getClient().getRoles(userId, currentInstId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    try {
                        // The body is read as a JSON object whose "roles" field is taken as a
                        // string; a missing field throws JSONException, which is only logged.
                        final JSONObject json = new JSONObject(responseBody.string());
                        item.setRol(json.getString("roles"));
                        if (holder.tvItemRole.getTag() == item) {
                            holder.tvItemRole.setText(item.getRol());
                            holder.tvItemRole.invalidate();
                        }
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                }, throwable -> Log.e("BLD", throwable.getMessage(), throwable));

            // If the activity is already gone or finishing, the request just started is disposed,
            // so its callback never runs.
            if (null == blendedActivity || blendedActivity.isFinishing()) {
                disposable.dispose();
            }
        }
    }

    public void remove(int index) {
        // Removes the user from the shared list and redraws every row, because ids are positions
        // and all following rows shift; an index out of range throws.
        items.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Callback for a tap on a whole row; it receives the User bound to that row.
     */
    public interface OnItemClickListener {
        void onItemClick(com.evnovio.android.free.model.entities.User item);
    }

    /**
     * Holds the row's views, looked up once per inflated layout; the holder is also stored as the
     * root view's tag.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView     tvItemName;
        final TextView     tvItemRole;
        final SimpleDraweeView ivItemPicture;

        ViewHolder(View view) {
            super(view);
            tvItemName    = view.findViewById(R.id.adapter_user_name);
            tvItemRole    = view.findViewById(R.id.adapter_user_role);
            ivItemPicture = view.findViewById(R.id.adapter_user_profile);
            view.setTag(this);
        }

        /**
         * Resets text, the profile taps and shows the bundled default avatar, so a reused row
         * never shows or opens the previous user's data while the new one loads.
         */
        void clear() {
            tvItemName.setText("");
            tvItemRole.setText("");
            tvItemName.setOnClickListener(null);
            tvItemName.setClickable(false);
            ivItemPicture.setOnClickListener(null);
            ivItemPicture.setClickable(false);
            ivItemPicture.setImageURI(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + BlendedApplication.getAppContext().getPackageName() + "/drawable/" + "alumnodefault"));
        }

        void bind(final User item, final OnItemClickListener listener) {
            // The lambda captures this item, so rebinding the holder replaces the listener with
            // one for the new user.
            itemView.setOnClickListener(__ -> listener.onItemClick(item));
        }
    }
}
