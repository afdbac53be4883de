/*
 * Shows the signed-in user's notifications in a list, with pull-to-refresh, an empty state and a
 * swipeable card of children's weekly reports built from JSON cached in shared preferences. A full
 * reload fetches the whole list, then requests child data whose callback rebuilds the card; an
 * append fetches items relative to the first listed id and puts them on top. Two static flags let
 * other code ask for a reload or an append, which runs when a view is next built or the fragment
 * resumes. The refreshOngoing and notificationsLoaded flags order these requests, and every
 * subscription goes into one CompositeDisposable that is cleared with the view.
 */
package com.evnovio.android.free.view.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.controller.service.rest.OnSuccessCallback;
import com.evnovio.android.free.model.entities.Communication;
import com.evnovio.android.free.model.entities.Notificacion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.utils.BlendedDateTime;
import com.evnovio.android.free.view.adapters.NotificationAdapter;
import com.evnovio.android.free.view.adapters.ReporteHijoAdapter;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends BlendedTabFragment {
    //Datos
    private final List<Notificacion> list = new ArrayList<>();
    //Screen items
    private NotificationAdapter adapter;
    /**
     * Empty-state panel, shown when a load returns no usable items; tapping it starts a reload.
     */
    private LinearLayout llEmpty;
    /**
     * The list stays disabled while a full reload runs and is enabled again once
     * loadNotifications' success handler finishes.
     */
    private RecyclerView notificacionesRv;
    //Logeo
    private User current_user;
    //Tarjeta hijo
    private ReporteHijoAdapter reporteHijosAdapter;
    /**
     * Card container and title row, both assigned in cargarTarjetaHijo before styleTarjeta makes
     * them visible.
     */
    private LinearLayout resumen_hijo_view;
    private RelativeLayout title_tarjeta_rl;
    private View.OnClickListener notificationItemClickListener;
    /**
     * True from the start of a reload or append until it ends; appendNewNotifications returns
     * early and onResume skips its reload while it is set, and onStop resets it.
     */
    private final AtomicBoolean refreshOngoing = new AtomicBoolean(false);
    /**
     * Set false when a reload starts and true only in loadNotifications' completion callback, so
     * afterLoadCallback does its cleanup only after a load finished, whether it succeeded or
     * failed.
     */
    private final AtomicBoolean notificationsLoaded = new AtomicBoolean(false);

    /**
     * Kept so cargarTarjetaHijo can look up the card views later, including from the child-data
     * callback after a reload.
     */
    private View root;
    private ProgressBar pb;
    /**
     * Invalidated at the end of a reload to force a redraw of the wrapper.
     */
    private View notificacionesFragmentRl;
    //Push Notifications
    private static final AtomicBoolean lazyRefreshNotificaciones = new AtomicBoolean(false);
    /**
     * Static, so a request set through the static setters outlives any one fragment instance; both
     * flags are cleared once the matching request has an outcome.
     */
    private static final AtomicBoolean lazyAppendNotificaciones = new AtomicBoolean(false);

    //Pull to refresh
    private SwipeRefreshLayout swipeRefreshLayout;
    //RxJava Disposable
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public NotificationsFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, which hides the search action on this tab.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_notifications, container, false);

        // Wrapper view that afterLoadCallback invalidates once notifications and the card are
        // refreshed.
        notificacionesFragmentRl = root.findViewById(R.id.notifications_rl_wrapper);

        //Pull to Refresh

        swipeRefreshLayout = root.findViewById(R.id.notifications_ptr_layout);
        notificacionesRv = root.findViewById(R.id.notifications_rv_list);

        // Clearing the list and notifying before the reload removes the old items while the
        // request runs; loadNotifications clears the list again when its response arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            list.clear();
            adapter.notifyNotificationDataSetChanged();
            reloadNotificationsData();
        });

        //Progressbar
        pb = root.findViewById(R.id.notifications_pb);
        //Empty state
        llEmpty = root.findViewById(R.id.empty_state_notificaciones_ll);
        //Usuario logeado
        current_user = BlendedApplication.getCurrentUser();


        // Each tap marks the item read first, then picks a target: an attached post wins, then an
        // attached event, and only items with neither fall through to the type-code switch.
        adapter = new NotificationAdapter(getBActivity(), list, (view, notificacion) -> {
            adapter.markAsRead(notificacion);
            if (notificacion.getPost() != null) {
                displayPost(notificacion);
            } else if (notificacion.getEvento() != null) {
                displayDateOfCalendar(notificacion.getEvento().getFecha());
            } else {
                // Dispatch on the notification type code
                switch (Integer.parseInt(notificacion.getTipoNotificacion())) {
                    // Attendance and grades open the weekly detail of the originating user, which
                    // only works after cargarTarjetaHijo has created the card adapter. A type
                    // string that is not numeric makes Integer.parseInt throw.
                    case Notificacion.BC_NOTIFICATION_ID_ASISTENCIAS:
                    case Notificacion.BC_NOTIFICATION_ID_CALIFICACIONES:
                        if (notificacion.getUserOrigen() != null) {
                            displayWeeklyDetail(notificacion.getUserOrigen().getId());
                        }
                        break;
                    case Notificacion.BC_NOTIFICATION_ID_POSTENGAGE:
                        // Engagement notifications open a dialog only and do not navigate.
                        showEngagementAlertDialog();
                        break;
                    // A reminder opens the calendar on the day after today instead of a date taken
                    // from the item.
                    case Notificacion.BC_NOTIFICATION_ID_EVENTREMINDER:
                        displayTomorrowCalendar();
                        break;
                    case Notificacion.BC_NOTIFICATION_ID_EVENTEDITED:
                    case Notificacion.BC_NOTIFICATION_ID_EVENTDELETED:
                        if (notificacion.getEvento() != null) {
                            displayDateOfCalendar(notificacion.getEvento().getFecha());
                        }
                        break;
                    default:
                        break;
                }
            }
        });


        //Show Notification list
        notificacionesRv.setHasFixedSize(true);
        // Vertical linear layout, so position 0 is the top row that scrollToTop returns to.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBActivity());
        notificacionesRv.setLayoutManager(mLayoutManager);
        notificacionesRv.setItemAnimator(new DefaultItemAnimator());
        notificacionesRv.setOnClickListener(notificationItemClickListener);
        notificacionesRv.setAdapter(adapter);

        // Tapping the empty state shows the pull-to-refresh spinner and reloads, so the user can
        // retry after an empty or failed load.
        llEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();

                    // Until the decor view has a window token the spinner is not set right away;
                    // the runnable re-posts itself to the view's message queue until the token
                    // appears, then sets it.
                    if (decorView.getWindowToken() == null) {
                        decorView.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the window token is now available, this code is executed
                                if (decorView.getWindowToken() != null) {
                                    swipeRefreshLayout.setRefreshing(true);
                                } else {
                                    decorView.post(this); // Try again
                                }
                            }
                        });
                    } else {
                        swipeRefreshLayout.setRefreshing(true);
                    }

                }
                // The reload starts whether or not an activity is attached; only the spinner
                // depends on it.
                reloadNotificationsData();
            }
        });

        // When a view is built: an empty list or a pending refresh request gives a full reload,
        // which also rebuilds the card; a list kept by this instance with a pending append fetches
        // only newer items; otherwise the card is rebuilt from the cache and the list is left as
        // it is.
        if (list.size() == 0 || lazyRefreshNotificaciones.get()) {
            reloadNotificationsData();
        } else {
            if (lazyAppendNotificaciones.get()) {
                appendNewNotifications();

            } else {
                cargarTarjetaHijo();
            }
        }
        // Marks this tab as active and resets its badge, since the list is now on screen.
        setCurrentActionTab(BadgeManager.TAB_NOTIFICATIONS);
        BadgeManager.clearBadgeCounter(BadgeManager.TAB_NOTIFICATIONS);
        return root;
    }

    /**
     * Does nothing while the card adapter is missing, such as before the first cargarTarjetaHijo
     * or when no child data is cached.
     */
    private void displayWeeklyDetail(final String studentId) {
        if (reporteHijosAdapter != null) {
            reporteHijosAdapter.displayWeeklyDetail(studentId);
        }
    }

    /**
     * Passes the post to PostCommentsFragment as a Gson JSON string under the "post" key and swaps
     * it into the notifications frame, passing true as the last argument.
     */
    private void displayPost(Notificacion notificacion) {
        final Communication post = notificacion.getPost();
        final Bundle arguments = new Bundle();
        Gson gson = new Gson();
        final String postJson = gson.toJson(post);
        arguments.putString("post", postJson);
        final PostCommentsFragment postCommentsFragment = new PostCommentsFragment();
        postCommentsFragment.setArguments(arguments);
        replaceFragment(R.id.notifications_frame, postCommentsFragment, "PostCommentsFragment", true);
    }

    private void displayDateOfCalendar(final String fecha) {
        // The input must match "dd-MM-yyyy HH:mm:ss" or Joda's parseDateTime throws
        // IllegalArgumentException; only the day part, as "dd-MM-yyyy", reaches the calendar under
        // "date", so the time of day is dropped.
        final DateTime date = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").parseDateTime(fecha);
        final CalendarioFragment calendarioFragment = new CalendarioFragment();
        final Bundle args = new Bundle();
        args.putString("date", date.toString("dd-MM-yyyy"));
        calendarioFragment.setArguments(args);
        replaceFragment(R.id.notifications_frame, calendarioFragment, "CalendarioFragment", true);
    }

    private void displayTomorrowCalendar() {
        // Tomorrow at the current time is formatted in the pattern displayDateOfCalendar parses,
        // so both paths share the same parsing.
        final DateTime tomorrow = new DateTime(new Date()).plusDays(1);
        displayDateOfCalendar(tomorrow.toString("dd-MM-yyyy HH:mm:ss"));
    }

    /**
     * Builds the weekly card from the "hijosData" preference: a JSON object with an "is_me" flag
     * and a "hijos" object whose values are one JSON object per child. Each value becomes one
     * ViewPager page, and a circle indicator shows the page count.
     */
    private void cargarTarjetaHijo() {
        // Returns early when the fragment has no context, since the preferences cannot be read
        // then.
        if (getContext() == null) {
            return;
        }
        SharedPreferences mPrefs = getContext().getSharedPreferences(getString(R.string.cache_objects), Context.MODE_PRIVATE);

        final TextView textView = root.findViewById(R.id.title_tarjeta_tv);
        title_tarjeta_rl = root.findViewById(R.id.title_tarjeta_rl);

        JSONArray jsonArray = null;
        JSONObject jsonObject = null;

        final String datosUser = mPrefs.getString("hijosData", "");

        // No cached child data hides the card and its title, and no adapter is built, so
        // weekly-detail taps do nothing.
        if (datosUser == null || datosUser.isEmpty()) {
            root.findViewById(R.id.resumen_hijo_view).setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            return;
        }

        try {

            final JSONObject jsonObjectDatosHijo = new JSONObject(mPrefs.getString("hijosData", ""));
            jsonObject = jsonObjectDatosHijo.getJSONObject("hijos");
            jsonArray = jsonObject.names();
            textView.setVisibility(View.VISIBLE);

            // Title choice: is_me equal to 1 gives your_week; otherwise more than one key under
            // "hijos" gives your_sons_week, and one key gives your_son_week. With two children and
            // is_me 0 the title reads your_sons_week.
            if (jsonObjectDatosHijo.getInt("is_me") == 1) {
                textView.setText(getString(R.string.your_week));
            } else {
                if (jsonArray != null && jsonArray.length() > 1) {
                    textView.setText(getString(R.string.your_sons_week));
                } else {
                    textView.setText(getString(R.string.your_son_week));
                }
            }
        } catch (final JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }

        final List<JSONObject> jsonObjects = new ArrayList<>();

        if (jsonArray != null) {
            JSONObject hijo = null;
            // Pages follow the key order returned by names().
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    hijo = jsonObject.getJSONObject(jsonArray.get(i).toString());
                } catch (final JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
                jsonObjects.add(hijo);
            }
        }

        resumen_hijo_view = root.findViewById(R.id.resumen_hijo_view);
        // Instantiate a ViewPager and a PagerAdapter.
        final ViewPager viewPager = root.findViewById(R.id.reporte_hijo_pager);

        // The child fragment manager ties the pager's page fragments to this fragment, not to the
        // activity.
        reporteHijosAdapter = new ReporteHijoAdapter(this, getChildFragmentManager(), jsonObjects);
        viewPager.setAdapter(reporteHijosAdapter);

        CirclePageIndicator circleIndicator = root.findViewById(R.id.indicator);
        circleIndicator.setViewPager(viewPager);
        // Safe to call here only because both fields it shows were assigned above.
        styleTarjeta();
    }

    private void styleTarjeta() {
        title_tarjeta_rl.setVisibility(View.VISIBLE);
        resumen_hijo_view.setVisibility(View.VISIBLE);
    }

    /**
     * Adds only new items without a full reload. It returns when a refresh is running, falls back
     * to a full reload on an empty list, and otherwise sends the id of the item at index 0 with
     * the user id, where loadNotifications sends null to get the full list.
     */
    public void appendNewNotifications() {
        if (adapter == null || adapter.getItems() == null || refreshOngoing.get()) {
            return;
        }

        if (adapter.getItems().size() == 0) {
            reloadNotificationsData();
            return;
        }
        refreshOngoing.set(true);
        final Notificacion firstNotification = adapter.getItems().get(0);
        final String firstNotificationId = firstNotification.getId();

        final Disposable disposable = BlendedApiClient
                .getClient()
                .getNotificaciones(Integer.parseInt(current_user.getId()), Integer.parseInt(firstNotificationId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) {

                        // The append request counts as handled once any response arrives, even if
                        // its body later fails to parse.
                        lazyAppendNotificaciones.set(false);
                        try {
                            final String responseString = responseBody.string();
                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONArray notificacionesReader = jsonObject.getJSONArray("notificaciones");

                            // An empty array leaves the list unchanged; the flag must still be
                            // reset so later appends are not blocked.
                            if (notificacionesReader.length() == 0) {
                                refreshOngoing.set(false);
                                return;
                            }
                            for (int i = 0; i < notificacionesReader.length(); i++) {
                                try {
                                    JSONObject json = (JSONObject) notificacionesReader.get(i);
                                    final Notificacion notificacion = new Notificacion(getContext(), json);
                                    notificacion.setUpdatedAt(BlendedDateTime.convertDateStringFromUTC(notificacion.getUpdatedAt()));
                                    notificacion.setCreatedAt(BlendedDateTime.convertDateStringFromUTC(notificacion.getCreatedAt()));
                                    // Each item is flagged as new and put at index 0 unless
                                    // list.contains, which depends on Notificacion equality, finds
                                    // it. Inserting one by one reverses the response order: a
                                    // response [A, B] makes the list [B, A, old items].
                                    notificacion.isNew(true);
                                    if (!list.contains(notificacion)) {
                                        list.add(0, notificacion);
                                    }
                                } catch (JSONException e) {
                                    Log.e("BLD", e.getMessage(), e);
                                }
                            }

                            // The adapter is notified once, after the whole batch is in.
                            adapter.notifyNotificationDataSetChanged();
                            refreshOngoing.set(false);
                        } catch (JSONException | IOException e) {
                            refreshOngoing.set(false);
                            Log.e("BLD", e.getMessage(), e);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    // On a failed request both flags are reset so a later append or refresh can
                    // run, and the spinner is hidden.
                    @Override
                    public void accept(@NonNull Throwable throwable) {
                        //handler fail request
                        refreshOngoing.set(false);
                        if (pb != null) {
                            pb.setVisibility(View.GONE);
                        }
                        lazyAppendNotificaciones.set(false);
                        Log.e("BLD", throwable.getMessage(), throwable);
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * Full reload: it shows the spinner, disables the list and sets the flags before the request.
     * The completion callback marks the load done, stops the swipe spinner and runs
     * afterLoadCallback.
     */
    public void reloadNotificationsData() {
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
        if (notificacionesRv != null) {
            notificacionesRv.setEnabled(false);
        }

        refreshOngoing.set(true);
        notificationsLoaded.set(false);

        // The notificationsLoaded check lets the cleanup run only after loadNotifications has
        // reported completion.
        final OnSuccessCallback afterLoadCallback  = () -> {
            if (notificationsLoaded.get()) {
                refreshOngoing.set(false);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                lazyRefreshNotificaciones.set(false);
                if (getBActivity() != null) {
                    // Child data is requested only after the notifications have loaded; its
                    // callback rebuilds the card, and the disposable is kept so it is cleared with
                    // the view.
                    final Disposable disposable = new BlendedApiRequestHandler(getBActivity())
                            .getHijosData(() -> cargarTarjetaHijo());
                    mCompositeDisposable.add(disposable);
                }
                // The badge is cleared again because the reload may have brought in notifications
                // that raised it.
                BadgeManager.clearBadgeCounter(BadgeManager.TAB_NOTIFICATIONS);
                if (notificacionesFragmentRl != null) {
                    notificacionesFragmentRl.invalidate();
                }
            }
        };

        // loadNotifications runs this callback after success, parse errors and request errors
        // alike, so the swipe spinner always stops once a request was sent.
        loadNotifications(() -> {
            notificationsLoaded.set(true);
            swipeRefreshLayout.setRefreshing(false);
            afterLoadCallback.execute();
        });
    }

    private void loadNotifications(final OnSuccessCallback callback) {
        // Without a user id no request is made and the callback is not run.
        if (current_user == null || current_user.getId() == null || current_user.getId().length() <= 0) {
            return;
        }

        final Disposable disposable = BlendedApiClient
                .getClient()
                .getNotificaciones(Integer.parseInt(current_user.getId()), null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) {

                        if (pb != null) {
                            pb.setVisibility(View.GONE);
                        }
                        // The list is rebuilt from scratch on every successful response, before
                        // parsing.
                        list.clear();
                        adapter.notifyNotificationDataSetChanged();
                        try {
                            final String responseString = responseBody.string();
                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONArray notificacionesReader = jsonObject.getJSONArray("notificaciones");
                            // An empty array shows the empty state and hides the list.
                            if (notificacionesReader.length() == 0) {
                                showEmptyState();
                                notificacionesRv.setVisibility(View.GONE);
                            } else {
                                // Without a context, as when the fragment is detached,
                                // Notificacion objects cannot be built, so the empty state is
                                // shown instead.
                                if (getContext() != null) {
                                    notificacionesRv.setVisibility(View.VISIBLE);
                                    for (int i = 0; i < notificacionesReader.length(); i++) {
                                        try {
                                            JSONObject json = (JSONObject) notificacionesReader.get(i);
                                            final Notificacion notificacion = new Notificacion(getContext(), json);
                                            notificacion.setUpdatedAt(BlendedDateTime.convertDateStringFromUTC(notificacion.getUpdatedAt()));
                                            notificacion.setCreatedAt(BlendedDateTime.convertDateStringFromUTC(notificacion.getCreatedAt()));
                                            // Items are added in response order, and timestamps
                                            // are converted from UTC first, as in
                                            // appendNewNotifications.
                                            list.add(notificacion);
                                        } catch (JSONException e) {
                                            Log.e("BLD", e.getMessage(), e);
                                        }
                                    }

                                    // The empty state is hidden only if at least one item parsed;
                                    // when every item failed to parse, the panel stays as it was.
                                    if (list.size() > 0) {
                                        hideEmptyState();
                                    }
                                    adapter.notifyNotificationDataSetChanged();
                                } else {
                                    showEmptyState();
                                    notificacionesRv.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException | IOException e) {
                            Log.e("BLD", e.getMessage(), e);
                        }
                        // The callback also runs after a parse failure, so the reload flags and
                        // spinner are reset.
                        if (callback != null) {
                            callback.execute();
                        }
                        // Enabled again here on success, after being disabled by
                        // reloadNotificationsData.
                        notificacionesRv.setEnabled(true);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // The toast needs an attached fragment, since getString and getActivity
                        // depend on it.
                        if (getBActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                            if (pb != null) {
                                pb.setVisibility(View.GONE);
                            }
                        }
                        // The callback also runs on a network error, so notificationsLoaded
                        // becomes true and the reload cleanup and card rebuild still happen.
                        if (callback != null) {
                            callback.execute();
                        }
                        Log.e("BLD", throwable.getMessage(), throwable);
                    }
                });

        mCompositeDisposable.add(disposable);
    }

    private void hideEmptyState() {
        llEmpty.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        llEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Not cancelable: only the OK button closes it.
     */
    private void showEngagementAlertDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        dialog.setTitle(getString(R.string.blended));
        dialog.setMessage(getString(R.string.engagement_dialog));
        dialog.setNeutralButton(getString(R.string.ok), (di, i) -> di.dismiss());
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Callable without an instance; the flag is read when a view is next built and in onResume,
     * and is cleared after a reload completes.
     */
    public static void setLazyRefreshNotificaciones(final boolean lazyRefreshNotificaciones) {
        NotificationsFragment.lazyRefreshNotificaciones.set(lazyRefreshNotificaciones);
    }

    /**
     * Read only in onCreateView, and only when the list kept by this instance is not empty;
     * cleared once the append request has an outcome.
     */
    public static void setLazyAppendNotificaciones(final boolean lazyAppendNotificaciones) {
        NotificationsFragment.lazyAppendNotificaciones.set(lazyAppendNotificaciones);
    }

    @Override
    public void onStop() {
        // Reset so that a request still running when the fragment stopped does not block the
        // reload in onResume or a later append.
        refreshOngoing.set(false);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The requests of this view end with it; a new view reloads or appends what is missing.
        mCompositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload when a refresh was requested and none is running
        if (lazyRefreshNotificaciones.get() && !refreshOngoing.get() && pb.getVisibility() != View.VISIBLE) {
            // pb was set in onCreateView, which runs before onResume; a visible spinner also means
            // a reload is already running.
            reloadNotificationsData();
        }
    }

    @Override
    public void scrollToTop() {
        // Position 0 holds the newest items, since appends insert at the top.
        notificacionesRv.smoothScrollToPosition(0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search action is reset and collapsed before it is hidden, so no query or expanded
        // state stays on this tab.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            ((SearchView) searchItem.getActionView()).setQuery("", false);
            ((SearchView) searchItem.getActionView()).setIconified(true);
            searchItem.collapseActionView();
            searchItem.setVisible(false);
        }
    }
}
