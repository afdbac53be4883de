/*
 * Inflates one row per Comentario directly into a caller's LinearLayout, with no list view or
 * recycling. fillLayout inserts rows for comments not yet shown at the top of the layout, so child
 * index i always matches items index i. Tapping the like label changes the local like list and
 * label at once and then calls the API. Tapping remove asks for confirmation, calls the API, and
 * on success drops the comment and the child at the same index. reset clears only the views, while
 * clear empties both the views and the shared list.
 */
package com.evnovio.android.free.view.adapters;

import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Comentario;
import com.evnovio.android.free.model.entities.Like;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BlendedDateTime;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.utils.TimeAgo;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class CommentAdapter {

    /**
     * Read once at construction. Every ownership, like and admin check here uses this user.
     */
    private final User current_user;
    private final LinearLayout containerLayout;
    private List<Comentario> items;
    private final BlendedFragment blendedFragment;
    private final BlendedActivity blendedActivity;

    /**
     * The list is kept by reference, so removeItem and clear change the caller's list too.
     */
    public CommentAdapter(BlendedFragment blendedFragment, LinearLayout containerLayout, List<Comentario> items) {

        this.blendedActivity = blendedFragment.getBActivity();
        this.blendedFragment = blendedFragment;

        this.items = items;
        this.containerLayout = containerLayout;

        this.current_user = BlendedApplication.getCurrentUser();
    }

    private List<Comentario> getItems() {
        return items;
    }

    /**
     * Swaps the list without touching the views. A following fillLayout compares the new size
     * against the child count.
     */
    public void setItems(List<Comentario> items) {
        this.items = items;
    }

    /**
     * Items are kept, so a later fillLayout re-adds the first rows, at most 5.
     */
    public void reset() {
        containerLayout.removeAllViews();
    }

    /**
     * Inflates a new row on every call without a parent, because fillLayout attaches it with
     * addView. position must lie inside items, or get throws.
     */
    private View getView(int position) {

        View rowView;
        ViewHolder holder;

        LayoutInflater li = LayoutInflater.from(blendedActivity);
        rowView = li.inflate(R.layout.adapter_post_comment, null, false);

        holder = new ViewHolder(rowView);

        Comentario result = getItems().get(position);

        if (result != null) {

            if (result.getUser() != null && result.getUser().getProfilePicture() != null) {

                String imageUrl = result.getUser().getProfilePicture().getFileUrl();
                FrescoImageController.displayProfilePicture(imageUrl, holder.spinner, holder.ivProfilePicture);

            } else {
                // Without a user or picture the loading spinner is hidden and the image stays as
                // it was.
                holder.spinner.setVisibility(View.GONE);
            }

            // The remove icon only ever becomes visible. It shows for the comment's author or for
            // an admin. A comment without user, which the picture check above allows, has no
            // author to match.
            if ((result.getUser() != null && result.getUser().getId().equals(current_user.getId())) || InstitucionAdminManager.isAdmin(blendedActivity, current_user)) {
                holder.ivRemove.setVisibility(View.VISIBLE);
                holder.ivRemove.setOnClickListener(v -> deleteComment(result));
            }

            boolean didUserLike = userDidLike(result);
            String likeString = didUserLike ? blendedActivity.getString(R.string.dont_like) : blendedActivity.getString(R.string.like);
            // The doubled plus is unary plus on the size, so the count just joins the string. With
            // 3 likes, one of them the current user's, the label is the dont_like text followed by
            // " (3)".
            holder.tvLikes.setText(likeString + " (" + +result.getLikes().size() + ")");

            holder.tvLikes.setOnClickListener(v -> toggleLike(result, holder.tvLikes));

            holder.tvItemText.setText(Utils.formatDisplayableText(result.getTexto()));
            // created_at is converted from UTC before being turned into relative time.
            holder.tvTimeAgo.setText(TimeAgo.parseTime(BlendedDateTime.convertDateStringFromUTC(result.getCreated_at())));

            User user = result.getUser();

            // Admins show their institution's name instead of their own. With no user, no name is
            // set.
            if (user != null && !InstitucionAdminManager.isAdmin(blendedActivity, user)) {
                holder.tvItemName.setText(user.getFullName());

            } else if (user != null) {
                holder.tvItemName.setText(InstitucionAdminManager.getAdminInstitutionName(blendedActivity, user));
            }

            if (user != null) {
                // The name and the picture open the same profile.
                holder.tvItemName.setOnClickListener(blendedFragment.gotoProfileListener(result.getUser().getId(), 4));
                holder.ivProfilePicture.setOnClickListener(blendedFragment.gotoProfileListener(result.getUser().getId(), 4));
            }

        }

        return rowView;
    }

    /**
     * Adds the rows of the comments not shown yet, the page just merged at the top of the list (at
     * most 5), each at its index i.
     */
    public void fillLayout() {
        // With 12 items and 10 rows the count is 2: rows for items 0 and 1 go to indices 0 and 1,
        // pushing the older rows down. On a first fill of 8 items it is 5. When rows outnumber
        // items the count is negative and nothing is added.
        int count = Math.min(5, items.size() - containerLayout.getChildCount());

        for (int i = 0; i < count; i++) {
            containerLayout.addView(getView(i), i);
        }
    }

    /**
     * Scans the likes for one whose user id equals the current user's. Every like must carry a
     * user.
     */
    private boolean userDidLike(Comentario post) {
        boolean didUserLike = false;

        for (Like like : post.getLikes()) {
            if (like.getUser().getId().equals(current_user.getId())) {
                didUserLike = true;
                break;
            }
        }

        return didUserLike;
    }

    /**
     * Updates the shown state before the request: it drops the current user's like or adds a
     * placeholder Like with id 0 and an empty date, then rewrites the label with the new count.
     * The same endpoint is called in both cases, and a failed call is only logged, leaving the
     * local change in place.
     */
    private void toggleLike(Comentario comment, TextView likeTextView) {

        List<Like> likes = comment.getLikes();

        boolean userDidLike = false;
        Like like = null;

        // like ends up as the last one checked even without a match, but it is only removed when a
        // match was found.
        for (int i = 0; i < likes.size(); i++) {
            like = likes.get(i);

            if (like.getUser().getId().equals(current_user.getId())) {
                userDidLike = true;
                break;
            }
        }

        if (userDidLike) {
            likes.remove(like);
            likeTextView.setText(blendedActivity.getString(R.string.like) + " (" + +likes.size() + ")");

        } else {
            Like newLike = new Like();
            newLike.setId(0);
            newLike.setUser(current_user);
            newLike.setCreated_at("");
            likes.add(newLike);

            comment.setLikes(likes);

            likeTextView.setText(blendedActivity.getString(R.string.dont_like) + " (" + +likes.size() + ")");

        }

        // Both ids must parse as integers, or parseInt throws NumberFormatException.
        Disposable subscription = BlendedApiClient.getClient().postLikecomment(Integer.parseInt(current_user.getId()), comment.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                        },
                        throwable -> Log.e("BLD", throwable.getMessage(), throwable));

        Utils.cancelDispose(blendedActivity, subscription);

    }

    private void deleteComment(Comentario comment) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(blendedActivity, R.style.AlertDialogTheme);
        // Inflating alert_custom into this FrameLayout returns the FrameLayout itself, so the
        // button and title lookups below search inside it.
        FrameLayout parentView = new FrameLayout(blendedActivity);

        dialogBuilder.setView(parentView);

        AlertDialog dialog = dialogBuilder.create();
        LayoutInflater inflater = dialog.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.alert_custom, parentView);

        dialog.show();

        TextView tvDialogTitle = dialogView.findViewById(R.id.dialog_tv_title);
        tvDialogTitle.setText(blendedActivity.getString(R.string.delete_comment_confirm));

        Button leftButton = dialogView.findViewById(R.id.dialog_btn_left);
        leftButton.setText(blendedActivity.getString(R.string.no));
        leftButton.setOnClickListener(v -> dialog.dismiss());

        Button rightButton = dialogView.findViewById(R.id.dialog_btn_right);
        rightButton.setText(blendedActivity.getString(R.string.yes));

        // On success the comment leaves the list and layout and the dialog closes. On failure the
        // error is only logged and the dialog stays open.
        rightButton.setOnClickListener(v -> {

            Disposable subscription = BlendedApiClient.getClient().postDeleteComment(Integer.parseInt(current_user.getId()), comment.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(responseBody -> {
                        removeItem(comment);
                        dialog.dismiss();
                    }, throwable -> Log.e("BLD", throwable.getMessage(), throwable));

            Utils.cancelDispose(blendedActivity, subscription);
        });
    }

    /**
     * Holds the row's views so the click lambdas in getView can reach the like label.
     */
    static class ViewHolder {
        final TextView tvItemName;
        final TextView tvItemText;
        final TextView tvTimeAgo;
        final TextView tvLikes;
        final SimpleDraweeView ivProfilePicture;
        final ImageView ivRemove;
        final ProgressBar spinner;

        ViewHolder(View view) {
            tvItemName = view.findViewById(R.id.comment_tv_user_name);
            tvItemText = view.findViewById(R.id.comment_tv_text);
            tvTimeAgo = view.findViewById(R.id.comment_tv_user_data_time_ago);
            tvLikes = view.findViewById(R.id.comment_tv_like);
            ivProfilePicture = view.findViewById(R.id.comment_iv_user_profile);
            ivRemove = view.findViewById(R.id.comment_iv_user_data_remove);
            spinner = view.findViewById(R.id.comment_pb_profile);

            view.setTag(this);
        }
    }

    /**
     * Removes the comment and the child view at its index. This relies on fillLayout having
     * added them in matching order.
     */
    private void removeItem(Comentario comment) {
        // indexOf returns -1 once the comment is gone, so a second successful reply changes
        // nothing.
        int index = items.indexOf(comment);
        if (index >= 0) {
            items.remove(index);
            containerLayout.removeView(containerLayout.getChildAt(index));
        }
    }

    /**
     * Empties the shared list itself, not just this adapter's view of it.
     */
    public void clear() {
        items.clear();
        containerLayout.removeAllViews();
    }
}
