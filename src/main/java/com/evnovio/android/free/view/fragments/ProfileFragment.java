/*
 * Shows a profile screen for either an institution or a user, chosen by the type and id given to
 * newInstance. onCreateView wires the banner views and then takes one of two paths. It either
 * fetches the institution record and adds address, phone and admin email rows, or it calls
 * mostrarCamposDeUsuario, which fetches the view-profile response and draws the public fields and,
 * when allowed, the private fields, custom fields and the children and parents menu list. Each
 * network call is an RxJava Single observed on the main thread and kept in mCompositeDisposable,
 * which onBackPressed clears. The items list is shared by MenuItemAdapter and the list builders,
 * and the ListView is resized after every layout so that its height covers all rows.
 */
package com.evnovio.android.free.view.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.view.GlideApp;
import com.evnovio.android.free.view.activities.ProfileActivity;
import com.evnovio.android.free.view.activities.SliderActivity;
import com.evnovio.android.free.view.adapters.MenuItemAdapter;
import com.evnovio.android.free.view.widgets.MenuItem;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitHelper;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The switch on the type field picks the flow: 0 loads an institution, and 3, 4 and 9 load a user
 * profile. Any other value only sets up the buttons and an empty menu list.
 */
public class ProfileFragment extends BlendedFragment  {

    private MenuItemAdapter adapter;
    private ListView lv_menu_items;
    /**
     * Shared with the adapter built in onCreateView. listHijosItems appends its section before
     * listPadresItems does, so children always come before parents.
     */
    private final List<MenuItem> items = new ArrayList<>();
    private ImageView profilePicture;
    private TextView tvUserName;
    private TextView tvUserRole;
    private ImageView banner;
    private ImageButton sendMsgBtn;

    private RelativeLayout rlCustomInfo;
    private LinearLayout llCustomInfo;
    private RelativeLayout rlPrivateInfo;
    private LinearLayout llPrivateInfo;
    private ImageButton editProfileBtn;

    /**
     * Menu and profile type code passed to newInstance; the menu click handler reuses the same
     * codes for child (3) and parent (9) rows.
     */
    private int type;
    /**
     * Id of the profile being shown. Every request parses it with Integer.parseInt, so it must
     * hold a decimal integer whenever a request is made.
     */
    private String item_id;
    /**
     * Filled only by the mostrarCamposDeUsuario callback. mostrarCamposPublicos,
     * mostrarCamposPrivadosSiPuede and mostrarCamposCustomSiTiene read it, so they must run after
     * it is set. The institution path uses a local User and leaves this field unset.
     */
    private User user;

    /**
     * Stores type and id straight on the new instance's fields before it is attached, so
     * onCreateView can read them on first creation.
     */
    public static ProfileFragment newInstance(int type, String id) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setType(type);
        fragment.setItem_id(id);
        return fragment;
    }

    /**** Method for Setting the Height of the ListView dynamically. ****/
    private static void setListViewHeightBasedOnChildren(ListView listView) {
        // Sums the padding, then each row's measured height plus a fixed 22, then the dividers
        // between rows. Example: 3 rows of 100 px, top and bottom padding of 10 and a 2 px divider
        // give 20 + 3 × 122 + 2 × 2 = 390. With zero rows the divider term is −1 × divider height.
        // Returns early when no adapter is set.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing a null convertView inflates a fresh row each time, so no recycled view's
            // size carries over between positions.
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Width is capped at the list's current width. A height spec of 0 is the UNSPECIFIED
            // mode, so each row reports its full natural height.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(),View.MeasureSpec.AT_MOST), 0);
            totalHeight += listItem.getMeasuredHeight()+22;
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

    }//setListViewHeightBasedOnChildren

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching; the framework adds the returned view to the container.
        View view =  inflater.inflate(R.layout.fragment_profile, container, false);
        setToolbar();
        User loggedUser = BlendedApplication.getCurrentUser();
        lv_menu_items = view.findViewById(R.id.menu_lv_items);
        // onCreateView can run again on the same instance when it returns from the back stack.
        // Clearing first stops the header and rows from being appended twice.
        items.clear();
        adapter = new MenuItemAdapter(getActivity(), items);

        View infoBanner = view.findViewById(R.id.menu_banner);
        tvUserName = infoBanner.findViewById(R.id.menu_tv_user_name);
        profilePicture = infoBanner.findViewById(R.id.menu_iv_profile);
        tvUserRole = infoBanner.findViewById(R.id.menu_tv_user_role);
        banner = infoBanner.findViewById(R.id.menu_iv_banner);
        sendMsgBtn =  infoBanner.findViewById(R.id.send_message_ib);
        editProfileBtn = infoBanner.findViewById(R.id.edit_profile_ib);
        sendMsgBtn.setEnabled(true);
        // Hides the message button when the shown id is the logged user's own id, or when it
        // matches one of the user's institutions.
        if ((((getItem_id() != null) && (loggedUser != null) && (loggedUser.getId() != null)
                && getItem_id().equals(loggedUser.getId())) || isInstitution())){
            sendMsgBtn.setVisibility(View.GONE);
        }

        rlPrivateInfo = infoBanner.findViewById(R.id.personal_info_rl);
        llPrivateInfo = infoBanner.findViewById(R.id.menu_ll_banner_private_info);

        rlCustomInfo = infoBanner.findViewById(R.id.aditional_info_rl);
        llCustomInfo = infoBanner.findViewById(R.id.menu_ll_banner_custom_info);
        switch(getType()){
            // institution profile
            case 0:
                // Cancelling the dialog with back also triggers the activity's back handling, so
                // the user leaves the screen instead of seeing an empty profile.
                final ProgressDialog dialog = new ProgressDialog(getBActivity());
                dialog.setTitle(getString(R.string.loading_profile));
                if(getActivity() != null) {
                    dialog.setMessage(getActivity().getString(R.string.loading_please_stand_by));
                }
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(dialogInterface -> {
                    dialogInterface.dismiss();
                    getBActivity().onBackPressed();
                });

                dialog.show();
                if(getItem_id() != null){
                    Single<ResponseBody> institucionRequest = BlendedApiClient.getClient().getInstitucion(Integer.parseInt(getItem_id()));
                    mCompositeDisposable.add(institucionRequest
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(responseBody -> {
                                // The result may arrive after another fragment has taken over.
                                // Views are filled only while the activity reports
                                // "ProfileFragment" as current; otherwise the dialog is just
                                // closed.
                                if(getBActivity().getCurrentFragment() != null &&
                                        getBActivity().getCurrentFragment().equals("ProfileFragment")) {
                                    try {
                                        // Dismissed before parsing, so a JSON or IO failure below
                                        // still closes the dialog.
                                        dialog.dismiss();
                                        String resp = responseBody.string();
                                        JSONObject responseAsJsonObject = new JSONObject(resp);
                                        // The response must have both an "admin" and an
                                        // "institucion" object. A missing key throws
                                        // JSONException, and the catch below only logs it.
                                        User user = new User(responseAsJsonObject.getJSONObject("admin"));
                                        Institucion institucion =
                                                new Institucion(responseAsJsonObject.getJSONObject("institucion"));
                                        tvUserRole.setText(getString(R.string.institution));

                                        if(user.getProfilePicture() != null) {
                                            // The admin's profile picture fills both the banner
                                            // and the round avatar. When there is no picture, both
                                            // keep their layout defaults.
                                            GlideApp.with(this)
                                                    .load(user.getProfilePicture().getFileUrl())
                                                    .into(banner);

                                            GlideApp.with(this)
                                                    .load(user.getProfilePicture().getFileUrl())
                                                    .into(profilePicture);
                                        }
                                        tvUserName.setText(institucion.getNombre());

                                        // Each row below is a TextView built with the activity as
                                        // context, so nothing is added once the fragment is
                                        // detached.
                                        if(getActivity() != null){
                                            rlPrivateInfo.setVisibility(View.VISIBLE);
                                            // Only non-empty values get a row. With none of
                                            // address, phone or email, the section is shown empty.
                                            if(institucion.getDireccion() != null && !institucion.getDireccion().isEmpty()) {
                                                TextView direccionField = new TextView(getActivity());
                                                direccionField.setText(getString(R.string.address) + ": " + institucion.getDireccion());
                                                direccionField.setMovementMethod(LinkMovementMethod.getInstance());
                                                direccionField.setGravity(Gravity.CENTER);
                                                llPrivateInfo.addView(direccionField);

                                            }
                                            if(institucion.getTelefono() != null && !institucion.getTelefono().isEmpty()) {
                                                TextView phoneField = new TextView(getActivity());
                                                phoneField.setText(getString(R.string.telephone) + ": " + institucion.getTelefono());
                                                phoneField.setMovementMethod(LinkMovementMethod.getInstance());
                                                phoneField.setGravity(Gravity.CENTER);
                                                llPrivateInfo.addView(phoneField);

                                            }
                                            if(user.getEmail() != null && !user.getEmail().isEmpty()) {
                                                TextView mailField = new TextView(getActivity());

                                                // The email label keeps normal style and the address
                                                // part is coloured blue. A tap goes through
                                                // EmailOnClikListener to open a mail chooser for
                                                // that address.
                                                SpannableString leftString= new SpannableString(getResources().getString(R.string.email));
                                                leftString.setSpan(new StyleSpan(Typeface.NORMAL), 0, leftString.length(), 0);

                                                SpannableString rightString= new SpannableString(user.getEmail());
                                                rightString.setSpan(new ForegroundColorSpan(Color.BLUE), 0, user.getEmail().length(), 0);

                                                mailField.setText(TextUtils.concat(leftString," ", rightString));
                                                mailField.setMovementMethod(LinkMovementMethod.getInstance());
                                                mailField.setOnClickListener(new EmailOnClikListener(user.getEmail()));
                                                mailField.setGravity(Gravity.CENTER);
                                                llPrivateInfo.addView(mailField);

                                            }
                                        }

                                    } catch (JSONException | IOException e) {
                                        Log.e("BLD",e.getMessage(),e);

                                    }

                                } else {
                                    dialog.dismiss();
                                }
                            }, error -> {
                                dialog.dismiss();
                                Toast.makeText(getActivity(),R.string.error_in_the_connection,Toast.LENGTH_LONG).show();
                                Log.e("BLD",error.getMessage(),error);
                            }));
                }
                break;

            // Child, parent and type 4 profiles all load the same way; only the menu handling
            // differs.
            case 3:
            case 9:
            case 4:
                mostrarCamposDeUsuario();
                break;
        }

        // Shows the edit button only when the logged user is not an institution admin and is
        // viewing their own profile or one with no id.
        if(!InstitucionAdminManager.isAdmin(getBActivity(),loggedUser) &&
                (getItem_id() == null ||
                        getItem_id().equals(BlendedApplication.getCurrentUser().getId()))) {
            editProfileBtn.setVisibility(View.VISIBLE);
        } else {
            editProfileBtn.setVisibility(View.GONE);
        }

        // AutofitHelper shrinks the text size to fit the width, and single-line mode keeps long
        // names from wrapping.
        AutofitHelper.create(tvUserName);
        tvUserName.setSingleLine(true);

        lv_menu_items.setAdapter(adapter);
        // Parent and child rows open a new ProfileFragment for that row's id, and type 11 opens
        // the child registration flow. Section headers (10) and other types fall through and do
        // nothing.
        lv_menu_items.setOnItemClickListener((parent, view1, position, id) -> {
            MenuItem menuItem = (MenuItem) parent.getItemAtPosition(position);
            if (menuItem == null) return;
            ProfileFragment profileFragment = null;

            switch (menuItem.getType()) {
                // parent
                case 9:
                    profileFragment = newInstance(9, menuItem.getId());
                    break;
                // child
                case 3:
                    profileFragment = newInstance(3, menuItem.getId());
                    break;
                // register child
                case 11:
                    cargarFragmentRegistrar();
                    break;
            }
            if (profileFragment != null) {
                replaceFragment(R.id.frame_profile, profileFragment, "ProfileFragment", true);
            }
        });
        // listView.getWidth() is 0 before the first layout, so the height is recomputed after each
        // layout pass once the real width is known and whenever rows change its size.
        lv_menu_items.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> setListViewHeightBasedOnChildren(lv_menu_items));
        return view;
    }

    private void setToolbar() {
        // Hides the activity's action bar while this screen is shown; nothing is done if the
        // activity has none.
        if (getBActivity().getSupportActionBar() != null) {
            getBActivity().getSupportActionBar().hide();
        }
    }

    /**
     * Returns true when the shown id equals the id of any non-null institution in the activity's
     * list. Example: with the list [10, 12] and item_id "12" it returns true. Without an activity,
     * list or id it returns false.
     */
    private boolean isInstitution(){
        if(getBActivity() == null){
            return false;
        }
        List<Institucion> instituciones = getBActivity().getUserInstituciones();
        if(instituciones != null && !instituciones.isEmpty()){
            for (Institucion institucion :
                    instituciones) {
                if(institucion != null){
                    if(getItem_id() != null) {
                        if (institucion.getId().equals(getItem_id())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void cargarFragmentRegistrar() {
        // Opens the child registration flow inside frame_profile in place of this profile.
        CustomRegisterHijosFragment frag = new CustomRegisterHijosFragment();
        replaceFragment(R.id.frame_profile,frag,"RegisterHijosFragment",true);
    }

    @Override
    public boolean onBackPressed() {
        // clear() disposes every pending request but keeps the composite usable, so no callback
        // touches views after leaving.
        cancelPendingRequests();
        return super.onBackPressed();
    }

    private void cancelPendingRequests() {
        mCompositeDisposable.clear();
    }

    /**
     * Public fields first, then private rows and menu lists, then custom fields. Called only when
     * the response's "mostrar" flag is true.
     */
    private void mostrarCampos() {
        mostrarCamposPublicos();
        mostrarCamposPrivadosSiPuede();
        mostrarCamposCustomSiTiene();
    }

    /**
     * Each map entry is a label plus a JSON string with "archivo" (a link) and "valor" (a text).
     * The key is bold and the value text follows it. The whole container is shown whenever the map
     * is non-null, even if empty.
     */
    private void mostrarCamposCustomSiTiene() {
        //Campos aditionales
        if(user.getCamposCustomMap() != null && getBActivity() != null){
            Iterator it = user.getCamposCustomMap().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                RelativeLayout rlWrapper = new RelativeLayout(getBActivity());
                TextView tv = new TextView(getBActivity());
                SpannableString leftString= new SpannableString(pair.getKey() + " ");
                leftString.setSpan(new StyleSpan(Typeface.BOLD), 0, leftString.length(), 0);
                JSONObject campo = null;
                //Chequeo si es un archivo o simplemente texto
                String textoValor = "\ud83d\udd17";
                try {
                    campo = new JSONObject((String) pair.getValue());
                    final String linkValor = campo.getString("archivo");
                    String textoValorCampo = campo.getString("valor");
                    // Four cases. Empty link with text shows the text, and empty link with no text
                    // shows the marker. A link with text shows the text then the marker, and a
                    // link with no text shows the marker alone.
                    if (linkValor.length() == 0) {
                        if (textoValorCampo.length() > 0) {
                            textoValor = textoValorCampo;
                        }
                    } else {
                        if (textoValorCampo.length() > 0) {
                            textoValor = textoValorCampo + " " + textoValor;
                        }
                    }
                    SpannableString rightString= new SpannableString(textoValor);
                    tv.setText(TextUtils.concat(leftString, rightString));
                    // Only entries with a link are clickable; a tap opens the link through an app
                    // chooser with ACTION_VIEW.
                    if (linkValor.length() > 0) {
                        tv.setOnClickListener(v -> {
                            Intent intent = new
                                    Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(linkValor));
                            startActivity(Intent.createChooser(intent, getString(R.string.chooser_title)));
                        });
                    }
                } catch (JSONException je) {
                    Log.e("BLD",je.getMessage(),je);
                }
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tv.setTextSize(16.0f);
                // Left margin of 50 px, matching the rows in the private section.
                rlParams.setMargins(50, 0, 0, 0);
                rlWrapper.addView(tv, rlParams);
                llCustomInfo.addView(rlWrapper);
            }
            rlCustomInfo.setVisibility(View.VISIBLE);
        }
    }

    private void mostrarCamposDeUsuario() {

        // Every id involved must be non-empty. Otherwise nothing is requested and the screen keeps
        // its empty banner.
        if (BlendedApplication.getCurrentUser().getId() != null &&
                !BlendedApplication.getCurrentUser().getId().isEmpty() &&
                getItem_id() !=null &&
                !getItem_id().isEmpty() &&
                BlendedApplication.getCurrentInstitucion().getId()!=null &&
                !BlendedApplication.getCurrentInstitucion().getId().isEmpty()
                ) {

            final ProgressDialog dialog = new ProgressDialog(getBActivity());
            dialog.setTitle(getString(R.string.loading_profile));
            if(getActivity() != null) {
                dialog.setMessage(getActivity().getString(R.string.loading_please_stand_by));
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(dialogInterface -> {
                dialogInterface.dismiss();
                getBActivity().onBackPressed();
            });
            dialog.show();
            // Sends the viewer's id, the shown id and the current institution id, each parsed as
            // an int.
            Single<ResponseBody> viewProfileRequest =
                    BlendedApiClient.getClient().
                            getViewProfile(
                                    Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                                    Integer.parseInt(getItem_id()),
                                    Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId())
                            );
            mCompositeDisposable.add(viewProfileRequest
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(responseBody -> {
                        if (getBActivity().getCurrentFragment() != null &&
                                getBActivity().getCurrentFragment().equals("ProfileFragment")) {
                            try {
                                String resp = responseBody.string();
                                JSONObject responseAsJsonObject = new JSONObject(resp);
                                dialog.dismiss();
                                // An "error" key means the viewer may not see this profile, so a
                                // toast is shown and the screen is left.
                                if(responseAsJsonObject.has("error")){
                                    Toast.makeText(getActivity(),R.string.do_not_have_access_to_profile,Toast.LENGTH_LONG).show();
                                    getBActivity().onBackPressed();
                                } else {
                                    user = new User(responseAsJsonObject.getJSONObject("user"));
                                    // When "mostrar" is false only the public fields are drawn.
                                    boolean mostrar = responseAsJsonObject.getBoolean("mostrar");
                                    if(mostrar) {
                                        //Campos basicos y publicos
                                        mostrarCampos();
                                    } else {
                                        mostrarCamposPublicos();
                                    }
                                }
                            } catch (JSONException | IOException e) {
                                Log.e("BLD",e.getMessage(),e);

                            }
                        }
                    }, error -> {
                        dialog.dismiss();
                        Toast.makeText(getActivity(),R.string.error_in_the_connection,Toast.LENGTH_LONG).show();
                        Log.e("BLD",error.getMessage(),error);

                    }));
        }
    }

    /**
     * Adds bold-labelled rows for the non-empty DNI, email, phone and address, in that order, then
     * fills the children and parent lists. Only the email row is clickable, opening a mail
     * chooser.
     */
    private void mostrarCamposPrivadosSiPuede() {
        //Campos privados
        if(getBActivity() == null){
            return;
        }
        rlPrivateInfo.setVisibility(View.VISIBLE);

        if(user.getDni() != null &&
                !user.getDni().isEmpty()) {
            TextView tv = new TextView(getBActivity());

            SpannableString leftString= new SpannableString(getString(R.string.dni) + " ");
            leftString.setSpan(new StyleSpan(Typeface.BOLD), 0, leftString.length(), 0);

            SpannableString rightString= new SpannableString(user.getDni());
            tv.setText(TextUtils.concat(leftString, rightString));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setTextSize(16.0f);
            rlParams.setMargins(50, 0, 0, 0);
            llPrivateInfo.addView(tv,rlParams);

        }
        if(user.getEmail() != null &&
                !user.getEmail().isEmpty()) {
            TextView tv = new TextView(getBActivity());
            SpannableString leftString= new SpannableString(getResources().getString(R.string.email));
            leftString.setSpan(new StyleSpan(Typeface.BOLD), 0, leftString.length(), 0);

            SpannableString rightString= new SpannableString(user.getEmail());
            rightString.setSpan(new ForegroundColorSpan(Color.BLUE), 0, user.getEmail().length(), 0);


            tv.setText(TextUtils.concat(leftString, TextUtils.concat(" ", rightString)));
            tv.setOnClickListener(new EmailOnClikListener(user.getEmail()));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setTextSize(16.0f);
            rlParams.setMargins(50, 0, 0, 0);
            llPrivateInfo.addView(tv,rlParams);
        }
        if(user.getTelefono() != null &&
                !user.getTelefono().isEmpty()) {
            TextView tv = new TextView(getBActivity());
            SpannableString leftString= new SpannableString(getString(R.string.telephone) + " ");
            leftString.setSpan(new StyleSpan(Typeface.BOLD), 0, leftString.length(), 0);

            SpannableString rightString= new SpannableString(user.getTelefono());

            tv.setText(TextUtils.concat(leftString, rightString));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setTextSize(16.0f);
            rlParams.setMargins(50, 0, 0, 0);
            llPrivateInfo.addView(tv,rlParams);
        }
        if(user.getDireccion() != null &&
                !user.getDireccion().isEmpty()) {
            TextView tv = new TextView(getBActivity());
            SpannableString leftString= new SpannableString(getString(R.string.address) + " ");
            leftString.setSpan(new StyleSpan(Typeface.BOLD), 0, leftString.length(), 0);

            SpannableString rightString= new SpannableString(user.getDireccion());
            tv.setText(TextUtils.concat(leftString, rightString));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setTextSize(16.0f);
            rlParams.setMargins(50, 0, 0, 0);
            llPrivateInfo.addView(tv,rlParams);
        }
        listHijosItems(user);
        listPadresItems(user);
    }

    /**
     * Sets the name now and loads the role text through a separate request. That callback does not
     * check the current fragment and only logs its failures.
     */
    private void mostrarCamposPublicos() {
        tvUserName.setText(user.getFullName());

        Single<ResponseBody> roles =  BlendedApiClient.getClient().getRoles(Integer.parseInt(user.getId()),
                Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()));

        mCompositeDisposable.add(roles
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    try {
                        JSONObject responseAsJsonObject = new JSONObject(responseBody.string());
                        tvUserRole.setText(responseAsJsonObject.getString("roles"));
                    } catch (JSONException | IOException e) {
                        Log.e("BLD",e.getMessage(),e);

                    }
                }, error -> Log.e("BLD",error.getMessage(),error)));


        // The picture fills both banner and avatar. Tapping the avatar opens SliderActivity with a
        // one-element list under "urls".
        if(user.getProfilePicture() != null ) {
            GlideApp.with(this)
                    .load(user.getProfilePicture().getFileUrl())
                    .into(banner);

            GlideApp.with(this)
                    .load(user.getProfilePicture().getFileUrl())
                    .into(profilePicture);

            profilePicture.setOnClickListener( view -> {
                Intent sliderIntent = new Intent(getBActivity(),SliderActivity.class);
                ArrayList<String> list = new ArrayList<>();
                list.add(user.getProfilePicture().getFileUrl());
                sliderIntent.putExtra("urls",list);
                getBActivity().startActivity(sliderIntent);
            });
        }

        // Handlers are attached only here, so both buttons do nothing until a user profile has
        // loaded.
        sendMsgBtn.setOnClickListener( view -> {
            getBActivity().openInboxConversation(getItem_id());
        });

        editProfileBtn.setOnClickListener( view -> {

            // Repeats the view-profile request for the loaded user to get the data the edit screen
            // needs.
            Single<ResponseBody> viewProfileRequest = BlendedApiClient.getClient().getViewProfile(Integer.parseInt(BlendedApplication.getCurrentUser().getId()), Integer.parseInt(user.getId()),
                    Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()));

            final ProgressDialog dialog = new ProgressDialog(getBActivity());
            // Subscribes before the dialog is shown. Results are observed on the main thread, so
            // they arrive only after this click handler has returned and the dialog is up.
            Disposable disposable = callViewProfile(viewProfileRequest, dialog);

            dialog.setTitle(getString(R.string.loading_profile));
            if(getActivity() != null) {
                dialog.setMessage(getActivity().getString(R.string.loading_please_stand_by));
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            //Listener de cancelacion
            dialog.setOnCancelListener(dialogInterface -> {
                editProfileBtn.setEnabled(true);
                dialogInterface.dismiss();
                disposable.dispose();
            });
            dialog.show();
            // Also added to the composite, so a back press cancels it as well.
            mCompositeDisposable.add(disposable);
        });


    }

    @NonNull
    private Disposable callViewProfile(Single<ResponseBody> viewProfileRequest, ProgressDialog dialog) {
        // Unlike mostrarCamposDeUsuario, which checks for an "error" key, this tests the raw body
        // text for the word, then passes the unparsed body on.
        return viewProfileRequest
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    try {
                        String resp = responseBody.string();
                        if (resp.contains("error")) {
                            Toast.makeText(getActivity(), R.string.do_not_have_access_to_profile,Toast.LENGTH_LONG).show();
                            getBActivity().onBackPressed();
                        } else {
                            EditProfileFragment frag = EditProfileFragment.newInstance();
                            Bundle b = new Bundle();
                            // The edit screen gets the raw response string under "profileData" and
                            // is shown in frame_profile in place of this profile.
                            b.putString("profileData", resp);
                            frag.setArguments(b);
                            replaceFragment(R.id.frame_profile, frag, "EditProfileFragment", true);
                            dialog.dismiss();
                        }
                    } catch (IOException e) {
                        Log.e("BLD",e.getMessage(),e);

                    }

                }, error -> {
                    dialog.dismiss();
                    // The toast is shown only while editProfileBtn is disabled.
                    if(!editProfileBtn.isEnabled()){
                        Toast.makeText(getActivity(),R.string.error_in_the_connection,Toast.LENGTH_LONG).show();
                    }

                });
    }

    /**
     * Posts the adapter refresh to the UI thread, so list builders can call it from any thread. It
     * is skipped while no adapter exists.
     */
    private void updateDataSetInUi() {
        getBActivity().runOnUiThread(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void listHijosItems(User user) {
        // Does nothing for a null or empty string. Otherwise it adds a type 10 header, then one
        // type 3 row per entry.
        if (user.getHijosString() != null && !user.getHijosString().equals("")) {
            MenuItem item = new MenuItem(getBActivity().getString(R.string.childs), getBActivity().getResources().getDrawable(R.mipmap.ic_listado), false);
            // section header
            item.setType(10);
            items.add(item);

            for (String hijo1 : user.getHijosString().replace("|"," ").split(",")) {
                String hijo = "";
                String mail = "";
                if (hijo1.contains(":")) {
                    String[] hijoStrings = hijo1.split(":", -1);
                    if ((hijoStrings.length != 0) && (hijoStrings[0].length() != 0)){
                        hijo = hijoStrings[0];
                        mail = hijoStrings[1];
                    }
                } else {
                    hijo = hijo1;
                }
                item = new MenuItem(hijo, getBActivity().getResources().getDrawable(R.mipmap.ic_caret), true, mail);
                item.setType(3);
                items.add(item);
            }

            // The add-child row (type 11) appears only when viewing one's own profile, and always
            // after the listed children.
            if(getItem_id().equals(BlendedApplication.getCurrentUser().getId())){
                MenuItem addItem = new MenuItem(getString(R.string.add_sons), getBActivity().getResources().getDrawable(R.mipmap.ic_plus), true, "12321");
                addItem.setType(11);
                items.add(addItem);
            }
            updateDataSetInUi();
        }
    }

    private void listPadresItems(User user) {
        // Same structure as the children list, but rows get type 9, so a tap opens a parent
        // profile.
        if (user.getPadresString() != null && !user.getPadresString().equals("")) {
            MenuItem item = new MenuItem(getBActivity().getString(R.string.parents), getBActivity().getResources().getDrawable(R.mipmap.ic_listado), false);
            // section header
            item.setType(10);
            items.add(item);

            // Same format as the children list: "," separates entries, "|" turns into a space, and
            // "name:mail" fills both fields. An entry like "Pedro:" keeps its empty mail part, so
            // index 1 is always there.
            for (String padre1 : user.getPadresString().replace("|"," ").split(",")) {
                String padre = "";
                String mail = "";
                if (padre1.contains(":")) {
                    String[] padreStrings = padre1.split(":", -1);
                    if ((padreStrings.length != 0) && (padreStrings[0].length() != 0)){
                        padre = padreStrings[0];
                        mail = padreStrings[1];
                    }
                } else {
                    padre = padre1;
                }
                item = new MenuItem(padre, getBActivity().getResources().getDrawable(R.mipmap.ic_caret), true, mail);
                item.setType(9);
                items.add(item);
            }

            updateDataSetInUi();
        }
    }

    private int getType() {
        return type;
    }

    private void setType(int type) {
        this.type = type;
    }

    private String getItem_id() {
        return item_id;
    }

    private void setItem_id(String item_id) {
        this.item_id = item_id;
    }



    /**
     * Opens a mail chooser for a mailto address, with empty subject and body.
     */
    private class EmailOnClikListener implements View.OnClickListener{
        final String email;

        EmailOnClikListener(String email) {
            this.email = email;
        }

        @Override
        public void onClick(View view) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",email, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(emailIntent, "Enviar Correo..."));
        }
    }

    /**
     * Registration flow started from the profile. It replaces the base next step so that it moves
     * to CustomDisplayHijosFragment inside frame_register_hijo.
     */
    public static class CustomRegisterHijosFragment extends RegisterHijosFragment {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void nextStep() {
            replaceFragment(R.id.frame_register_hijo, new CustomDisplayHijosFragment(), "DisplayHijosFragment", true);
        }
    }

    /**
     * Final step of that flow: it reloads the children and reopens the profile.
     */
    public static class CustomDisplayHijosFragment extends DisplayHijosFragment {

        @Override
        public void nextStep() {
            final ProgressDialog dialog = new ProgressDialog(getBActivity());
            dialog.setTitle(getString(R.string.blended));
            if(getActivity() != null) {
                dialog.setMessage(getActivity().getString(R.string.associating_son_please_stand_by));
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            BlendedApiRequestHandler getProfileData = new BlendedApiRequestHandler(getBActivity());
            // Once the children data is back, it starts ProfileActivity for the logged user with
            // type 4 and finishes the current activity.
            getProfileData.getHijosData(() -> {
                Intent intent = new Intent(getBActivity(), ProfileActivity.class);
                intent.putExtra("userId",BlendedApplication.getCurrentUser().getId());
                intent.putExtra("type",4);
                startActivity(intent);
                getBActivity().finish();
                // Dismissed only after finish(), so the dialog covers the screen until the new
                // activity is starting.
                dialog.dismiss();
            });

        }

        @Override
        public void onResume() {
            super.onResume();
            // The children search is repeated on every resume, not only on first creation.
            searchHijosApiCall();
        }
    }

}//ProfileFragment
