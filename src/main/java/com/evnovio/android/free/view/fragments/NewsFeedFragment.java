/*
 * Shows the institution's post feed, or a favorites or authorizations list, in a RecyclerView with
 * pull-to-refresh, endless scrolling and a floating menu for writing news or events. load_content
 * picks its request by showIndex. Newsfeed pages are parsed off the main thread by
 * GetGroupedPostsTask, which merges each page into postsWithGroupsList on the main thread and
 * then, when authorizations are enabled, has getAutorizaciones add authorizations for the same
 * date span. A Gatekeeper with named locks ties these steps to one finishing callback that shows
 * the empty state, notifies the adapter and serves a pending request. The shared offset advances
 * with each page and goes back to 0 whenever the feed starts over.
 */
package com.evnovio.android.free.view.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.BlendedApiInterface;
import com.evnovio.android.free.model.entities.Autorizacion;
import com.evnovio.android.free.model.entities.Communication;
import com.evnovio.android.free.model.entities.Post;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.utils.BlendedDateTime;
import com.evnovio.android.free.utils.Gatekeeper;
import com.evnovio.android.free.utils.VersionController;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.activities.MakeAPostActivity;
import com.evnovio.android.free.view.adapters.NewPostGroupAdapter;
import com.evnovio.android.free.view.widgets.EndlessRecyclerViewScrollListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.GONE;

/**
 * What the fragment shows depends on the arguments read in onCreateView. A division or subject id
 * narrows the newsfeed to that group, and a showIndex switches to favorites or authorizations. Any
 * of these makes the feed individual, which hides search and the floating menu and puts feedTitle
 * in the toolbar.
 */
public class NewsFeedFragment extends BlendedTabFragment {

    /**
     * Values for showIndex. load_content picks its request by them, and any other value sends no
     * request.
     */
    public static final int SHOW_FAVORITES = 1;

    private static final int SHOW_NEWSFEED = 0;

    public static final int SHOW_AUTHORIZATIONS = 2;

    private SharedPreferences sharedPref;

    private List<Post> postsWithGroupsList;

    private NewPostGroupAdapter adapter;

    /**
     * Position passed to the newsfeed request. Each parsed page advances it by the server's
     * "salteados" count plus the posts (division and subject feeds) or groups (general feed) it
     * brought. Every restart sets it back to 0, which also makes load_content show the top
     * progress bar. The worker thread of GetGroupedPostsTask updates it as well as the main
     * thread.
     */
    private final AtomicInteger offset = new AtomicInteger(0);

    private RecyclerView rv;

    private LinearLayout llNoposts;

    private TextView tvNoposts;

    private ImageView ivNoposts;

    private ProgressBar pbTop;

    /**
     * Latest request subscription, which refreshNewsFeed disposes before starting over.
     * getAutorizaciones replaces it with its own call, so after that it refers to the
     * authorizations request.
     */
    private Disposable ongoingCall;

    /**
     * Set by GetGroupedPostsTask and read by the finishing callback in load_content.
     * refreshPostAdapter means a page was parsed and the adapter must be notified. showNoPost
     * means the page brought nothing and the empty state must show. onPreExecute clears both for
     * each page.
     */
    private boolean refreshPostAdapter, showNoPost;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The arguments set at most one of divId and materiaId. The newsfeed request sends both, and
     * GetGroupedPostsTask checks divId first to choose how to parse a page.
     */
    private Integer divId = null;

    private Integer materiaId = null;

    /**
     * Toolbar title for an individual feed. In a subject feed it is also the single group name
     * each post is mapped to.
     */
    private String feedTitle;

    private Gatekeeper newsfeedGatekeeper;

    /**
     * pendingRequest records a load asked for while the adapter was still loading. Each path that
     * ends a load clears it and calls load_content once more.
     */
    private boolean individualFeed = false, pendingRequest;

    private View root;

    private FloatingActionMenu famNewsFeed;

    private FloatingActionButton fab_nuevoEvento;

    private User current_user;

    /**
     * Mode taken from the arguments, one of the SHOW_ constants. It stays 0 (newsfeed) when no
     * showIndex was given.
     */
    private int showIndex = 0;

    /**
     * Static, so lazyRefreshNewsFeed works without an instance. The next onResume of any instance
     * refreshes and clears it, so a single instance acts on each request.
     */
    private static final AtomicBoolean refreshFeed = new AtomicBoolean(false);

    /**
     * Kept here because the preferences hold their listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener institutionListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // Allow Fragment to use OptionsMenu
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_newsfeed, container, false);
        rv = root.findViewById(R.id.newsfeed_lv_newslist_list);
        mSwipeRefreshLayout = root.findViewById(R.id.ptr_layout);

        if (getActivity() != null) {
            sharedPref = getActivity().getSharedPreferences(getString(R.string.cache_objects), Context.MODE_PRIVATE);
        }

        // A new list and adapter are made each time the view is created. The adapter reads this
        // same list object, so later code changes the list in place and notifies the adapter
        // instead of replacing it.
        postsWithGroupsList = new ArrayList<>();

        offset.set(0);
        adapter = new NewPostGroupAdapter(this, postsWithGroupsList);
        // setHasFixedSize promises that content changes never resize the RecyclerView itself,
        // which lets it skip some layout passes.
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getBActivity());
        rv.setLayoutManager(llm);
        if (getBActivity() != null) {
            // The decoration adds this dimension as space below every item, the last one included.
            rv.addItemDecoration(new VerticalSpaceItemDecoration((int) getBActivity().getResources().getDimension(R.dimen.dimen_newsfeed_item_margin)));
        }
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);

        llNoposts = root.findViewById(R.id.empty_state_newsfeed_ll);
        ivNoposts = root.findViewById(R.id.newsfeed_empty_iv);
        tvNoposts = root.findViewById(R.id.newsfeed_tv_empty);
        // Tapping the empty-state text starts over: offset and list are reset, the empty state is
        // hidden and the refresh indicator is shown before the load.
        tvNoposts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset.set(0);
                postsWithGroupsList.clear();
                llNoposts.setVisibility(GONE);

                // Show the refresh indicator once the window is attached
                final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
                if (decorView.getWindowToken() == null) {
                    decorView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (decorView.getWindowToken() != null) {
                                mSwipeRefreshLayout.setRefreshing(true);
                            } else {
                                decorView.post(this);
                            }
                        }
                    });
                } else {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
                load_content();
            }
        });

        pbTop = root.findViewById((R.id.newsfeed_pb_top));
        Bundle bundle = getArguments();
        //if bundle has data fill individual feed

        if (bundle != null) {

            // This local divId shadows the Integer field of the same name, hence this.divId below.
            // A division id wins over a subject id, which wins over showIndex. Integer.parseInt
            // throws NumberFormatException if an id is not a decimal number.
            String divId = bundle.getString("division_id", "");
            String matId = bundle.getString("materia_id", "");
            if (divId != null && !divId.isEmpty()) {
                individualFeed = true;
                this.divId = Integer.parseInt(divId);
                feedTitle = bundle.getString("title", "");
            } else if (matId != null && !matId.isEmpty()) {
                individualFeed = true;
                this.materiaId = Integer.parseInt(matId);
                feedTitle = bundle.getString("title", "");
            } else if (bundle.getInt("showIndex", -1) != -1) {
                showIndex = bundle.getInt("showIndex");
                individualFeed = showIndex == SHOW_NEWSFEED ? false : true;
                feedTitle = bundle.getString("title", "");
            }
        } else {
            individualFeed = false;
        }
        // Pull-to-refresh hides the empty state, restarts the feed and stops the swipe spinner
        // right away. Progress then shows in the top bar, which load_content makes visible because
        // offset is back to 0.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (llNoposts.getVisibility() == View.VISIBLE) {
                    llNoposts.setVisibility(GONE);
                }
                refreshItems(); // Hace el load_content stuff
            }

            /**
             * Refresh all the items
             */
            void refreshItems() {
                refreshNewsFeed();
                onItemsLoadComplete();
            }

            /**
             * Stops the refresh animation and hides the newsfeed badge
             */
            void onItemsLoadComplete() {
                // Stop refresh animation
                mSwipeRefreshLayout.setRefreshing(false);
                BadgeManager.hideNewsFeedBadge();
            }
        });

        // Loading content and its scroll event listener
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(llm, famNewsFeed) {
            @Override
            public boolean onLoadMore(final int page, final int totalItemsCount) {
                if (adapter != null) {
                    if (!adapter.isLoading()) { // If it is not already loading
                        adapter.addFooterSpinner();
                        load_content();
                        return true;
                    }
                }
                return false;
            }
        };
        rv.addOnScrollListener(scrollListener);

        // On first access, with a newer version available, the update dialog is shown instead of
        // loading, and content loads only if the user declines. firstTimeAccess is cleared so
        // later views go straight to loading.
        VersionController vc = new VersionController(getContext());
        if (MainActivity.firstTimeAccess.get() && vc.newVersionAvailable()) {
            displayUpdateDialog(vc.latest_version);
            MainActivity.firstTimeAccess.set(false);
        } else {
            // Without a current institution there is no institution id to send, so loading waits
            // for the "current_institucion" preference to change.
            if (BlendedApplication.getCurrentInstitucion() != null) {
                // The institution is already loaded, so the content can be requested right away
                postsWithGroupsList.clear();
                load_content();
            } else {
                /**
                 * Called as soon as something is changed in the SharedPreferences
                 */
                institutionListener =
                        (prefs, key) -> {
                            // Raised when current institution changes // take care when using other registered fragments
                            if (key.equals("current_institucion")) {
                                load_content();
                            }
                        };
                // The listener stays registered after the first change, so every later change of
                // that key triggers another load.
                sharedPref.registerOnSharedPreferenceChangeListener(institutionListener);
            }
        }
        setCurrentActionTab(SHOW_NEWSFEED);
        if (individualFeed) {
            getBActivity().setToolBarTitle(feedTitle);
        }
        BadgeManager.hideNewsFeedBadge();
        setFloatingActionButton();

        return root;
    }

    /**
     * Builds the floating menu. It shows only when the user may post news or events in the current
     * institution and the feed is not individual. Both buttons start MakeAPostActivity and pass
     * the tab in the fIndex extra: 0 from the main button for news, 1 from the event button for
     * events.
     */
    private void setFloatingActionButton() {
        //Add connected menu
        famNewsFeed = root.findViewById(R.id.floatingMenu);

        if ((getBActivity() != null && (getBActivity().currentUserCanPostAnyInCurrentInstitution() || getBActivity().currentUserCanPostEventAnyInCurrentInstitution())) && !individualFeed) {
            Drawable addIcon = getBActivity().getResources().getDrawable(R.drawable.ic_add_post);
            // The cast requires the icon resource to be a bitmap. createScaledBitmap sizes in
            // pixels without filtering: 58 by 58 here and 42 by 42 for the event icon.
            Bitmap auxBitmap = ((BitmapDrawable) addIcon).getBitmap();
            BitmapDrawable mPostIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(auxBitmap, 58, 58, false));
            // Color.parseColor throws IllegalArgumentException when the institution color is not a
            // valid color string.
            famNewsFeed.setMenuButtonColorNormal(Color.parseColor(BlendedApplication.get().institutionColor()));
            famNewsFeed.setMenuButtonColorPressed(Color.parseColor(BlendedApplication.get().institutionColor()));
            famNewsFeed.setClosedOnTouchOutside(true);
            famNewsFeed.setIconAnimated(true);
            // When the user can only post events, the main button only opens and closes the menu,
            // so its label names the close action.
            if (getBActivity().currentUserCanPostAnyInCurrentInstitution()) {
                famNewsFeed.setMenuButtonLabelText("Publicar noticia");
            } else {
                famNewsFeed.setMenuButtonLabelText("Cerrar");
            }
            // Opening fades a near-white backdrop in over 250 ms, from alpha 0x00 to 0xcc, and
            // shows the post icon when news may be posted. Closing fades the backdrop out and
            // restores the white add icon.
            famNewsFeed.setOnMenuToggleListener(opened -> {
                if (opened) {
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#00fdfdfd"), Color.parseColor("#ccfdfdfd"));
                    colorAnimation.setDuration(250); // milliseconds
                    colorAnimation.addUpdateListener(animator -> famNewsFeed.setBackgroundColor((int) animator.getAnimatedValue()));
                    colorAnimation.start();
                    if (getBActivity().currentUserCanPostAnyInCurrentInstitution()) {
                        famNewsFeed.getMenuIconView().setImageDrawable(mPostIcon);
                    }
                } else {
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#ccfdfdfd"), Color.parseColor("#00ffffff"));
                    colorAnimation.setDuration(250); // milliseconds
                    colorAnimation.addUpdateListener(animator -> famNewsFeed.setBackgroundColor((int) animator.getAnimatedValue()));
                    colorAnimation.start();
                    famNewsFeed.getMenuIconView().setImageDrawable(
                            getBActivity().getResources().getDrawable(R.drawable.ic_add_white));
                }

            });
            // The news composer is launched only when the menu is open after the toggle and the
            // user may post news.
            famNewsFeed.setOnMenuButtonClickListener(v -> {
                famNewsFeed.toggle(true);
                if (famNewsFeed.isOpened()) {
                    if (getBActivity().currentUserCanPostAnyInCurrentInstitution()) {
                        Intent intent = new Intent(getBActivity(), MakeAPostActivity.class);
                        intent.putExtra("fIndex", 0);// pasamos valor de la tab de noticias
                        startActivity(intent);
                    }
                }
            });

            //FAB for posting events:
            Drawable addEventIcon = getBActivity().getResources().getDrawable(R.drawable.ic_add_event);
            auxBitmap = ((BitmapDrawable) addEventIcon).getBitmap();
            BitmapDrawable mPostEventIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(auxBitmap, 42, 42, false));
            fab_nuevoEvento = root.findViewById(R.id.fab_publicar_evento);
            fab_nuevoEvento.setImageDrawable(mPostEventIcon);
            // The button is disabled when events may not be posted. The click listener checks the
            // permission again before it closes the menu and opens the event composer.
            fab_nuevoEvento.setEnabled(getBActivity().currentUserCanPostEventAnyInCurrentInstitution());
            fab_nuevoEvento.setColorNormal(Color.parseColor(BlendedApplication.get().institutionColor()));
            fab_nuevoEvento.setColorPressed(Color.parseColor(BlendedApplication.get().institutionColor()));
            fab_nuevoEvento.setOnClickListener(v -> {
                if (getBActivity().currentUserCanPostEventAnyInCurrentInstitution()) {
                    famNewsFeed.close(true);
                    Intent intent = new Intent(getBActivity(), MakeAPostActivity.class);
                    intent.putExtra("fIndex", 1);
                    startActivity(intent);
                }
            });
            famNewsFeed.setVisibility(View.VISIBLE);
        } else {
            famNewsFeed.setVisibility(GONE);
        }
    }

    /**
     * Applies the institution color again and repeats the visibility rule of
     * setFloatingActionButton. The menu is left alone if it was never set up, and its color
     * changes only for a non-empty color string.
     */
    private void refreshFab() {
        if (famNewsFeed != null) {
            if (BlendedApplication.get() != null && BlendedApplication.get().institutionColor() != null && !BlendedApplication.get().institutionColor().isEmpty()) {
                String hexColor = BlendedApplication.get().institutionColor();
                if (hexColor != null && !hexColor.isEmpty()) {
                    Integer colorPrimary = Color.parseColor(hexColor);
                    famNewsFeed.setMenuButtonColorNormal(colorPrimary);
                    famNewsFeed.setMenuButtonColorPressed(colorPrimary);
                }
            }
            // As in setFloatingActionButton, the menu shows when the user may post news or events.
            if ((getBActivity() != null &&
                    (getBActivity().currentUserCanPostAnyInCurrentInstitution() || getBActivity().currentUserCanPostEventAnyInCurrentInstitution()) ) &&
                    !individualFeed) {
                famNewsFeed.setVisibility(View.VISIBLE);
            } else {
                famNewsFeed.setVisibility(GONE);
            }
        }
        if (fab_nuevoEvento != null) {
            fab_nuevoEvento.setColorNormal(Color.parseColor(BlendedApplication.get().institutionColor()));
            fab_nuevoEvento.setColorPressed(Color.parseColor(BlendedApplication.get().institutionColor()));
        }

    }

    /**
     * Restarts the feed from the first page. The running call is disposed and the adapter is told
     * loading is over before load_content runs; otherwise load_content would see a load in
     * progress and only mark it pending. Any pending request from before the restart is dropped.
     */
    private void refreshNewsFeed() {
        if (ongoingCall != null && !ongoingCall.isDisposed()) {
            ongoingCall.dispose();
        }
        pendingRequest = false;
        if (adapter != null) {
            adapter.finishedLoading();
        }
        offset.set(0);
        if (postsWithGroupsList != null) {
            postsWithGroupsList.clear(); // clean the post list before adding new ones
        }

        if (adapter != null) {
            // Notifying right after clearing stops the adapter from showing rows for items the
            // list no longer holds.
            adapter.notifyDataSetChanged();
        }
        load_content();
        refreshFab();
    }
    
    /**
     * Asks whether to update. Accepting starts the store app and then the store web page, each
     * only if some activity resolves it, and then wipes the cached preferences except the two user
     * entries. Any exception on that path is ignored, and accepting does not load the feed.
     * Declining loads it. The dialog cannot be cancelled, so one of the two buttons has to be
     * used.
     */
    private void displayUpdateDialog(String latestVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getBActivity(), R.style.AlertDialogTheme);
        builder.setPositiveButton(R.string.download_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Instantiating the GP store
                if (getActivity() != null && getActivity().getPackageManager() != null) {
                    try {
                        Intent intentMarket = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.evnovio.android.free"));
                        if (intentMarket.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intentMarket);
                        }
                        Intent intentWeb = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.evnovio.android.free"));
                        if (intentWeb.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intentWeb);
                        }

                        // Clear the cached preferences, keeping only the user entries
                        String user = sharedPref.getString("user", "");
                        String user_isFirst = sharedPref.getString("user_isFirst", "");
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.clear();
                        editor.putString("user",user);
                        editor.putString("user_isFirst", user_isFirst);
                        editor.apply();
                    }
                    catch (Exception ex) {

                    }
                }

                dialog.dismiss();
            }
        });
        // If the user says no the app keeps running as usual
        builder.setNegativeButton(R.string.no, (dialog, id) -> {
            dialog.dismiss();
            // We load the newsfeed content after the option is declined
            load_content();
        });
        builder.setCancelable(false);
		builder.setMessage(getString(R.string.new_version_available) +" (" +
                latestVersion + ") " + getString(R.string.update_now_question));
        builder.show();
    }

    /**
     * Closes Floating action Menu
     */
    @Override
    public boolean onBackPressed() {
        // An open floating menu is closed and the back press is consumed. Otherwise the toolbar
        // title goes back to the institution name, replacing an individual feed's title, before
        // the base class handles the press.
        if (famNewsFeed != null && famNewsFeed.isOpened()) {
            famNewsFeed.close(true);
            return true;
        } else if (getBActivity() != null && getBActivity().getSupportActionBar() != null) {
            getBActivity().getSupportActionBar().setTitle(BlendedApplication.getCurrentInstitucion().getNombre());
        }
        return super.onBackPressed();


    }

    @Override
    public void onResume() {
        // A refresh asked for through lazyRefreshNewsFeed runs here, and the flag is then cleared
        // so the refresh runs once.
        if (refreshFeed.get()) {
            refreshNewsFeed();
            refreshFeed.set(false);
        }
        BadgeManager.hideNewsFeedBadge();
        if (getBActivity() != null) {
            getBActivity().invalidateOptionsMenu(); // Forces the onPrepareOptionsMenu to run again
        }
        super.onResume();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu must contain action_search; findItem returning null would fail here.
        if (individualFeed) {
            menu.findItem(R.id.action_search).setVisible(false); // If is an individual feed the search is disabled
        } else {
            menu.findItem(R.id.action_search).setVisible(true); // Otherwise is showed
        }
    }

    /**
     * Loads the content for the current mode (newsfeed, favorites or authorizations).
     * If a load is already running, the request is kept pending and served afterwards.
     */
    private void load_content() {

        // A call made while a load runs only records the request, and the code that finishes that
        // load calls load_content again. For example, scrolling to the end during a refresh sets
        // pendingRequest, and when the refresh ends one more page is requested at the advanced
        // offset.
        if (adapter != null) {
            if (adapter.isLoading()) {
                pendingRequest = true;
                return;
            }
        }
        current_user = BlendedApplication.getCurrentUser();
        // Nothing is requested unless the current user has a non-empty id. Both the user id and
        // the institution id must parse as integers.
        if (current_user.getId() != null && !current_user.getId().isEmpty()) {

            String id = BlendedApplication.getCurrentInstitucion().getId();

            // limit and the offset apply only to the newsfeed request. The favorites request takes
            // neither, and the authorizations request uses fixed values.
            Integer limit = 5;

            // Only a first page shows the top progress bar. Later pages show the adapter's footer
            // spinner, added in onLoadMore.
            if (offset.get() == 0) {
                if (pbTop != null) {
                    pbTop.setVisibility(View.VISIBLE);
                }
            }
            if (adapter != null) {
                // The adapter is marked as loading before any request is sent, so any further call
                // becomes pending until the load ends.
                adapter.setLoading(true);
            }
            BlendedApiInterface client = BlendedApiClient.getClient();
            if(showIndex == SHOW_NEWSFEED) {
                // Finishing step of a newsfeed load, handed to the Gatekeeper whose locks are
                // added below. It shows the empty state (subject or general image and text) when
                // the page brought nothing, ends loading, notifies the adapter only if a page was
                // parsed, serves a pending request and hides the top bar. The field is replaced on
                // each newsfeed load, and later unlock calls go to whichever Gatekeeper it holds
                // at that time.
                newsfeedGatekeeper = new Gatekeeper(() -> {

                    if (showNoPost) {
                        if (llNoposts != null) {
                            llNoposts.setVisibility(View.VISIBLE);
                        }
                        if (materiaId != null) {
                            if (getBActivity() != null) {
                                ivNoposts.setImageDrawable(getBActivity().getResources().getDrawable(R.drawable.empty_state_materias));
                                tvNoposts.setText(getBActivity().getResources().getString(R.string.materias_empty_posts));
                            }
                        } else {
                            if (getBActivity() != null) {
                                ivNoposts.setImageDrawable(getBActivity().getResources().getDrawable(R.drawable.empty_state_newsfeed));
                                tvNoposts.setText(getBActivity().getResources().getString(R.string.newsfeed_empty_posts));
                            }
                        }
                    } else {
                        llNoposts.setVisibility(GONE);
                    }
                    if (adapter != null) {
                        adapter.finishedLoading();
                    }
                    if (refreshPostAdapter) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        addMarginIfOnBottom();
                    }
                    if(pendingRequest){
                        pendingRequest = false;
                        load_content();
                    }
                    if (pbTop != null) {
                        pbTop.setVisibility(View.GONE);
                    }
                });
                // Each lock named here is released by name elsewhere in this class:
                // "communications" in GetGroupedPostsTask.onPostExecute and "authorizations" when
                // getAutorizaciones' request ends; both when the body does not parse.
                // Authorizations are only locked, and only fetched, when the institution has them
                // enabled.
                newsfeedGatekeeper.addLock("communications");
                if (BlendedApplication.get().authorizationsEnabled()) {
                    newsfeedGatekeeper.addLock("authorizations");
                }
                // Only the newsfeed request is paged, with limit 5 and the current offset. divId
                // and materiaId are sent as they are, null when unset.
                ongoingCall = client.getNewsfeed(Integer.parseInt(current_user.getId()), Integer.parseInt(id), limit, offset.get(), divId, materiaId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(body -> {
                            try {
                                if(adapter != null) {
                                    adapter.removeFooterIfPresent();
                                }
                                // The footer spinner is removed first. Parsing then runs in
                                // GetGroupedPostsTask off the main thread, and the task adds the
                                // page to the list and releases the communications lock when it
                                // ends.
                                new GetGroupedPostsTask(NewsFeedFragment.this).execute(new JSONObject(body.string()));
                            } catch (JSONException | IOException e) {
                                Log.e("BLD", e.getMessage(), e);
                                // No task runs, so the locks are released here and the load ends.
                                newsfeedGatekeeper.unlock("communications");
                                newsfeedGatekeeper.unlock("authorizations");
                            }
                        }, error -> {
                            // A failed request removes the footer, ends loading and serves a
                            // pending request directly, without going through the Gatekeeper.
                            Log.e("BLD", error.getMessage(), error);
                            adapter.removeFooterIfPresent();
                            adapter.finishedLoading();
                            if(pendingRequest){
                                pendingRequest = false;
                                load_content();
                            }
                        });
                mCompositeDisposable.add(ongoingCall);
            } else if(showIndex == SHOW_FAVORITES){
                // Favorites come in one response that replaces the whole list, so a load started
                // by scrolling fetches them all again instead of appending. An "error_code" of "1"
                // shows an error and leaves the screen through the activity's back handling.
                ongoingCall = BlendedApiClient.getClient().getFavoritos(Integer.parseInt(id), Integer.parseInt(current_user.getId()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(body -> {
                            try {
                                if(adapter != null) {
                                    adapter.removeFooterIfPresent();
                                }
                                JSONObject jsonBody = new JSONObject(body.string());
                                if (jsonBody.has("error_code") && jsonBody.getString("error_code").equals("1")) {
                                    Toast.makeText(getActivity(), R.string.error_get_bookmarks, Toast.LENGTH_LONG).show();
                                    pbTop.setVisibility(View.GONE);
                                    getBActivity().onBackPressed();
                                } else {
                                    JSONArray arr = jsonBody.getJSONArray("favoritos");
                                    postsWithGroupsList.clear();
                                    // parseFavouritePosts drops favorites that have neither a
                                    // division nor a subject, and returns the rest newest first.
                                    postsWithGroupsList.addAll(parseFavouritePosts(arr));
                                    adapter.finishedLoading();
                                    adapter.notifyDataSetChanged();
                                    if (postsWithGroupsList.isEmpty() && getBActivity() != null) {
                                        llNoposts.setVisibility(View.VISIBLE);
                                        ivNoposts.setImageDrawable(getBActivity().getResources().getDrawable(R.drawable.empty_state_newsfeed));
                                        tvNoposts.setText(getBActivity().getResources().getString(R.string.favorites_empty_posts));
                                    } else {
                                        llNoposts.setVisibility(GONE);
                                    }
                                    pbTop.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                // A malformed body is handled like an error response: a toast, the
                                // end of loading, any pending request served, and a step back out
                                // of the screen.
                                Log.e("BLD", e.getMessage(), e);
                                Toast.makeText(getActivity(), R.string.error_get_bookmarks, Toast.LENGTH_LONG).show();
                                pbTop.setVisibility(View.GONE);
                                adapter.finishedLoading();
                                if(pendingRequest){
                                    pendingRequest = false;
                                    load_content();
                                }
                                if (getBActivity() != null) {
                                    getBActivity().onBackPressed();
                                }
                            } catch (IOException e) {
                                // An IOException while reading the body is only logged.
                                Log.e("BLD", e.getMessage(), e);
                            }
                        }, error -> {
                            Log.e("BLD", error.getMessage(), error);
                            Toast.makeText(getActivity(), R.string.error_get_bookmarks, Toast.LENGTH_LONG).show();
                            pbTop.setVisibility(View.GONE);
                            adapter.finishedLoading();
                            if(pendingRequest){
                                pendingRequest = false;
                                load_content();
                            }
                            getBActivity().onBackPressed();
                        });
                mCompositeDisposable.add(ongoingCall);
            } else if(showIndex == SHOW_AUTHORIZATIONS){
                // The authorizations mode sends fixed arguments, with 0 and 10 in the paging
                // positions and no date range. The result replaces the list.
                ongoingCall = BlendedApiClient.getClient().getAutorizaciones(Integer.parseInt(current_user.getId()), Integer.parseInt(id),
                        true, null, new HashMap<>(), 0, 10, null,null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(body -> {
                            try {
                                if(adapter != null) {
                                    adapter.removeFooterIfPresent();
                                }
                                JSONObject jsonBody = new JSONObject(body.string());
                                // A body with an "error" key leaves the list as it was, but
                                // loading still ends and the empty state is still checked.
                                if (!jsonBody.has("error")) {
                                    JSONArray arr = jsonBody.getJSONArray("autorizaciones");
                                    JSONObject estado = jsonBody.optJSONObject("autorizaciones_estado");
                                    postsWithGroupsList.clear();
                                    for( int i = 0; i < arr.length(); i++){
                                        Autorizacion a = new Autorizacion(arr.getJSONObject(i));
                                        // optBoolean returns false when the status object has no
                                        // entry for this id, so an authorization without a status
                                        // counts as not approved.
                                        if (estado != null) a.setIsAprobada(estado.optBoolean(Integer.toString(a.getId())));
                                        postsWithGroupsList.add(a);
                                    }
                                    Collections.sort(postsWithGroupsList, Post.COMPARE_BY_DATE);
                                }
                                adapter.finishedLoading();
                                adapter.notifyDataSetChanged();
                                if (postsWithGroupsList.isEmpty()) {
                                    showEmptyStateAuthorizations();
                                } else {
                                    llNoposts.setVisibility(GONE);
                                }
                                pbTop.setVisibility(View.GONE);
                            } catch (IOException | JSONException e) {
                                Log.e("BLD", e.getMessage(), e);
                                Toast.makeText(getActivity(), "Hubo un error al obtener sus Autorizaciones", Toast.LENGTH_LONG).show();
                                pbTop.setVisibility(View.GONE);
                                adapter.finishedLoading();
                                if(pendingRequest){
                                    pendingRequest = false;
                                    load_content();
                                }
                                getBActivity().onBackPressed();
                            }
                        }, error -> {
                            Log.e("BLD", error.getMessage(), error);
                            Toast.makeText(getActivity(), "Hubo un error al obtener sus Autorizaciones", Toast.LENGTH_LONG).show();
                            pbTop.setVisibility(View.GONE);
                            adapter.finishedLoading();
                            if(pendingRequest){
                                pendingRequest = false;
                                load_content();
                            }
                            getBActivity().onBackPressed();
                        });
                mCompositeDisposable.add(ongoingCall);
            }
        }
    }

    /**
     * Empty state for authorizations. It is skipped when the fragment has no activity.
     */
    private void showEmptyStateAuthorizations() {
        if (getBActivity() != null) {
            llNoposts.setVisibility(View.VISIBLE);
            ivNoposts.setImageDrawable(getBActivity().getResources().getDrawable(R.drawable.empty_state_newsfeed));
            tvNoposts.setText(getBActivity().getResources().getString(R.string.newsfeed_no_authorizations));
        }
    }

    /**
     * Turns the favorites array into posts that each carry a one-entry group map, from group name
     * to post id. The group name is the division's display name, or else the subject name followed
     * by its division's display name. A JSONException stops the loop and skips the sort, so the
     * posts parsed so far are returned unsorted.
     */
    private List<Post> parseFavouritePosts(JSONArray dataArray) {
        List<Post> results = new ArrayList<>();
        try {
            for (int i = 0; i < dataArray.length(); i++) {
                Communication c = new Communication(dataArray.getJSONObject(i));
                Map<String, String> postGroupMap = new HashMap<>();
                String groupName = "";
                if (c.getDivision() != null) {
                    groupName = c.getDivision().nombreMostrable();
                } else if (c.getMateria() != null) {
                    groupName = c.getMateria().getNombre() + " " + c.getMateria().getDivision().nombreMostrable();
                }
                if (!groupName.isEmpty()) {
                    postGroupMap.put(groupName, Integer.toString(c.getId()));
                    c.setAsociatedGroupPostMap(postGroupMap);
                    results.add(c);
                }
            }

            // Newest first
            Collections.sort(results, (m1, m2) -> {

                try {
                    // A new formatter with the "dd-MM-yyyy HH:mm:ss" pattern is built for each
                    // comparison. If either date fails to parse, the two posts count as equal.
                    Date d1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).parse(m1.getCreated_at());
                    Date d2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).parse(m2.getCreated_at());
                    return (d2).compareTo(d1);
                } catch (ParseException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
                return 0;
            });
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
        return results;
    }

    /**
     * Builds a Communication from each element and rewrites its created_at from UTC through
     * BlendedDateTime. An element that throws JSONException is logged and skipped, so the result
     * can be shorter than the array. Each element must be a JSON object for the cast.
     */
    private List<Communication> processPosts(JSONArray posts) {
        List<Communication> preprocessed = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            try {
                Communication c = new Communication((JSONObject) posts.get(i));
                c.setCreated_at(BlendedDateTime.convertDateStringFromUTC(c.getCreated_at()));
                preprocessed.add(c);
            } catch (JSONException je) {
                Log.e("BLD", je.getMessage(), je);
            }
        }
        return preprocessed;
    }

    /**
     * This maps each division display name (a subject post's is its subject's division) to the id
     * of the first post seen for it. Later posts of the same division are ignored, and
     * LinkedHashMap keeps the order of first appearance.
     */
    private Map<String, String> groupPosts(List<Communication> preprocessed) {
        Map<String, String> postGroupMap = new LinkedHashMap<>();
        for (Communication c : preprocessed) {
            String key = c.getDestinatario();
            if (!postGroupMap.containsKey(key)) {
                postGroupMap.put(key, Integer.toString(c.getId()));
            }
        }
        return postGroupMap;
    }

    private void addMarginIfOnBottom() {
    }

    @Override
    public void scrollToTop() {
        rv.smoothScrollToPosition(0);
    }

    /**
     * Remake all the view when institution changes
     */
    public void changeInstitutionFeed() {
        // The static flag is set first. The filters are cleared before onResume is called, so the
        // refresh it triggers requests the whole institution feed. Calling onResume directly also
        // runs the base class's onResume and rebuilds the options menu, which shows search again.
        lazyRefreshNewsFeed();
        individualFeed = false;
        divId = null;
        materiaId = null;
        onResume();
    }

    /**
     * Switches to one division's feed the same way. The filters are set first, so the refresh run
     * by onResume requests that division and the search item is hidden.
     */
    public void gotoFeed(int mDivId, String title) {
        divId = mDivId;
        feedTitle = title;
        individualFeed = true;
        materiaId = null;
        lazyRefreshNewsFeed();
        onResume();
    }

    /**
     * Adds the institution's authorizations for the date span of the posts already in the list.
     * Dates are collected in list order before the sort, so the first and last entries give the
     * bounds. With an empty list the span runs from today back to 14 days ago. Bounds are
     * formatted "dd-MM-yyyy" and passed as f_hasta, then f_desde. Every outcome releases the
     * authorizations lock.
     */
    private void getAutorizaciones() {
        List<DateTime> postIntervalList = new ArrayList<DateTime>();
        for (Post p : postsWithGroupsList) {
            postIntervalList.add(BlendedDateTime.parseDate(p.getCreated_at()));
        }
        // Newest first, as the list is shown: the rows already on screen keep their places while
        // the request runs.
        Collections.sort(postsWithGroupsList, (m1, m2) -> {
            DateTime d1 = BlendedDateTime.parseDate(m1.getCreated_at());
            DateTime d2 = BlendedDateTime.parseDate(m2.getCreated_at());
            return (d1.isEqual(d2)) ? 0 : (d1.isAfter(d2)) ? -1 : 1;
        });
        String f_desde, f_hasta;
        if (!postIntervalList.isEmpty()) {
            f_desde = postIntervalList.get(0).toString("dd-MM-yyyy");
            f_hasta = postIntervalList.get(postIntervalList.size() - 1).toString("dd-MM-yyyy");
        } else {
            f_desde = DateTime.now().toString("dd-MM-yyyy");
            f_hasta = DateTime.now().minusDays(14).toString("dd-MM-yyyy");
        }
        ongoingCall = BlendedApiClient.getClient().getAutorizaciones(Integer.parseInt(current_user.getId()), Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()), true, null, new HashMap<>(), null, null, f_hasta, f_desde)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                    try {
                        JSONObject jsonBody = new JSONObject(body.string());
                        if (!jsonBody.has("error") && !jsonBody.isNull("autorizaciones") && !jsonBody.isNull("autorizaciones_estado")) {
                            String autorizaciones = jsonBody.getString("autorizaciones");
                            String estadoAutorizaciones = jsonBody.getString("autorizaciones_estado");
                            // getString returns the JSON text of an array value, so an empty array
                            // reads as "[]" and the merge is skipped. getJSONObject would also
                            // throw on a status value that is an array.
                            if (autorizaciones != null && !autorizaciones.isEmpty() && !autorizaciones.equals("[]") && estadoAutorizaciones != null && !estadoAutorizaciones.isEmpty() && !estadoAutorizaciones.equals("[]")) {
                                JSONArray jsonAutorizaciones = jsonBody.getJSONArray("autorizaciones");
                                JSONObject jsonAutorizacionesEstado = jsonBody.getJSONObject("autorizaciones_estado");
                                for (int i = 0; i < jsonAutorizaciones.length(); i++) {
                                    Autorizacion a = new Autorizacion(jsonAutorizaciones.getJSONObject(i));
                                    String id = Integer.toString(a.getId());
                                    // The inner loop scans every status key for the one equal to
                                    // this authorization's id and copies its boolean. Without a
                                    // match, the approval keeps whatever the constructor set.
                                    Iterator<String> iterator = jsonAutorizacionesEstado.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        if (id.equals(key) && jsonAutorizacionesEstado.has(key)) {
                                            a.setIsAprobada(jsonAutorizacionesEstado.getBoolean(key));
                                        }
                                    }
                                    // contains compares with Autorizacion's equals, so an entry
                                    // equal to one already in the list is not added again.
                                    if (!postsWithGroupsList.contains(a)) {
                                        postsWithGroupsList.add(a);
                                    }
                                }
                            }

                            // The list is resorted only when the body has no error and both values
                            // are present.
                            Collections.sort(postsWithGroupsList, Collections.reverseOrder(Post.COMPARE_BY_DATE));
                        }
                        // The lock is released on success, and also by the catch block and the
                        // error handler, so the feed's load ends either way.
                        newsfeedGatekeeper.unlock("authorizations");
                    } catch (IOException | JSONException e) {
                        Toast.makeText(BlendedApplication.getAppContext(), "Hubo un error al cargar autorizaciones", Toast.LENGTH_SHORT).show();
                        Log.e("BLD", e.getMessage(), e);
                        newsfeedGatekeeper.unlock("authorizations");
                    }
                }, error -> {
                    Toast.makeText(BlendedApplication.getAppContext(), "Hubo un error al cargar autorizaciones", Toast.LENGTH_SHORT).show();
                    Log.e("BLD", error.getMessage(), error);
                    newsfeedGatekeeper.unlock("authorizations");
                });
        mCompositeDisposable.add(ongoingCall);
    }

    /**
     * Asks for a refresh at the next onResume instead of refreshing now, so callers need neither
     * an instance nor a visible fragment.
     */
    public static void lazyRefreshNewsFeed() {
        refreshFeed.set(true);
    }

    /**
     * Adds mVerticalSpaceHeight pixels below each item by setting only outRect.bottom. The other
     * sides stay as RecyclerView passed them in.
     */
    class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.bottom = mVerticalSpaceHeight;
        }
    }

    /**
     * Holds the fragment through a WeakReference so that a running task does not keep the fragment
     * alive. Its fields are changed from the background thread and read on the main thread in
     * onPostExecute. The page's posts are parsed into page, and only onPostExecute adds them to
     * the list that the adapter reads on the main thread.
     */
    private static class GetGroupedPostsTask extends AsyncTask<JSONObject, String, String> {

        private final WeakReference<NewsFeedFragment> fragment;

        private final List<Post> page = new ArrayList<>();

        GetGroupedPostsTask(NewsFeedFragment nf) {
            fragment = new WeakReference<>(nf);
        }

        /**
         * Runs on the main thread before parsing and clears the two flags, so they describe only
         * this page.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fragment.get().refreshPostAdapter = false;
            fragment.get().showNoPost = false;
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            // A body with no "error" key is parsed if its "posts" is non-null, or on any later
            // page; isNull is also true for an absent key. Otherwise showNoPost is set and nothing
            // is parsed. Example: at offset 0 with "posts" null or absent, the empty state shows.
            // The parser is chosen by divId first, then materiaId, and otherwise the grouped
            // general feed.
            if (!params[0].has("error") && (!params[0].isNull("posts") || fragment.get().offset.get() != 0)) {
                try {
                    if (fragment.get().divId != null) {
                        deserializeDivisionPosts(params[0]);
                    } else if (fragment.get().materiaId != null) {
                        deserializeMateriasPosts(params[0]);
                    } else {
                        deserializePostIds(params[0]);
                    }
                } catch (JSONException je) {
                    // Only deserializeMateriasPosts declares JSONException. When it throws, a
                    // pending request is served here.
                    if (fragment.get().pendingRequest) {
                        fragment.get().pendingRequest = false;
                        fragment.get().load_content();
                    }
                    Log.e("BLD", je.getMessage(), je);
                }

                return "Sucess";
            } else {
                fragment.get().showNoPost = true;
                return "Error";
            }
        }

        /**
         * Subject feed: each post is mapped to feedTitle as its only group. The offset advances by
         * "salteados" and then by the posts that parsed; for example, salteados 3 and 5 parsed
         * posts move it from 0 to 8. If "salteados" is missing, a first page shows as empty, but
         * on later pages the array already read is still used.
         */
        private void deserializeMateriasPosts(JSONObject postJsonObject) throws JSONException {

            JSONArray postsJsonArray = null;
            if (postJsonObject.has("posts") && !postJsonObject.isNull("posts")) {
                try {
                    postsJsonArray = postJsonObject.getJSONArray("posts");
                    fragment.get().offset.addAndGet(postJsonObject.getInt("salteados"));
                } catch (JSONException e) {
                    if (fragment.get().offset.get() == 0) {
                        fragment.get().showNoPost = true;
                        return;
                    }
                }

                if (postsJsonArray != null) { // if the response brought any post
                    List<Communication> preprocessed = fragment.get().processPosts(postsJsonArray);

                    fragment.get().offset.addAndGet(preprocessed.size());
                    // The groups of each post are imported
                    for (Communication post : preprocessed) {
                        Map<String, String> postGroupMap = new HashMap<>(); //cuando se trata de materias, transformo el post que me da en uno que contiene las info de grupos.
                        postGroupMap.put(fragment.get().feedTitle, Integer.toString(post.getId()));
                        page.add(post.setAsociatedGroupPostMap(postGroupMap));
                    }
                    orderByDate(page);
                    fragment.get().refreshPostAdapter = true;
                }
            } else {
                fragment.get().showNoPost = fragment.get().offset.get() == 0;
            }
        }

        /**
         * Division feed: works like the subject path, but each post is grouped under its own
         * getDestinatario value. A missing "posts" array or "salteados" value drops the page: a
         * first page shows as empty, and later pages add nothing. It goes ahead only while the
         * fragment's list exists.
         */
        private void deserializeDivisionPosts(JSONObject postJsonObject) {
            JSONArray postsJsonArray;
            if (fragment.get().postsWithGroupsList != null) {
                try {
                    postsJsonArray = postJsonObject.getJSONArray("posts");
                    fragment.get().offset.addAndGet(postJsonObject.getInt("salteados"));
                } catch (JSONException e) {
                    if (fragment.get().offset.get() == 0) {
                        fragment.get().showNoPost = true;
                        return;
                    } else {
                        postsJsonArray = null;
                    }
                }

                if (postsJsonArray != null) { // if the response brought any post
                    List<Communication> preprocessed = fragment.get().processPosts(postsJsonArray);
                    fragment.get().offset.addAndGet(preprocessed.size());
                    // The groups of each post are imported
                    for (Communication post : preprocessed) {
                        Map<String, String> postGroupMap = new HashMap<>(); //cuando se trata de division, transformo el post que me da en uno que contiene las info de grupos.
                        // Each post is grouped under its own division display name, a subject
                        // post under its subject's division.
                        postGroupMap.put(post.getDestinatario(), Integer.toString(post.getId()));
                        page.add(post.setAsociatedGroupPostMap(postGroupMap));
                    }

                    orderByDate(page);

                    fragment.get().refreshPostAdapter = true;
                }
            } else {
                fragment.get().showNoPost = fragment.get().offset.get() == 0;
            }
        }

        /**
         * General feed: "postsIds" is an object whose keys name groups, and each key holds an
         * array of posts. Every group adds one entry, its first parsed post carrying groupPosts'
         * map. The offset advances by "salteados" plus the number of keys, not posts. Example:
         * salteados 0 and three keys holding 2, 4 and 1 posts add three entries and move the
         * offset by 3.
         */
        private void deserializePostIds(JSONObject postJsonObject) {
            JSONObject postsJsonObject;
            if (fragment.get().postsWithGroupsList != null) {
                try {
                    postsJsonObject = postJsonObject.getJSONObject("postsIds");
                    fragment.get().offset.addAndGet(postJsonObject.getInt("salteados"));
                } catch (JSONException e) {
                    if (fragment.get().offset.get() == 0) {
                        fragment.get().showNoPost = true;
                        return;
                    } else {
                        postsJsonObject = null;
                    }
                }

                if (postsJsonObject != null && postsJsonObject.names() != null) { // if the response brought any post
                    JSONArray postsIdsJsonObjectKeys = postsJsonObject.names();
                    String div = null;
                    for (int j = 0; j < postsIdsJsonObjectKeys.length(); j++) {
                        try {
                            div = postsIdsJsonObjectKeys.getString(j);
                        } catch (JSONException e) {
                            Log.e("BLD", e.getMessage(), e);
                        }
                        JSONArray postsArray = null;
                        try {
                            postsArray = postsJsonObject.getJSONArray(div);
                        } catch (JSONException e) {
                            Log.e("BLD", e.getMessage(), e);
                        }
                        if (postsArray != null) {
                            List<Communication> preprocessedCommunications = fragment.get().processPosts(postsArray);
                            // Each group becomes one list entry: its first post, which carries the
                            // map of group names to first-post ids. A group with no post that
                            // parses is left out.
                            if (!preprocessedCommunications.isEmpty()) {
                                page.add(preprocessedCommunications.get(0).setAsociatedGroupPostMap(fragment.get().groupPosts(preprocessedCommunications)));
                            }
                        }
                    }
                    // Keys whose posts all failed to parse still count toward the offset.
                    fragment.get().offset.addAndGet(postsIdsJsonObjectKeys.length());
                    orderByDate(page);
                    fragment.get().refreshPostAdapter = true;
                }
            } else {
                fragment.get().showNoPost = fragment.get().offset.get() == 0;
            }
        }

        /**
         * Sorts the given list in place, newest first, by created_at in the "dd-MM-yyyy HH:mm:ss"
         * pattern. A null entry, or a date that fails to parse, makes the pair compare equal. Each
         * comparison builds its own SimpleDateFormat, so no formatter is shared between threads.
         * The parameter shadows the fragment field of the same name.
         */
        private void orderByDate(List<Post> postsWithGroupsList) {
            Collections.sort(postsWithGroupsList, (m1, m2) -> {

                if (m1 != null && m2 != null) {
                    try {
                        Date d1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).parse(m1.getCreated_at());
                        Date d2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).parse(m2.getCreated_at());
                        return d2.compareTo(d1);
                    } catch (ParseException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                }
                return 0;
            });
        }

        @Override
        protected void onPostExecute(String result) {
            // The page joins the list here, on the main thread. The communications lock is released
            // next; the authorizations request is then sent only after the posts are in the list,
            // so it can take its date range from them.
            fragment.get().postsWithGroupsList.addAll(page);
            // Sorting the whole list after appending merges the new page with older ones by date,
            // so rows already shown can change position.
            orderByDate(fragment.get().postsWithGroupsList);
            fragment.get().newsfeedGatekeeper.unlock("communications");
            // The authorizations lock was added only if this returned true when the load started;
            // the setting is read again here before the request.
            if (BlendedApplication.get().authorizationsEnabled()) {
                fragment.get().getAutorizaciones();
            }
        }
    }


}
