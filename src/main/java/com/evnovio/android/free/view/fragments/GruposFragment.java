/*
 * Shows the user's groups in two tabs: their own groups in the current institution and public
 * groups they are not yet in. The own-groups tab is built from the division list cached on
 * BlendedApplication, filtered by getDivisionesGrupo. The public tab is fetched from the API, and
 * any division whose id already appears among the user's groups is dropped. onCreateView reads
 * currentInstitucion and builds the tabs before the first fill, because both fills depend on it. A
 * callback from either grid reloads the user's divisions and then, on success, the public groups,
 * so a group can move from one tab to the other.
 */
package com.evnovio.android.free.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.OnSuccessCallback;
import com.evnovio.android.free.model.entities.Division;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.adapters.DivisionGridAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GruposFragment extends BlendedFragment {
    /**
     * Cleared and rebuilt in place on each successful public-groups response, then handed to a
     * fresh adapter.
     */
    private final ArrayList<Division> listPublicGroup = new ArrayList<>();
    /**
     * Refilled in place from getDivisionesGrupo on every fillGruposPrivados call.
     */
    private final List<Division> listPrivateGroup = new ArrayList<>();
    private ImageView emptyMyGroupsIv;
    private TextView emptyMyGroupsTv;
    private GridView gruposGv;
    private ImageView emptyPublicGroupsIv;
    private TextView emptyPublicGroupsTv;
    private GridView gruposGv2;
    /**
     * Set in onCreateView before any load; its id filters the own groups and is sent with the
     * public-groups request.
     */
    private Institucion currentInstitucion;
    /**
     * Shared by both loads, so whichever request finishes first hides it, even if the other is
     * still running.
     */
    private ProgressBar progressBar;

    public GruposFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        gruposGv = view.findViewById(R.id.gridview1);
        gruposGv2 = view.findViewById(R.id.gridview2);
        emptyMyGroupsIv = view.findViewById(R.id.empty_state_mis_grupos_iv);
        // Every empty-state view starts hidden; the fill methods show them only when their list
        // turns out empty.
        emptyMyGroupsIv.setVisibility(View.GONE);
        emptyPublicGroupsIv = view.findViewById(R.id.empty_state_grupos_publicos_iv);
        emptyPublicGroupsIv.setVisibility(View.GONE);
        emptyMyGroupsTv = view.findViewById(R.id.empty_state_mis_grupos_tv);
        emptyMyGroupsTv.setVisibility(View.GONE);
        emptyPublicGroupsTv = view.findViewById(R.id.empty_state_grupos_publicos_tv);
        emptyPublicGroupsTv.setVisibility(View.GONE);
        if (getActivity() != null) {
            ((BlendedActivity) getActivity()).setCurrentFragment(this.getClass().getSimpleName());
        }
        // Must be assigned before displayLocalGroupsData, since getDivisionesGrupo and
        // refreshTabPublicGroups dereference it.
        currentInstitucion = BlendedApplication.getCurrentInstitucion();
        // The cast requires the host activity to be a MainActivity; the app bar is expanded with
        // animation whenever this screen is shown.
        AppBarLayout appBarLayout = ((MainActivity) getBActivity()).getAppBarLayout();
        appBarLayout.setExpanded(true, true);
        TabHost tabHost = view.findViewById(R.id.groups_tabs);
        // A TabHost found by id needs setup() before any addTab call.
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("Mis grupos");
        spec.setIndicator("Mis grupos");
        spec.setContent(R.id.mis_grupos);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Grupos públicos");
        spec2.setIndicator("Descrubrí mas");
        spec2.setContent(R.id.grupos_publicos);
        tabHost.addTab(spec);
        tabHost.addTab(spec2);
        progressBar = view.findViewById(R.id.groups_pb);
        // The own tab is filled at once from cached data; only the public tab waits on the
        // network.
        displayLocalGroupsData();
        return view;
    }

    private void displayLocalGroupsData() {
        fillGruposPrivados();
        refreshTabPublicGroups(null);
    }

    /**
     * Reloads the user's divisions from the server, caches them app-wide and rebuilds the own tab;
     * the callback runs only on success, while a failure shows a toast.
     */
    private void refreshTabMyGroups(final OnSuccessCallback onSuccessCallback) {
        progressBar.setVisibility(View.VISIBLE);
        mCompositeDisposable.add(BlendedApiClient.getClient()
                .getDivisiones(Integer.parseInt(BlendedApplication.getCurrentUser().getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            List<Division> userDivisions = response.getDivisiones();
                            // Caching the list app-wide is what lets getDivisionesGrupo, and so
                            // estaEnMisGrupos, see the new membership.
                            BlendedApplication.get().setUserDivisions(userDivisions);
                            fillGruposPrivados();
                            // Hidden before the callback, which may show it again for its own load.
                            progressBar.setVisibility(View.GONE);
                            if (onSuccessCallback != null)
                                onSuccessCallback.execute();
                        },
                        throwable -> {
                            Log.e("BLD", throwable.getMessage(), throwable);
                            Toast.makeText(getActivity(), R.string.there_was_an_error_connecting_to_the_institution_please_reenter, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }));
    }

    /**
     * Fetches public groups for the user and institution, then keeps only those the user is not
     * in; errors are only logged, with no toast.
     */
    private void refreshTabPublicGroups(final OnSuccessCallback onSuccessCallback) {
        progressBar.setVisibility(View.VISIBLE);
        mCompositeDisposable.add(BlendedApiClient.getClient()
                .getGruposPublicos(Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                        Integer.parseInt(currentInstitucion.getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            try {
                                // The raw body is read as text; an IOException from reading it is
                                // caught below along with JSON errors.
                                JSONObject gruposPublicosJson = new JSONObject(response.string());
                                // Cleared first so repeated refreshes do not pile up duplicates.
                                listPublicGroup.clear();
                                // A missing or null "divisiones" leaves the list empty, so the
                                // public empty state is shown.
                                if (!gruposPublicosJson.isNull("divisiones")) {
                                    JSONArray divisionesPublicasJson = gruposPublicosJson.getJSONArray("divisiones");
                                    for (int i = 0; i < divisionesPublicasJson.length(); i++) {
                                        Division division = new Division(new JSONObject(divisionesPublicasJson.getString(i)));
                                        // For example, if the user's groups include id "12", a
                                        // public entry with id "12" is left out.
                                        if (!estaEnMisGrupos(division)) {
                                            listPublicGroup.add(new Division(new JSONObject(divisionesPublicasJson.getString(i))));
                                        }
                                    }
                                }
                                fillGruposPublicos();
                                if (onSuccessCallback != null)
                                    onSuccessCallback.execute();
                                progressBar.setVisibility(View.GONE);
                            } catch (JSONException | IOException e) {
                                Log.e("BLD", e.getMessage(), e);
                                progressBar.setVisibility(View.GONE);
                            }
                        },
                        throwable -> {
                            Log.e("BLD", throwable.getMessage(), throwable);
                            progressBar.setVisibility(View.GONE);
                        }));
    }

    /**
     * Linear scan that recomputes the filtered group list on each call and compares ids with
     * equals.
     */
    private boolean estaEnMisGrupos(Division division) {
        for (Division grupo : getDivisionesGrupo()) {
            if (grupo.getId().equals(division.getId()))
                return true;
        }
        return false;
    }

    private void hideEmptyStateMyGroups() {
        emptyMyGroupsIv.setVisibility(View.GONE);
        emptyMyGroupsTv.setVisibility(View.GONE);
    }

    private void showEmptyStateMyGroups() {
        emptyMyGroupsIv.setVisibility(View.VISIBLE);
        emptyMyGroupsTv.setVisibility(View.VISIBLE);
    }

    private void hideEmptyStatePublicGroups() {
        emptyPublicGroupsIv.setVisibility(View.GONE);
        emptyPublicGroupsTv.setVisibility(View.GONE);
    }

    private void showEmptyStatePublicGroups() {
        emptyPublicGroupsIv.setVisibility(View.VISIBLE);
        emptyPublicGroupsTv.setVisibility(View.VISIBLE);
    }

    private void fillGruposPrivados() {
        listPrivateGroup.clear();
        listPrivateGroup.addAll(getDivisionesGrupo());
        // A new adapter is bound on each fill; its callback chains the own-groups reload and then
        // the public reload.
        DivisionGridAdapter adapter = new DivisionGridAdapter(this, listPrivateGroup, R.id.frame_groups, false, true, () -> {
            refreshTabMyGroups(() -> refreshTabPublicGroups(null));
        });
        gruposGv.setAdapter(adapter);
        if (listPrivateGroup.size() == 0)
            showEmptyStateMyGroups();
        else
            hideEmptyStateMyGroups();
    }

    private void fillGruposPublicos() {
        // Same as the own tab, but with the two boolean flags swapped.
        DivisionGridAdapter adapter = new DivisionGridAdapter(this, listPublicGroup, R.id.frame_groups, true, false,
                () -> {
                    refreshTabMyGroups(() -> refreshTabPublicGroups(null));
                });
        gruposGv2.setAdapter(adapter);
        if (listPublicGroup.size() == 0)
            showEmptyStatePublicGroups();
        else
            hideEmptyStatePublicGroups();
    }

    /**
     * Keeps divisions whose curso has esGrupo equal to 1 and whose institution id matches
     * currentInstitucion; a same-institution division with esGrupo 0 is excluded.
     */
    private List<Division> getDivisionesGrupo() {
        return Stream.of(BlendedApplication.getUserDivisions())
                .filter(d -> d.getCurso().getEsGrupo() == 1
                        && d.getCurso().getInstitucion().getId().equals(currentInstitucion.getId()))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
