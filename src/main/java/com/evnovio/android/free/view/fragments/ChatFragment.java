/*
 * Shows a single conversation, passed as Gson JSON in the "conversacion" argument, as a message
 * list, and sends new messages from it through the send field and button owned by ChatActivity. On
 * creation it marks the conversation read on the server, clears its stored badge count, and pages
 * in older messages as the list scrolls. Outside callers push changes in through update,
 * updateMessage and updateConversationSeen. mensajes is the single list the adapter shows, so
 * every change edits it in place and then calls notifyDataSetChanged. enviandoMensaje keeps a
 * second send from starting while one is still running.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Conversacion;
import com.evnovio.android.free.model.entities.Mensaje;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.view.activities.ChatActivity;
import com.evnovio.android.free.view.adapters.ChatAdapter;
import com.evnovio.android.free.view.widgets.EndlessScrollListener;
import com.google.gson.Gson;
import com.yongchun.library.view.ImageSelectorActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BlendedFragment{
    private ListView lvMensajes;
    private ChatAdapter adapter;
    /**
     * This is the same list object as the conversation's getMensajes() and the one given to the
     * adapter. It is only ever modified in place, never reassigned after setup.
     */
    private List<Mensaje> mensajes;
    private Conversacion conversacion;
    private View root;
    /**
     * Holds cached values: the "badge_<conversation id>" counts and the "user" JSON. It is only
     * assigned when an activity is attached.
     */
    private SharedPreferences sp;
    private User current_user;
    private TextView converBegin;
    private boolean enviandoMensaje = false;
    /**
     * Set when a message arrives while the app is in the background, so onResume can mark the
     * conversation read later.
     */
    private boolean newsMessages = false;
    private final List<File> adjuntos = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * The empty override leaves the options menu as it is when it is about to be shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_chat, container, false);

        lvMensajes = root.findViewById(R.id.chat_lv_mensajes);
        converBegin = root.findViewById(R.id.tv_converBegin);
        if (getActivity() != null) {
            sp = getActivity().getSharedPreferences(getString(R.string.cache_objects), Context.MODE_PRIVATE);
        }
        current_user = BlendedApplication.getCurrentUser();

        if(getArguments() != null) {
            final String conversacionAsJson = getArguments().getString("conversacion");
            setConversacion(new Gson().fromJson(conversacionAsJson, Conversacion.class));
            mensajes = getConversacion().getMensajes();
            // The adapter gets the id of the other participant: the sender when the current user
            // is the recipient, and the recipient otherwise.
            if (current_user.getId().equals(getConversacion().getDestinatario().getId())) {
                adapter = new ChatAdapter(getBActivity(), mensajes, Integer.parseInt(getConversacion().getRemitente().getId()));
            } else {
                adapter = new ChatAdapter(getBActivity(), mensajes, Integer.parseInt(getConversacion().getDestinatario().getId()));
            }

            if (mensajes.size() == 0) {
                converBegin.setVisibility(View.VISIBLE);
            }

            ((ChatActivity) getBActivity()).verifChatBlocked();

            marcarLeida();
            // Keyboard heuristic that runs on every layout pass. If the part of the screen hidden
            // below the visible frame is more than 15% of the root height, the keyboard is taken
            // as open and the list scrolls to the last message. For example, a root height of 2000
            // with a visible bottom at 1200 gives 800, which is more than 300, so it scrolls.
            root.getViewTreeObserver()
                    .addOnGlobalLayoutListener(() -> {
                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        int screenHeight = root.getRootView().getHeight();
                        int keypadHeight = screenHeight - r.bottom;
                        Log.d("ChatFragment", "keypadHeight = " + keypadHeight);

                        if (keypadHeight > screenHeight * 0.15) {
                            lvMensajes.smoothScrollToPosition(mensajes.size() - 1);
                        }
                    });

            ((ChatActivity) getBActivity()).sendFab.setOnClickListener((v) -> {
                // Empty text is ignored. The list still scrolls to the bottom while a send is
                // already in flight, but no second request starts.
                if (((ChatActivity) getBActivity()).sendTv.getText().toString().length() > 0){
                    lvMensajes.smoothScrollToPosition(adapter.getCount()-1);
                    if (!enviandoMensaje) {
                        enviandoMensaje = true;
                        sendMsg();
                    }
                }
            });
            lvMensajes.setAdapter(adapter);
            // EndlessScrollListener reports how many items are loaded, and that count is used as
            // the server offset for the next page of older messages.
            final EndlessScrollListener endlessScrollListener = new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    get_messages(totalItemsCount);
                }
            };

            removeBadges();
            endlessScrollListener.setScrollDirection(0);
            lvMensajes.setOnScrollListener(endlessScrollListener);
        }
        return root;
    }

    /**
     * Undoes this conversation's share of the badge. A stored count of 3 calls
     * decrementBadgeCounter three times, then sets the count to 0 in the conversation and in
     * preferences. Nothing happens when the count is 0 or missing.
     */
    private void removeBadges() {
        if(sp.getInt("badge_" + conversacion.getId(),0) > 0) {
            for (int x = 0; x < sp.getInt("badge_" + conversacion.getId(), 0); x++) {
                BadgeManager.decrementBadgeCounter("InboxFragment");
            }
            conversacion.setCantMensajesNuevos(0);
            getBActivity().invalidateOptionsMenu();
            InboxFragment.setLazyRefreshInbox(true);
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("badge_" + conversacion.getId(),0).apply();
        }
    }

    /**
     * Loads up to 15 older messages, starting after the ones already shown.
     */
    private void get_messages(int offset) {

        // offset es la cantidad de mensajes que ya tengo cargados, por lo que son los primeros mensajes.
        try {
            // Reloads the user from the cached "user" JSON. If parsing fails, for example because
            // nothing is stored, the previous current_user is kept.
            current_user = new User(new JSONObject(sp.getString("user", "")));
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }

        mCompositeDisposable.add(BlendedApiClient.getClient().getMessages(
                this.getConversacion().getId(), 15, offset
        ).observeOn(AndroidSchedulers.mainThread())
         .subscribe((result) -> {
             try {
                 final String bresult = result.string();
                 JSONObject res = new JSONObject(bresult);
                 boolean error = res.has("error");
                 // An "error" key only shows a toast; processing goes on. If "mensajes" is then
                 // missing, getJSONArray throws and the outer catch shows the connection error
                 // instead.
                 if (error) {
                     try {
                         Log.e("BLD", res.getString("error"));
                         Toast.makeText(getActivity(), getString(R.string.error_loading_messages), Toast.LENGTH_LONG).show();
                     } catch (JSONException e) {
                         Log.e("BLD", e.getMessage(), e);
                     }
                 }
                 JSONArray myArray = res.getJSONArray("mensajes");
                 // Keeps the same row on screen while rows are prepended. The target index moves
                 // down by the number of new rows, and the top offset of the first row after the
                 // headers is kept. For example, first visible row 2 plus 15 loaded gives 17.
                 int index = lvMensajes.getFirstVisiblePosition() + myArray.length();
                 View v = lvMensajes.getChildAt(lvMensajes.getHeaderViewsCount());
                 int top = (v == null) ? 0 : v.getTop();
                 // Each message is inserted at index 0, so the last element of the array ends up
                 // first in the list. Entries that fail to parse are skipped.
                 for (int x = 0; x < myArray.length(); x++) {
                     try {
                         JSONObject msgJ = (JSONObject) myArray.get(x);
                         Mensaje m = new Mensaje(msgJ, true);
                         mensajes.add(0,m);
                     } catch (JSONException e) {
                         Log.e("BLD", e.getMessage(), e);
                     }
                 }
                 adapter.notifyDataSetChanged();
                 lvMensajes.setSelectionFromTop(index, top);
             } catch (Exception e) {
                 Toast.makeText(getActivity(), getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                 Log.e("BLD", e.getMessage(), e);
             }
         }, (error) -> {
             Toast.makeText(getActivity(), getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
             Log.e("BLD", error.getMessage(), error);
         }));
    }

    /**
     * Fetches one message by id, appends it and scrolls to it. It marks the message read right
     * away if the app is in the foreground, or sets newsMessages otherwise. The returned
     * disposable is also held by mCompositeDisposable, so the caller may dispose it early.
     */
    public Disposable update(int messageId) {
        Disposable disposable = BlendedApiClient.getClient().getMessage(messageId
        ).observeOn(AndroidSchedulers.mainThread())
         .subscribe((message) -> {
             try {
                 final String bresult = message.string();
                 JSONObject result = new JSONObject(bresult);
                 Mensaje m = new Mensaje(result.getJSONObject("mensaje"), true);
                 mensajes.add(m);
                 adapter.notifyDataSetChanged();
                 InboxFragment.agregarMensajeAConversacion(m);
                 lvMensajes.smoothScrollToPosition(adapter.getCount() - 1);
                 if (mensajes.size() != 0) {
                     converBegin.setVisibility(View.GONE);
                 }
                 if (BlendedApplication.isAppInForeground()) {
                     mCompositeDisposable.add(marcarMsgLeido(messageId));
                 } else {
                     newsMessages = true;
                 }
             } catch (JSONException | IOException e) {
                 Log.e("BLD", e.getMessage(), e);
             }
         }, (error) -> {
             Log.e("BLD", error.getMessage(), error);
         });

        mCompositeDisposable.add(disposable);

        return disposable;
    }

    /**
     * Fire-and-forget read receipt for a single message for the current user; errors are only
     * logged.
     */
    private Disposable marcarMsgLeido(int messageId) {
        Disposable disposable = BlendedApiClient.getClient().postMessageRead(
                Integer.parseInt(current_user.getId()), messageId
        ).observeOn(AndroidSchedulers.mainThread())
         .subscribe((message) -> { }, (error) -> {
             Log.e("BLD", error.getMessage(), error);
         });

        mCompositeDisposable.add(disposable);

        return disposable;
    }

    /**
     * Appends a sent message locally and mirrors it into every cached user conversation with the
     * same id, when that cache exists.
     */
    private void addMessageToLocal(Mensaje mensaje) {
        mensajes.add(mensaje);
        adapter.notifyDataSetChanged();
        lvMensajes.smoothScrollToPosition(adapter.getCount()-1);

        // Keep the cached conversations of the user in sync, when there are any
        if (BlendedApplication.get().getUserConversaciones() != null) for(Conversacion c : BlendedApplication.get().getUserConversaciones()) {
            if (c.getId() == mensaje.getConversacion_id()) {
                c.getMensajes().add(mensaje);
            }
        }

        if(mensajes.size() != 0) {
            converBegin.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the field's text with every queued file. Parts are named by index, so three files go
     * as "file0", "file1" and "file2", and hasAttach is "1" when any file is queued.
     */
    public void sendMsg() {
        final String msgTxt = ((ChatActivity) getBActivity()).sendTv.getText().toString();
        int userId = Integer.parseInt(current_user.getId());

        int hasAttach = 0;
        List<MultipartBody.Part> attaches = new ArrayList<>();

        if(adjuntos.size() > 0) {
            for (int i = 0; i < adjuntos.size(); i ++) {
                attaches.add(BlendedApiClient.prepareFilePart("file" + i, adjuntos.get(i)));
            }
            hasAttach = 1;
        }
        
        ((ChatActivity) getBActivity()).sendFab.showProgress(true);

        mCompositeDisposable.add(BlendedApiClient.getClient().postMessage(
                BlendedApiClient.createPartFromString(Integer.toString(userId)),
                BlendedApiClient.createPartFromString(Integer.toString(this.getConversacion().getId())),
                BlendedApiClient.createPartFromString(msgTxt),
                BlendedApiClient.createPartFromString(Integer.toString(hasAttach)),
                attaches)
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe((message) -> {
             // Files and text are cleared as soon as any server response arrives, before parsing,
             // and again afterwards. After a network error they are kept, so the same message can
             // be sent again.
             adjuntos.clear();
             ((ChatActivity) getBActivity()).sendTv.setText("");
             try {
                 final String bresult = message.string();
                 JSONObject result = new JSONObject(bresult);
                 boolean error = result.has("error");
                 // An "error" key in the reply is treated as the current user being blocked in
                 // this conversation, and ChatActivity then re-checks the blocked state.
                 if (error) {
                     blockCurrentUserInConversation();
                     ((ChatActivity) getBActivity()).verifChatBlocked();
                 } else {
                     Mensaje mensaje = new Mensaje(result.getJSONObject("mensaje"), true);
                     addMessageToLocal(mensaje);
                     enviandoMensaje = false;
                     InboxFragment.setLazyRefreshInbox(true);
                 }
             } catch (JSONException | IOException e) {
                 e.printStackTrace();
                 Toast.makeText(getActivity(), getString(R.string.failed_sending_msg), Toast.LENGTH_SHORT).show();
                 enviandoMensaje = false;
             }
             adjuntos.clear();
             ((ChatActivity) getBActivity()).sendTv.setText("");
             ((ChatActivity) getBActivity()).sendFab.showProgress(false);
         }, (error) -> {
             Log.e("BLD", error.getMessage(), error);
             enviandoMensaje = false;
             ((ChatActivity) getBActivity()).sendFab.showProgress(false);
             Toast.makeText(getActivity(), getString(R.string.failed_sending_msg), Toast.LENGTH_SHORT).show();
         }));

    }

    /**
     * Sets the blocked flag on whichever side of the conversation the current user is on: the
     * recipient side when the ids match, the sender side otherwise.
     */
    private void blockCurrentUserInConversation() {
        if (current_user.getId().equals(conversacion.getDestinatario().getId())) {
            conversacion.setBloqueadoDestinatario(true);
        } else {
            conversacion.setBloqueadoRemitente(true);
        }
        InboxFragment.setLazyRefreshInbox(true);
    }

    public Conversacion getConversacion() {
        return conversacion;
    }

    private void setConversacion(Conversacion conversacion) {
        this.conversacion = conversacion;
    }

    public void addAdjunto(File file) {
        adjuntos.add(file);
    }

    /**
     * Fire-and-forget read mark for the whole conversation. It is skipped when the user, the user
     * id or the conversation is null.
     */
    private void marcarLeida() {
        if (current_user != null && current_user.getId() != null && getConversacion() != null) {
            mCompositeDisposable.add(BlendedApiClient.getClient().postConversationRead(
                    Integer.parseInt(current_user.getId()), this.getConversacion().getId()
            ).observeOn(AndroidSchedulers.mainThread())
             .subscribe((message) -> {
             }, (error) -> {
                 Log.e("BLD", error.getMessage(), error);
             }));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled here. A grant opens the image picker in
        // multiple-selection mode, and a denial shows a toast.
        if (requestCode == 1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                ImageSelectorActivity.start(getBActivity(), 50, ImageSelectorActivity.MODE_MULTIPLE, true,
                                            true, true);
            } else {
                Toast.makeText(BlendedApplication.get().getCurrentActivity(), getString(R.string.user_refused), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reloads the whole conversation and replaces the contents of mensajes in place. Clearing and
     * refilling the list keeps the adapter's reference valid. The toString and reparse step
     * accepts "conversacion" both as a nested object and as a JSON string.
     */
    public void updateConversationSeen(int id) {
        mCompositeDisposable.add(BlendedApiClient.getClient().getConversacion(
                id, Integer.parseInt(this.current_user.getId())
        ).observeOn(AndroidSchedulers.mainThread())
         .subscribe((conversation) -> {
             try {
                 JSONObject result = new JSONObject(conversation.string());
                 JSONObject conver = new JSONObject(result.get("conversacion").toString());
                 JSONArray myArray = conver.getJSONArray("mensajes");
                 mensajes.clear();
                 for (int x = 0; x < myArray.length(); x++) {
                     try {
                         JSONObject msgJ = (JSONObject) myArray.get(x);
                         Mensaje m = new Mensaje(msgJ, true);
                         mensajes.add(m);
                     } catch (JSONException e) {
                         Log.e("BLD", e.getMessage(), e);
                     }
                 }
                 adapter.notifyDataSetChanged();
             } catch (IOException | JSONException e) {
                 Log.e("BLD", e.getMessage(), e);
             }
         }, (error) -> {
             Log.e("BLD", error.getMessage(), error);
         }));
    }

    /**
     * Fetches a fresh copy of a message, removes the first element equal to it (by Mensaje.equals)
     * and appends the copy, which moves the updated message to the end of the list.
     */
    public void updateMessage(int id) {
        mCompositeDisposable.add(BlendedApiClient.getClient().getMessage(id
        ).observeOn(AndroidSchedulers.mainThread())
         .subscribe((stringResponseBody) -> {
             try {
                 final String bresult = stringResponseBody.string();
                 JSONObject result = new JSONObject(bresult);
                 Mensaje m = new Mensaje(result.getJSONObject("mensaje"), true);
                 mensajes.remove(m);
                 mensajes.add(m);
                 adapter.notifyDataSetChanged();
             } catch (JSONException | IOException e) {
                 Log.e("BLD", e.getMessage(), e);
             }
         }, (error) -> {
             Log.e("BLD", error.getMessage(), error);
         }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Messages that arrived in the background were not marked read at the time, so the whole
        // conversation is marked read on return, and the flag is cleared.
        if(newsMessages) {
            marcarLeida();
            newsMessages = false;
        }
    }
}
