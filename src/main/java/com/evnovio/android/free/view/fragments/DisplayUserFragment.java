/*
 * Lists the users picked in DifusionFragment and lets each one be unticked or ticked again. The
 * adapter works on a copy of the shared static list, so unticked rows stay on screen while the
 * toggle callback edits the shared list directly. The toolbar's OK button is hidden for this
 * screen. The list uses a layout manager with predictive item animations turned off.
 */
package com.evnovio.android.free.view.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.SelectionUser;
import com.evnovio.android.free.utils.DividerItemDecoration;
import com.evnovio.android.free.view.adapters.DifusionAdapter;

import java.util.ArrayList;
import java.util.List;

public class DisplayUserFragment extends BlendedFragment {
    public DisplayUserFragment() {
        //Empty Constructor
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The dialog is shown and then dismissed within this same call, before the view is
        // returned.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Cargando");
        progressDialog.setMessage("Espere por favor");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        View root = inflater.inflate(R.layout.fragment_user_list, container, false);
        RecyclerView rv_usuarios = root.findViewById(R.id.users_rv);

        //Hacemos desaparecer el boton de completar acción del toolbar.
        if (getBActivity() != null && getBActivity().getSupportActionBar() != null) {
            TextView okButton =
                    getBActivity().getSupportActionBar().getCustomView().findViewById(R.id.ok_tv);
            okButton.setVisibility(View.GONE);
        }

        //Obtenemos una copia de la lista seleccionada.
        List<SelectionUser> selectedList =
                new ArrayList<>(DifusionFragment.selectedUserList);

        // Because the adapter gets a copy, removing a user from the shared list does not remove
        // its row here.
        DifusionAdapter difusionAdapter =
                new DifusionAdapter(getBActivity(), selectedList, (user, selected) -> {
                    // These are the same toggle rules as in DifusionFragment, minus the counter
                    // update; DifusionFragment refreshes that button in its onResume.
                    if (!selected) {
                        user.setIsSelected(false);
                        DifusionFragment.selectedUserList.remove(user);
                    } else {
                        user.setIsSelected(true);
                        DifusionFragment.selectedUserList.add(user);
                    }
                });

        rv_usuarios.setHasFixedSize(true);

        rv_usuarios.setLayoutManager(new NoAnimationsLayoutManager(getBActivity()));
        // getContext returns null once the fragment is detached; the check keeps a null context
        // out of the divider.
        if (getContext() != null) {
            rv_usuarios.addItemDecoration(
                    new DividerItemDecoration(getContext(),
                            LinearLayoutManager.VERTICAL));
        }

        rv_usuarios.setItemAnimator(new DefaultItemAnimator());
        rv_usuarios.setAdapter(difusionAdapter);

        progressDialog.dismiss();

        return root;
    }

    /**
     * A LinearLayoutManager that reports no support for predictive item animations. RecyclerView
     * therefore skips predictive animations, while DefaultItemAnimator still animates simple
     * changes.
     */
    private class NoAnimationsLayoutManager extends LinearLayoutManager {
        public NoAnimationsLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                         int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        NoAnimationsLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }
}
