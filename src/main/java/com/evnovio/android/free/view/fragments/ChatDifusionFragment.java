/*
 * Composes one message and sends it to several selected users at once, then closes the screen.
 * onCreateView reads the recipients from the "userList" argument, titles the action bar with them,
 * and wires the attach and send buttons. A send runs in two requests: sendMultipleMessage asks the
 * server for a conversation with each recipient, then multipleSend posts the text and any queued
 * files once for all returned conversations. Files must be queued through addAdjunto before
 * sending. The enviandoMensaje flag and the adjuntos list are shared between the click handler and
 * both requests' result handlers.
 */
package com.evnovio.android.free.view.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Conversacion;
import com.evnovio.android.free.model.entities.Mensaje;
import com.evnovio.android.free.model.entities.SelectionUser;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.AlbumUtil;
import com.evnovio.android.free.view.adapters.ChatAdapter;
import com.evnovio.android.free.view.widgets.EndlessScrollListener;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mbanje.kurt.fabbutton.FabButton;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDifusionFragment extends BlendedFragment{

    ChatAdapter adapter;
    View header;

    private FabButton send;
    private TextView tv;
    private Conversacion conversacion;
    /**
     * Set to true by the send click and set back to false by every result handler of the two
     * requests.
     */
    private boolean enviandoMensaje = false;
    private List<SelectionUser> toSendUserList;
    private EndlessScrollListener endlessScrollListener;
    private User current_user;
    /**
     * Filled by addAdjunto from outside and read by multipleSend, where each file becomes its own
     * multipart part named "file". It is cleared after the post, whether the post succeeds or
     * fails.
     */
    private final List<File> adjuntos = new ArrayList<>();
    private LinearLayout llAdjuntos;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_chat_difusion, container, false);

        send = view.findViewById(R.id.chat_btn_enviar_mensaje);
        // Color.parseColor throws IllegalArgumentException if the institution color string cannot
        // be parsed.
        send.setColor(Color.parseColor(BlendedApplication.get().institutionColor()));
        tv = view.findViewById(R.id.chat_et_nuevo_mensaje);
        Button btnAdjunto = view.findViewById(R.id.chat_ib_enviar_foto);
        send.setEnabled(true);

        final Bundle b = this.getArguments();
        // toSendUserList is only assigned inside this block, so it needs arguments, an activity
        // and a support action bar to be present.
        if (b != null && getBActivity() != null && getBActivity().getSupportActionBar() != null) {
            // "userList" holds a JSON array of SelectionUser, and Arrays.asList wraps it in a
            // fixed-size list.
            toSendUserList = Arrays.asList(new Gson().fromJson(b.getString("userList", ""), SelectionUser[].class));

            View customView = getBActivity().getSupportActionBar().getCustomView();

            TextView title = customView.findViewById(R.id.title_tv);
            TextView okBtn = customView.findViewById(R.id.ok_tv);

            title.setText(acumulatedNames(toSendUserList));
            // INVISIBLE hides the OK button but keeps its space in the custom action bar.
            okBtn.setVisibility(View.INVISIBLE);
        }

        btnAdjunto.setOnClickListener((v) -> AlbumUtil.openAlbum(getBActivity()));
        llAdjuntos = view.findViewById(R.id.chat_ll_adjuntos_view);
        current_user = BlendedApplication.getCurrentUser();
        // The enviandoMensaje flag blocks a second send while one is in flight; it is reset in the
        // result handlers of sendMultipleMessage and multipleSend. Empty text never sends, even
        // when files are attached.
        send.setOnClickListener((v) -> {
            if (tv.getText().toString().length() > 0) {
                if (!enviandoMensaje) {
                    enviandoMensaje = true;
                    sendMultipleMessage();
                }
            }
        });

        return view;
    }

    /**
     * Builds a short title from the first non-empty name plus a count of the users after it. For
     * example, users named A, B and C give "A +2", and a single user gives just their name. A user
     * whose name is empty before any name is set is neither shown nor counted, so "", B, C gives
     * "B +1". An empty list gives "".
     */
    private String acumulatedNames(final List<SelectionUser> toSendUserList) {
        String name = "";
        int accum = 0;
        for(SelectionUser user: toSendUserList) {
            if (name.isEmpty()) {
                name = user.getNombre();
            } else {
                accum++;
            }
        }

        if (accum != 0) {
                name +=  " +" + accum;
        }

        return name;
    }

    /**
     * Posts one message addressed to all the given conversations. The ids go into a map keyed by
     * index: conversations 41 and 57 give {"conversation_id[0]": 41, "conversation_id[1]": 57}.
     * hasAttach is sent as the string "1" when any file is queued and "0" otherwise.
     */
    private void multipleSend(final List<Conversacion> resultConver, String msg) {
        List<Integer> conversationIds = Stream.of(resultConver).map(Conversacion::getId).collect(Collectors.toList());
        Map<String, Integer> conversationMap = new HashMap<>();
        int hasAttach = 0;

        for(int i = 0; i < conversationIds.size(); i ++) {
            conversationMap.put("conversation_id[" + i + "]", conversationIds.get(i));
        }

        List<MultipartBody.Part> attaches = new ArrayList<>();

        if(adjuntos.size() > 0) {
            for(File file : adjuntos) {
                attaches.add(BlendedApiClient.prepareFilePart("file", file));
            }
            hasAttach = 1;
        }

        mCompositeDisposable.add(BlendedApiClient.getClient().postMessage(
                BlendedApiClient.createPartFromString(current_user.getId()),
                conversationMap,
                BlendedApiClient.createPartFromString(msg),
                BlendedApiClient.createPartFromString(Integer.toString(hasAttach)),
                attaches
                ).observeOn(AndroidSchedulers.mainThread())
                .subscribe((resultMessage) -> {
                    // The response carries a "mensaje" array with one created message per
                    // conversation. Each one is attached to its local Conversacion through
                    // updateConver.
                    try {
                        String bresult = resultMessage.string();
                        JSONObject result = new JSONObject(bresult);
                        JSONArray msgs = result.getJSONArray("mensaje");
                        for (int i = 0; i < msgs.length(); i++) {
                            updateConver(resultConver, new Mensaje(msgs.getJSONObject(i), true));
                        }
                        // The success path and both failure paths run the same teardown. It resets
                        // the flag, marks the inbox for a lazy refresh, clears the files, the text
                        // and the shared DifusionFragment.selectedUserList, pops back to
                        // "InboxFragment" and finishes the activity, so the screen closes even
                        // after an error.
                        send.showProgress(false);
                        enviandoMensaje = false;
                        InboxFragment.setLazyRefreshInbox(true);
                        adjuntos.clear();
                        tv.setText("");
                        DifusionFragment.selectedUserList.clear();
                        getBActivity().popBackStack("InboxFragment");
                        getBActivity().finish();
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                        Toast.makeText(getActivity(), "Error al enviar mensaje m\u00faltiple", Toast.LENGTH_SHORT).show();
                        send.showProgress(false);
                        enviandoMensaje = false;
                        InboxFragment.setLazyRefreshInbox(true);
                        adjuntos.clear();
                        tv.setText("");
                        DifusionFragment.selectedUserList.clear();
                        getBActivity().popBackStack("InboxFragment");
                        getBActivity().finish();
                    }
                }, (error) -> {
                    Log.e("BLD", error.getMessage(), error);
                    Toast.makeText(getActivity(), "Error al enviar mensaje m\u00faltiple", Toast.LENGTH_SHORT).show();
                    send.showProgress(false);
                    enviandoMensaje = false;
                    InboxFragment.setLazyRefreshInbox(true);
                    adjuntos.clear();
                    tv.setText("");
                    DifusionFragment.selectedUserList.clear();
                    getBActivity().popBackStack("InboxFragment");
                    getBActivity().finish();
                }));
    }

    /**
     * Linear scan that appends the message to every conversation whose id matches its conversation
     * id. Nothing is added when no conversation matches.
     */
    private void updateConver(List<Conversacion> resultConver, Mensaje mensaje) {
        for(Conversacion c : resultConver) {
            if(c.getId() == mensaje.getConversacion_id()) {
                c.getMensajes().add(mensaje);
            }
        }
    }

    /**
     * First step of a send. It turns the recipients' String ids into ints with Integer.parseInt,
     * turns on the progress spinner, and requests a conversation with each recipient for the
     * current user and institution.
     */
    public void sendMultipleMessage() {
        List<String> recipientIds = Stream.of(toSendUserList).map(User::getId).collect(Collectors.toList());
        // The text is captured here, so edits made while the request runs do not change what is
        // sent.
        final String msg = tv.getText().toString();
        List<Integer> ints = new ArrayList<>();
        for(String id: recipientIds) {
            ints.add(Integer.parseInt(id));
        }
        send.showProgress(true);
        mCompositeDisposable.add(BlendedApiClient.getClient().getNewConversation(
                Integer.parseInt(BlendedApplication.getCurrentUser().getId()), ints,
                Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId())
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> {
                    try {
                        String bresult = result.string();
                        JSONObject jbresult = new JSONObject(bresult);
                        boolean cannotSend = jbresult.has("error");
                        // An "error" key means at least one recipient cannot be messaged, and then
                        // nothing is sent to anyone. enviandoMensaje and the progress spinner are
                        // reset on this path and on the failures below, so the user can retry.
                        if(cannotSend) {
                            Toast.makeText(BlendedApplication.getAppContext(), "No tiene permisos para iniciar conversaci\u00f3n con alguno de los usuarios.", Toast.LENGTH_SHORT).show();
                            send.showProgress(false);
                            enviandoMensaje = false;
                        } else {
                            // Each entry of "conversaciones" becomes a Conversacion, and they are
                            // handed on with the captured text. enviandoMensaje stays true until
                            // multipleSend's handlers reset it.
                            JSONArray jArray = jbresult.getJSONArray("conversaciones");
                            List<Conversacion> resultConver = new ArrayList<>();

                            for (int i = 0; i < jArray.length(); i++)
                            {
                                Conversacion c =  new Conversacion(jArray.getJSONObject(i), true);
                                resultConver.add(c);
                            }
                            multipleSend(resultConver, msg);
                        }
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                        Toast.makeText(getActivity(), "Error al enviar mensaje m\u00faltiple", Toast.LENGTH_SHORT).show();
                        send.showProgress(false);
                        enviandoMensaje = false;
                    }
                }, (error) -> {
                    Log.e("BLD", error.getMessage(), error);
                    Toast.makeText(getActivity(), "Error al enviar mensaje m\u00faltiple", Toast.LENGTH_SHORT).show();
                    send.showProgress(false);
                    enviandoMensaje = false;
                }));
    }



    public Conversacion getConversacion() {
        return conversacion;
    }

    public void setConversacion(Conversacion conversacion) {
        this.conversacion = conversacion;
    }

    /**
     * Queues a file for the next send. It does not add a preview; showAdjuntoInChat does that
     * separately.
     */
    public void addAdjunto(File file) {
        adjuntos.add(file);
    }

    /**
     * Adds a wrap-content thumbnail of the bitmap to the attachments strip. Its margins are in
     * pixels: 5 left and right, 10 top and bottom. The preview is only visual and is not linked to
     * the adjuntos list.
     */
    public void showAdjuntoInChat(Bitmap adjunto) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(adjunto);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5,10,5,10);
        imageView.setLayoutParams(params);
        llAdjuntos.addView(imageView);
    }
}
