/*
 * Shows the users who liked an item as a vertical list. onCreateView registers this fragment's
 * name with the activity, decodes the "likes" argument from a JSON array string into Like objects
 * and inflates the shared user-list layout with a "liked by" title. It then calls fillContent,
 * which maps each Like to its User and binds them to the recycler view through a UserAdapter. The
 * decoding has to come first, because fillContent reads likes.
 */
package com.evnovio.android.free.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Like;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.DividerItemDecoration;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.adapters.UserAdapter;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class LikesFragment extends BlendedFragment {

    String tag = LikesFragment.class.getSimpleName();

    /**
     * Filled from the "likes" argument; the array's order becomes the order of the rows.
     */
    private List<Like> likes;

    private RecyclerView rv_liked_usuarios;

    public LikesFragment() {}

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() != null) {
            ((BlendedActivity)getActivity()).setCurrentFragment(getClass().getSimpleName());
        }

        Bundle args = getArguments();
        if (args != null) {
            // Arrays.asList wraps the decoded array in a fixed-size list; for example, a string
            // holding two JSON objects yields two Like entries.
            likes = Arrays.asList(new Gson().fromJson(args.getString("likes"), Like[].class));
        }

        View rootView = inflater.inflate(R.layout.fragment_user_list, container, false);
        TextView title = rootView.findViewById(R.id.title);
        rv_liked_usuarios = rootView.findViewById(R.id.users_rv);

        title.setText(R.string.liked_by);
        title.setVisibility(View.VISIBLE);

        // Runs only after rv_liked_usuarios has been found, because fillContent configures that
        // view.
        fillContent();

        return rootView;
    }

    private void fillContent() {
        // Profile type 4 is a user's profile, as ProfileActivity reads it; a tap opens the tapped user's.
        UserAdapter mAdapter = new UserAdapter(this, getUserList(), user -> gotoProfile(user.getId(), 4));

        // Tells the RecyclerView that its own size does not depend on the adapter's contents.
        rv_liked_usuarios.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBActivity());
        rv_liked_usuarios.setLayoutManager(mLayoutManager);
        // The divider is added only while the fragment has a context.
        if (getContext() != null)
            rv_liked_usuarios.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        rv_liked_usuarios.setItemAnimator(new DefaultItemAnimator());
        rv_liked_usuarios.setAdapter(mAdapter);
    }

    private List<User> getUserList() {
        // Returns one User per Like, in the same order.
        return Stream.of(likes).map(Like::getUser).collect(Collectors.toList());
    }
}
