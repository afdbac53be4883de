/*
 * Lists the attachments passed in the "adjuntos" argument, a JSON array of Adjunto, and opens a
 * tapped attachment through an ACTION_VIEW intent. The URL is chosen in order: the external edit
 * URL, then the file URL, then a server URL built from the file name. With no arguments, or an
 * empty string, the list gets no adapter.
 */
package com.evnovio.android.free.view.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Adjunto;
import com.evnovio.android.free.view.adapters.AdjuntoAdapter;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class AdjuntosFragment extends BlendedFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_adjuntos, container, false);
        final ListView adjuntosListView = view.findViewById(R.id.adjuntos_lv_items);

        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            final String strAdjuntos = bundle.getString("adjuntos", "");
            if(!strAdjuntos.isEmpty()) {
                // Gson parses the JSON array into Adjunto[], and Arrays.asList wraps that array in
                // a fixed-size list.
                final List<Adjunto> adjuntos = Arrays.asList(new Gson().fromJson(strAdjuntos, Adjunto[].class));

                adjuntosListView.setAdapter(new AdjuntoAdapter(getActivity(), adjuntos));

                adjuntosListView.setOnItemClickListener((parent, view1, position, id) -> {
                    // The item is read back from the adapter, so it matches the row at the tapped
                    // position.
                    final Adjunto clickedAdjunto = (Adjunto) parent.getAdapter().getItem(position);
                    final String adjuntoUrl;

                    // A null or empty edit URL falls through to the next choice. For example, an
                    // attachment with only a file name gets its URL from BlendedApiClient.getUrl.
                    if (clickedAdjunto.getFileExternalEditUrl() != null && !clickedAdjunto.getFileExternalEditUrl().isEmpty()) {
                        adjuntoUrl = clickedAdjunto.getFileExternalEditUrl();
                    }
                    else if (clickedAdjunto.getFileUrl() != null && !clickedAdjunto.getFileUrl().isEmpty()) {
                        adjuntoUrl = clickedAdjunto.getFileUrl();
                    }
                    else {
                        adjuntoUrl = BlendedApiClient.getUrl(clickedAdjunto.getFileName());
                    }

                    // An empty URL opens nothing, and the tap is ignored.
                    if (!adjuntoUrl.isEmpty()) {
                        try {
                            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(adjuntoUrl));
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // No app can open this URL; ignore the click.
                        }
                    }
                });
            }
        }

        return view;
    }
}
