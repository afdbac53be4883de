/*
 * Shows the welcome page of the first-login flow, whose button calls nextStep to move the flow on
 * through FirstLogin.MoveNext.
 */
package com.evnovio.android.free.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.FirstLogin;

public class BienvenidoFragment extends BlendedPagedFragment {

    public BienvenidoFragment() {
    }

    /**
     * The arguments bundle is set but left empty.
     */
    public static BienvenidoFragment newInstance() {
        Bundle args = new Bundle();
        BienvenidoFragment fragment = new BienvenidoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_bienvenido, container, false);

        final TextView title = rootView.findViewById(R.id.bienvenido_tv);
        Button startRegisterBt = rootView.findViewById(R.id.bienvendo_btn);

        // A click goes through nextStep, so the button and any other caller of nextStep advance
        // the flow the same way.
        startRegisterBt.setOnClickListener(v -> nextStep());

        return rootView;
    }

    /**
     * Advancing is done by the static FirstLogin.MoveNext, so which page comes next is decided by
     * FirstLogin and not by this fragment.
     */
    @Override
    public void nextStep() {
        FirstLogin.MoveNext();
    }
}
