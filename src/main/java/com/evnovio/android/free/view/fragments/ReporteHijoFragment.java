/*
 * Summary card for one child, showing picture, name, the number of grades and the absence total.
 * The child user, the grades and the absences arrive as JSON strings, compressed into byte arrays
 * in the arguments by newInstance. onCreate decompresses them, and onCreateView reads them to fill
 * the card. The detail link compresses the data again and passes it to ResumenHijoActivity. If the
 * child cannot be decoded, neither data string is read and the card shows only its grey
 * background.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.CompressionHelper;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.view.activities.ResumenHijoActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporteHijoFragment extends BlendedFragment {
    private User hijo;
    private String dataCalificaciones;
    private String dataInasistencias;


    /**
     * Each string is compressed separately. If one compression fails, only that key holds null.
     */
    public static ReporteHijoFragment newInstance(String hijo, String dataCalificaciones, String dataInasistencias) {
        ReporteHijoFragment fragment = new ReporteHijoFragment();

        Bundle args = new Bundle();
        byte[] compressed = null;
        try {
             compressed = CompressionHelper.compress(hijo);
        } catch (IOException ignored) {}
        args.putByteArray("hijo", compressed);
        // Reset between calls so a failed compression stores null rather than the previous value's
        // bytes.
        compressed = null;
        try {
            compressed = CompressionHelper.compress(dataCalificaciones);
        } catch (IOException ignored) {}
        args.putByteArray("dataCalificaciones", compressed);
        compressed = null;
        try {
            compressed = CompressionHelper.compress(dataInasistencias);
        } catch (IOException ignored) {}
        args.putByteArray("dataInasistencias", compressed);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        if (args != null) {
            // Either a decompression error or bad JSON leaves hijo null, and that skips all
            // further decoding.
            byte[] compressed = args.getByteArray("hijo");
            try {
                String raw = CompressionHelper.decompress(compressed);
                hijo = new User(new JSONObject(raw));
            } catch (IOException e) {
                hijo = null;
                Log.e("BLD", e.getMessage(), e);
            } catch (JSONException e) {
                hijo = null;
                Log.e("BLD", e.getMessage(), e);
            }
            // Each data string falls back to null on its own, so one bad entry does not hide the
            // other.
            if (hijo != null) {
                compressed = args.getByteArray("dataCalificaciones");
                byte[] compressedInasistencias = args.getByteArray("dataInasistencias");
                try {
                    dataCalificaciones = CompressionHelper.decompress(compressed);
                } catch (IOException e) {
                    dataCalificaciones = null;
                    Log.e("BLD", e.getMessage(), e);
                }
                try {
                    dataInasistencias = CompressionHelper.decompress(compressedInasistencias);
                } catch (IOException e) {
                    dataInasistencias = null;
                    Log.e("BLD", e.getMessage(), e);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.resumen_hijo_tarjeta,
                container, false);
        final RelativeLayout background_wrapper = view.findViewById(R.id.resumen_hijo_rl);
        final SimpleDraweeView imagen_hijo = view.findViewById(R.id.hijo_iv);
        final TextView nombre = view.findViewById(R.id.hijo_nombre_tv);
        final TextView calificacionesTV = view.findViewById(R.id.cantidad_calificaciones_tv);
        final TextView inasistenciasTV = view.findViewById(R.id.cantidad_inasistencias_tv);
            final ProgressBar progressBar = view.findViewById(R.id.tarjeta_hijo_pb);
        final TextView verDetalleTV = view.findViewById(R.id.ver_detalle_tv);
        background_wrapper.setBackgroundColor(getResources().getColor(R.color.softgrey));

        if (hijo != null) {
            // With a picture, loading goes through Fresco with the progress bar. Without one, the
            // bar is simply hidden.
            if (hijo.getProfilePicture() != null) {
                FrescoImageController.displayProfilePicture(
                        hijo.getProfilePicture().getFileUrl(),
                        progressBar,
                        imagen_hijo);
            } else if (imagen_hijo != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (hijo.getFullName() != null) {
                nombre.setText(hijo.getFullName());
            }
            try {
                // The count stays 0 when there is no grades data. For example,
                // [{"nota":8},{"x":1},{"nota":6}] gives 2.
                int calificacionesCantidad = 0;
                if (dataCalificaciones!= null){
                    JSONArray calificaciones = new JSONArray(dataCalificaciones);
                    calificacionesCantidad = countCalifications(calificaciones);
                }
                calificacionesTV.setText(String.format(
                        Locale.US, "%d", calificacionesCantidad));

                // Reads the absences object's "total". If that key is missing, the JSONException
                // skips straight to the catch, leaving the absences text unset. A grades parse
                // failure skips it too.
                double promedio = 0;
                if (dataInasistencias != null) {
                    JSONObject inasistencias = new JSONObject(dataInasistencias);
                    promedio = inasistencias.getDouble("total");
                }

                // Locale.US keeps a dot as the decimal mark, so a total of 3 shows as "3.00".
                inasistenciasTV.setText(String.format(Locale.US, "%.2f", promedio));

            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
            }

            // The detail link is wired only when the child was decoded.
            verDetalleTV.setOnClickListener(view1 -> {
                displayDetails();
            });
        }

        return view;
    }

    /**
     * Compresses each data string again under the same keys the arguments use. Data that is absent
     * or fails to compress is sent as a null extra.
     */
    private void displayDetails() {
        Intent i = new Intent(getBActivity(), ResumenHijoActivity.class);
        byte[] compressed = null;
        if (dataCalificaciones != null){
            try {
                compressed = CompressionHelper.compress(dataCalificaciones);
            } catch (IOException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        }
        byte[] compressedInasistencias = null;
        if (dataInasistencias != null){
            try {
                compressedInasistencias = CompressionHelper.compress(dataInasistencias);
            } catch (IOException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        }
        i.putExtra("dataCalificaciones", compressed);
        i.putExtra("dataInasistencias", compressedInasistencias);
        getBActivity().startActivity(i);
    }

    /**
     * Counts array entries that are objects with a "nota" key. An entry that is not an object is
     * logged and skipped.
     */
    private int countCalifications(JSONArray calificaciones) {
        int cantidad_calificaciones = 0;
        for (int i = 0; i < calificaciones.length(); i++) {
            JSONObject object;
            try {
                object = calificaciones.getJSONObject(i);
            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
                continue;
            }

            if (object.has("nota"))
                cantidad_calificaciones++;
        }
        return cantidad_calificaciones;
    }
}
