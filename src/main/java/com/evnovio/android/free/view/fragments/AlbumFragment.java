/*
 * Shows the attachments from the "adjuntos" argument as an album. The JSON array is parsed into
 * Adjunto objects, reduced to their file URLs and handed to AlbumAdapter. Missing arguments or a
 * missing string leave the list without an adapter.
 */
package com.evnovio.android.free.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Adjunto;
import com.evnovio.android.free.view.adapters.AlbumAdapter;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class AlbumFragment extends BlendedFragment {
    
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_album, null, false);
        final ListView albumListView = view.findViewById(R.id.album_lv);

        if (getArguments() != null) {
            final String strAdjuntos = getArguments().getString("adjuntos");

            if (strAdjuntos != null) {
                final List<Adjunto> adjuntos = Arrays.asList(new Gson().fromJson(strAdjuntos, Adjunto[].class));
                // Each Adjunto maps to its file URL, in the same order; a null URL stays in the
                // list as a null entry.
                final List<String> filenames = Stream.of(adjuntos).map(Adjunto::getFileUrl).collect(Collectors.toList());

                albumListView.setAdapter(new AlbumAdapter(getBActivity(), filenames));
            }
        }

        return view;
    }
}
