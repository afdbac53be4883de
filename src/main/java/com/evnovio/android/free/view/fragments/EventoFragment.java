/*
 * Runs the event-creation form inside the post-composing activity. The form has start and end date
 * fields backed by date-time pickers, a switch between a private and a public event, and, for
 * public events, two multi-choice dialogs that pick target divisions and viewer types.
 * onCreateView reads the current user and the cached list of divisions where events may be posted;
 * only a non-empty list reveals the switch. The dialogs write their choices into shared lists
 * (labels, division ids in post_targets, type ids in targetTiposIds) that the getters expose. Each
 * mode change stores a mode number in the host activity's fIndex.
 */
package com.evnovio.android.free.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Division;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.view.activities.MakeAPostActivity;
import com.evnovio.android.free.view.widgets.MultiSelectSpinner;
import com.evnovio.android.free.view.widgets.MultiSpinner;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventoFragment extends BlendedFragment implements MultiSpinner.MultiSpinnerListener {

    String tag = "Evento Fragment";
    MultiSelectSpinner spin;

    private AlertDialog alertDialog;
    private boolean isAllDivisionsChecked = false, isAllTiposChecked = false;

    /**
     * Division ids parsed from the cached preference. The field stays null until onCreateView
     * finds a non-empty stored list, and the divisions dialog keeps only divisions whose id is in
     * it.
     */
    private List<Integer> canpostEvent;
    private EditText etFechaInicio;
    private EditText etFechaFin;

    private SwitchCompat eventTypeSw;
    private TextView eventTypeTv;

    /**
     * The start picker reports through this listener, which writes the chosen moment into its
     * field using formatDate's pattern, replacing the text set in onCreateView; listenerFin does
     * the same for the end field.
     */
    private final SlideDateTimeListener listenerInicio = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            etFechaInicio.setText(formatDate(date));
        }
    };

    private final SlideDateTimeListener listenerFin = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            etFechaFin.setText(formatDate(date));
        }
    };

    private RelativeLayout postAsRl;
    private RelativeLayout divisionsSelectorRl;
    private TextView tvSelectDivisions;
    private TextView tvSelectTipoUsuario;
    /**
     * Labels shown in the divisions dialog, rebuilt on every opening. Index 0 is the select-all
     * row, and index i+1 matches divisions.get(i).
     */
    private final List<String> divisionsNames = new ArrayList<>();
    /**
     * Labels of the checked rows, kept across openings so that a reopened dialog can restore its
     * ticks by label match; selectedTipos plays the same role for the types dialog.
     */
    private final ArrayList<CharSequence> selectedDivisions = new ArrayList<>();
    private final ArrayList<CharSequence> selectedTipos = new ArrayList<>();
    /**
     * Ids of the checked viewer types, parallel to selectedTipos and filled from the part after
     * ':' in each resource entry.
     */
    private final List<String> targetTiposIds = new ArrayList<>();
    private String post_as;


    private String post_user_id;
    /**
     * Ids of the target divisions, written both by the divisions dialog and by onItemsSelected,
     * and handed out as the live list by getPost_targets.
     */
    private List<String> post_targets = new ArrayList<>();
    private final List<Division> divisions = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_make_an_event, container, false);
        Spinner spin_post_as = rootView.findViewById(R.id.make_a_post_spin_post_as);
        postAsRl = rootView.findViewById(R.id.post_as_rl);
        divisionsSelectorRl = rootView.findViewById(R.id.divisions_selector_rl);
        tvSelectDivisions = rootView.findViewById(R.id.make_a_post_tv_divisiones);
        tvSelectTipoUsuario = rootView.findViewById(R.id.make_a_post_tv_tipo_usuario);
        eventTypeSw = rootView.findViewById(R.id.event_type_sw);
        eventTypeTv = rootView.findViewById(R.id.event_type_tv);

        Activity mainActivity = getActivity();
        // Without an activity or arguments, only the views are looked up; the date fields, pickers
        // and switch stay unwired.
        if(mainActivity != null && getArguments() != null) {
            SharedPreferences prefs = mainActivity.getSharedPreferences(getString(R.string.cache_objects), Context.MODE_PRIVATE);
            Bundle b = getArguments();

            User current_user = BlendedApplication.getCurrentUser();
            // The only poster offered is the current user, so the post-as spinner holds a single
            // full name.
            setPost_user_id(current_user.getId());
            List<String> post_as_names = new ArrayList<>();
            post_as_names.add(current_user.getFullName());
            ArrayAdapter<String> post_as_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, post_as_names);
            post_as_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spin_post_as.setAdapter(post_as_adapter);

            // The preference holds a bracketed, comma-separated list. For example, "[3, 7]" loses
            // its first and last character to give "3, 7", which splits and trims to 3 and 7. A
            // stored "[]" leaves an empty string, so the switch stays hidden and canpostEvent
            // stays null.
            String canpost_event = prefs.getString("user_canpost_event", "");
            if(canpost_event != null) {
                final int len = canpost_event.length();
                if(len > 0) {
                    String list = canpost_event.substring(1, len - 1);
                    if (!list.isEmpty()) {
                        List<String> whereCanPostEvent = Arrays.asList(list.split(","));
                        canpostEvent = Stream.of(whereCanPostEvent)
                                .map(x -> Integer.parseInt(x.trim()))
                                .collect(Collectors.toList());

                        enablePublicEvent();
                    }
                }
            }

            // The argument picks the starting mode; the switch set up above can flip it later.
            boolean eventoPublico = b.getBoolean("eventoPublico", false);

            if (eventoPublico) {
                configurePublicEvent();
            } else {
                configurePersonalEvent();
            }

            // The optional date argument uses dashed day-month-year and carries no time, so a
            // parsed value shows as 00:00. A missing or unparsable value falls back to the current
            // moment, and the parse error is logged.
            String selectedDate = b.getString("selectedDate", "");

            Date initialDate;
            if (selectedDate.isEmpty()) {
                initialDate = new Date();
            } else {
                SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                try {
                    initialDate = fmt.parse(selectedDate);
                } catch (ParseException e) {
                    Log.e("BLD", e.getMessage(), e);
                    initialDate = new Date();
                }
            }

            // Both pickers open at the same initial moment with a 24-hour clock; each is built
            // once here and reused by the focus listeners below.
            SlideDateTimePicker pickerInic = new SlideDateTimePicker.Builder(getActivity()
                    .getSupportFragmentManager())
                    .setListener(listenerInicio)
                    .setInitialDate(initialDate)
                    .setIs24HourTime(true)
                    .build();

            SlideDateTimePicker pickerFin = new SlideDateTimePicker.Builder(getActivity()
                    .getSupportFragmentManager())
                    .setListener(listenerFin)
                    .setInitialDate(initialDate)
                    .setIs24HourTime(true)
                    .build();

            // Both fields start with the same text, so an untouched form has equal start and end.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            String initialDateString = sdf.format(initialDate);
            etFechaInicio = rootView.findViewById(R.id.evento_et_fechainicio);
            etFechaInicio.setText(initialDateString);
            // Focus acts as a tap: gaining it opens the picker, and clearing it lets the next tap
            // gain focus again and reopen the picker.
            etFechaInicio.setOnFocusChangeListener((arg0, gainFocus) -> {
                if (gainFocus) {
                    pickerInic.show();
                }
                etFechaInicio.clearFocus();
            });
            etFechaFin = rootView.findViewById(R.id.evento_et_fechafin);
            etFechaFin.setText(initialDateString);
            // The end field follows the same pattern: gaining focus opens the end picker and then
            // drops focus, so a later tap reopens it.
            etFechaFin.setOnFocusChangeListener((arg0, gainFocus) -> {
                if (gainFocus) {
                    pickerFin.show();
                    etFechaFin.clearFocus();
                }

            });

        }

        return rootView;
    }


    /**
     * Shows the switch and makes every toggle flip the mode. The choice goes by the label text
     * rather than the switch state: while the label reads the private text the form turns public,
     * and otherwise it turns private.
     */
    private void enablePublicEvent(){
        eventTypeSw.setVisibility(View.VISIBLE);
        eventTypeSw.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(eventTypeTv.getText().equals("Evento Privado")) {
                configurePublicEvent();
            } else {
                configurePersonalEvent();
            }
        });
    }

    /**
     * Public mode shows the post-as and divisions rows, makes both selector labels open their
     * dialogs, and sets fIndex to 1. The host is cast to MakeAPostActivity, so the fragment must
     * be hosted there.
     */
    private void configurePublicEvent(){
        eventTypeTv.setText("Evento Público");
        tvSelectDivisions.setClickable(true);
        tvSelectTipoUsuario.setClickable(true);
        postAsRl.setVisibility(View.VISIBLE);
        divisionsSelectorRl.setVisibility(View.VISIBLE);
        tvSelectDivisions.setOnClickListener(v -> showDivisionsDialog());
        tvSelectTipoUsuario.setOnClickListener(v -> showTiposUsuarioDialog());
        ((MakeAPostActivity) getBActivity()).fIndex = 1;
    }

    /**
     * Private mode hides both selector rows, makes the labels unclickable and sets fIndex on the
     * host to 2.
     */
    private void configurePersonalEvent(){
        eventTypeTv.setText("Evento Privado");
        tvSelectDivisions.setClickable(false);
        tvSelectTipoUsuario.setClickable(false);
        postAsRl.setVisibility(View.GONE);
        divisionsSelectorRl.setVisibility(View.GONE);
        ((MakeAPostActivity) getBActivity()).fIndex = 2;
    }

    /**
     * Rebuilds the allowed divisions on each opening: the user's divisions, as returned by
     * Division.aruparDivisiones, are kept only when their numeric id is in canpostEvent. Row 0
     * carries the institution name of the first kept division and serves as the select-all row.
     * The remaining rows list the divisions, so row r maps to divisions.get(r - 1).
     */
    private void showDivisionsDialog(){

        List<Division> user_divisions = Division.aruparDivisiones(BlendedApplication.getUserDivisions());
        divisions.clear();
        for(Division ud : user_divisions) {
            int divisionId = Integer.parseInt(ud.getId());
            if(canpostEvent.contains(divisionId)) {
                divisions.add(ud);
            }
        }

        divisionsNames.clear();
        if(divisions.size() > 0) {
            divisionsNames.add(divisions.get(0).getCurso().getInstitucion().getNombre());
        }
        for (Division div : divisions) {
            divisionsNames.add(div.nombreMostrable());
        }

        // Restores ticks from saved state: row 0 from isAllDivisionsChecked, and every other row
        // by looking up its label in selectedDivisions.
        int listLength = divisionsNames.size();
        boolean[] divisionsSelected = new boolean[listLength];
        final CharSequence[] items = divisionsNames.toArray(new CharSequence[divisionsNames.size()]);

        //first position in divisionSelected is the 'All Select ' button; with no allowed division
        //there is no row at all
        if (listLength > 0) {
            divisionsSelected[0] = isAllDivisionsChecked;
        }

        if (listLength > 1) {
            for (int i = 1; i < listLength; i++) {
                divisionsSelected[i] = selectedDivisions.contains(items[i]);
            }
        }

        // The listener reads the alertDialog field at click time, so it acts on whichever dialog
        // was built last; both dialogs share this field.
        DialogInterface.OnMultiChoiceClickListener selectedListener = (dialog, which, isChecked) -> {
            // Select-all row: both lists are emptied first, then every division row takes the new
            // state. When ticking, every label and id is added again, so no duplicates build up.
            if (which == 0) {
                selectedDivisions.clear();
                post_targets.clear();
                isAllDivisionsChecked = isChecked;
                for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                    alertDialog.getListView().setItemChecked(i, isChecked);
                    divisionsSelected[i] = isChecked;
                    if (isChecked) {
                        selectedDivisions.add(items[i]);
                        post_targets.add(divisions.get(i-1).getId());
                    }
                }
            } else if (isChecked) {
                // Counts the ticked division rows. Once they equal the number of division rows
                // (three of three in a four-row list), the select-all row is ticked as well.
                int c = 0;
                for(int i = 1; i < alertDialog.getListView().getCount(); i++){
                    if(divisionsSelected[i]) {
                        c++;
                    }
                }
                if((c) == alertDialog.getListView().getCount() - 1){
                    alertDialog.getListView().setItemChecked(0, true);
                    isAllDivisionsChecked = isChecked;
                }
                // Row offsets in practice: ticking row 2 adds that row's label and the id of
                // divisions.get(1).
                selectedDivisions.add(items[which]);
                post_targets.add(divisions.get(which-1).getId());
            } else {
                // Unticking any single division also unticks the select-all row and clears its
                // saved flag, then drops that label and id.
                alertDialog.getListView().setItemChecked(0, false);
                divisionsSelected[0] = isChecked;
                isAllDivisionsChecked = isChecked;
                selectedDivisions.remove(items[which]);
                post_targets.remove(divisions.get(which-1).getId());
            }
        };
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            builder.setTitle("Seleccionar divisiones")
                    .setPositiveButton("OK", (dialog, which) -> {
                        onChangeSelectedDivisions();
                        dialog.dismiss();
                    })
                    .setNegativeButton("CANCELAR", (dialog, which) -> {
                        // Cancel throws away every choice, including those from earlier openings,
                        // and resets the label to its placeholder resource.
                        isAllDivisionsChecked = false;
                        for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                            divisionsSelected[i] = false;
                        }
                        selectedDivisions.clear();
                        post_targets.clear();
                        tvSelectDivisions.setText(R.string.spinner_divisions);
                        dialog.dismiss();
                    });
            // The checked-state array is handed to the dialog together with the items, so the
            // dialog opens with the restored ticks.
            builder.setMultiChoiceItems(items, divisionsSelected, selectedListener);
            alertDialog = builder.create();
            // Button colours are applied once the dialog is shown, when its buttons exist.
            alertDialog.setOnShowListener(dialog -> {
                Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(getResources().getColor(R.color.green));
                Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextColor(getResources().getColor(R.color.red));
            });
            alertDialog.show();
        }
    }

    /**
     * Uses the same select-all scheme as the divisions dialog. Items come from a string array
     * resource whose entries hold a label and an id separated by ':'. Row 0 is the select-all
     * entry, and the label at row i pairs with the id at the same index.
     */
    private void showTiposUsuarioDialog(){
        String[] tiposUsuariosSplit = getBActivity().getResources().getStringArray(R.array.tipos_usuario_array);
        String[] tiposUsuarios = new String[tiposUsuariosSplit.length];
        String[] tiposIds = new String[tiposUsuariosSplit.length];

        // Each entry is split on ':' into a display label (first part) and an id (second part).
        for(int i = 0; i < tiposUsuariosSplit.length; i++){
            tiposUsuarios[i] = tiposUsuariosSplit[i].split(":")[0];
            tiposIds[i] = tiposUsuariosSplit[i].split(":")[1];
        }

        // Restores previous ticks: row 0 from isAllTiposChecked, and every other row by label
        // lookup in selectedTipos.
        boolean[] tiposSelected = new boolean[tiposUsuarios.length];
        tiposSelected[0] = isAllTiposChecked;

        for (int i = 1; i < tiposUsuarios.length; i++) {
            tiposSelected[i] = selectedTipos.contains(tiposUsuarios[i]);
        }

        DialogInterface.OnMultiChoiceClickListener selectedListener = (dialog, which, isChecked) -> {
            if (which == 0) {
                selectedTipos.clear();
                targetTiposIds.clear();
                //the first item selects or clears all user types
                isAllTiposChecked = isChecked;
                for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                    alertDialog.getListView().setItemChecked(i, isChecked);
                    tiposSelected[i] = isChecked;
                    if (isChecked) {
                        selectedTipos.add(tiposUsuarios[i]);
                        targetTiposIds.add(tiposIds[i]);
                    }
                }
            } else if (isChecked) {
                int c = 0;
                for(int i = 1; i < alertDialog.getListView().getCount(); i++){
                    if(tiposSelected[i]) {
                        c++;
                    }
                }
                if(c == alertDialog.getListView().getCount() - 1){
                    alertDialog.getListView().setItemChecked(0, true);
                    isAllTiposChecked = isChecked;
                }
                selectedTipos.add(tiposUsuarios[which]);
                targetTiposIds.add(tiposIds[which]);
            } else {
                // Unticking one type also unticks select-all, then removes that label and the
                // first equal id from targetTiposIds.
                alertDialog.getListView().setItemChecked(0, false);
                tiposSelected[0] = isChecked;
                isAllTiposChecked = isChecked;

                selectedTipos.remove(tiposUsuarios[which]);
                targetTiposIds.remove(tiposIds[which]);
            }
        };

        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Seleccionar quien podrá ver")
                    .setPositiveButton("OK", (dialog, which) -> {
                        onChangeSelectedTipos();
                        dialog.dismiss();
                    })
                    .setNegativeButton("CANCELAR", (dialog, which) -> {
                        // Cancel clears every saved type choice and resets the label text.
                        isAllTiposChecked = false;
                        for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                            tiposSelected[i] = false;
                        }
                        selectedTipos.clear();
                        targetTiposIds.clear();
                        tvSelectTipoUsuario.setText("Seleccionar quien podrá ver");
                        dialog.dismiss();
                    });
            builder.setMultiChoiceItems(tiposUsuarios, tiposSelected, selectedListener);
            alertDialog = builder.create();
            alertDialog.setOnShowListener(dialog -> {
                Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(getResources().getColor(R.color.green));
                Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextColor(getResources().getColor(R.color.red));
            });
            alertDialog.show();
        }
    }

    /**
     * Joins the chosen labels with ", " into the selector label, so labels A and B give "A, B".
     * With nothing chosen, a placeholder text is shown instead.
     */
    private void onChangeSelectedDivisions(){
        StringBuilder stringBuilder = new StringBuilder();
        for (CharSequence div : selectedDivisions) {
            if(!stringBuilder.toString().isEmpty()) {
                stringBuilder.append(", ");
                stringBuilder.append(div);
            } else {
                stringBuilder.append(div);
            }
        }
        tvSelectDivisions.setText(stringBuilder.toString());

        if(selectedDivisions.size() == 0){
            tvSelectDivisions.setText("Seleccione divisiones");
        }
    }

    /**
     * Joins the chosen type labels the same way, with its own placeholder when none are chosen.
     */
    private void onChangeSelectedTipos(){
        StringBuilder stringBuilder = new StringBuilder();
        for (CharSequence div : selectedTipos) {
            if(!stringBuilder.toString().isEmpty()) {
                stringBuilder.append(", ");
                stringBuilder.append(div);
            } else {
                stringBuilder.append(div);
            }
        }
        tvSelectTipoUsuario.setText(stringBuilder.toString());

        if(selectedTipos.size() == 0){
            tvSelectTipoUsuario.setText("Seleccione quien podrá ver");
        }
    }

    /**
     * Formats with two-digit day and month, a four-digit year, and 24-hour hours and minutes,
     * matching the fields' initial text; a new formatter is built on each call.
     */
    private String formatDate(Date date){
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * MultiSpinner callback: replaces post_targets with a new list of the ids whose flag is set.
     * Flag index i maps to divisions.get(i), with no select-all offset.
     */
    @Override
    public void onItemsSelected(boolean[] selected) {
        post_targets = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                post_targets.add(divisions.get(i).getId());
            }
        }
    }

    private void setPost_user_id(String post_user_id) {
        this.post_user_id = post_user_id;
    }

    public String getPost_user_id() {
        return this.post_user_id;
    }

    /**
     * Returns the live list, so later dialog changes show through to a caller holding it.
     */
    public List<String> getPost_targets() {
        return this.post_targets;
    }

    public List<String> getTargetTiposIds(){
        return this.targetTiposIds;
    }

    /**
     * Replaces the list reference; the dialogs then add to and remove from the list passed in.
     */
    public void setPost_targets(List<String> post_targets) {
        this.post_targets = post_targets;
    }

    public String getPost_as() {
        return this.post_as;
    }

    public void setPost_as(String post_as) {
        this.post_as = post_as;
    }
}
