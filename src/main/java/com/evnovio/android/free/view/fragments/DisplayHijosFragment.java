/*
 * A first-login page that looks up the user's children by document numbers cached in shared
 * preferences, lists them as cards and registers them with the user on confirmation. The lookup
 * starts each time the page becomes visible; its response fills a static list and shows the
 * confirm button. Confirming posts the ids from that list and, on success, advances the
 * first-login flow. An atomic flag ignores further taps while a post is in flight. When nobody is
 * found, a toast is shown and the activity handles a back press.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.view.activities.FirstLogin;
import com.evnovio.android.free.view.adapters.AdapterHijoCard;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayHijosFragment extends BlendedPagedFragment {

    private ListView listView;
    /**
     * This list is static, so the last lookup result is shared by every instance and survives
     * re-creating this fragment. registerHijosApiCall posts exactly what this list holds.
     */
    private static List<User> hijosObtainedList;
    private ProgressBar progressBar;
    private Button display_hijos_confirmar_btn;
    private AdapterHijoCard hijoCardAdapter;
    private String tag = "DisplayHijosFragment";
    /**
     * The flag is set before each post and cleared on every outcome, including the empty-list
     * early return, so the button works again after a failure.
     */
    private final AtomicBoolean requestOngoing = new AtomicBoolean(false);


    public static DisplayHijosFragment newInstance() {

        Bundle args = new Bundle();
        DisplayHijosFragment fragment = new DisplayHijosFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.display_hijos_layout, container, false);

        listView = view.findViewById(R.id.displayable_hijos_lv);
        progressBar = view.findViewById(R.id.display_hijos_pb);
        // The spinner shows from creation and is hidden only when a lookup response arrives. When
        // no document numbers are stored, no request is made and the spinner stays visible.
        progressBar.setVisibility(View.VISIBLE);
        display_hijos_confirmar_btn = view.findViewById(R.id.display_hijos_confirmar_btn);
        display_hijos_confirmar_btn.setOnClickListener(v -> {
            // Taps are ignored while a post is in progress.
            if (!requestOngoing.get()) {
                requestOngoing.set(true);
                registerHijosApiCall();
            }
        });
        // The button stays hidden until a lookup response arrives, so it cannot be tapped before
        // then.
        display_hijos_confirmar_btn.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, a new lookup is started, so returning to the page
        // repeats the request.
        if (isVisibleToUser) {
            searchHijosApiCall();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //Performs a POST into the API, associating the found children with the current user.
    private void registerHijosApiCall() {
        // The list is null when no lookup has found anyone yet. Both the null and the empty case
        // show a toast and release the flag.
        if (hijosObtainedList == null || hijosObtainedList.size() == 0) {
            Toast.makeText(getActivity(), R.string.no_sons_selected, Toast.LENGTH_LONG).show();
            requestOngoing.set(false);
            return;
        }

        List<Integer> hijosIds = new ArrayList<>();
        // The endpoint takes integer ids, so each string id is parsed.
        for (User hijo : hijosObtainedList)
            hijosIds.add(Integer.parseInt(hijo.getId()));

        mCompositeDisposable.add(BlendedApiClient
                .getClient()
                .postAsociarHijos(Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                        hijosIds).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (ResponseBody response) -> {
                            Toast.makeText(getActivity(),
                                    R.string.sons_register_successful,
                                    Toast.LENGTH_SHORT).show();
                            requestOngoing.set(false);
                            // nextStep runs only after a successful post, so a failed post leaves
                            // the user on this page.
                            nextStep();
                        },
                        (Throwable error) -> {
                            Toast.makeText(getActivity(),
                                    R.string.sons_register_unsuccessful,
                                    Toast.LENGTH_LONG).show();
                            requestOngoing.set(false);
                            Log.e("BLD", error.getMessage(), error);
                        }

                ));
    }

    @Override
    public void nextStep() {
        FirstLogin.MoveNext();
    }

    void searchHijosApiCall() {
        /* Access the stored information related to the HIJOS' dnis.
        */
        SharedPreferences sharedPref = getBActivity().getSharedPreferences(getString(R.string
                .cache_objects), Context.MODE_PRIVATE);
        // The "" default makes a missing key end the lookup at the next check.
        String dnis = sharedPref.getString("hijos_dnis", "");
        if (dnis == null || dnis.isEmpty()) {
            return;
        }

        dnis = dnis.replaceAll("\\p{P}", ""); // remove all punctuation
        // For example, "1.234, 5.678" becomes "1234 5678" after the punctuation is removed, and
        // then the list [1234, 5678]. The split is on single spaces only.
        List<String> dnisAsList = Arrays.asList(dnis.split(" "));

        mCompositeDisposable.add(BlendedApiClient
                .getClient()
                .getSearchHijos(Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                        dnisAsList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (ResponseBody response) -> {
                            // The button is shown on any response, before parsing, so it still
                            // appears when parsing then fails.
                            display_hijos_confirmar_btn.setVisibility(View.VISIBLE);
                            display_hijos_confirmar_btn.bringToFront();
                            progressBar.setVisibility(View.GONE);

                            try {
                                JSONObject jObj =
                                        new JSONObject(response.string());
                                JSONArray usersJsonArr = jObj.getJSONArray("usuarios");

                                // The shared list is replaced only when users come back; an empty
                                // result leaves the previous contents in place.
                                if (usersJsonArr.length() != 0) {
                                    hijosObtainedList = new ArrayList<>();

                                    for (int i = 0; i < usersJsonArr.length(); i++) {
                                        JSONObject obj = (JSONObject) usersJsonArr.get(i);
                                        User hijoUser = new User(obj);
                                        hijosObtainedList.add(hijoUser);

                                        // The adapter is rebuilt over the shared list on each
                                        // pass, so after the loop the view shows every parsed
                                        // user.
                                        hijoCardAdapter =
                                                new AdapterHijoCard(getActivity(),
                                                        hijosObtainedList);
                                        listView.setAdapter(hijoCardAdapter);
                                    }
                                } else {
                                    Toast.makeText(getActivity(),
                                            R.string.no_sons_found, Toast.LENGTH_LONG).show();
                                    // When nobody matches, the page is left through the activity's
                                    // back handling.
                                    getBActivity().onBackPressed();
                                }
                            } catch (JSONException | IOException e1) {
                                // An unreadable or malformed body shows the connection error
                                // toast, and the confirm button stays visible.
                                Toast.makeText(getActivity(), getString(R.string
                                                .error_in_the_connection),
                                        Toast.LENGTH_LONG).show();
                                Log.e("BLD", e1.getMessage(), e1);
                            }
                        },
                        (Throwable error) -> {
                            Toast.makeText(getActivity(), getString(R.string
                                            .error_in_the_connection),
                                    Toast.LENGTH_LONG).show();
                            Log.e("BLD", error.getMessage(), error);
                        }
                ));
    }
}
