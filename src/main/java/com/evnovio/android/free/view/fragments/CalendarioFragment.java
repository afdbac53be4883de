/*
 * Loads the user's events for the shown month from the REST client, merges copies of one event
 * into a single entry, and draws the month as a grid whose days with events or the selected day
 * carry a round mark. mesMostrado (always a day 1 at midnight) drives both the grid (mostrarMes)
 * and the date range of the request (cargarEventos). When the answer arrives, eventos is replaced
 * and marcarDias rebuilds diasConEventos, which getView reads. The static counter and the weak set
 * of live calendars let push code ask for a reload on the next resume, drop a deleted event and
 * redraw the marks. onCreateView must build the adapter before the first mostrarMes.
 */
package com.evnovio.android.free.view.fragments;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Evento;
import com.evnovio.android.free.model.entities.Institucion;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Month calendar of the user's events. Days with events are marked; tapping a day opens its
 * events in EventoCalendarioFragment. The optional "date" argument (dd-MM-yyyy) selects the day
 * and month shown first, else the current month is shown. Copies of one event sent to several
 * divisions are kept as one event that carries the ids and divisions of its copies.
 */
public class CalendarioFragment extends BlendedFragment {

    /**
     * Raised by lazyRefreshEventos; an instance that loaded an older value reloads on its next
     * resume. Atomic because push handlers may call it off the main thread.
     */
    private static final AtomicInteger refreshEventos = new AtomicInteger(0);

    /**
     * Calendars that have a view, so the static calls can update what they show (main thread only).
     */
    private static final Set<CalendarioFragment> calendarios = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * One format serves as the day key everywhere: the "date" argument, the request range, event
     * dates, diasConEventos and diaSeleccionado. SimpleDateFormat is not thread-safe, so it stays
     * on the main thread.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    /**
     * Produces the month name in lowercase Spanish followed by the year; mostrarMes capitalises
     * its first letter.
     */
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", new Locale("es"));

    /**
     * The grouped events of the shown month, each with the JSON it is handed on as.
     */
    private final Map<Evento, JSONObject> eventos = new LinkedHashMap<>();
    /**
     * Days of the shown month, as dayFormat keys, that at least one event in eventos covers;
     * rebuilt from scratch by every marcarDias.
     */
    private final Set<String> diasConEventos = new HashSet<>();

    /** First day of the shown month. */
    private Calendar mesMostrado;
    /** The day given as argument or tapped last, as dd-MM-yyyy. */
    private String diaSeleccionado;

    /**
     * Counter value this instance last started a load at; -1 never equals it, because the counter
     * starts at 0 and only grows, so -1 forces a reload on the next resume.
     */
    private int refreshCargado = -1;
    /**
     * True from sending a request until its answer or error arrives.
     */
    private boolean cargando = false;
    /**
     * Kept so a later load or onDestroyView can take the request out of mCompositeDisposable; in
     * RxJava, removing a disposable from a composite disposes it, so its callback never runs.
     */
    private Disposable cargaEnCurso;

    private TextView mesTv;
    private ProgressBar cargaPb;
    private DiasAdapter diasAdapter;

    /**
     * Marks every calendar for reloading its events on its next resume.
     */
    public static void lazyRefreshEventos() {
        // Instances compare this value with refreshCargado in onResume; a calendar that is not
        // resumed does not reload until it is.
        refreshEventos.incrementAndGet();
    }

    /**
     * Removes a deleted event, and the copies it was grouped with, from the calendars shown.
     */
    public static void borrarEventoAgrupado(Evento evento) {
        // The ids of the event and of every copy it was grouped with, so removing any entry in the
        // group removes the rest too.
        Set<String> ids = new HashSet<>();
        ids.add(evento.getId());
        if (evento.getAsociatedEventsIds() != null) {
            ids.addAll(evento.getAsociatedEventsIds());
        }
        // Loops over a copy so the set of calendars may change during the loop. diasConEventos is
        // not touched here; the marks stay until checkDatesHighLight runs.
        for (CalendarioFragment calendario : new ArrayList<>(calendarios)) {
            Iterator<Evento> it = calendario.eventos.keySet().iterator();
            while (it.hasNext()) {
                if (ids.contains(it.next().getId())) {
                    // Removing through the key set iterator also removes the entry's JSON from the
                    // map.
                    it.remove();
                }
            }
        }
    }

    /**
     * Marks again the days that still have events in the calendars shown.
     */
    public static void checkDatesHighLight() {
        for (CalendarioFragment calendario : new ArrayList<>(calendarios)) {
            // Recomputes marks from the events already held, without any request.
            calendario.marcarDias();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Calendar inicial = Calendar.getInstance();
        // With no arguments, or no "date", the current month is shown and no day is selected.
        String fecha = getArguments() != null ? getArguments().getString("date") : null;
        if (fecha != null) {
            try {
                inicial.setTime(dayFormat.parse(fecha));
                // The day is formatted again after parsing, so diaSeleccionado has the same
                // two-digit form as the grid keys, e.g. a day written 5 becomes 05.
                diaSeleccionado = dayFormat.format(inicial.getTime());
            } catch (ParseException e) {
                // An unparsable date falls back to the current month and leaves no day selected.
                Log.e("BLD", e.getMessage(), e);
            }
        }
        // Starting on day 1 keeps month steps in cambiarMes from clamping a day 31 into a shorter
        // month.
        mesMostrado = primerDiaDelMes(inicial);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_calendario, container, false);

        mesTv = rootView.findViewById(R.id.calendario_mes_tv);
        cargaPb = rootView.findViewById(R.id.calendario_pb);
        final GridView diasGv = rootView.findViewById(R.id.calendario_gv);

        // The adapter has to exist before mostrarMes, which calls diasAdapter.setMes.
        diasAdapter = new DiasAdapter();
        diasGv.setAdapter(diasAdapter);
        diasGv.setOnItemClickListener((parent, view, position, id) -> {
            Calendar dia = diasAdapter.getItem(position);
            // Leading empty cells are null; isEnabled already makes them unclickable, and this
            // check guards the same case.
            if (dia != null) {
                abrirDia(dia);
            }
        });
        rootView.findViewById(R.id.calendario_prev_btn).setOnClickListener(v -> cambiarMes(-1));
        rootView.findViewById(R.id.calendario_next_btn).setOnClickListener(v -> cambiarMes(1));

        // Registered before loading so push-driven static calls reach this calendar while its view
        // lives.
        calendarios.add(this);
        mostrarMes();
        // This first load sets refreshCargado to the current counter, so the first onResume right
        // after does not load again.
        cargarEventos();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only if the counter rose since the last load started, or onStop reset
        // refreshCargado to -1.
        if (refreshCargado != refreshEventos.get()) {
            cargarEventos();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The base class drops the pending request; it is made again on the next resume.
        if (cargando) {
            cargando = false;
            refreshCargado = -1;
        }
    }

    @Override
    public void onDestroyView() {
        // Leaving the set stops static calls from reaching this instance once its views are gone.
        calendarios.remove(this);
        if (cargaEnCurso != null) {
            // Disposing the request keeps its callback from touching cargaPb after the views are
            // released.
            mCompositeDisposable.remove(cargaEnCurso);
            cargaEnCurso = null;
        }
        cargando = false;
        mesTv = null;
        cargaPb = null;
        diasAdapter = null;
        super.onDestroyView();
    }

    /**
     * Events are cleared before the new month is drawn, so the old month's events never mark days
     * of the new one while it loads.
     */
    private void cambiarMes(int meses) {
        mesMostrado.add(Calendar.MONTH, meses);
        eventos.clear();
        mostrarMes();
        cargarEventos();
    }

    private void mostrarMes() {
        String mes = monthFormat.format(mesMostrado.getTime());
        // The first letter is upper-cased in the device locale, e.g. a lowercase month name
        // becomes capitalised; the rest stays as formatted.
        mesTv.setText(mes.substring(0, 1).toUpperCase(Locale.getDefault()) + mes.substring(1));
        diasAdapter.setMes(mesMostrado);
        marcarDias();
    }

    /**
     * Loads the events from the first to the last day of the shown month, for every institution
     * of the user.
     */
    private void cargarEventos() {
        // Only the latest request's answer may fill eventos; an earlier one still pending could
        // otherwise overwrite the events of the month now shown.
        if (cargaEnCurso != null) {
            // The answer for the month shown before is no longer wanted.
            mCompositeDisposable.remove(cargaEnCurso);
        }
        final Calendar hasta = (Calendar) mesMostrado.clone();
        // The last day comes from the month's real length: for a 30-day month the range ends on
        // day 30, for February of a leap year on day 29.
        hasta.set(Calendar.DAY_OF_MONTH, hasta.getActualMaximum(Calendar.DAY_OF_MONTH));
        final String fechaDesde = dayFormat.format(mesMostrado.getTime());
        final String fechaHasta = dayFormat.format(hasta.getTime());
        // Assumes a current user whose id is a decimal number; otherwise parseInt throws here.
        final int userId = Integer.parseInt(BlendedApplication.getCurrentUser().getId());

        List<Integer> institucionesIds = new ArrayList<>();
        List<Institucion> instituciones = getBActivity().getUserInstituciones();
        if (instituciones != null) {
            for (Institucion institucion : instituciones) {
                // Institutions without an id are skipped rather than failing the whole load.
                if (institucion.getId() != null) {
                    institucionesIds.add(Integer.parseInt(institucion.getId()));
                }
            }
        }
        // The current institution is used only when the user's list yielded no id; if that id is
        // null too, the list is left empty.
        if (institucionesIds.isEmpty() && BlendedApplication.getCurrentInstitucion().getId() != null) {
            institucionesIds.add(Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()));
        }
        // Exactly one id uses the single-institution call; zero or several ids use the list form.
        Single<ResponseBody> request = institucionesIds.size() == 1
                ? BlendedApiClient.getClient().getEventos(userId, institucionesIds.get(0), fechaDesde, fechaHasta)
                : BlendedApiClient.getClient().getEventos(userId, institucionesIds, fechaDesde, fechaHasta);

        // The counter is read as the request starts, so a raise during the request still causes a
        // reload on the next resume.
        refreshCargado = refreshEventos.get();
        cargando = true;
        cargaPb.setVisibility(View.VISIBLE);
        // Results are delivered on the main thread because the callbacks change views and eventos.
        cargaEnCurso = request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    cargando = false;
                    List<JSONObject> eventosJson = new ArrayList<>();
                    try {
                        // If reading or parsing fails part way, the events read before the failure
                        // are kept; with none, the month shows no events.
                        JSONObject object = new JSONObject(response.string());
                        // An answer with "error" leaves the month without events.
                        if (!object.has("error") && !object.isNull("eventos")) {
                            JSONArray array = object.getJSONArray("eventos");
                            for (int i = 0; i < array.length(); i++) {
                                eventosJson.add(array.getJSONObject(i));
                            }
                        }
                    } catch (IOException | JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                    // The month's events are replaced, not added to, so events deleted on the
                    // server disappear on reload.
                    eventos.clear();
                    eventos.putAll(agrupar(eventosJson));
                    cargaPb.setVisibility(View.GONE);
                    marcarDias();
                }, throwable -> {
                    // On failure eventos keeps what it had, which after a month change is nothing.
                    cargando = false;
                    Log.e("BLD", throwable.getMessage(), throwable);
                    cargaPb.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.error_in_the_connection, Toast.LENGTH_SHORT).show();
                });
        mCompositeDisposable.add(cargaEnCurso);
    }

    /**
     * Keeps one event for each set of copies: same creator, title, description, start and end, each
     * in a division. The one kept gets the ids of the others ("asociados") and, unless the server
     * listed them, the divisions of the set ("divisionesAgrupadas"), the keys Evento reads.
     */
    private static Map<Evento, JSONObject> agrupar(List<JSONObject> eventosJson) {
        Map<String, List<JSONObject>> grupos = new LinkedHashMap<>();
        for (JSONObject json : eventosJson) {
            Evento evento = new Evento(json);
            String clave;
            // Events without a division are keyed by their own id, so they are never merged with
            // another.
            if (evento.getDivision() == null) {
                clave = "id:" + evento.getId();
            } else {
                // Null fields appear as "null" in the key, so two copies with no description still
                // match. Example: copies from creator 7 with the same title, text, start and end
                // in two divisions share one key and form one group.
                clave = (evento.getUser() != null ? evento.getUser().getId() : "") + "|" + evento.getTitulo() + "|"
                        + evento.getDescripcion() + "|" + evento.getFecha() + "|" + evento.getFechaFin();
            }
            List<JSONObject> grupo = grupos.get(clave);
            if (grupo == null) {
                grupo = new ArrayList<>();
                grupos.put(clave, grupo);
            }
            grupo.add(json);
        }

        Map<Evento, JSONObject> agrupados = new LinkedHashMap<>();
        for (List<JSONObject> grupo : grupos.values()) {
            JSONObject json = grupo.get(0);
            if (grupo.size() > 1) {
                try {
                    // Works on a copy made through its text, so the first copy's JSON object is
                    // left unchanged.
                    json = new JSONObject(json.toString());
                    String id = json.optString("id");
                    Set<String> asociados = new LinkedHashSet<>();
                    JSONArray divisiones = new JSONArray();
                    for (JSONObject copia : grupo) {
                        // Each copy's id and any ids it already lists are collected; the
                        // LinkedHashSet drops duplicates when copies list each other.
                        asociados.add(copia.optString("id"));
                        JSONArray asociadosCopia = copia.optJSONArray("asociados");
                        if (asociadosCopia != null) {
                            for (int i = 0; i < asociadosCopia.length(); i++) {
                                asociados.add(asociadosCopia.getString(i));
                            }
                        }
                        // A copy without "division" throws here; the catch then keeps the first
                        // copy unmodified.
                        divisiones.put(copia.get("division"));
                    }
                    // The kept event's own id is removed, so "asociados" lists only the others.
                    // Example: ids 10 and 11 give a kept event 10 with asociados ["11"].
                    asociados.remove(id);
                    json.put("asociados", new JSONArray(asociados));
                    // Divisions the server already listed for the group are kept.
                    JSONArray agrupadas = json.optJSONArray("divisionesAgrupadas");
                    if (agrupadas == null || agrupadas.length() == 0) {
                        json.put("divisionesAgrupadas", divisiones);
                    }
                } catch (JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                    json = grupo.get(0);
                }
            }
            // The Evento is built from the extended JSON, so its associated ids and divisions
            // reflect the grouping.
            agrupados.put(new Evento(json), json);
        }
        return agrupados;
    }

    /**
     * Whether the event lasts into the given day (start and end days included).
     */
    private boolean ocupaDia(Evento evento, Date dia) {
        try {
            Date inicio = dayFormat.parse(evento.getFecha());
            // With no end date the event covers its start day only.
            Date fin = evento.getFechaFin() != null ? dayFormat.parse(evento.getFechaFin()) : inicio;
            // The start day always counts, even when the end is before it; otherwise any day from
            // start to end inclusive does. Example: start on day 3, end on day 5 covers days 3, 4
            // and 5. Both sides are midnight values, as dayFormat.parse and primerDiaDelMes give.
            return dia.equals(inicio) || (!dia.before(inicio) && !dia.after(fin));
        } catch (ParseException | NullPointerException e) {
            // A missing start date makes parse throw NullPointerException, and the event then
            // marks no day.
            return false;
        }
    }

    private void marcarDias() {
        diasConEventos.clear();
        // A clone, so mesMostrado stays on day 1 while the loop steps through the month.
        Calendar dia = (Calendar) mesMostrado.clone();
        int diasDelMes = dia.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < diasDelMes; i++) {
            for (Evento evento : eventos.keySet()) {
                if (ocupaDia(evento, dia.getTime())) {
                    diasConEventos.add(dayFormat.format(dia.getTime()));
                    // One covering event is enough to mark the day; the rest are skipped.
                    break;
                }
            }
            dia.add(Calendar.DAY_OF_MONTH, 1);
        }
        // diasAdapter is null once the view is destroyed; the marks are still recomputed.
        if (diasAdapter != null) {
            diasAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the events of the day, each as the JSON it came in, with what grouping added.
     */
    private void abrirDia(Calendar dia) {
        diaSeleccionado = dayFormat.format(dia.getTime());
        // Redraws the grid so the newly selected day gets its ring.
        diasAdapter.notifyDataSetChanged();

        JSONArray eventosDelDia = new JSONArray();
        for (Map.Entry<Evento, JSONObject> evento : eventos.entrySet()) {
            if (ocupaDia(evento.getKey(), dia.getTime())) {
                // The JSON values, not the Evento keys, are sent, so the day screen receives the
                // ids and divisions added by agrupar.
                eventosDelDia.put(evento.getValue());
            }
        }
        Bundle args = new Bundle();
        args.putString("dateEvents", eventosDelDia.toString());
        args.putString("dateForEvents", diaSeleccionado);
        EventoCalendarioFragment eventoCalendarioFragment = new EventoCalendarioFragment();
        eventoCalendarioFragment.setArguments(args);
        replaceFragment(R.id.calendario_frame, eventoCalendarioFragment, "EventoCalendarioFragment", true);
    }

    private static Calendar primerDiaDelMes(Calendar fecha) {
        Calendar primero = Calendar.getInstance();
        // clear zeroes the time fields, so every grid day is at midnight and equals the dates
        // dayFormat.parse returns.
        primero.clear();
        primero.set(fecha.get(Calendar.YEAR), fecha.get(Calendar.MONTH), 1);
        return primero;
    }

    /**
     * The cells of one month, weeks starting on Monday; the cells before the first day are empty.
     */
    private class DiasAdapter extends BaseAdapter {

        private final List<Calendar> dias = new ArrayList<>();

        void setMes(Calendar mes) {
            dias.clear();
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 modulo 7 gives the empty
            // cells before a Monday-first week: Monday 2 gives 0, Saturday 7 gives 5, Sunday 1
            // gives 6.
            int vacios = (mes.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for (int i = 0; i < vacios; i++) {
                dias.add(null);
            }
            int diasDelMes = mes.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 1; i <= diasDelMes; i++) {
                // Each cell is its own clone of day 1 set to day i, so cells never share one
                // Calendar.
                Calendar dia = (Calendar) mes.clone();
                dia.set(Calendar.DAY_OF_MONTH, i);
                dias.add(dia);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dias.size();
        }

        @Override
        public Calendar getItem(int position) {
            return dias.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Tells the grid that some cells, the empty ones, cannot be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return dias.get(position) != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused cells carry the previous day's text and background, so each branch below sets
            // both again.
            View cell = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.calendario_dia_item, parent, false);
            TextView diaTv = cell.findViewById(R.id.calendario_dia_tv);
            Calendar dia = dias.get(position);
            if (dia == null) {
                diaTv.setText("");
                diaTv.setBackground(null);
                return cell;
            }
            // Same key form as diasConEventos and diaSeleccionado, so the lookups below match.
            String clave = dayFormat.format(dia.getTime());
            diaTv.setText(String.valueOf(dia.get(Calendar.DAY_OF_MONTH)));
            // Today is in bold.
            diaTv.setTypeface(null, clave.equals(dayFormat.format(new Date())) ? Typeface.BOLD : Typeface.NORMAL);

            boolean conEventos = diasConEventos.contains(clave);
            boolean seleccionado = clave.equals(diaSeleccionado);
            if (conEventos || seleccionado) {
                GradientDrawable marca = new GradientDrawable();
                marca.setShape(GradientDrawable.OVAL);
                // A day with events gets a filled circle; a selected day without events gets a
                // transparent one that only shows the ring.
                marca.setColor(conEventos ? ContextCompat.getColor(parent.getContext(), R.color.calendario_dia_con_eventos)
                        : android.graphics.Color.TRANSPARENT);
                if (seleccionado) {
                    // The ring is 2 dp wide, e.g. 6 px on a screen of density 3.
                    marca.setStroke(Math.round(2 * parent.getResources().getDisplayMetrics().density),
                            ContextCompat.getColor(parent.getContext(), R.color.calendario_dia_seleccionado));
                }
                diaTv.setBackground(marca);
            } else {
                diaTv.setBackground(null);
            }
            return cell;
        }
    }
}
