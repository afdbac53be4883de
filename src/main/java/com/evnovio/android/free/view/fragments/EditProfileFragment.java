/*
 * Shows an editable profile form built from the user JSON in the fragment arguments, then sends
 * the changed fields and an optional new picture to the server. onCreateView splits the chosen
 * keys into two containers through loadKeysAndValues, which records each EditText and its starting
 * text. The save click validates with validProfile, compares each field with its starting text and
 * hands the changes to saveDataOrImage. That method sends the data first and the image afterwards,
 * and two flags decide when the progress dialog closes. The chosen picture arrives through the
 * static loadSelectedImage, and both replies replace the cached user in shared preferences.
 */
package com.evnovio.android.free.view.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.OnSuccessCallback;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.AlbumUtil;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yongchun.library.view.ImageSelectorActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends BlendedFragment
{

    private static final Pattern emailRegex = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Static so that loadSelectedImage can set them without an instance. The file is the pending
     * upload and is null when there is none; the view is the one from the latest onCreateView.
     */
    private static File selectedImageFile;
    private static SimpleDraweeView profilePicture;

    /**
     * Raw user object from the arguments; it supplies both the field keys and their starting
     * values.
     */
    private JSONObject user_jo;
    private User user;
    private SharedPreferences sharedPref;
    /**
     * Maps each key to the EditText built for it, and each key to the text that field held after
     * loading or after the last successful data save. Comparing the two shows which fields
     * changed.
     */
    private final Map<String, EditText> fieldsMap = new HashMap<>();
    private final Map<String, String> fieldsOldMap = new HashMap<>();
    /**
     * Editable keys found in the user JSON, in the order its iterator yields them; this list
     * drives both the form and the save comparison.
     */
    private final ArrayList<String> listKeyAtr = new ArrayList<>();
    private Boolean hasAttach = false;

    /**
     * Each flag is set when its request has finished, whether it succeeded or not; onFinish acts
     * only once both are true.
     */
    private final AtomicBoolean dataLoaded = new AtomicBoolean(false);
    private final AtomicBoolean imageLoaded = new AtomicBoolean(false);

    static public EditProfileFragment newInstance() {

        Bundle args = new Bundle();

        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.edit_profile, container, false);
        LinearLayout content1 = view.findViewById(R.id.content1);
        LinearLayout content2 = view.findViewById(R.id.content2);
        Button save_data = view.findViewById(R.id.save_btn);
        EditProfileFragment.profilePicture = view.findViewById(R.id.edit_photo_profile_ri);
        // Cache where saveData and saveImage store the returned user JSON under "user".
        sharedPref = getBActivity().getSharedPreferences(getString(R.string.cache_objects), Context.MODE_PRIVATE);
        // Clears any picture chosen on an earlier visit so it is not uploaded with this save.
        selectedImageFile = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // The arguments must carry a "profileData" JSON string holding a "user" object,
                // because user_jo is read below without a null check.
                user_jo = new JSONObject(bundle.getString("profileData")).getJSONObject("user");
            } catch (JSONException ex) {
                Log.e("BLD", ex.getMessage(),ex);
            }
        }

        // Load profile picture
        user = new User(user_jo);
        if (user.getProfilePicture() != null) {
            // ProfileData and Image available
            FrescoImageController.displayProfilePicture(user.getProfilePicture().getFileUrl(), profilePicture);
        }
        // Keeps only the five editable keys and skips everything else the user object holds.
        Iterator<String> it = user_jo.keys();

        while(it.hasNext())
        {
            String currentKey = it.next();

            if(currentKey.equals("nombre") || currentKey.equals("apellido") || currentKey.equals("telefono") || currentKey.equals("direccion") || currentKey.equals("email"))
            {
                listKeyAtr.add(currentKey);
            }
        }

        ArrayList<String> list_data = new ArrayList<>();

        // Both "nombre" and "apellido" must be present; otherwise indexOf returns -1 and get
        // throws. These two go in the first container and the remaining keys in the second.
        list_data.add(listKeyAtr.get(listKeyAtr.indexOf("nombre")));
        list_data.add(listKeyAtr.get(listKeyAtr.indexOf("apellido")));

        ArrayList<String> fixed_data = new ArrayList<>(listKeyAtr);
        fixed_data.remove("nombre");
        fixed_data.remove("apellido");

        loadKeysAndValues(list_data, content1);
        loadKeysAndValues(fixed_data, content2);

        // Only fields whose text differs from fieldsOldMap are sent. For example, editing just the
        // phone gives {user_id, telefono}, which has size 2, so a save runs.
        save_data.setOnClickListener(v ->
        {
            if(!validProfile()) return;
            String id = BlendedApplication.getCurrentUser().getId();

            final Map<String, String> data = new HashMap<>();
            String valor;
            data.put("user_id", id);

            for(int i=0; i<listKeyAtr.size(); i++)
            {
                EditText field = fieldsMap.get(listKeyAtr.get(i));
                if (field != null) {
                    valor = field.getText().toString();
                    if(!valor.equals(fieldsOldMap.get(listKeyAtr.get(i))))
                    {
                        data.put(listKeyAtr.get(i), valor);
                    }
                }
            }
            // Nothing changed and no new picture was chosen, so the screen closes without any
            // request.
            if (data.size() == 1 && data.containsKey("user_id") && selectedImageFile == null) {
                getBActivity().onBackPressed();
            } else {
                saveDataOrImage(id, data);
            }

        });
        // The picked image comes back through loadSelectedImage.
        profilePicture.setOnClickListener(v -> AlbumUtil.singlePhotoChooser(getBActivity()));
        return view;
    }

    /**
     * Shows a toast and returns false at the first rule that fails. An empty email is refused only
     * for admins, and a non-empty one must match emailRegex. The name and last name must both be
     * non-empty. A rule is skipped when its field is missing from fieldsMap.
     */
    private boolean validProfile() {
        EditText mail = fieldsMap.get("email");
        if (mail != null) {
            String emailStr = mail.getText().toString();
            if (emailStr.isEmpty() && InstitucionAdminManager.isAdmin(getBActivity(), user)) {
                Toast.makeText(getActivity(), "Ingrese una dirección de email válida.", Toast.LENGTH_LONG).show();
                return false;
            }
            Matcher m = emailRegex.matcher(emailStr);
            if (!emailStr.isEmpty() && !m.matches()) {
                Toast.makeText(getActivity(), "Ingrese una dirección de email válida.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        EditText name = fieldsMap.get("nombre");
        EditText lastname = fieldsMap.get("apellido");
        if (name != null && lastname != null) {
            String nameStr = name.getText().toString();
            String lastnameStr = lastname.getText().toString();
            if (nameStr.isEmpty() || lastnameStr.isEmpty()) {
                Toast.makeText(getActivity(), "Los campos Nombre y Apellido no pueden quedar vacíos.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    private boolean camposValidos() {
        return true;
    }


    /**
     * For each key, inflates a floating-label row and fills it with the key's value from user_jo.
     * It also records the field and its starting text for the save comparison.
     */
    private void loadKeysAndValues(ArrayList<String> listClaves, LinearLayout cont)
    {
        for(int i=0; i<listClaves.size(); i++)
        {
            RelativeLayout rllay = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams lparamm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lparamm.setMargins(0,20,0,0);

            View myview = LayoutInflater.from(getContext()).inflate(R.layout.floating_label_hint, null, false);

            TextInputLayout textInputLayout = myview.findViewById(R.id.input_layout_hint);
            EditText editText = myview.findViewById(R.id.input_value_hint);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            // A missing key yields "" and a JSON null comes back as the text "null"; both are
            // shown as an empty field.
            String valor = user_jo.optString(listClaves.get(i),"");
            if(valor.equals("null"))
            {
                valor = "";
            }

            // Capitalises only the first letter of the key for the hint; for example "telefono"
            // becomes "Telefono".
            textInputLayout.setHint(listClaves.get(i).substring(0,1).toUpperCase() + listClaves.get(i).substring(1));
            editText.setText(valor);
            editText.setId(1);

            rllay.addView(myview, lparamm);
            cont.addView(rllay);

            fieldsMap.put(listClaves.get(i), editText);
            // This baseline is compared with the current text when saving.
            fieldsOldMap.put(listClaves.get(i), valor);
        }

    }

    /**
     * Receives the chosen photo, stores it for saveImage and previews it on the profile view.
     * onCreateView must have run first, because that is where profilePicture is set.
     */
    public static void loadSelectedImage(File imgFile) {
        selectedImageFile = imgFile;
        profilePicture.setImageURI(Uri.fromFile(imgFile));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 1, opens the image selector if the permission was granted; otherwise it
        // shows the refusal message.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageSelectorActivity.start(getBActivity(), 50, ImageSelectorActivity.MODE_MULTIPLE, true, true, true);
                } else {
                    Toast.makeText(BlendedApplication.get().getCurrentActivity(), this.getString(R.string.user_refused), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shows a cancelable progress dialog, then chains the data request and the image request.
     * Cancelling only closes the dialog and goes back.
     */
    private void saveDataOrImage(String id, final Map<String, String> data) {
        final ProgressDialog dialog = new ProgressDialog(getBActivity());
        dialog.setTitle("Guardando");
        if (getContext() != null) {
            dialog.setMessage(getContext().getString(R.string.loading_please_stand_by));
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(di -> {
            di.dismiss();
            if (getBActivity() != null) {
                getBActivity().onBackPressed();
            }
        });
        dialog.show();

        // Reset on each save so flags left over from an earlier save cannot close this dialog
        // early.
        dataLoaded.set(false);
        imageLoaded.set(false);

        // Closes the dialog once both the data and the image requests have finished
        OnSuccessCallback onFinish = () -> {
            // Called when the image request ends, which is after the data request; it acts once
            // both flags are set.
            if (dataLoaded.get() && imageLoaded.get()) {
                dialog.dismiss();
                getBActivity().onBackPressed();
            }
        };

        // Always sent, after the data. When no image is selected, saveImage runs the callback at once.
        OnSuccessCallback sendImage = () -> saveImage(id, () -> {
            imageLoaded.set(true);
            onFinish.execute();
        });

        // More than one entry means at least one field changed beyond "user_id". With no changes
        // the data flag is set at once, so only the image request is waited on. The image is sent
        // once the data reply is in, so the user that its reply caches last holds both changes.
        if (data.size() > 1) {
            saveData(id, data, () -> {
                dataLoaded.set(true);
                sendImage.execute();
            });
        } else {
            dataLoaded.set(true);
            sendImage.execute();
        }

    }

    /**
     * Posts the changed fields with the given id and the current user's id, both parsed as
     * integers. A reply is handled only while "EditProfileFragment" is the current fragment;
     * otherwise nothing runs, including the callback.
     */
    private void saveData(String id, Map<String, String> data, OnSuccessCallback callback) {
        mCompositeDisposable.add(BlendedApiClient.getClient()
                .postDataPerfil(Integer.parseInt(id), Integer.parseInt(BlendedApplication.getCurrentUser().getId()), data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        responseBody -> {
                            if (getBActivity().getCurrentFragment() != null && getBActivity().getCurrentFragment().equals("EditProfileFragment")) {
                                try {
                                    String responseString = responseBody.string();
                                    JSONObject response = new JSONObject(responseString);
                                    if (!(response.has("error"))) {
                                        String userJson = response.getString("user");
                                        // Caches the returned user and resets the baseline to the
                                        // current texts, so a later save sends only edits made
                                        // after this one.
                                        sharedPref.edit().putString("user", userJson).apply();
                                        fieldsOldMap.clear();
                                        for (int i = 0; i < listKeyAtr.size(); i++) {
                                            EditText field = fieldsMap.get(listKeyAtr.get(i));
                                            if (field != null) {
                                                fieldsOldMap.put(listKeyAtr.get(i), field.getText().toString());
                                            }
                                        }
                                        Toast.makeText(getActivity(), "Datos registrados satisfactoriamente", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.error_in_the_connection), Toast.LENGTH_SHORT).show();
                                    }
                                    // The callback runs after a success, an error reply, a parse
                                    // failure or a network error, so the image step follows in
                                    // each of these cases.
                                    if (callback != null) {
                                        callback.execute();
                                    }
                                } catch (IOException | JSONException e) {
                                    Toast.makeText(getActivity(), getString(R.string.error_in_the_connection), Toast.LENGTH_SHORT).show();
                                    Log.e("BLD", e.getMessage(), e);
                                    if (callback != null) {
                                        callback.execute();
                                    }
                                }
                            };
                        },
                        throwable -> {
                            Toast.makeText(getActivity(), getString(R.string.error_in_the_connection), Toast.LENGTH_SHORT).show();
                            Log.e("BLD", throwable.getMessage(), throwable);
                            if (callback != null) {
                                callback.execute();
                            }
                        }
                )
        );
    }

    /**
     * Uploads selectedImageFile as the "image" part, with a true flag; with no file it runs the
     * callback at once. As in saveData, replies are handled only while this fragment is current.
     */
    private void saveImage(String id, OnSuccessCallback callback) {
        if (selectedImageFile != null) {
            mCompositeDisposable.add(BlendedApiClient.getClient()
                    .postDataPerfil(Integer.parseInt(id), Integer.parseInt(BlendedApplication.getCurrentUser().getId()), true, BlendedApiClient.prepareFilePart("image", selectedImageFile))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            responseBody -> {
                                if (getBActivity().getCurrentFragment() != null && getBActivity().getCurrentFragment().equals("EditProfileFragment")) {
                                    try {
                                        String responseString = responseBody.string();
                                        JSONObject response = new JSONObject(responseString);
                                        if ((!(response.has("error")))) {
                                            String userJson = response.getString("user");
                                            sharedPref.edit().putString("user", userJson).apply();
                                            Toast.makeText(getActivity(), "Foto de perfil registrada", Toast.LENGTH_SHORT).show();
                                            // Cleared after a successful upload so a later save
                                            // does not send the same picture again.
                                            selectedImageFile = null;
                                        } else {
                                            Toast.makeText(getActivity(), "La Foto no ha podido ser actualizada", Toast.LENGTH_SHORT).show();
                                        }
                                        if (callback != null) {
                                            callback.execute();
                                        }
                                    } catch (JSONException | IOException e) {
                                        Toast.makeText(getActivity(), getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                                        Log.e("BLD", e.getMessage(), e);
                                        if (callback != null) {
                                            callback.execute();
                                        }
                                    }
                                }
                            },
                            throwable -> {
                                Toast.makeText(getActivity(), getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                                Log.e("BLD", throwable.getMessage());
                                if (callback != null) {
                                    callback.execute();
                                }
                            }
                    ));
        } else if (callback != null) {
            callback.execute();
        }
    }

}
