/*
 * Lists the users who have seen an item, taken from a JSON array of Visto objects passed as the
 * "seen" argument, and opens a user's profile when one is tapped. onCreateView parses the argument
 * and inflates the shared user-list layout with a "seen by" title, then fillContent builds the
 * adapter from getUserList.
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
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.model.entities.Visto;
import com.evnovio.android.free.utils.DividerItemDecoration;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.adapters.UserAdapter;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class SeenFragment extends BlendedFragment {

    String tag = "SeenFragment";
    private List<Visto> seen;

    private RecyclerView rv_seen_usuarios;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reports this fragment's class name to the activity as its current fragment.
        if(getActivity()!=null) {
            ((BlendedActivity) getActivity()).setCurrentFragment(this.getClass().getSimpleName());
        }

        Bundle bundle = getArguments();

        if(bundle!=null) {
           // Gson reads the array into Visto[]; Arrays.asList wraps it in a fixed-size list.
           seen = Arrays.asList(new Gson().fromJson(bundle.getString("seen"),Visto[].class));
        }

        View mainView = inflater.inflate(R.layout.fragment_user_list,container,false);

        rv_seen_usuarios = mainView.findViewById(R.id.users_rv);

        TextView tvTitle = mainView.findViewById(R.id.title);
        tvTitle.setText(R.string.seen_by);
        tvTitle.setVisibility(View.VISIBLE);

        // Needs rv_seen_usuarios and seen set above, so it must run after both.
        fillContent();

        return mainView;
    }

    private void fillContent() {

        // Profile type 4 is a user's profile, as ProfileActivity reads it.
        UserAdapter usuarioAdapter = new UserAdapter(this, getUserList(), u -> gotoProfile(u.getId(), 4));

        rv_seen_usuarios.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBActivity());
        rv_seen_usuarios.setLayoutManager(linearLayoutManager);
        if (getContext() != null) {
            rv_seen_usuarios.addItemDecoration(
                    new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation()));
        }
        rv_seen_usuarios.setItemAnimator(new DefaultItemAnimator());

        rv_seen_usuarios.setAdapter(usuarioAdapter);
    }

    private List<User> getUserList() {
        // Maps each Visto to its user, keeping the array's order.
        return Stream.of(seen).map(Visto::getUser).collect(Collectors.toList());
    }
}
