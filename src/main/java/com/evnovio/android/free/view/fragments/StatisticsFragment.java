package com.evnovio.android.free.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.android.free.R;

/**
 * The screen StatisticsActivity hosts. Its arguments are the activity's extras and may be null;
 * nothing in the app says what it shows, so it has no content yet.
 */
public class StatisticsFragment extends BlendedFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the layout is inflated; the arguments are never read.
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }
}
