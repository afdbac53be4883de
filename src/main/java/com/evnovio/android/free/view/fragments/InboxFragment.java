/*
 * Shows the signed-in user's conversations as a list. The list is kept in a static field, so every
 * instance of this fragment and the static agregarMensajeAConversacion share it.
 * refreshConversaciones starts BlendedApiRequestHandler.getConversaciones, and its callback calls
 * showLocalData. showLocalData copies the application's conversations, sorts them newest first,
 * applies stored unread counts and posts an adapter refresh to the main thread. A long press opens
 * a dialog to delete, block or unblock a conversation; each choice is a REST call whose response
 * edits the shared list. The static lazyRefreshInbox flag decides whether creating the view or
 * resuming reloads from the server, and updateConversacion merges a single conversation fetched
 * from the server.
 */
package com.evnovio.android.free.view.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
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
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.model.entities.Conversacion;
import com.evnovio.android.free.model.entities.Mensaje;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.utils.DividerItemDecoration;
import com.evnovio.android.free.view.activities.ChatActivity;
import com.evnovio.android.free.view.activities.DifusionActivity;
import com.evnovio.android.free.view.activities.SendMessageActivity;
import com.evnovio.android.free.view.adapters.InboxAdapter;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends BlendedTabFragment{

    /**
     * Static and never reassigned, so it outlives any single fragment view. It is cleared and
     * refilled in place, never replaced. InboxAdapter gets this same list object, so every change
     * to its contents must be followed by a notify call on the adapter.
     */
    private static final List<Conversacion> list = new ArrayList<>();
    private RecyclerView rv_conversaciones;
    /**
     * A weak reference lets static code reach the current adapter without keeping it alive. Code
     * reads it through get(), and most call sites check for null first.
     */
    private static WeakReference<InboxAdapter> adapter = new WeakReference<>(null);
    private View root;
    private ProgressBar spinner;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Read once in onCreateView from BlendedApplication. Used to tell which side of a conversation
     * the user is on.
     */
    private User current_user;
    /**
     * The other participant of the conversation picked in the options dialog. The delete, block
     * and unblock toasts read it after their requests finish.
     */
    private User receptor_user;
    /**
     * Saved only by the three-argument updateConversacion, so onResume can repeat that call.
     */
    private int cachedMessageId;

    /**
     * Set when an updateConversacion request starts and cleared only when a response body arrives.
     * A network error leaves it true, and onResume then retries.
     */
    private boolean updateOngoing;
    private int cachedConversationId;
    private FloatingActionMenu famInbox;
    /**
     * True from the start of refreshConversaciones until its callback runs. If the fragment
     * resumes while it is still true, onResume starts the refresh again.
     */
    private boolean refreshOngoing = false;
    /**
     * Starts true, so the first view created in the process loads from the server. Whichever of
     * onCreateView or onResume sees it true first sets it back to false. setLazyRefreshInbox lets
     * other code request another reload.
     */
    private static final AtomicBoolean lazyRefreshInbox = new AtomicBoolean(true);
    private RelativeLayout rlEmpty;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false, because the fragment returns the view itself.
        root = inflater.inflate(R.layout.fragment_inbox, container, false);

        rv_conversaciones = root.findViewById(R.id.inbox_rv_list);
        mSwipeRefreshLayout = root.findViewById(R.id.inbox_ptr_layout);
        spinner = root.findViewById(R.id.inbox_list_pb);
        setHasOptionsMenu(true);
        // refreshItems calls setRefreshing(false) right after refreshConversaciones returns,
        // before any data arrives. The pull indicator stops at once, and the inbox_list_pb spinner
        // shows progress until the callback hides it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }

            void refreshItems() {
                refreshConversaciones();
                onItemsLoadComplete();
            }

            void onItemsLoadComplete() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        rlEmpty = root.findViewById(R.id.empty_state_inbox_rl);
        TextView tvEmpty = root.findViewById(R.id.inbox_tv_empty);
        // Tapping the empty-state text starts a server reload and shows the pull-to-refresh
        // indicator.
        tvEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null) {
                    final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();

                    // If the decor view has no window token yet, setting the indicator is deferred
                    // by posting to it. The runnable posts itself again for as long as the token
                    // stays null. The reload at the end of this branch runs at once either way.
                    if(decorView.getWindowToken() == null) {
                        decorView.post(new Runnable() {
                            @Override
                            public void run() {
                                // window token exists now, safe to use now
                                if (decorView.getWindowToken() != null) {
                                    mSwipeRefreshLayout.setRefreshing(true);
                                } else {
                                    // if we're still getting null window token, continue to delay this until we get it
                                    decorView.post(this);
                                }
                            }
                        });
                    }else{
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                    refreshConversaciones();
                }
            }
        });

        current_user = BlendedApplication.getCurrentUser();
        // The adapter is built around the shared static list. A click opens ChatActivity with the
        // conversation id as the "conversation_id" extra, and a long click opens the options
        // dialog.
        InboxAdapter bAdapter = new InboxAdapter(getBActivity(), list, new InboxAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Conversacion item) {
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), ChatActivity.class);
                    i.putExtra("conversation_id", item.getId());
                    getActivity().startActivity(i);
                }
            }
        }, new InboxAdapter.OnLongClickListener() {
            @Override
            public void onLongClick(Conversacion item) {
                displayOptionsConversationDialog(item);
            }
        });
        // Every new view replaces the adapter reference, so static updates only reach the adapter
        // of the latest view.
        adapter = new WeakReference<>(bAdapter);

        //add FAB button
        setFloatingActionButton();

        rv_conversaciones.setHasFixedSize(true);
        // Scrolling down (dy > 0) hides the floating menu and scrolling up (dy < 0) shows it
        // again. When dy is 0, for example on a purely horizontal scroll, nothing changes.
        rv_conversaciones.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                fabAnimation(dy);
            }

            private void fabAnimation(int dy){
                if (famInbox != null) {
                    if (dy > 0)
                    {
                        if (famInbox.isShown())
                            famInbox.hideMenu(true);
                    } else if (dy < 0) {
                        if (!famInbox.isShown())
                            famInbox.showMenu(true);
                    }
                }
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getBActivity());
        rv_conversaciones.setLayoutManager(llm);
        if(getContext() != null) {
            rv_conversaciones.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        }
        rv_conversaciones.setItemAnimator(new DefaultItemAnimator());
        rv_conversaciones.setAdapter(adapter.get());

        //Refresh conversaciones
        if(lazyRefreshInbox.get()) {
            lazyRefreshInbox.set(false);
            refreshConversaciones();
        }else{
            if(list.size() == 0)
                displayData();
        }
        setCurrentActionTab(BadgeManager.TAB_INBOX);

        return root;
    }

    private void setFloatingActionButton() {
        famInbox = root.findViewById(R.id.floatingMenu);
        FloatingActionButton fabSendMessage = root.findViewById(R.id.fab_difusion);
        // The vector icons are rasterised into bitmaps through getBitmapFromVectorDrawable. The
        // new-message icon is captured by the toggle listener below.
        final Drawable myIcon = new BitmapDrawable(getResources(),getBitmapFromVectorDrawable(getContext(), R.drawable.ic_new_message));
        final Drawable myIconDifusion = new BitmapDrawable(getResources(),getBitmapFromVectorDrawable(getContext(), R.drawable.ic_difusion));

        fabSendMessage.setImageDrawable(myIconDifusion);
        // The menu and the broadcast button take the institution colour for both normal and
        // pressed states. Color.parseColor throws IllegalArgumentException for a string it cannot
        // parse.
        famInbox.setMenuButtonColorNormal(Color.parseColor(BlendedApplication.get().institutionColor()));
        famInbox.setMenuButtonColorPressed(Color.parseColor(BlendedApplication.get().institutionColor()));
        fabSendMessage.setColorNormal(Color.parseColor(BlendedApplication.get().institutionColor()));
        fabSendMessage.setColorPressed(Color.parseColor(BlendedApplication.get().institutionColor()));

        famInbox.setClosedOnTouchOutside(true);
        famInbox.setIconAnimated(true);

        // Closes the menu with animation before opening DifusionActivity.
        fabSendMessage.setOnClickListener(v -> {
            famInbox.close(true);
            Intent intent = new Intent(getActivity(), DifusionActivity.class);
            if (getActivity() != null)
                getActivity().startActivity(intent);
        });

        // On each toggle, the menu background fades over 250 ms. Opening goes from fully
        // transparent to a mostly opaque near-white; closing reverses this.
        famInbox.setOnMenuToggleListener(opened -> {

            if (opened) {
                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(),
                        Color.parseColor("#00fdfdfd"),  // from white
                        Color.parseColor("#ccfdfdfd"));
                animator.setDuration(250);
                animator.addUpdateListener(animation -> famInbox.setBackgroundColor((Integer) animation.getAnimatedValue()));
                animator.start();

                famInbox.getMenuIconView().setImageDrawable(myIcon);

            } else {
                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(),
                        Color.parseColor("#ccfdfdfd"),  // from white
                        Color.parseColor("#00ffffff"));
                animator.setDuration(250);
                animator.addUpdateListener(animation -> famInbox.setBackgroundColor((Integer) animation.getAnimatedValue()));
                animator.start();

                // After a close the menu is normally not opened, so the icon goes back to fab_add.
                // If it still reports opened, the new-message icon stays.
                if (!famInbox.isOpened()) {
                    famInbox.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.fab_add));
                } else {
                    famInbox.getMenuIconView().setImageDrawable(myIcon);
                }
            }
        });

        // The main button toggles the menu. When isOpened() reports true right after the toggle,
        // SendMessageActivity is opened as well.
        famInbox.setOnMenuButtonClickListener(view -> {
            famInbox.toggle(true);
            if (famInbox.isOpened()) {
                Intent intent = new Intent(getBActivity(), SendMessageActivity.class);
                getBActivity().startActivity(intent);
            }
        });

        createCustomAnimation();
    }

    /**
     * Builds the icon toggle animation. The icon shrinks to 20% scale in 50 ms, then grows back to
     * full size over 150 ms. An overshoot interpolator with tension 2 makes it bounce slightly
     * past full size.
     */
    private void createCustomAnimation() {

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(famInbox.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(famInbox.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(famInbox.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(famInbox.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // The icon is swapped to fab_add at the moment the grow phase starts, while it is still
        // small, so the swap is barely visible.
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                famInbox.getMenuIconView().setImageResource(R.drawable.fab_add);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // The grow pair is chained after scaleOutX. Since scaleOutY has the same duration, both
        // shrink animators finish together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        famInbox.setIconToggleAnimatorSet(set);
    }

    /**
     * Unread counts are read from the cache_objects preferences under keys of the form
     * "badge_<id>". Only non-zero values are applied, so a conversation with no key or a stored 0
     * keeps its current count. For example, a stored "badge_42" of 3 sets conversation 42's count
     * to 3.
     */
    private void asignBadges() {
        if (getActivity() != null) {
            SharedPreferences cache = getActivity().getSharedPreferences(getString(R.string.cache_objects),Context.MODE_PRIVATE);
            for (Conversacion c : list){
                if(cache.getInt("badge_" + String.valueOf(c.getId()),0) != 0){
                    c.setCantMensajesNuevos(cache.getInt("badge_" + String.valueOf(c.getId()),0));
                }
            }
        }
    }

    /**
     * receptor_user becomes the participant who is not the current user. The delete, block and
     * unblock toasts use it for the name.
     */
    private void displayOptionsConversationDialog(Conversacion item) {
        // If the current user is the recipient, the other party is the sender; otherwise it is the
        // recipient.
        if (item.getDestinatario().getId().equals(current_user.getId())) {
            receptor_user = item.getRemitente();
        }else{
            receptor_user = item.getDestinatario();
        }
        // set up the dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        // A local list that shadows the static field. Dialog positions follow its order: 0 is
        // delete, and 1 exists only when the user may post in the current institution.
        final List<String> list = new ArrayList<>();

        list.add("Eliminar conversación");

        if (getBActivity().currentUserCanPostAnyInCurrentInstitution()) {
            // The second item reads "block" when neither side has blocked, and "unblock"
            // otherwise.
            if (!item.isBloqueadoDestinatario() && !item.isBloqueadoRemitente()) {
                list.add(getString(R.string.block_conversation));
            } else {
                list.add(getString(R.string.unblock_conversation));
            }
        }

        final String[] stringArr = list.toArray(new String[0]);

        builder.setItems(stringArr, (dialog, which) -> {
            switch (which) {
                // Position 1 always calls blockConversation, whatever its label. switchBlockStatus
                // then decides from the flags whether the local state becomes blocked or
                // unblocked.
                case 0:// eliminar conversacion
                    mCompositeDisposable.add(deleteConversacion(item));
                    break;
                case 1:
                    mCompositeDisposable.add(blockConversation(item));
                    break;
            }
        });
        builder.show();
    }

    /**
     * Renders a drawable at its intrinsic size into an ARGB_8888 bitmap. Returns null when the
     * resource gives no drawable. Bitmap.createBitmap rejects a width or height of zero or less.
     */
    private static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Before Lollipop, the drawable is wrapped with DrawableCompat and mutated first.
        if (drawable != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * The same endpoint serves both block and unblock. The current user and institution ids are
     * parsed with Integer.parseInt, which throws NumberFormatException on non-numeric text. On
     * success the local flags are flipped on the main thread; on any error the
     * conversation_finalized toast is shown.
     */
    private Disposable blockConversation(final Conversacion conversacion) {
        return BlendedApiClient.getClient().postBlockConversation(Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                conversacion.getId(),
                Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> switchBlockStatus(conversacion)
                        , throwable -> Toast.makeText(getActivity(), R.string.conversation_finalized, Toast.LENGTH_SHORT).show());

    }

    private void switchBlockStatus(final Conversacion conversacion) {
        // Neither flag set means this is a block. The flag set depends on the user's role: a
        // recipient sets bloqueadoRemitente, a sender sets bloqueadoDestinatario.
        if (!conversacion.isBloqueadoDestinatario() && !conversacion.isBloqueadoRemitente()) {//Block
            if (current_user.getId().equals(conversacion.getDestinatario().getId())) {
                conversacion.setBloqueadoRemitente(true);
            } else if (current_user.getId().equals(conversacion.getRemitente().getId())) {
                conversacion.setBloqueadoDestinatario(true);
            }
            // The row is found with indexOf, which relies on Conversacion.equals. A payload is
            // passed so the adapter can do a partial rebind.
            int position = list.indexOf(conversacion);
            if (adapter.get() != null) {
                adapter.get().notifyItemChanged(position, conversacion);
            }

            Toast.makeText(getActivity(), getString(R.string.the_conversation_with) + " " + receptor_user.getNombre() + " " + getString(R.string.has_been_blocked), Toast.LENGTH_LONG).show();
        } else {//unblock
            // Unblocking clears only one flag per call, checking bloqueadoDestinatario first.
            if (conversacion.isBloqueadoDestinatario()) {
                conversacion.setBloqueadoDestinatario(false);
            } else {
                conversacion.setBloqueadoRemitente(false);
            }
            int position = list.indexOf(conversacion);
            if (adapter.get() != null) {
                adapter.get().notifyItemChanged(position, conversacion);
            }

            Toast.makeText(getActivity(), getString(R.string.the_conversation_with) + " " + receptor_user.getNombre() + " " + getString(R.string.has_been_unblocked), Toast.LENGTH_LONG).show();
        }

        BlendedApplication.get().refreshConversacion(conversacion);
    }

    /**
     * Sends the delete request and expects a JSON body with a boolean "success". A false value, an
     * unreadable body, a JSON error or a request failure all show the could_not_be_erased toast.
     */
    private Disposable deleteConversacion(final Conversacion conversacion) {
        return BlendedApiClient.getClient().postDeleteConversacion(Integer.parseInt(BlendedApplication.getCurrentUser().getId()), conversacion.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody ->
                {
                    String response;
                    try {
                        response = responseBody.string();

                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success")) {
                            // The index must be read before removal, because indexOf returns -1
                            // once the item is gone and the removal could not be animated.
                            final int index = list.indexOf(conversacion);
                            list.remove(conversacion);
                            adapter.get().notifyItemRemoved(index);
                            if(list.size() == 0) {
                                rlEmpty.setVisibility(View.VISIBLE);
                            }
                            //Remove badge
                            if(conversacion.getCantMensajesNuevos() > 0) {
                                for (int i = 0; i < conversacion.getCantMensajesNuevos(); i++) {
                                    BadgeManager.decrementBadgeCounter("InboxFragment");
                                }
                                getBActivity().invalidateOptionsMenu();
                            }
                            //reload empty list or reload current position;
                            refreshConversaciones();

                            Toast.makeText(getActivity(), getString(R.string.the_conversation_with) + " " + receptor_user.getNombre() + " " + getString(R.string.has_been_erased), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.could_not_be_erased, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                        Toast.makeText(getActivity(), R.string.could_not_be_erased, Toast.LENGTH_SHORT).show();
                    }

                }, throwable -> {
                    Log.e("BLD", throwable.getMessage(), throwable);
                    Toast.makeText(getActivity(), R.string.could_not_be_erased, Toast.LENGTH_SHORT).show();
                });

    }

    private void displayData() {
        // A non-null but empty application list means nothing has loaded yet, so it goes to the
        // server. Any other case, null included, rebuilds from the local data; showLocalData copes
        // with null.
        if (BlendedApplication.get().getUserConversaciones() != null && BlendedApplication.get().getUserConversaciones().size() == 0) {
            refreshConversaciones();
        } else {
            showLocalData();
        }
    }

    /**
     * View changes go through runOnUiThread, because this may be called off the main thread. The
     * empty-state view is hidden here, and this is the only place in the file that hides it.
     */
    private void refreshConversaciones() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if(rlEmpty.getVisibility() == View.VISIBLE)
                    rlEmpty.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
            });
        }
        refreshOngoing = true;
        // The subscription is added to mCompositeDisposable. The callback rebuilds the list from
        // application data, hides the spinner and clears refreshOngoing.
        mCompositeDisposable.add(BlendedApiRequestHandler.getConversaciones(BlendedApplication.getCurrentUser().getId()
                , () -> {
                    showLocalData();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> spinner.setVisibility(View.GONE));
                    }
                    refreshOngoing = false;
                }));
    }

    @Override
    public boolean onBackPressed() {
        if (famInbox != null && famInbox.isOpened()) {
            famInbox.close(true);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(lazyRefreshInbox.get() || refreshOngoing) {
            lazyRefreshInbox.set(false);
            refreshConversaciones();
        }else if(updateOngoing)
            mCompositeDisposable.add(updateConversacion(cachedConversationId, cachedMessageId, BlendedApplication.getCurrentUser().getId()));
    }

    //region ordenamiento burbuja

    private static List<Conversacion> ordBurbuja(List<Conversacion> list) {
        if (list == null || list.isEmpty()) {
            return list;
        }

        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = 0; j < list.size() - i - 1; j++) {
                if (list.get(j + 1).getUpdatedDate().getTime() > list.get(j).getUpdatedDate().getTime()) {//DATE
                    Conversacion tmp = list.get(j + 1);
                    list.set(j + 1, list.get(j));
                    list.set(j, tmp);
                }
            }
        }

        return list;
    }
    //endregion

    private void showLocalData(){
        // The sort runs on the application's own list, so it is reordered too before being copied
        // into the shared list.
        list.clear();
        List<Conversacion> conversaciones = ordBurbuja(BlendedApplication.get().getUserConversaciones());
        if (conversaciones != null) list.addAll(conversaciones);
        // Stored badge counts are applied after the copy, then the adapter is refreshed on the
        // main thread.
        asignBadges();
        notifyInboxDataSetChanged();
    }

    /**
     * Merges the server copy into the existing conversation. Each message not already present is
     * appended and adds one to the unread count, so two new messages raise the count by 2.
     * cachedConversationId and cachedMessageId are kept so onResume can retry.
     */
    public Disposable updateConversacion(final int conversacion_id, final int message_id, String senderId) {
        this.updateOngoing = true;
        cachedConversationId = conversacion_id;
        cachedMessageId = message_id;
        return BlendedApiClient.getClient().getConversacion(conversacion_id, Integer.parseInt(senderId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                            try {
                                // Cleared as soon as a response body arrives, so a body that fails
                                // to parse does not trigger a retry on resume.
                                updateOngoing = false;
                                String response = body.string();
                                JSONObject object = new JSONObject(response);

                                JSONObject json_conv = new JSONObject(object.get("conversacion").toString());
                                Conversacion c = new Conversacion(json_conv, true);

                                // Existing conversations and messages are matched with equals. An
                                // unknown conversation goes to agregarConversacionNueva, which
                                // also re-sorts the list.
                                if (list.contains(c)) {
                                    final Conversacion updatedConv = list.get(list.indexOf(c));
                                    for (Mensaje m : c.getMensajes()) {
                                        if (!updatedConv.getMensajes().contains(m)) {
                                            updatedConv.getMensajes().add(m);
                                            updatedConv.setCantMensajesNuevos(updatedConv.getCantMensajesNuevos()+1);
                                        }
                                    }
                                } else {
                                    agregarConversacionNueva(c);
                                }

                                // The merged list is written back to the application so later
                                // local rebuilds include it.
                                BlendedApplication.get().setUserConversaciones(list);
                                notifyInboxDataSetChanged();
                                if (spinner != null)
                                    spinner.setVisibility(View.GONE);

                            } catch (IOException | JSONException e) {
                                Log.e("BLD", e.getMessage(), e);
                            }
                        }, throwable -> Log.e("BLD", throwable.getMessage(), throwable));
    }

    /**
     * Static entry point. It appends the message to each conversation whose id matches, stores the
     * list back in the application, and refreshes that row when an adapter is still there.
     */
    public static void agregarMensajeAConversacion(Mensaje m) {
        // Works on the static list even when no view exists. Adding a message here does not change
        // the unread count.
        for (Conversacion c : list) {
            if (c.getId() == m.getConversacion_id()) {
                c.getMensajes().add(m);
                BlendedApplication.get().setUserConversaciones(list);
                if (adapter.get() != null) adapter.get().notifyItemChanged(list.indexOf(c));//mando a actualizar list de items
            }
        }
    }

    /**
     * A new conversation starts with an unread count of 1. It is appended and stored in the
     * application, and then the shared list is rebuilt from the application's list, sorted newest
     * first.
     */
    private void agregarConversacionNueva(Conversacion c) {
        c.setCantMensajesNuevos(1);
        list.add(c);
        BlendedApplication.get().setUserConversaciones(list);
        //reordeno
        list.clear();
        List<Conversacion> result= ordBurbuja(BlendedApplication.get().getUserConversaciones());
        list.addAll(result);

        notifyInboxDataSetChanged();
    }

    /**
     * Lets other code request a server reload on the next view creation or resume.
     */
    public static void setLazyRefreshInbox(boolean lazyRefreshInbox){
        InboxFragment.lazyRefreshInbox.set(lazyRefreshInbox);
    }

    @Override
    public void scrollToTop() {
        // Scrolls the list smoothly back to its first row.
        rv_conversaciones.smoothScrollToPosition(0);
    }

    /**
     * Posting to the main looper lets callers on any thread use this. It only ever shows the empty
     * state; refreshConversaciones is what hides it.
     */
    private void notifyInboxDataSetChanged() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if(list.size() == 0) {
                if (rlEmpty != null) {
                    rlEmpty.setVisibility(View.VISIBLE);
                }
            }

            if (adapter.get() != null) {
                adapter.get().notifyDataSetChanged();
            }
        });
    }


    /**
     * Unlike the three-argument form, this replaces the stored conversation's messages wholesale
     * and leaves the unread count alone. It also does not touch the spinner. It saves no message
     * id, and it clears cachedConversationId once a response body arrives.
     */
    public Disposable updateConversacion(final int conversacion_id, final int user_id) {
        this.updateOngoing = true;
        cachedConversationId = conversacion_id;
        return BlendedApiClient.getClient().getConversacion(conversacion_id, user_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                            try {
                                updateOngoing = false;
                                cachedConversationId = 0;
                                String response = body.string();
                                JSONObject object = new JSONObject(response);

                                JSONObject json_conv = new JSONObject(object.get("conversacion").toString());
                                Conversacion c = new Conversacion(json_conv, true);

                                if (list.contains(c)) {
                                    final Conversacion conversacion = list.get(list.indexOf(c));
                                    conversacion.setMensajes(c.getMensajes());
                                } else {
                                    agregarConversacionNueva(c);
                                }

                                BlendedApplication.get().setUserConversaciones(list);
                                notifyInboxDataSetChanged();

                            } catch (IOException | JSONException e) {
                                Log.e("BLD", e.getMessage(), e);
                            }
                        }, throwable -> Log.e("BLD", throwable.getMessage(), throwable));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search action is cleared, iconified, collapsed and hidden, so the inbox tab offers
        // no search.
        MenuItem myActionSearchItem = menu.findItem(R.id.action_search);
        ((SearchView)myActionSearchItem.getActionView()).setQuery("", false);
        ((SearchView)myActionSearchItem.getActionView()).setIconified(true);
        myActionSearchItem.collapseActionView();
        myActionSearchItem.setVisible(false);
    }
}
