/*
 * Lets the user search people and pick recipients, keeping the picks in a static list that
 * DisplayUserFragment also reads and changes. Every text change, and the keyboard search action,
 * sends the query with the current user and institution ids to the chat search endpoint. Each
 * response builds a new adapter and marks users already in the shared list as selected. Toggling a
 * row adds that user to the shared list or removes it, then refreshes the counter button, which
 * opens DisplayUserFragment. The empty and not-found states reuse the same image and text views,
 * swapped by the show and hide helpers.
 */
package com.evnovio.android.free.view.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.SelectionUser;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.DividerItemDecoration;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.DifusionActivity;
import com.evnovio.android.free.view.adapters.DifusionAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DifusionFragment extends BlendedFragment {
    /**
     * This list is static, so it is shared across fragment instances and with DisplayUserFragment.
     * Nothing here clears it, so selections persist across searches and across re-creating this
     * fragment.
     */
    public static final List<SelectionUser> selectedUserList = new ArrayList<>();
    /**
     * A new adapter replaces this one on every successful search response.
     */
    private DifusionAdapter difusionAdapter;
    private RecyclerView rv_usuarios;
    private Button btnSeleccionados;
    private EditText etSearch;
    private ProgressBar difusionPb;
    /**
     * The root view is kept so the empty-state and not-found helpers can look up their views after
     * onCreateView returns.
     */
    private View root;

    public DifusionFragment() {
        //Empty Constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_difusion, container, false);
        btnSeleccionados = root.findViewById(R.id.selected_btn);
        rv_usuarios = root.findViewById(R.id.search_rv_personas);
        difusionPb = root.findViewById(R.id.difusion_pb);
        etSearch = root.findViewById(R.id.et_search);
        RelativeLayout selectedWrapper = root.findViewById(R.id.selected_wrapper);

        // The host is cast to DifusionActivity, so the cast throws ClassCastException if this
        // fragment is hosted by any other activity.
        setToolbar();

        //Seteamos el color de fondo para los seleccionados.
        selectedWrapper.setBackgroundColor(
                Color.parseColor(BlendedApplication.get().institutionColor()));
        RelativeLayout relativeLayout = root.findViewById(R.id.rl_search_wrapper);
        relativeLayout.setBackgroundColor(
                Color.parseColor(BlendedApplication.get().institutionColor()));

        //Redirigimos a los usuarios que fueron seleccionados.
        btnSeleccionados.setOnClickListener((View v) ->
                replaceFragment(R.id.inbox_frame, new DisplayUserFragment(), "DisplayUserFragment",

                true));
        // Only the underline bit is cleared from the existing paint flags; the other flags are
        // left as they were.
        btnSeleccionados.setPaintFlags(btnSeleccionados.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

        //Permitimos realizar busquedas mientras el usuario termina de escribir el nombre.
        etSearch.addTextChangedListener(filterTextWatcher);
        //Permitimos realizar busquedas cuando se presiona buscar en el teclado.
        etSearch.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // The length check ignores the search action on an empty box. Returning true consumes
            // the action; returning false leaves it to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && (v.getText().length() > 0)) {
                difusionPb.setVisibility(View.VISIBLE);
                Utils.hideSoftKeyboard(etSearch);
                performSearch(v.getText().toString());
                return true;
            }
            return false;
        });

        // The screen starts in the search empty state, which the first response hides.
        showEmptyState();
        return root;
    }

    private void setToolbar() {
        ((DifusionActivity) getBActivity()).getOkTv().setVisibility(View.VISIBLE);
        ((DifusionActivity) getBActivity()).getTitleTv().setText("");
    }

    /**
     * Both the drawable and the text are set every time, because showNotFound reuses the same two
     * views with a different image and message.
     */
    private void showEmptyState() {
        ImageView emptySearchIV = root.findViewById(R.id.empty_state_personas_iv);
        TextView emptySearchTV = root.findViewById(R.id.empty_state_personas_tv);

        emptySearchIV.setImageDrawable(getResources().getDrawable(R.drawable
                .empty_state_search_personas));
        emptySearchTV.setText(R.string.empty_state_personas);
        emptySearchTV.setTextColor(Color.parseColor("#0E7886"));
        emptySearchIV.setVisibility(View.VISIBLE);
        emptySearchTV.setVisibility(View.VISIBLE);
    }

    private void hideEmptyState() {
        ImageView emptySearchIV = root.findViewById(R.id.empty_state_personas_iv);
        TextView emptySearchTV = root.findViewById(R.id.empty_state_personas_tv);

        emptySearchIV.setVisibility(View.GONE);
        emptySearchTV.setVisibility(View.GONE);
    }

    //El TextWatcher realiza la busqueda con cada cambio del texto; tambien se puede
    // buscar con el teclado. Si no hay coincidencias se muestra not found.
    private final TextWatcher filterTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //Required for TextWatcher.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //Required for TextWatcher.
        }

        @Override
        public void afterTextChanged(Editable s) {
            // afterTextChanged fires on every edit, including the setText("") in onResume, so each
            // keystroke starts its own request, and an empty query is sent as well.
            difusionPb.setVisibility(View.VISIBLE);
            performSearch(etSearch.getText().toString());
        }
    };

    private void performSearch(String query) {
        // Each request fills its own fresh list, so rows from one response never mix with
        // another's.
        final List<SelectionUser> userList = new ArrayList<>();
        difusionPb.setVisibility(View.VISIBLE);

        // The subscription is added to the inherited composite disposable.
        mCompositeDisposable.add(BlendedApiClient
                .getClient()
                .getSearchChat(
                        Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                        Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()),
                        query)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (ResponseBody response) -> {
                            // Whatever state was showing is cleared first; actionListEmpty shows
                            // one again only when the array is empty.
                            hideEmptyState();
                            hideNotFound();
                            try {
                                JSONObject jObj =
                                        new JSONObject(response.string());
                                JSONArray userJsonArr = jObj.getJSONArray("usuarios");
                                actionListEmpty(userJsonArr);

                                for (int i = 0; i < userJsonArr.length(); i++) {
                                    try {
                                        JSONObject obj = (JSONObject) userJsonArr.get(i);
                                        SelectionUser user = new SelectionUser(obj);
                                        // The contains check uses SelectionUser equality, so a
                                        // user picked in an earlier search shows as selected when
                                        // a later search returns that user again.
                                        if (selectedUserList.contains(user)) {
                                            user.setIsSelected(true);
                                        }
                                        userList.add(user);
                                    } catch (JSONException e) {
                                        Log.e("BLD", e.getMessage(), e);
                                    }
                                }
                                difusionAdapter =
                                        new DifusionAdapter(
                                                getBActivity(), userList, (user, selected) -> {
                                            if (!selected) {
                                                user.setIsSelected(false);
                                                selectedUserList.remove(user);
                                            } else {
                                                user.setIsSelected(true);
                                                selectedUserList.add(user);
                                            }
                                            actualizarBtnSeleccionados();
                                        });
                                rv_usuarios.setHasFixedSize(true);
                                RecyclerView.LayoutManager mLayoutManger = new LinearLayoutManager(getBActivity());
                                rv_usuarios.setLayoutManager(mLayoutManger);
                                // The divider is added on the first response only, so repeated
                                // searches do not stack decorations on the same RecyclerView.
                                if (rv_usuarios.getItemDecorationCount() == 0) rv_usuarios.addItemDecoration(
                                        new DividerItemDecoration(getBActivity(),
                                                LinearLayoutManager.VERTICAL));
                                rv_usuarios.setItemAnimator(new DefaultItemAnimator());
                                rv_usuarios.setAdapter(difusionAdapter);
                            } catch (JSONException | IOException e1) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                                Log.e("BLD", e1.getMessage(), e1);
                            }
                            difusionPb.setVisibility(View.GONE);
                        },
                        (Throwable error) -> {
                            Toast.makeText(getActivity(), getString(R.string.error_in_the_connection),
                                    Toast.LENGTH_LONG).show();
                            Log.e("BLD", error.getMessage(), error);
                        }
                ));
    }

    /**
     * This only acts on a zero-length result. A non-blank query with no hits, such as "xyz", shows
     * not found. An empty or blank box shows the initial search prompt instead.
     */
    private void actionListEmpty(JSONArray userJsonArr) {
        if (userJsonArr.length() == 0) {
            if (!etSearch.getText().toString().trim().isEmpty()) {
                showNotFound();
            } else {
                showEmptyState();
            }
        }
    }

    /**
     * This hides the same two views that the empty state uses.
     */
    private void hideNotFound() {
        ImageView emptySearchIV = root.findViewById(R.id.empty_state_personas_iv);
        TextView emptySearchTV = root.findViewById(R.id.empty_state_personas_tv);

        emptySearchIV.setVisibility(View.GONE);
        emptySearchTV.setVisibility(View.GONE);
    }

    /**
     * This uses the same image and text views as the empty state, with the not-found drawable and
     * message.
     */
    private void showNotFound() {
        ImageView emptySearchIV = root.findViewById(R.id.empty_state_personas_iv);
        TextView emptySearchTV = root.findViewById(R.id.empty_state_personas_tv);

        emptySearchTV.setTextColor(Color.parseColor("#0E7886"));
        emptySearchIV.setImageDrawable(getResources().getDrawable(R.drawable
                .empty_state_search_notfound));
        emptySearchTV.setText(R.string.not_found_text);
        emptySearchIV.setVisibility(View.VISIBLE);
        emptySearchTV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the box triggers filterTextWatcher, which sends a search with an empty query.
        // The counter is refreshed because DisplayUserFragment can change the shared list while
        // this fragment is not showing.
        etSearch.setText("");
        actualizarBtnSeleccionados();
    }

    private void actualizarBtnSeleccionados() {
        String text;
        // The singular label is used only for exactly one user: 0 gives "0 Seleccionados", 1 gives
        // "1 Seleccionado" and 3 gives "3 Seleccionados".
        if (selectedUserList.size() != 1) {
            text = String.valueOf(selectedUserList.size()) + " Seleccionados";
        } else {
            text = String.valueOf(selectedUserList.size()) + " Seleccionado";
        }
        btnSeleccionados.setText(text);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns a new list of the selected users' ids, in the order they were added to the shared
     * list.
     */
    public List<String> getSelectedUserListIds() {
        return Stream.of(selectedUserList).map(User::getId).collect(Collectors.toList());
    }

    private List<String> getSelectedUserListNames() {
        return Stream.of(selectedUserList).map(User::getNombre).collect(Collectors.toList());
    }

    /**
     * Builds the first selected name followed by a count of the remaining users. For names A, B
     * and C, the loop keeps "A" and counts 2, giving "A +2". A single name gives "A +0", and an
     * empty selection gives " +0".
     */
    public String acumulatedNames() {
        String names = "";
        int acumulator = 0;
        List<String> nameList = getSelectedUserListNames();
        for (String name : nameList) {
            if (names.isEmpty()) {
                names = name;
            } else {
                acumulator++;
            }
        }

        return names + " +" + acumulator;
    }
}
