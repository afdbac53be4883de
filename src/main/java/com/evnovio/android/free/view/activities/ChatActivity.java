/*
 * onCreate wires the input views, the attach button and the back-stack listener. onStart fetches
 * the conversation by id or obtains one for the other user; both paths end in showConversation.
 * showConversation titles the toolbar with the other party and installs a ChatFragment carrying
 * the conversation as Gson JSON. The chatFragment field then marks the conversation as loaded, and
 * the attach button, verifChatBlocked and onActivityResult use it. Back pops overlays until one
 * entry remains, then finishes.
 */
package com.evnovio.android.free.view.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.model.entities.Conversacion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.view.fragments.ChatFragment;
import com.google.gson.Gson;
import com.yongchun.library.view.ImageSelectorActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import mbanje.kurt.fabbutton.FabButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation. Opened with "conversation_id" (a known conversation, fetched from the server)
 * or "otheruser_id" (the conversation with that user is got or created). The ChatFragment shows
 * the messages; the text field, the attach button and the send button belong to this activity.
 */
public class ChatActivity extends BlendedActivity {

    /**
     * The callback receives a conversation once it exists; showConversation has this same shape.
     */
    public interface OnConversationCreatedCallback {
        void execute(Conversacion conversacion);
    }

    /**
     * Null until showConversation runs. Every use in this class checks for null first, so taps and
     * results that arrive earlier are ignored.
     */
    public ChatFragment chatFragment;
    public FabButton sendFab;
    public EditText sendTv;
    private Button attachBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolBarTitle("");

        sendTv = findViewById(R.id.chat_et_nuevo_mensaje);
        sendFab = findViewById(R.id.chat_btn_enviar_mensaje);
        attachBtn = findViewById(R.id.chat_ib_enviar_foto);
        sendFab.setColor(Color.parseColor(BlendedApplication.get().institutionColor()));

        // The picker opens from ChatFragment once the permission (request code 1) is granted.
        attachBtn.setOnClickListener(v -> {
            // Before the conversation has loaded there is no fragment, so a tap does nothing.
            if (chatFragment != null) {
                chatFragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        });

        // The overlay frame is shown while something opened from a message sits on the chat.
        final View overlay = findViewById(R.id.conversation_frame);
        // It uses the same threshold as onBackPressed: with one entry or none, the frame is
        // hidden.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> overlay.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() > 1 ? View.VISIBLE : View.GONE));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests pending when the activity stops are disposed (BlendedActivity.onStop), so the
        // conversation is asked for again until it is shown.
        if (chatFragment == null) {
            // A missing extra reads as 0. When both extras are set, conversation_id wins.
            int conversationId = getIntent().getIntExtra("conversation_id", 0);
            int otherUserId = getIntent().getIntExtra("otheruser_id", 0);
            User currentUser = BlendedApplication.getCurrentUser();

            if (conversationId != 0) {
                // The user id is numeric text; Integer.parseInt throws NumberFormatException on
                // anything else.
                loadConversation(conversationId, Integer.parseInt(currentUser.getId()));
            } else if (otherUserId != 0) {
                // The institution id is sent along, and the conversation returned goes straight to
                // showConversation.
                mCompositeDisposable.add(BlendedApiRequestHandler.crearNuevaConversacion(
                        Integer.parseInt(currentUser.getId()), otherUserId,
                        Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()),
                        this::showConversation));
            }
        }
    }

    private void loadConversation(int conversationId, int userId) {
        // The raw body is parsed by hand and its "conversacion" value is parsed again as an
        // object. observeOn moves both outcomes to the main thread, where the fragment and the
        // toasts are handled.
        mCompositeDisposable.add(BlendedApiClient.getClient().getConversacion(conversationId, userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                    try {
                        JSONObject result = new JSONObject(body.string());
                        showConversation(new Conversacion(new JSONObject(result.get("conversacion").toString()), true));
                    } catch (JSONException | IOException e) {
                        // A malformed body gets its own message, separate from a failed
                        // connection.
                        Log.e("BLD", e.getMessage(), e);
                        Toast.makeText(this, getString(R.string.error_loading_messages), Toast.LENGTH_LONG).show();
                    }
                }, error -> {
                    Log.e("BLD", error.getMessage(), error);
                    Toast.makeText(this, getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                }));
    }

    private void showConversation(Conversacion conversacion) {
        // The other party is the sender unless the sender is missing or is the current user. For
        // example, if the current user is 7 and the sender is 7, the title comes from the
        // recipient.
        User other = conversacion.getRemitente();
        if (other == null || BlendedApplication.getCurrentUser().getId().equals(other.getId())) {
            other = conversacion.getDestinatario();
        }
        if (other != null) {
            // An institution admin is shown by the institution's name instead of the person's
            // name.
            setToolBarTitle(InstitucionAdminManager.isAdmin(this, other)
                    ? InstitucionAdminManager.getAdminInstitutionName(this, other) : other.getFullName());
        }

        Bundle args = new Bundle();
        // Bundle holds only simple values, so the conversation travels as JSON for the fragment to
        // read back.
        args.putString("conversacion", new Gson().toJson(conversacion));
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        // Set before the replace, so a later onStart sees it and does not fetch again.
        chatFragment = fragment;
        replaceFragment(R.id.chat_frame, fragment, "ChatFragment");
    }

    /**
     * Sending is allowed unless the current user's side of the conversation is blocked.
     */
    public void verifChatBlocked() {
        if (chatFragment == null || chatFragment.getConversacion() == null) {
            return;
        }
        Conversacion conversacion = chatFragment.getConversacion();
        String currentUserId = BlendedApplication.getCurrentUser().getId();
        boolean blocked;
        // When the current user is the recipient, the recipient's flag applies. In every other
        // case, including a missing recipient, the sender's flag is used.
        if (conversacion.getDestinatario() != null && currentUserId.equals(conversacion.getDestinatario().getId())) {
            blocked = conversacion.isBloqueadoDestinatario();
        } else {
            blocked = conversacion.isBloqueadoRemitente();
        }
        sendTv.setEnabled(!blocked);
        sendFab.setEnabled(!blocked);
        attachBtn.setEnabled(!blocked);
        if (blocked) {
            // The field is emptied so the hint explaining the block is visible, since an EditText
            // shows its hint only when empty.
            sendTv.setText("");
            sendTv.setHint("No podés enviar mensajes en esta conversación");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed image-picker result with data is handled, and only once the fragment
        // exists.
        if (requestCode == ImageSelectorActivity.REQUEST_IMAGE && resultCode == RESULT_OK && data != null
                && chatFragment != null) {
            @SuppressWarnings("unchecked")
            ArrayList<String> paths = (ArrayList<String>) data.getSerializableExtra(ImageSelectorActivity.REQUEST_OUTPUT);
            if (paths != null && !paths.isEmpty()) {
                for (String path : paths) {
                    chatFragment.addAdjunto(new File(path));
                }
                // The count wording follows the number of paths; for 3 paths the toast reads "3
                // imágenes adjuntas".
                Toast.makeText(this, paths.size() == 1 ? "1 imagen adjunta" : paths.size() + " imágenes adjuntas",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops while more than one entry exists. With one entry or none the activity finishes
        // instead of popping the last entry.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            finish();
        }
    }
}
