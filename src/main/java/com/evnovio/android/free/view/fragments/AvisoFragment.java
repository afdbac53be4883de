/*
 * Builds the compose-a-post screen and holds the choices that callers later read through its
 * getters: who the post is published as, which divisions and user types it targets, and whether
 * replies are allowed. onCreateView reads the division ids the user may post in from shared
 * preferences and keeps the matching user divisions. Only when at least one division remains does
 * it wire up the post-as spinner, the photo button and the two picker labels. Each label opens a
 * multi-choice dialog whose row 0 is an "all" row with no data, and the dialog listeners keep the
 * chosen labels and target ids in step. Both dialogs store themselves in the single alertDialog
 * field, so the listeners act on whichever dialog was created last.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Division;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.AlbumUtil;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.yongchun.library.view.ImageSelectorActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AvisoFragment extends BlendedFragment {

    private Uri imageUri;
    String tag = "Aviso Fragment";
    private String post_user_id;
    /**
     * Starts at 0 and is then driven by the enable-response switch: 1 while it is on, 0 while it
     * is off.
     */
    private int post_respuesta;
    private String post_post_as;
    private int post_has_attach;
    /**
     * Holds the institution id when posting as the institution, or "-1" when posting as the user;
     * it stays null until the spinner reports a selection.
     */
    private String post_as;
    /**
     * Ids of the divisions chosen in the divisions dialog. setPost_targets can replace the whole
     * list, and the dialog then edits the new list.
     */
    private List<String> post_targets;

    //Dialogos
    private AlertDialog alertDialog;

    private TextView tvSelectTipoUsuario;
    private TextView tvSelectDivisions;

    /**
     * These flags keep the state of each dialog's "all" row between openings, because every
     * opening rebuilds its checked array from scratch.
     */
    private boolean isAllDivisionsChecked = false;
    private boolean isAllTiposChecked = false;

    /**
     * Divisions the user may post in, in the order of the user's division list; entry i matches
     * row i + 1 of the divisions dialog.
     */
    private final List<Division> divisions = new ArrayList<>();
    /**
     * Ids of the chosen user types, added and removed together with their labels in selectedTipos.
     */
    private final List<String> targetTiposIds = new ArrayList<>();
    /**
     * Rows of the divisions dialog: the institution name at 0 as the "all" row, then one display
     * name per entry of divisions.
     */
    private final List<String> divisionsNames = new ArrayList<>();
    /**
     * Labels currently chosen in each dialog. Reopening a dialog re-checks rows whose text is in
     * these lists, and the picker labels are built from them.
     */
    private final ArrayList<CharSequence> selectedDivisions = new ArrayList<>();
    private final ArrayList<CharSequence> selectedTipos = new ArrayList<>();

    /**
     * post_targets starts empty; Android recreates fragments through this no-argument constructor.
     */
    public AvisoFragment(){
        post_targets = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_make_a_post, container, false);
        final EditText text = rootView.findViewById(R.id.make_a_post_et_text);

        if (getActivity() != null) {
            final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.cache_objects), Context.MODE_PRIVATE);
            SwitchCompat enableResponse = rootView.findViewById(R.id.make_a_post_sw_enable);

            // Only the on/off state is recorded here; nothing is sent until a caller reads
            // getPost_respuesta.
            enableResponse.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    post_respuesta = 1;
                } else {
                    post_respuesta = 0;
                }
            });

            final User user = BlendedApplication.getCurrentUser();
            setPost_user_id(user.getId());
            // Clearing first stops a rebuilt view from adding the same divisions a second time.
            divisions.clear();
            String user_canpost_json = sharedPreferences.getString("user_canpost", "");
            // When "user_canpost" is missing or empty, divisions stays empty and none of the
            // controls below get listeners.
            if (user_canpost_json != null && !user_canpost_json.isEmpty()) {
                // The stored value is taken to be a bracketed list such as "[3, 7]". Dropping the
                // first and last characters leaves "3, 7", which parses to [3, 7]; "[]" gives no
                // ids. Any id that is not an integer makes parseInt throw.
                user_canpost_json = user_canpost_json.substring(1, user_canpost_json.length() - 1);
                String[] divisiones_puede_postear_array = user_canpost_json.split(",");
                // Blank pieces are filtered out, so "[]" or a trailing comma adds no id, and " 3"
                // trims to 3.
                List<Integer> divi_puede_posear_list = Stream.of(Arrays.asList(divisiones_puede_postear_array)).filter(div -> !div.trim().isEmpty()).map(div -> Integer.parseInt(div.trim())).collect(Collectors.toList());
                List<Division> divisions_usuario = Division.aruparDivisiones(BlendedApplication.getUserDivisions());
                //Divisiones del usuario en las que puede publicar
                for (Division division : divisions_usuario) {
                    // Division ids are strings here; parsing them lets "7" match a stored 7. A
                    // non-numeric division id throws NumberFormatException.
                    if (divi_puede_posear_list.contains(Integer.parseInt(division.getId()))) {
                        divisions.add(division);
                    }
                }
            }

            // Every control below is wired only when the user can post in at least one division.
            if(!divisions.isEmpty()) {

                ImageButton photo = rootView.findViewById(R.id.make_a_post_ib_photo);

                List<String> spinnerArray = new ArrayList<>();

                // The institution comes from the first division alone. It supplies the spinner
                // entry, the post_as id and the label of the "all" row.
                final Institucion current_institucion = divisions.get(0).getCurso().getInstitucion();

                // Non-admins get two entries, their own name at 0 and the institution at 1; admins
                // get the institution only.
                if (!InstitucionAdminManager.isAdmin(getBActivity(), BlendedApplication.getCurrentUser())) {
                    spinnerArray.add(user.getFullName());
                }

                spinnerArray.add(current_institucion.getNombre());

                Spinner spinnerSelectPostAs = rootView.findViewById(R.id.make_a_post_spin_post_as);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                spinnerSelectPostAs.setAdapter(adapter);

                spinnerSelectPostAs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The institution is the last entry; "-1" means posting as the user. For
                        // an admin the list holds only the institution, at position 0.
                        if(position == spinnerArray.size() - 1){
                            post_as = current_institucion.getId();
                        }else{
                            post_as = "-1";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        post_as = "-1";
                    }
                });

                tvSelectDivisions = rootView.findViewById(R.id.make_a_post_tv_divisiones);
                divisionsNames.clear();
                // Row 0 shows the institution name and serves as the "all" row; its index has no
                // entry in divisions.
                divisionsNames.add(current_institucion.getNombre());
                for (Division division : divisions) {
                    divisionsNames.add(division.nombreMostrable());
                }

                tvSelectDivisions.setOnClickListener(v -> showDivisionsDialog());

                tvSelectTipoUsuario = rootView.findViewById(R.id.make_a_post_tv_tipo_usuario);
                tvSelectTipoUsuario.setOnClickListener(v -> showTiposUsuarioDialog());

                photo.setOnClickListener(v -> {
                    AlbumUtil.openAlbum(getBActivity());
                });
            }
        }
        return rootView;
    }

    /**
     * Reads the user-type options from a string-array resource whose entries have the form
     * "label:id", so "Teachers:5" gives the row "Teachers" and the id "5"; each entry must contain
     * a colon. Row 0 is the "all" row and its id is never added to targetTiposIds. Check marks are
     * rebuilt on every opening from isAllTiposChecked and selectedTipos. The listener updates both
     * selection lists as rows are clicked, so OK only refreshes the label.
     */
    private void showTiposUsuarioDialog() {

        final String[] tipos_usuario = getBActivity().getResources().getStringArray(R.array.tipos_usuario_array);
        final String[] values = new String[tipos_usuario.length];
        final String[] ids = new String[tipos_usuario.length];

        for (int i = 0; i < tipos_usuario.length; i++) {
            values[i] = tipos_usuario[i].split(":")[0];
            ids[i] = tipos_usuario[i].split(":")[1];
        }

        final boolean[] checkedItems = new boolean[values.length];
        checkedItems[0] = isAllTiposChecked;
        for (int i = 1; i < values.length; i++) {
            if (selectedTipos.contains(values[i])) {
                checkedItems[i] = true;
            } else {
                checkedItems[i] = false;
            }
        }

        final DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = (dialog, which, isChecked) -> {

            // si la posicion clikeada es todos (no tengo valor en el array)
            if (which == 0) {
                // Toggling "all" first empties both lists; when checking, every data row is then
                // added again in row order, and when unchecking, both lists stay empty.
                selectedTipos.clear();
                targetTiposIds.clear();
                isAllTiposChecked = isChecked;
                for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                    alertDialog.getListView().setItemChecked(i, isChecked);
                    checkedItems[i] = isChecked;
                    if (isChecked) {
                        selectedTipos.add(values[i]);
                        targetTiposIds.add(ids[i]);
                    }
                }
            } else if (isChecked) {
                //Para el caso en el que la posicion clikeada no es todos

                int ItemsChecked = 0;
                //inicial el index en 1 para ignorar todos (no tiene datos)
                for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                    // The dialog writes each click into the checkedItems array it was given before
                    // it calls this listener, so this count includes the row just checked.
                    if (checkedItems[i] == true) {
                        ItemsChecked++;
                    }
                }

                //Le resto 1 al count justamente para ignorar todo (No tiene datos)
                if (ItemsChecked == alertDialog.getListView().getCount() - 1) {
                    // With an "all" row plus three data rows, checking the third data row makes
                    // ItemsChecked 3, which equals 4 - 1, so "all" becomes checked too.
                    alertDialog.getListView().setItemChecked(0, true);
                    isAllTiposChecked = isChecked;
                }
                selectedTipos.add(values[which]);
                targetTiposIds.add(ids[which]);
            } else {
                // Unchecking any data row also unchecks "all". remove drops only the first
                // matching label and id.
                alertDialog.getListView().setItemChecked(0, false);
                checkedItems[0] = isChecked;
                isAllTiposChecked = isChecked;
                selectedTipos.remove(values[which]);
                targetTiposIds.remove(ids[which]);
            }
        };

        // The dialog is built only while the fragment has a context.
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            builder.setTitle("Seleccionar quien podrá ver")
                    .setPositiveButton("OK", (dialog, which) -> {
                        // The selection lists were already updated click by click, so OK only
                        // writes them into the label.
                        onChangeSelectedTipos();
                        dialog.dismiss();
                    })
                    .setNegativeButton("CANCELAR", (dialog, which) -> {
                        // Cancel throws away the whole selection, not only the changes made since
                        // the dialog opened, and resets the label.
                        isAllTiposChecked = false;
                        for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                            checkedItems[i] = false;
                        }
                        selectedTipos.clear();
                        targetTiposIds.clear();
                        tvSelectTipoUsuario.setText("Seleccionar quien podrá ver");
                        dialog.dismiss();
                    });
            builder.setMultiChoiceItems(values, checkedItems, multiChoiceClickListener);
            alertDialog = builder.create();
            // The buttons are coloured in the show listener because the dialog's buttons are only
            // available once it is shown.
            alertDialog.setOnShowListener(dialog -> {
                Button btn_positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn_positive.setTextColor(getResources().getColor(R.color.green));
                Button btn_negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btn_negative.setTextColor(getResources().getColor(R.color.red));
            });
            alertDialog.show();
        }
    }

    /**
     * Joins the chosen labels with ", " in the order they were selected, so ["A", "B"] becomes "A,
     * B"; an empty selection shows a prompt instead.
     */
    private void onChangeSelectedTipos() {
        final StringBuilder stringBuilder = new StringBuilder();
        for (final CharSequence Items : selectedTipos) {
            if (!stringBuilder.toString().isEmpty()) {
                stringBuilder.append(", ").append(Items);
            } else {
                stringBuilder.append(Items);
            }
        }
        tvSelectTipoUsuario.setText(stringBuilder.toString());
        if (selectedTipos.size() == 0) {
            tvSelectTipoUsuario.setText("Seleccione quién podrá ver");
        }
    }

    /**
     * Works like the user-type dialog, but its rows come from divisionsNames and its ids from
     * divisions, with row i mapping to divisions.get(i - 1). The row array is copied from
     * divisionsNames each time the dialog opens.
     */
    private void showDivisionsDialog() {

        final boolean[] checkedItems = new boolean[divisionsNames.size()];
        final int divisionsCount = divisionsNames.size();
        final CharSequence[] values = divisionsNames.toArray(new CharSequence[0]);

        checkedItems[0] = isAllDivisionsChecked;
        for (int i = 1; i < divisionsCount; i++) {
            if (selectedDivisions.contains(values[i])) {
                checkedItems[i] = true;
            } else {
                checkedItems[i] = false;
            }
        }

        final DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = (dialog, which, isChecked) -> {

            // si la posicion clikeada es todos (no tengo valor en el array)
            if (which == 0) {
                selectedDivisions.clear();
                post_targets.clear();
                isAllDivisionsChecked = isChecked;
                for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                    alertDialog.getListView().setItemChecked(i, isChecked);
                    checkedItems[i] = isChecked;
                    if (isChecked) {
                        selectedDivisions.add(values[i]);
                        // The offset skips the "all" row, so row 2 adds the id of
                        // divisions.get(1).
                        post_targets.add(divisions.get(i - 1).getId());
                    }
                }
            } else if (isChecked) {
                //Para el caso en el que la posicion clikeada no es todos

                int ItemsChecked = 0;
                //inicial el index en 1 para ignorar todos (no tiene datos)
                for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                    if (checkedItems[i]) {
                        ItemsChecked++;
                    }
                }

                //Le resto 1 al count justamente para ignorar todo (No tiene datos)
                if (ItemsChecked == alertDialog.getListView().getCount() - 1) {
                    alertDialog.getListView().setItemChecked(0, true);
                    isAllDivisionsChecked = isChecked;
                }
                selectedDivisions.add(values[which]);
                post_targets.add(divisions.get(which - 1).getId());
            } else {
                alertDialog.getListView().setItemChecked(0, false);
                checkedItems[0] = isChecked;
                isAllDivisionsChecked = isChecked;
                selectedDivisions.remove(values[which]);
                // Ids are strings, so this removes by value, not by index, and drops the first
                // equal id.
                post_targets.remove(divisions.get(which - 1).getId());
            }
        };

        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            builder.setTitle(R.string.spinner_divisions)
                    .setPositiveButton("OK", (dialog, which) -> {
                        onChangeSelectedDivisions();
                        dialog.dismiss();
                    })
                    .setNegativeButton("CANCELAR", (dialog, which) -> {
                        // Cancel empties post_targets as well, so a caller reading it afterwards
                        // sees no divisions.
                        isAllDivisionsChecked = false;
                        for (int i = 1; i < alertDialog.getListView().getCount(); i++) {
                            checkedItems[i] = false;
                        }
                        selectedDivisions.clear();
                        post_targets.clear();
                        tvSelectDivisions.setText(R.string.spinner_divisions);
                        dialog.dismiss();
                    });
            builder.setMultiChoiceItems(values, checkedItems, multiChoiceClickListener);
            alertDialog = builder.create();

            alertDialog.setOnShowListener(dialog -> {
                Button btn_positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn_positive.setTextColor(getResources().getColor(R.color.green));
                Button btn_negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btn_negative.setTextColor(getResources().getColor(R.color.red));
            });

            alertDialog.show();
        }
    }

    /**
     * Same joining as for user types, e.g. two chosen divisions give "A, B"; with none chosen the
     * label shows a prompt.
     */
    private void onChangeSelectedDivisions() {
        final StringBuilder stringBuilder = new StringBuilder();
        for (final CharSequence Items : selectedDivisions) {
            if (!stringBuilder.toString().isEmpty()) {
                stringBuilder.append(", ").append(Items);
            } else {
                stringBuilder.append(Items);
            }
        }
        tvSelectDivisions.setText(stringBuilder.toString());
        if (selectedDivisions.size() == 0) {
            tvSelectDivisions.setText("Seleccione divisiones");
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * Returns the live list, so a caller sees later dialog edits, and any change the caller makes
     * affects this fragment.
     */
    public List<String> getPost_targets() {
        return post_targets;
    }

    /**
     * Returns the live list, which is kept in step with selectedTipos by the user-type dialog.
     */
    public List<String> getTargetTiposIds() {
        return targetTiposIds;
    }

    public void setPost_targets(List<String> post_targets) {
        this.post_targets = post_targets;
    }

    public String getPost_user_id() {
        return post_user_id;
    }

    /**
     * Called from onCreateView with the current user's id.
     */
    private void setPost_user_id(String post_user_id) {
        this.post_user_id = post_user_id;
    }

    public int getPost_respuesta() {
        return post_respuesta;
    }

    public void setPost_respuesta(int post_respuesta) {
        this.post_respuesta = post_respuesta;
    }

    public String getPost_post_as() {
        return post_post_as;
    }

    public void setPost_post_as(String post_post_as) {
        this.post_post_as = post_post_as;
    }

    public int getPost_has_attach() {
        return post_has_attach;
    }

    public void setPost_has_attach(int post_has_attach) {
        this.post_has_attach = post_has_attach;
    }

    /**
     * Null until the spinner has reported a selection; otherwise the institution id or "-1".
     */
    public String getPost_as() {
        return post_as;
    }

    public void setPost_as(String post_as) {
        this.post_as = post_as;
    }

    /**
     * For request code 1, only the first grant result is checked: if it was granted the image
     * selector is started, otherwise a toast is shown on the current activity. Case 1 falls
     * through into default, which only breaks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageSelectorActivity.start(getBActivity(), 50, 1, true, true, true);
                } else {
                    Toast.makeText(BlendedApplication.get().getCurrentActivity(), "El usuario se nego", Toast.LENGTH_SHORT).show();
                }
            default:
                break;
        }
    }

}
