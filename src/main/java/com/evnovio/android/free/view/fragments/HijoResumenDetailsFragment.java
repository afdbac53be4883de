/*
 * Shows a child's summary details as an absences card and a grades card, both built at runtime
 * from JSON. The static displayHijoResumenDetails takes the "notas" array and "inasistencias"
 * object, compresses their JSON text into argument byte arrays and swaps this fragment in.
 * onCreate decompresses them back to strings, falling back to "" on failure. onCreateView then
 * shows each section only when its string has data. Absence rows are sorted with
 * AsistenciaComparator; grades are grouped by subject and sorted with CalificacionComparator.
 * Grades without a mark get a one-character marker drawn in an icon font.
 */
package com.evnovio.android.free.view.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Calificacion;
import com.evnovio.android.free.model.entities.Inasistencia;
import com.evnovio.android.free.utils.AsistenciaComparator;
import com.evnovio.android.free.utils.BlendedDateTime;
import com.evnovio.android.free.utils.CalificacionComparator;
import com.evnovio.android.free.utils.CompressionHelper;
import com.evnovio.android.free.utils.FontManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HijoResumenDetailsFragment extends BlendedFragment {

    /**
     * A single character; it only renders as intended in text views given the icon typeface, as
     * both showCalificaciones and the legend do.
     */
    private final String flag_code = "\uF024";
    /**
     * JSON text restored in onCreate; "" means the source JSON lacked the key or decompression
     * failed.
     */
    private String dataCalificaciones;
    private String dataInasistencias;
    private RelativeLayout inasistencias_tarjeta_rl;
    private AutofitTextView calificaciones_title_aclaracion_tv;
    private RelativeLayout calificaciones_tarjeta_rl;
    private TextView inasistencias_totales_tv;
    private TextView inasistencias_justificadas_tv;
    private TextView inasistencias_no_justificadas_tv;
    private LinearLayout inasistencias_container_ll;
    private RelativeLayout inasistencias_semanales_title_rv;
    private LinearLayout calificaciones_container_ll;


    public HijoResumenDetailsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // These keys must match the ones written by displayHijoResumenDetails.
            byte[] dataCalificacionesCompressed = args.getByteArray("dataCalificaciones");
            byte[] dataInasistenciasCompressed = args.getByteArray("dataInasistencias");
            try {
                //noinspection ConstantConditions
                dataCalificaciones = CompressionHelper.decompress(dataCalificacionesCompressed);
            } catch (IOException e) {
                Log.e("BLD", e.getMessage(), e);
                dataCalificaciones = "";
            }
            try {
                dataInasistencias = CompressionHelper.decompress(dataInasistenciasCompressed);
            } catch (IOException e) {
                Log.e("BLD", e.getMessage(), e);
                dataInasistencias = "";
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_hijo_resumen_details, container, false);
        inasistencias_tarjeta_rl = view.findViewById(R.id.inasistencias_tarjeta_rl);
        calificaciones_title_aclaracion_tv = view.findViewById(R.id.calificaciones_title_aclaracion_tv);
        calificaciones_tarjeta_rl = view.findViewById(R.id.calificaciones_tarjeta_rl);
        inasistencias_totales_tv = view.findViewById(R.id.inasistencias_totales_tv);
        inasistencias_justificadas_tv = view.findViewById(R.id.inasistencias_justificadas_tv);
        inasistencias_no_justificadas_tv = view.findViewById(R.id.inasistencias_no_justificadas_tv);
        inasistencias_container_ll = view.findViewById(R.id.inasistencias_container_ll);
        inasistencias_semanales_title_rv = view.findViewById(R.id.inasistencias_semanales_title_rv);
        calificaciones_container_ll = view.findViewById(R.id.calificaciones_container_ll);
        // An empty string hides only the weekly title; the absences card stays at its layout
        // default.
        if (!dataInasistencias.isEmpty()) {
            showInasistencias();
        } else {
            inasistencias_semanales_title_rv.setVisibility(View.GONE);
        }
        // A "notas" key holding an empty array arrives as "[]", which is treated the same as no
        // grades.
        if (!dataCalificaciones.isEmpty() && !dataCalificaciones.equals("[]")) {
            showCalificaciones();
        } else {
            view.findViewById(R.id.calificaciones_title_tv).setVisibility(View.GONE);
        }
        return view;
    }

    private void showInasistencias() {
        try {
            JSONObject jsonInasistencias = new JSONObject(dataInasistencias);
            double totales = jsonInasistencias.getDouble("total");
            // Locale.US keeps "." as the decimal separator and two places, so 1.5 becomes "1.50".
            inasistencias_totales_tv.setText(String.format(Locale.US, "%.2f", totales));
            inasistencias_totales_tv.setTextColor(getResources().getColor(R.color.black_87));
            // With a zero total, both counts show a plain "0", no detail rows are built and no
            // colors are applied.
            if (totales == 0.0) {
                inasistencias_justificadas_tv.setText("0");
                inasistencias_no_justificadas_tv.setText("0");
                inasistencias_semanales_title_rv.setVisibility(View.GONE);
            } else {
                inasistencias_justificadas_tv.setTextColor(getResources().getColor(R.color.orange));
                inasistencias_no_justificadas_tv.setTextColor(getResources().getColor(R.color.red));
                // Missing "justificadas", "no_justificadas" or "detalle" keys throw JSONException,
                // which skips the rest, including making the card visible.
                inasistencias_justificadas_tv.setText(String.format(Locale.US, "%.2f", jsonInasistencias.getDouble("justificadas")));
                inasistencias_no_justificadas_tv.setText(String.format(Locale.US, "%.2f", jsonInasistencias.getDouble("no_justificadas")));
                JSONArray detalleJson = jsonInasistencias.getJSONArray("detalle");
                RelativeLayout rl = null;
                // An empty detail array hides the weekly title, but the card is still shown below.
                if (detalleJson.length() == 0) {
                    inasistencias_semanales_title_rv.setVisibility(View.GONE);
                }
                List<Inasistencia> items = new ArrayList<>();
                for (int i = 0; i < detalleJson.length(); i++) {
                    items.add(new Inasistencia((JSONObject) detalleJson.get(i)));
                }
                // Rows are sorted before any view is built, so they are added in comparator order.
                Collections.sort(items, new AsistenciaComparator());

                for (Inasistencia inasistencia : items) {
                    TextView dayAndNumberTextView = new TextView(getContext());
                    dayAndNumberTextView.setPadding(25, 10, 0, 2);
                    dayAndNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // Ids 1 and 2 only need to be unique within one row, because RIGHT_OF and
                    // ALIGN_BASELINE rules resolve against siblings in the same RelativeLayout.
                    dayAndNumberTextView.setId(1);
                    // The text is getDia() followed by the day of month of getFecha(); a date on
                    // the 14th ends in "14 - ".
                    dayAndNumberTextView.setText(inasistencia.getDia() + " " + BlendedDateTime.parseDate(inasistencia.getFecha()).getDayOfMonth() + " - ");
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rl = new RelativeLayout(getContext());
                    rl.addView(dayAndNumberTextView, params1);
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    TextView valueTextView = new TextView(getContext());
                    valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    valueTextView.setTextColor(getResources().getColor(R.color.red));
                    // The absence value uses the same two-decimal US format, so 0.5 shows as
                    // "0.50".
                    valueTextView.setText(String.format(Locale.US, "%.2f", inasistencia.getValor()));
                    valueTextView.setId(2);
                    params2.addRule(RelativeLayout.RIGHT_OF, dayAndNumberTextView.getId());
                    params2.addRule(RelativeLayout.ALIGN_BASELINE, dayAndNumberTextView.getId());
                    rl.addView(valueTextView, params2);
                    // Justified absences get a third label placed to the right of the value, on
                    // the same baseline.
                    if (inasistencia.isJustificada()) {
                        TextView textView2 = new TextView(getContext());
                        textView2.setText(" (Justificada)");
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params3.addRule(RelativeLayout.RIGHT_OF, valueTextView.getId());
                        params3.addRule(RelativeLayout.ALIGN_BASELINE, valueTextView.getId());
                        rl.addView(textView2, params3);
                    }
                    inasistencias_container_ll.addView(rl);
                }
                // rl is non-null only if at least one row was built.
                if (rl != null) {
                    inasistencias_container_ll.invalidate();
                }
            }
            // Reached only when the whole parse succeeds.
            inasistencias_tarjeta_rl.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    private void showCalificaciones() {
        try {
            JSONArray calificacionesJson = new JSONArray(dataCalificaciones);
            TextView valueTextView = null;
            // Subjects come back in a HashMap, so their display order is not defined.
            Map<String, List<Calificacion>> calificacionesMap = groupCalificaciones(calificacionesJson);
            setCalificacionesAclaracionTitle();
            for (String key : calificacionesMap.keySet()) {
                RelativeLayout rl = new RelativeLayout(getContext());
                rl.setMinimumWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
                rl.setMinimumHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.setPadding(15, 2, 0, 2);
                rl.setBackgroundResource(R.color.softests_gray);
                TextView subjectTextView = new TextView(getContext());
                subjectTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                subjectTextView.setText(key);
                rl.addView(subjectTextView);
                // LinearLayout params because the container is a LinearLayout; each subject header
                // gets a 15px top margin.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 15, 0, 0);
                calificaciones_container_ll.addView(rl, layoutParams);
                List<Calificacion> elementList = calificacionesMap.get(key);
                if (elementList != null && !elementList.isEmpty()) {
                    Collections.sort(elementList, new CalificacionComparator());
                    for (Calificacion calificacion : elementList) {
                        valueTextView = new TextView(getContext());
                        valueTextView.setPadding(15, 15, 0, 15);
                        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        valueTextView.setId(1);
                        SpannableString subjectSpannableString = new SpannableString(calificacion.getLista() + ": ");
                        // Highlight grades sent within the last week
                        if (calificacion.getEnviada() != null && Days.daysBetween(BlendedDateTime.parseDate(calificacion.getEnviada()), DateTime.now()).getDays() <= 7) {
                            valueTextView.setBackgroundColor(getResources().getColor(R.color.super_soft_blue));
                        }
                        ForegroundColorSpan fcs;
                        String notaValue;
                        // With no mark, an absent grade gets a yellow marker and a not-sat grade
                        // gets a red one. Any other case is skipped entirely, even though its
                        // subject header was already added.
                        if (calificacion.getNota() == null) {
                            if (calificacion.getAusente()) {
                                fcs = new ForegroundColorSpan(Color.YELLOW);
                            } else if (!calificacion.getRindio()) {
                                fcs = new ForegroundColorSpan(Color.RED);
                            } else {
                                continue;
                            }
                            notaValue = flag_code;
                        } else {
                            fcs = new ForegroundColorSpan(Color.BLACK);
                            notaValue = calificacion.getNota();
                        }
                        SpannableString spannableValue = new SpannableString(notaValue);
                        spannableValue.setSpan(fcs, 0, notaValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The cast relies on TextUtils.concat returning a SpannedString when its
                        // parts carry spans.
                        SpannedString valueSpannableString = (SpannedString) TextUtils.concat(subjectSpannableString, spannableValue);
                        String dateText = " (" + BlendedDateTime.getFechaLegible(calificacion.getFecha()) + ")";
                        SpannableString dateSpannableString = new SpannableString(dateText);
                        dateSpannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, dateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The whole row gets the icon typeface so that flag_code, when used as the
                        // value, renders.
                        Typeface font = FontManager.getTypeface(getBActivity(), "fonts/fontawesome-webfont.ttf");
                        valueTextView.setTypeface(font);
                        valueTextView.setText(TextUtils.concat(valueSpannableString, dateSpannableString));
                        calificaciones_container_ll.addView(valueTextView);
                    }
                }
            }
            // valueTextView is non-null once any grade row was created.
            if (valueTextView != null) {
                calificaciones_container_ll.invalidate();
            }
            calificaciones_tarjeta_rl.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    private void setCalificacionesAclaracionTitle() {
        Typeface font = FontManager.getTypeface(getBActivity(),
                "fonts/fontawesome-webfont.ttf");
        calificaciones_title_aclaracion_tv.setTypeface(font);
        // " ( " is 3 characters, so the span from 3 to 4 colors exactly the marker yellow; only
        // the absent case appears in this legend.
        Spannable colored = new SpannableString(" ( " + flag_code);
        colored.setSpan(new ForegroundColorSpan(Color.YELLOW), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ausente = new SpannableString(" = Ausente)");
        calificaciones_title_aclaracion_tv.setText(TextUtils.concat(colored, ausente));
    }

    /**
     * Groups grades by getMateria. An existing key is removed, appended to and put back, which
     * ends the same as appending in place. Elements that throw JSONException are logged and left
     * out.
     */
    private Map<String, List<Calificacion>> groupCalificaciones(JSONArray calificaciones) {
        Map<String, List<Calificacion>> calificacionesMap = new HashMap<>();
        Calificacion calificacion;
        for (int i = 0; i < calificaciones.length(); i++) {
            List<Calificacion> calificacionList;
            try {
                calificacion = new Calificacion((JSONObject) calificaciones.get(i));
                if (!calificacionesMap.containsKey(calificacion.getMateria())) {
                    calificacionList = new ArrayList<>();
                    calificacionList.add(calificacion);
                    calificacionesMap.put(calificacion.getMateria(), calificacionList);
                } else {
                    calificacionList = calificacionesMap.remove(calificacion.getMateria());
                    if (calificacionList != null) {
                        calificacionList.add(calificacion);
                        calificacionesMap.put(calificacion.getMateria(), calificacionList);
                    }
                }
            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        }
        return calificacionesMap;
    }

    /**
     * Does nothing if jsonData is null or "hijo" is missing or null; the "hijo" content itself is
     * only checked for presence and is not passed on. Missing "notas" or "inasistencias" become
     * "", which the new fragment treats as no data.
     */
    public static void displayHijoResumenDetails(BlendedFragment owner, JSONObject jsonData) {
        if (jsonData != null) {
            try {
                JSONObject hijoJson = (!jsonData.isNull("hijo")) ? jsonData.getJSONObject("hijo") : null;
                String dataCalificaciones = (!jsonData.isNull("notas")) ? jsonData.getJSONArray("notas").toString() : "";
                String dataInasistencias = (!jsonData.isNull("inasistencias")) ? jsonData.getJSONObject("inasistencias").toString() : "";
                if (hijoJson != null) {
                    Bundle args = new Bundle();
                    byte[] dataCalificacionesCompressed = null;
                    try {
                        // If compression fails, null is stored under the key.
                        dataCalificacionesCompressed = CompressionHelper.compress(dataCalificaciones);
                    } catch (IOException e) {
                    }
                    args.putByteArray("dataCalificaciones", dataCalificacionesCompressed);

                    byte[] dataInasistenciasCompressed = null;
                    try {
                        dataInasistenciasCompressed = CompressionHelper.compress(dataInasistencias);
                    } catch (IOException e) {
                    }
                    args.putByteArray("dataInasistencias", dataInasistenciasCompressed);
                    HijoResumenDetailsFragment hijoResumenDetailsFragment = new HijoResumenDetailsFragment();
                    hijoResumenDetailsFragment.setArguments(args);
                    // Shows the new fragment in notifications_frame under the tag
                    // "HijoResumenDetailsFragment".
                    owner.replaceFragment(R.id.notifications_frame, hijoResumenDetailsFragment, "HijoResumenDetailsFragment", true);
                }
            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        }
    }
}
