/*
 * Searches users and courses for the current user and lists them under section headers in a
 * RecyclerView, driven by a SearchView in the options menu. Typing is debounced through a Handler
 * and submitting searches at once; both reach doSearch, which refreshes the empty state and then
 * starts the request. Only the latest request's subscription is kept, and its response rebuilds
 * the displayables list, notifies the adapter and updates the empty state. The search box opens
 * with the menu, and collapsing it leaves the screen unless a child fragment is stacked.
 */
package com.evnovio.android.free.view.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Curso;
import com.evnovio.android.free.model.entities.Displayable;
import com.evnovio.android.free.model.entities.Header;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.DividerItemDecoration;
import com.evnovio.android.free.view.adapters.SearchAdapter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BlendedFragment {

    String tag = "Search Fragment class";

    User current_user;

    /**
     * Outlives the view, so results from the last search are still held when onCreateView builds a
     * new view; every adapter made here is given this same list.
     */
    private final List<Displayable> displayables = new ArrayList<>();
    private SearchAdapter searchAdapter;

    private MenuItem searchViewItem;

    private Handler mHandler;
    private String mQueryString;
    private ProgressBar progressBar;
    private TextView emptyStateTv;
    private ImageView emptyStateIv;

    View root;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mHandler = new Handler();

        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.fragment_search, container, false);

        progressBar = root.findViewById(R.id.search_pb);
        RecyclerView rv_usuarios = root.findViewById(R.id.recyclerview);
        emptyStateIv = root.findViewById(R.id.empty_state_iv);
        emptyStateTv = root.findViewById(R.id.empty_state_tv);

        // With results already held, the empty-state image and text are hidden at once instead of
        // waiting for the next search.
        if(!displayables.isEmpty()) {
            emptyStateIv.setVisibility(View.GONE);
            emptyStateTv.setVisibility(View.GONE);
        }

        this.searchAdapter = new SearchAdapter(this, displayables);

        rv_usuarios.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBActivity());
        rv_usuarios.setLayoutManager(linearLayoutManager);
        // getContext() is null once the fragment is detached; the divider is then skipped.
        if (getContext() != null) {
            rv_usuarios.addItemDecoration(
                    new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation()));
        }

        rv_usuarios.setItemAnimator(new DefaultItemAnimator());

        rv_usuarios.setAdapter(this.searchAdapter);


        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This fragment inflates no menu of its own, so the action_search item must already be in
        // the menu passed in.
        searchViewItem = menu.findItem(R.id.action_search);
        // The search box opens as soon as the menu is built, so the user can type without tapping
        // the icon first; not over a course feed opened from a result, so its title shows.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) searchViewItem.expandActionView();

        // getSystemService may return null, so searchable info is only set when a SearchManager is
        // available.
        SearchManager searchManager =
                (SearchManager) getBActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) searchViewItem.getActionView();
        searchView.setQueryHint(getString(R.string.empty_state_search));

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getBActivity().getComponentName()));
        }
        // Keeps the query field open instead of folding it back into an icon.
        searchView.setIconifiedByDefault(false);

        // Collapsing the search box leaves the screen through the activity's back handling, so
        // closing search and pressing back both end up in the same place; tapping a result
        // collapses it too, so a course feed opened inside this screen keeps the screen.
        MenuItemCompat.setOnActionExpandListener(searchViewItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Runs child transactions that were committed but not yet executed, so the
                // back-stack count below includes them.
                getChildFragmentManager().executePendingTransactions();
                if (getChildFragmentManager().getBackStackEntryCount() == 0) getBActivity().onBackPressed();
                // Returning true lets the collapse go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting searches at once, without waiting for the typing delay.
                doSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {

                // debounce typing: only search once the text stops changing
                mQueryString = newText;
                // Every pending search on this Handler is removed, so within 300 ms only the last
                // keystroke survives; typing "a", "ab", "abc" in quick succession sends one search
                // for "abc". The lambda reads mQueryString when it fires, so it uses the latest
                // text.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(() -> doSearch(mQueryString), 300);
                return true;
            }


        });
    }

    private void doSearch(String query) {
        // emptyState runs first against the results still held from the previous search, and it
        // also hides the progress bar.
        emptyState();
        performSearch(query);
    }

    private void emptyState() {
        // Called from the Handler and from network callbacks that can fire after the fragment is
        // detached; resources are only read while it is added.
        if(isAdded()) {

            if (displayables.size() == 0) {
                emptyStateIv.setImageDrawable(getResources().getDrawable(R.drawable.empty_state_search_notfound));
                emptyStateTv.setText(getBActivity().getResources().getString(R.string.not_found_text));
                emptyStateIv.setVisibility(View.VISIBLE);
                emptyStateTv.setVisibility(View.VISIBLE);
            } else {
                emptyStateIv.setVisibility(View.GONE);
                emptyStateTv.setVisibility(View.GONE);
            }

            // Hidden in both branches, so every finished or failed search clears the progress bar.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {

        // Collapsing fires the collapse callback set in onCreateOptionsMenu, which calls the
        // activity's back handling when no child fragment is stacked.
        if (searchViewItem.isActionViewExpanded()){
            searchViewItem.collapseActionView();

        }

        return super.onBackPressed();
    }


    private void performSearch(String query) {
        // Clearing drops the previous query's subscription before the new one is added, so a
        // slower older response cannot replace newer results.
        mCompositeDisposable.clear();

        // The user id is kept as a string and must parse as an int; a non-numeric id throws here,
        // before any request is made.
        Single<ResponseBody> apiResponse =
                BlendedApiClient.getClient().getSearch(
                        Integer.parseInt(BlendedApplication.getCurrentUser().getId()), query);

        mCompositeDisposable.add(

                apiResponse.observeOn(AndroidSchedulers.mainThread()).subscribe(
                        response -> {
                            // Results are applied only when there is no activity or the activity
                            // reports one of these three fragments as current; the name is
                            // compared as a plain string.
                            if (this.getBActivity() == null || (this.getBActivity().getCurrentFragment() != null && (this.getBActivity().getCurrentFragment().equals("SearchFragment") ||
                                    this.getBActivity().getCurrentFragment().equals("MessageSearchFragment") || this.getBActivity().getCurrentFragment().equals("NewsFeedFragment")))) {
                                // Cleared first so a new response replaces the old results rather
                                // than adding to them.
                                this.displayables.clear();
                                try {
                                    String str = response.string();
                                    JSONObject respuesta = new JSONObject(str);
                                    // Both "usuarios" and "cursos" must be present. If either is
                                    // missing, getJSONArray throws and the catch block runs. Any
                                    // users added before that point stay in the list, and the
                                    // adapter is notified there.
                                    JSONArray results_usuarios = new JSONObject(respuesta.toString()).getJSONArray("usuarios");
                                    // Each section gets a header only when it has entries: 2 users
                                    // and no courses give [persons header, user, user].
                                    if (results_usuarios.length() > 0) {
                                        this.displayables.add(new Header(getString(R.string.persons_title)));
                                    }
                                    for (int i = 0; i < results_usuarios.length(); i++) {
                                        JSONObject obj = (JSONObject) results_usuarios.get(i);
                                        displayables.add(new User(obj));
                                    }

                                    JSONArray results_courses = new JSONObject(respuesta.toString()).getJSONArray("cursos");
                                    if (results_courses.length() > 0) {
                                        this.displayables.add(new Header(getString(R.string.courses_title)));
                                    }
                                    for (int i = 0; i < results_courses.length(); i++) {
                                        JSONObject obj = (JSONObject) results_courses.get(i);
                                        displayables.add(new Curso(obj));
                                    }
                                    // Called only after both arrays are read, so on success the
                                    // adapter sees the full list in one change.
                                    searchAdapter.notifyDataSetChanged();
                                    emptyState();
                                } catch (JSONException | IOException e) {
                                    Log.e("BLD", e.getMessage(), e);
                                    searchAdapter.notifyDataSetChanged();
                                    emptyState();
                                }
                            } else {
                                // no longer on a search screen: only hide the progress bar
                                progressBar.setVisibility(View.GONE);
                            }
                        },
                        e -> {

                            // Messages such as "Canceled" and "Socket closed" are expected when a
                            // request is dropped, so they get no toast. A failure without a
                            // message gets the toast.
                            if (!"Canceled".equals(e.getMessage()) && !"Socket closed".equals(e.getMessage())) {

                                Toast.makeText(getActivity(), getString(R.string.error_in_the_connection) , Toast.LENGTH_LONG).show();
                            }
                            Log.e("BLD", e.getMessage(), e);
                            // The list is left as it was, so the previous results stay on screen
                            // after a failed request.
                            emptyState();
                        }

                )
        );

    }

    /**
     * Null until onCreateOptionsMenu has run.
     */
    public MenuItem getSearchViewItem() {
        return searchViewItem;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the menu to be rebuilt on each resume, so onCreateOptionsMenu runs again,
        // reattaching the listeners and reopening the search box when no child fragment is
        // stacked.
        getBActivity().invalidateOptionsMenu();
    }
}
