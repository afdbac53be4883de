/*
 * Adapts a post group adapter for the header shown above a post's comments. Asking it to show
 * comments does nothing here. Likes and seen lists each open a new fragment in the comments frame,
 * and the fragment gets its data as one Gson JSON string argument. The post text is set through
 * Utils.formatDisplayableText.
 */
package com.evnovio.android.free.view.adapters;

import android.os.Bundle;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Communication;
import com.evnovio.android.free.model.entities.Post;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.evnovio.android.free.view.fragments.LikesFragment;
import com.evnovio.android.free.view.fragments.SeenFragment;
import com.google.gson.Gson;

import java.util.List;

public class PostCommentsHeaderAdapter extends NewPostGroupAdapter {

    public PostCommentsHeaderAdapter(final BlendedFragment baseDetailFragment, final List<Post> communications) {
        super(baseDetailFragment, communications);
    }

    /**
     * The empty body means that a request to show the comments list leaves the screen unchanged in
     * this adapter.
     */
    @Override
    protected void displayCommentsList(final Communication communication) {
        // No se muestra el comments...

    }

    @Override
    protected void displayLikesList(final Communication communication) {
        // Display the likes list in the comments frame
        final LikesFragment likesFragment = new LikesFragment();
        final Bundle args = new Bundle();
        // The likes are serialized with Gson into a single string under the key "likes", which is
        // how LikesFragment receives them.
        args.putString("likes", new Gson().toJson(communication.getLikes()));
        likesFragment.setArguments(args);
        blendedFragment.replaceFragment(R.id.frame_comments, likesFragment, "LikesFragment", true);
    }

    @Override
    protected void displaySeenList(final Communication communication) {
        // Display the seen list in the comments frame
        final SeenFragment seenFragment = new SeenFragment();
        final Bundle args = new Bundle();
        // Works like the likes case, except that the list comes from getVistos and goes under the
        // key "seen".
        args.putString("seen", new Gson().toJson(communication.getVistos()));
        seenFragment.setArguments(args);
        blendedFragment.replaceFragment(R.id.frame_comments, seenFragment, "SeenFragment", true);
    }

    @Override
    public void processAndDisplayText(final Communication communication, final TextView textView) {
        textView.setText(Utils.formatDisplayableText(communication.getTexto()));
    }

}
