/*
 * Shows the events of one calendar day as a list and lets the creator of an event delete it.
 * onCreateView reads two fragment arguments: a JSON array of events and the day as text. It fills
 * eventosList, binds it to a CalendarioAdapter and shows or hides the empty-state layout. Tapping
 * a row opens a dialog with creator, origin, recipients, start and end. If the current user
 * created the event, an Erase button posts a delete for the event and its associated ids. On
 * success it updates CalendarioFragment through static calls and removes the row from the list the
 * adapter shares.
 */
package com.evnovio.android.free.view.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Evento;
import com.evnovio.android.free.utils.BlendedDateTime;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.view.adapters.CalendarioAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventoCalendarioFragment extends BlendedFragment {

    /**
     * Same list instance the adapter shows, so click positions index straight into it and removals
     * here show after notifyDataSetChanged. Stays null when arguments are missing or the JSON
     * cannot be parsed.
     */
    private List<Evento> eventosList;

    private RelativeLayout emptyStateRl;
    private ProgressBar pdEventos;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_evento, container, false);

        emptyStateRl = rootView.findViewById(R.id.empty_state_calendar_rl);

        ListView eventosLv = rootView.findViewById(R.id.calendario_lv_eventos);

        pdEventos = rootView.findViewById(R.id.pd_eventos);

        // Without arguments the bare view is returned: no adapter, no click listener, and the
        // empty state keeps its layout default.
        if (getArguments()!= null){

            String dateEvents = getArguments().getString("dateEvents");
            String fechaString = getArguments().getString("dateForEvents");
            Date date;
            try{
                // Pattern is day-month-year, so "05-03-2021" becomes 5 March 2021 at local
                // midnight. On ParseException the current date and time are used instead. The date
                // is only handed to the adapter.
                date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(fechaString);
            } catch (ParseException e) {
                //aca no puede venir nulo pero por las dudas que tenga una fecha
                date = new Date();
            }
            // Stays null if dateEvents is not a valid JSON array; then the whole block below is
            // skipped and the list shows nothing.
            JSONArray arrayEventos = null;
            try {
                arrayEventos = new JSONArray(dateEvents);
            } catch (JSONException e) {
                Log.e("BLD",e.getMessage(),e);
            }

            if (arrayEventos != null){

                eventosList = new ArrayList<>();

                // Decided on the raw array length, before any entry is parsed.
                if (arrayEventos.length() == 0){
                    displayEmptyStateEventos();
                }else{
                    hideEmptyStateEventos();
                }

                for (int i = 0; i < arrayEventos.length(); i++){
                    try {
                        // An entry whose Evento constructor throws JSONException is logged and
                        // skipped, so eventosList can end up shorter than arrayEventos.
                        eventosList.add(new Evento((JSONObject) arrayEventos.get(i)));
                    } catch (JSONException e) {
                        Log.e("BLD",e.getMessage(),e);
                    }

                }

                // The adapter shares eventosList itself, which the delete callback relies on when
                // it removes an item and calls notifyDataSetChanged.
                final CalendarioAdapter adapter = new CalendarioAdapter(getActivity(), eventosList, date);

                eventosLv.setAdapter(adapter);

                eventosLv.setOnItemClickListener((parent, view, position, id) -> {
                    final Evento evento = eventosList.get(position);
                    String divisionesAgrupadas = "";
                    // Recipient text is built only when getPersonal is the empty string and a
                    // division exists; otherwise it stays "".
                    if (evento.getPersonal().equals("") && evento.getDivision() != null) {
                        divisionesAgrupadas = evento.getDivisionesAgrupadasLong();
                    }

                    final SpannableString title = new SpannableString(evento.getTitulo());
                    // Flag 0 with range 0..length underlines the whole title.
                    title.setSpan(new UnderlineSpan(), 0, title.length(), 0);

                    // Each label is bold, and the leading newlines lay out the message: "From" on
                    // the next line, with a blank line before "To" and before "Start".
                    SpannableString createdBy = new SpannableString(getString(R.string.created_by) + ": ");
                    createdBy.setSpan(new StyleSpan(Typeface.BOLD), 0, createdBy.length(), 0);
                    SpannableString createdByName;

                    SpannableString from = new SpannableString("\n"+ getString(R.string.From) + ": ");
                    from.setSpan(new StyleSpan(Typeface.BOLD), 0, from.length(), 0);
                    SpannableString fromInstitucion;

                    SpannableString to = new SpannableString("\n\n" + getString(R.string.To) + ": ");
                    to.setSpan(new StyleSpan(Typeface.BOLD), 0, to.length(), 0);
                    SpannableString toLugares;

                    SpannableString inicio = new SpannableString("\n\n"+ getString(R.string.Start) + ": ");
                    inicio.setSpan(new StyleSpan(Typeface.BOLD), 0, inicio.length(), 0);

                    SpannableString fin = new SpannableString("\n"+ getString(R.string.End) + ": ");
                    fin.setSpan(new StyleSpan(Typeface.BOLD), 0, fin.length(), 0);

                    // The dialog needs an Activity context, so nothing is shown if the fragment is
                    // detached.
                    if(this.getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCalendarTheme);

                        String adminName;
                        // When the creator is an institution admin, the institution name is shown
                        // instead of the person's full name.
                        if (InstitucionAdminManager.isAdmin(getBActivity(), evento.getUser())) {
                            adminName = InstitucionAdminManager.getAdminInstitutionName(getBActivity(), evento.getUser());
                        }else{
                            adminName = evento.getUser().getFullName();
                        }
                        createdByName = new SpannableString(adminName);

                        // With no division, both From and To show the personal-event text.
                        if(evento.getDivision() == null){
                            toLugares = new SpannableString(getString(R.string.Personal_event));
                            fromInstitucion = toLugares;
                        }else {
                            fromInstitucion = new SpannableString(evento.getDivision().getCurso().getInstitucion().getNombre());
                            toLugares = new SpannableString(divisionesAgrupadas);
                        }
                            // Message order is created by, from, to, start, end, with both dates
                            // formatted by BlendedDateTime. The OK listener is empty, so the
                            // button only closes the dialog.
                            builder.setPositiveButton(R.string.ok, (dialog, which) -> {})
                                .setMessage(TextUtils.concat(TextUtils.concat(createdBy, createdByName), TextUtils.concat(from, fromInstitucion), TextUtils.concat(to, toLugares),
                                        TextUtils.concat(inicio, new SpannableString(BlendedDateTime.getFechaYHoraLegible(evento.getFecha()))), TextUtils.concat(fin, new SpannableString(BlendedDateTime.getFechaYHoraLegible(evento.getFechaFin())))))
                                .setTitle(title);
                        // Erase is offered only when the current user's id string equals the
                        // creator's id string.
                        if (BlendedApplication.getCurrentUser().getId().equals(evento.getUser().getId())){

                            builder.setNegativeButton(R.string.Erase, (dialog, which) -> {
                                List<Integer> idsEventosAsociados = new ArrayList<Integer>();

                                // The request carries the tapped event first, then its associated
                                // events. For example, id "12" with associated ["13","14"] sends
                                // [12, 13, 14]. A non-numeric id throws NumberFormatException
                                // here, and nothing is sent.
                                idsEventosAsociados.add(Integer.parseInt(evento.getId()));
                                        if (evento.getAsociatedEventsIds() != null){
                                            for(String eventoId : evento.getAsociatedEventsIds()){
                                                idsEventosAsociados.add(Integer.parseInt(eventoId));
                                            }
                                        }

                                pdEventos.setVisibility(View.VISIBLE);
                                // Results are observed on the main thread so the callbacks can
                                // touch views and show toasts. The subscription goes into the
                                // inherited mCompositeDisposable.
                                mCompositeDisposable.add(BlendedApiClient.getClient().postDeleteEventos(Integer.parseInt(BlendedApplication.getCurrentUser().getId()), idsEventosAsociados)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(response -> {
                                            // The response is handled only while the current
                                            // fragment is one of these three names. Otherwise it
                                            // is ignored and the progress bar stays visible.
                                            if ((getBActivity().getCurrentFragment() != null) &&
                                                    (getBActivity().getCurrentFragment().equals("EventoCalendarioFragment") ||
                                                            getBActivity().getCurrentFragment().equals("CalendarioFragment") ||
                                                            getBActivity().getCurrentFragment().equals("MenuFragment"))) {
                                                pdEventos.setVisibility(View.GONE);

                                                try {
                                                    // The body is read as a string and parsed as JSON.
                                                    // Any "error" key counts as a failure, whatever its
                                                    // value.
                                                    JSONObject object = new JSONObject(response.string());
                                                    if (!object.has("error")){
                                                        // Shared calendar state is updated first: events are
                                                        // refreshed, the grouped entry is removed and date
                                                        // highlights are recomputed.
                                                        CalendarioFragment.lazyRefreshEventos();
                                                        CalendarioFragment.borrarEventoAgrupado(evento);
                                                        CalendarioFragment.checkDatesHighLight();

                                                        // Removes the same instance that was taken from the
                                                        // list by position, so the adapter and list
                                                        // positions stay in step.
                                                        eventosList.remove(evento);
                                                        adapter.notifyDataSetChanged();
                                                        Toast.makeText(getActivity(), R.string.event_erased_successfully, Toast.LENGTH_SHORT).show();
                                                    }else
                                                        Toast.makeText(getActivity(), R.string.error_erasing_event, Toast.LENGTH_SHORT).show();
                                                }catch (IOException | JSONException e){
                                                    Log.e("BLD",e.getMessage(),e);
                                                    Toast.makeText(getActivity(), R.string.error_erasing_event, Toast.LENGTH_SHORT).show();
                                                    pdEventos.setVisibility(View.GONE);
                                                }
                                            }
                                        }, throwable -> {
                                            // Network or request errors hide the progress bar and
                                            // show the error toast without the current-fragment
                                            // check used on success.
                                            Toast.makeText(getActivity(), R.string.error_erasing_event, Toast.LENGTH_SHORT).show();
                                            pdEventos.setVisibility(View.GONE);
                                        }));
                            });
                        }
                        AlertDialog alertDialog = builder.create();
                        // The negative button is recoloured in the show listener because the
                        // dialog's buttons are reached through the dialog only once it is shown.
                        alertDialog.setOnShowListener( arg0 -> {
                            Button b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            b.setTextColor(getResources().getColor(R.color.red));
                        });
                        alertDialog.show();
                    }
                });
            }
        }
        return rootView;
    }

    private void displayEmptyStateEventos() {
        emptyStateRl.setVisibility(View.VISIBLE);
    }

    private void hideEmptyStateEventos() {
        emptyStateRl.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides menu group 0 without inflating or adding any items.
        menu.setGroupVisible(0, false);
    }
}
