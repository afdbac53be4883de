/*
 * Shows one post above its comments, loads the comments five per page and lets the user add a
 * comment. The post arrives as a JSON string under the argument "post". It is shown in a one-item
 * header RecyclerView, and its id drives every comment request. Each page goes through
 * load_comments, which advances offset only after a page parses. updateComments caches the raw
 * page, adds new comments into the list shared with CommentAdapter, and asks that adapter to draw
 * them. Sending a comment posts it, then clears the list, the adapter and offset, and reloads from
 * the first page.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Comentario;
import com.evnovio.android.free.model.entities.Communication;
import com.evnovio.android.free.model.entities.Post;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.DividerItemDecoration;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.adapters.CommentAdapter;
import com.evnovio.android.free.view.adapters.NewPostGroupAdapter;
import com.evnovio.android.free.view.adapters.PostCommentsHeaderAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentsFragment extends BlendedFragment {

    String tag = "ComentariosFragment";
    private CommentAdapter adapter;
    /**
     * Same list instance that CommentAdapter receives at creation. Comments are only inserted at
     * index 0, so each page lands ahead of earlier pages and in reverse of its response order.
     */
    private List<Comentario> list = new ArrayList<>();
    /**
     * Number of comments already requested. It starts at 0, rises by 5 after each page that
     * parses, and is set back to 0 before any reload from the first page.
     */
    private int offset = 0;
    private SharedPreferences sharedPref;
    private User current_user;
    private Communication post;
    private RelativeLayout load_more_comments_wrapper;
    private ProgressBar comments_loading;
    private TextView load_more_comments;
    private ScrollView    comments_sv;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        current_user = BlendedApplication.getCurrentUser();

        if (getActivity() != null) {
            sharedPref = getActivity()
                    .getSharedPreferences(
                            getString(R.string.cache_objects),
                            Context.MODE_PRIVATE);
        }

        final View v = inflater.inflate(R.layout.fragment_post_comments,
                container, false);

        final LinearLayout layout = v.findViewById(R.id.comments_ll);
        comments_sv  = v.findViewById(R.id.comments_sv);
        RelativeLayout send_comment_layout = v.findViewById(R.id.comments_rl_send);
        // The list is replaced here, before the CommentAdapter is built, so the adapter and this
        // fragment share this instance.
        list = new ArrayList<>();


        final View mainview = v.findViewById(R.id.load_more_comments_header);
        final RecyclerView userList = mainview
                .findViewById(R.id.header_post_item_rv);

        // Nothing below runs without arguments, so the comment views and click handlers are wired
        // only when a post was passed in.
        Bundle args = this.getArguments();
        if (args != null) {
            try {
                post = new Communication(
                        new JSONObject(args.getString("post")));
            } catch (JSONException e) {
                Log.e("BLD", e.getMessage(), e);
            }
            List<Post> data = new ArrayList<>();
            ///// INFLAR EL POST DE ARRIBA DE LOS COMENTARIOS


            if (post.isHabilitarRespuestas()) {
                send_comment_layout.setVisibility(View.VISIBLE);

            } else {
                send_comment_layout.setVisibility(View.GONE);
            }
            // The header adapter gets a one-entry map from the post's recipient to its id as a
            // string.
            Map<String, String> hackyPostGroupMap = new HashMap<>();
            hackyPostGroupMap.put(post.getDestinatario(), Integer.toString(post.getId()));
            post.setAsociatedGroupPostMap(hackyPostGroupMap);



            data.add(post);
            // Local header adapter; it shadows the field, which holds the CommentAdapter built
            // further down.
            PostCommentsHeaderAdapter adapter = new PostCommentsHeaderAdapter(this, data);
            userList.setHasFixedSize(true);
            userList.setLayoutManager(new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.VERTICAL, false));
            if (getContext() != null) {
                userList.addItemDecoration(
                        new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
            }

            userList.setItemAnimator(new DefaultItemAnimator());
            userList.setAdapter(adapter);
            load_more_comments_wrapper = mainview.findViewById(R.id.load_more_comments_wrapper);
            comments_loading = mainview.findViewById(R.id.pb_more_comments_loading);
            load_more_comments = mainview.findViewById(R.id.tv_load_more_comments);
            // Load-more swaps the link for the spinner and requests the next page at the current
            // offset.
            load_more_comments.setOnClickListener(view -> {
                load_more_comments.setVisibility(View.GONE);
                comments_loading.setVisibility(View.VISIBLE);
                load_comments(Integer.toString(post.getId()));
            });

            this.adapter = new CommentAdapter(this, layout, list);

            // First load always starts from offset 0 with an empty list.
            offset = 0;
            list.clear();
            load_comments(Integer.toString(post.getId()));

            final Button send = v.findViewById(R.id.comments_btn_send);
            final EditText et = v.findViewById(R.id.comments_et_send);
            send.setOnClickListener(view -> {

                // Blank or whitespace-only input is ignored, but a non-blank comment is sent with
                // its spaces kept.
                if (et.getText().toString().trim().equals("")) {
                    return;
                }

                final Comentario nc = new Comentario();

                final String ncComment = et.getText().toString();

                nc.setTexto(ncComment);
                nc.setUser(current_user);
                nc.setPost_id(post.getId());

                // Hour, minute and second are not zero-padded in this pattern. The timestamp is
                // only set on the local object, and the request below carries just the user id,
                // post id and text.
                final SimpleDateFormat formatter = new SimpleDateFormat(
                        "dd-MM-yyyy H:m:s", Locale.getDefault());

                final String created_at = formatter.format(new Date());

                nc.setCreated_at(created_at);

                // The user id is held as a string and parsed to int for the request. Results are
                // observed on the main thread so the callbacks can touch views.
                mCompositeDisposable.add(BlendedApiClient.getClient()
                        .postAddComment(Integer.parseInt(current_user.getId()), post.getId(), nc.getTexto())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            et.setText("");
                            Utils.hideSoftKeyboard(et);

                            // The new comment is not added locally. The list is rebuilt from page
                            // one instead, so it appears as the server returns it.
                            list.clear();
                            this.adapter.reset();
                            offset = 0;
                            load_comments(Integer.toString(post.getId()));
                        }, e -> {
                            Toast.makeText(getActivity(), R.string.error_comment_send_fail,
                                    Toast.LENGTH_LONG).show();
                            Log.e("BLD", e.getMessage(), e);
                        }));

            });
        }

        return v;
    }

    /**
     * Fetches one page of comments of the post at the current offset.
     */
    private void load_comments(String postId) {
        // While a page is in flight the spinner shows and the load-more link is hidden.
        comments_loading.setVisibility(View.VISIBLE);
        load_more_comments.setVisibility(View.GONE);
        mCompositeDisposable.add(BlendedApiClient.getClient().getComments(Integer.parseInt(postId), offset)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    try {
                        JSONObject response = new JSONObject(responseBody.string());
                        updateComments(response.getJSONArray("comments").toString());
                        comments_loading.setVisibility(View.GONE);
                        // A page shorter than 5 is taken as the last, so the whole load-more area
                        // is hidden. For example, pages of 5 and then 2 show the link once, then
                        // hide it, leaving offset at 10.
                        if (response.getJSONArray("comments").length() < 5) {
                            load_more_comments_wrapper.setVisibility(View.GONE);
                        } else {
                            load_more_comments_wrapper.setVisibility(View.VISIBLE);
                            load_more_comments.setVisibility(View.VISIBLE);
                        }
                        // Reached only after parsing succeeds, so a failed page leaves offset
                        // unchanged.
                        offset = offset + 5;
                    } catch (JSONException | IOException e) {
                        Toast.makeText(getBActivity(),
                                getBActivity().getString(R.string.error_in_the_connection),
                                Toast.LENGTH_LONG).show();
                        Log.e("BLD", e.getMessage(), e);
                        // The spinner gives way to the load-more link, which asks for the same
                        // page again.
                        comments_loading.setVisibility(View.GONE);
                        load_more_comments_wrapper.setVisibility(View.VISIBLE);
                        load_more_comments.setVisibility(View.VISIBLE);
                    }

                }, e -> {
                    Toast.makeText(getBActivity(),
                            getBActivity().getString(R.string.error_in_the_connection),
                            Toast.LENGTH_LONG).show();
                    Log.e("BLD", e.getMessage(), e);
                    comments_loading.setVisibility(View.GONE);
                    load_more_comments_wrapper.setVisibility(View.VISIBLE);
                    load_more_comments.setVisibility(View.VISIBLE);
                }));
    }

    /**
     * Each call overwrites the cached "user_comments" value with the latest page only. firstPage
     * is read before inserting, so it is true only when the list was empty.
     */
    private void updateComments(String data) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("user_comments", data);
            editor.apply();
            JSONArray response = new JSONArray(data);
            boolean firstPage = list.size() == 0;
            for (int i = 0; i < response.length(); i++) {
                try {
                    // An entry already in the list (by Comentario equality) is skipped, and a
                    // malformed entry is logged and skipped. The rest of the page is still used.
                    Comentario comment = new Comentario((JSONObject) response.get(i));
                    if (!list.contains(comment))
                        list.add(0, comment);
                } catch (JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
            }
            // The layout is redrawn only when there is at least one comment.
            if (list.size() > 0) {
                adapter.fillLayout();
                if (firstPage == true) {
                    // Scrolls to the bottom only for the first page. It is posted so that it runs
                    // after the new rows have been laid out.
                    comments_sv.post(() -> comments_sv.fullScroll(ScrollView.FOCUS_DOWN));
                }

            }
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    /**
     * Post adapter variant that, after the base update of a post's data, clears this fragment's
     * comments and reloads that post's first page.
     */
    private class NewPostGroupNotificationAdapter extends NewPostGroupAdapter {
        private final int WRAP_CONTENT = -1;

        public NewPostGroupNotificationAdapter(BlendedFragment fragment, List<Post> data) {
            super(fragment, data);
            TEXT_MAX_LIMIT = -1;
        }

        @Override
        protected void updatePostData(User user, Communication post, NewPostGroupAdapter.ViewHolder holder, Map<String, String> asociatedGroupPostMap, int position) {
            super.updatePostData(user, post, holder, asociatedGroupPostMap, position);
//ESTO HAY QUE REVISARLO!!!!!!!!
            PostCommentsFragment.this.offset = 0;
            PostCommentsFragment.this.list.clear();
            PostCommentsFragment.this.adapter.clear();
            PostCommentsFragment.this.load_comments(Integer.toString(post.getId()));
        }
    }
}
