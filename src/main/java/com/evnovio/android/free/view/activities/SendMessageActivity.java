/*
 * Searches the people the user may write to and opens a chat with the one picked. Each edit in the
 * search field runs performSearch, which sends the current user, institution and text. Answers for
 * text that has since changed are ignored; the rest are parsed into Users and passed to showUsers.
 * showUsers sets the empty-state text and installs a fresh SearchUserAdapter whose click calls
 * openInboxConversation with the user's id and closes this screen.
 */
package com.evnovio.android.free.view.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.view.adapters.SearchUserAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New message from the inbox: the user searches the people they may write to (GET searchchat),
 * picks one, and the conversation with that person opens in ChatActivity.
 */
public class SendMessageActivity extends BlendedActivity {

    private EditText etSearch;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private RecyclerView rvUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolBarTitle("Nuevo mensaje");

        etSearch = findViewById(R.id.send_message_et_search);
        progressBar = findViewById(R.id.send_message_pb);
        tvEmpty = findViewById(R.id.send_message_tv_empty);
        rvUsers = findViewById(R.id.send_message_rv);
        rvUsers.setLayoutManager(new LinearLayoutManager(this));

        // No search runs until the user types, because nothing calls performSearch before the
        // first edit.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // One request per change: typing "ana" sends three requests, for "a", "an" and
                // "ana".
                performSearch(s.toString());
            }
        });
    }

    /**
     * Answers to older queries that arrive late are dropped, so the list always matches the text in
     * the search field.
     */
    private void performSearch(final String query) {
        // Shown for each request; a dropped stale answer leaves it visible until the answer for
        // the current text arrives.
        progressBar.setVisibility(View.VISIBLE);
        // Both ids are stored as strings and the endpoint takes ints, hence parseInt.
        mCompositeDisposable.add(BlendedApiClient.getClient().getSearchChat(
                Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                Integer.parseInt(BlendedApplication.getCurrentInstitucion().getId()),
                query)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // For example, an answer for "an" that arrives after "ana" was typed is
                    // discarded without touching the views.
                    if (!query.equals(etSearch.getText().toString())) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    List<User> users = new ArrayList<>();
                    try {
                        JSONArray usuarios = new JSONObject(response.string()).getJSONArray("usuarios");
                        for (int i = 0; i < usuarios.length(); i++) {
                            users.add(new User(usuarios.getJSONObject(i)));
                        }
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                        Toast.makeText(this, getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                    }
                    showUsers(users, query);
                }, error -> {
                    Log.e("BLD", error.getMessage(), error);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                }));
    }

    private void showUsers(List<User> users, String query) {
        if (users.isEmpty()) {
            // An empty or blank query shows the empty-state text; a real query with no results
            // shows the not-found text.
            tvEmpty.setText(query.trim().isEmpty() ? getString(R.string.empty_state_personas) : getString(R.string.not_found_text));
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
        // A new adapter replaces the list on every answer rather than updating the old one.
        rvUsers.setAdapter(new SearchUserAdapter(this, users, user -> {
            openInboxConversation(user.getId());
            finish();
        }));
    }
}
