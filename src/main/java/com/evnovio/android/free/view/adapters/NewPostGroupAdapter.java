/*
 * Binds a mixed list of posts to a RecyclerView feed with three row kinds: communication posts,
 * authorization posts, and a null entry that draws a loading spinner as the footer.
 * getItemViewType picks the kind from each list entry, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder sends the row to a fill method. The fill methods set the author,
 * the text, picture tiles, link or video previews, the group selector, and the like, bookmark and
 * comment bar. Click handlers either open a detail fragment in the newsfeed or comments frame, or
 * call the REST client and update the row on the main thread. All rows share the backing list, the
 * map from group TextView to group choices, the open popup, and the like-click gate.
 */
package com.evnovio.android.free.view.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Adjunto;
import com.evnovio.android.free.model.entities.Autorizacion;
import com.evnovio.android.free.model.entities.Communication;
import com.evnovio.android.free.model.entities.GraphData;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.Like;
import com.evnovio.android.free.model.entities.Post;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.model.entities.Visto;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.utils.TimeAgo;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.activities.PushNotificationActivity;
import com.evnovio.android.free.view.activities.SliderActivity;
import com.evnovio.android.free.view.fragments.AdjuntosFragment;
import com.evnovio.android.free.view.fragments.AlbumFragment;
import com.evnovio.android.free.view.fragments.AutorizacionDetailsFragment;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.evnovio.android.free.view.fragments.LikesFragment;
import com.evnovio.android.free.view.fragments.PostCommentsFragment;
import com.evnovio.android.free.view.fragments.SeenFragment;
import com.evnovio.android.free.view.widgets.LinkTextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerView adapter for the feed. Row ids are positions, because setHasStableIds(true) is
 * paired with getItemId returning its index argument.
 */
public class NewPostGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host activity, taken from the fragment. It is the Context for inflating views, reading
     * resources and strings, starting activities and showing toasts.
     */
    private final BlendedActivity blendedActivity;
    /**
     * The exact class of this fragment decides which frame detail fragments replace. It also
     * supplies replaceFragment and gotoProfileListener.
     */
    final BlendedFragment blendedFragment;
    /**
     * Backing list, held by reference. add and remove calls change the caller's list too. A null
     * entry marks the footer spinner row.
     */
    private List<Post> items;
    /**
     * Keyed by a row's group TextView, and holds that row's "groupName::postId" choices.
     * colorGroupSelector writes it and fillListView reads it when the popup is built. A recycled
     * TextView is overwritten on its next multi-group bind.
     */
    private final Map<View, String[]> spinnerViewDataMap;
    /**
     * The four like and bookmark drawables are loaded once in the constructor, and every row
     * reuses the same instances.
     */
    private final Drawable likeOn;
    private final Drawable likeOff;
    private final Drawable favOn;
    private final Drawable favOff;
    /**
     * The popup most recently opened by a group click. The list item click handler dismisses it
     * through this field, so it must be the popup shown for that click.
     */
    private PopupWindow popupWindow;
    /**
     * User read once at construction. It decides delete-button visibility and the like state
     * during binding. Several handlers fetch the current user again at call time.
     */
    private final User current_user;
    /**
     * False while a like request is in flight and true again after success or failure. Because it
     * is shared by the whole adapter, one pending like blocks like clicks on every post.
     */
    private final AtomicBoolean canClickLike = new AtomicBoolean(true);
    private final Pattern sPattern = Pattern.compile("(?<=v([=/]))([-a-zA-Z0-9_]+)|(?<=youtu.be/)([-a-zA-Z0-9_]+)");

    /**
     * Texts longer than this many characters are cut and get a "read more" tail. A value of zero
     * or less turns the cut off. It is protected so subclasses can change it.
     */
    protected int TEXT_MAX_LIMIT = 600;
    /**
     * Flag kept for callers through isLoading, setLoading and finishedLoading. Nothing else in the
     * adapter reads it.
     */
    private boolean loading = false;

    /**
     * Needs a fragment already attached to its activity, because the activity is taken from it
     * right away and used at once to load drawables.
     */
    public NewPostGroupAdapter(BlendedFragment blendedFragment, List<Post> items) {
        super();
        this.blendedActivity = blendedFragment.getBActivity();
        this.blendedFragment = blendedFragment;
        this.items = items;
        this.spinnerViewDataMap = new HashMap<>();
        // With getItemId returning the position, each row's id is its current index rather than
        // anything tied to the post.
        setHasStableIds(true);
        likeOn    = blendedActivity.getResources().getDrawable(R.drawable.ic_like_filled);
        likeOff   = blendedActivity.getResources().getDrawable(R.drawable.ic_like_empty);
        favOn     = blendedActivity.getResources().getDrawable(R.drawable.ic_favourite_filled);
        favOff    = blendedActivity.getResources().getDrawable(R.drawable.ic_favourite_empty);
        current_user = BlendedApplication.getCurrentUser();
    }

    /**
     * Removes by index and redraws every row. It is not a targeted change notice.
     */
    private void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Same as getItemCount, including the footer entry when one is present.
     */
    public int getCount() {
        return getItems().size();
    }

    /**
     * Returns null for the footer position.
     */
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-null entry that is not an Autorizacion counts as a communication, and
        // onBindBasicItemView later casts it to Communication.
        int type_pos_item = Post.ITEM_VIEW_TYPE_COMMUNICATION;
        if(this.items.get(position) == null) {
            type_pos_item = Post.ITEM_VIEW_TYPE_FOOTER;
        } else if (this.items.get(position) instanceof Autorizacion){
            type_pos_item = Post.ITEM_VIEW_TYPE_AUTORIZATION;
        }
        return type_pos_item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the type codes produced by getItemViewType. Any other code reaches the exception
        // below.
        if(viewType == Post.ITEM_VIEW_TYPE_COMMUNICATION){
            return onCreateBasicItemViewHolder(parent);
        } else if(viewType == Post.ITEM_VIEW_TYPE_FOOTER){
            return onCreateFooterViewHolder(parent);
        } else if (viewType == Post.ITEM_VIEW_TYPE_AUTORIZATION){
            return onCreateAuthorizationViewHolder(parent);
        }
        throw new IllegalStateException("Invalid type, this type ot items "+
                viewType+
                " can't be handled");
    }

    private RecyclerView.ViewHolder onCreateAuthorizationViewHolder(@NonNull ViewGroup parent) {
        // Each inflate passes the parent only for layout params, with attachToRoot false, because
        // RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.autorizacion_item, parent, false);
        return new NewPostGroupAdapter.AuthorizationViewHolder(v);
    }

    private RecyclerView.ViewHolder onCreateBasicItemViewHolder(@NonNull ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_item, parent, false);
        return new NewPostGroupAdapter.ViewHolder(v);
    }

    private RecyclerView.ViewHolder onCreateFooterViewHolder(@NonNull ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
        return new NewPostGroupAdapter.ProgressViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the position instead of read from the holder, so the
        // list must not have changed since the holder was created for this position.
        int type = getItemViewType(position);
        if(type == Post.ITEM_VIEW_TYPE_COMMUNICATION){
            onBindBasicItemView(holder, position);
        } else if (type == Post.ITEM_VIEW_TYPE_AUTORIZATION){
            onBindAuthorizationItemView(holder,position);
        } else {
            // Every type other than communication and authorization is treated as the footer here,
            // so the cast inside assumes a ProgressViewHolder.
            onBindFooterView(holder);
        }
    }

    private void onBindAuthorizationItemView(RecyclerView.ViewHolder holder, int position) {
        Autorizacion item = (Autorizacion)this.items.get(position);
        NewPostGroupAdapter.AuthorizationViewHolder authorizationViewHolder = (NewPostGroupAdapter.AuthorizationViewHolder)holder;
        fillAuthorizationView(position,item,authorizationViewHolder);
    }

    private void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        Communication item = (Communication)items.get(position);
        ViewHolder viewHolder = (ViewHolder)holder;
        fillView(position, item, viewHolder);
    }

    private void onBindFooterView(RecyclerView.ViewHolder holder) {
        ProgressViewHolder progressViewHolder = (ProgressViewHolder)holder;
        // The footer only ever shows an indeterminate spinner. Nothing about the item is bound.
        progressViewHolder.progressBar.setIndeterminate(true);
    }

    @Override
    public int getItemCount() {
        // Counts the footer null too, so the RecyclerView sees it as one more row.
        return getItems().size();
    }

    private List<Post> getItems() {
        return items;
    }

    /**
     * Swaps the reference without notifying. The caller must trigger a refresh after calling it.
     */
    public void setItems(List<Post> items) {
        this.items = items;
    }

    private void addItem(Post item) {
        // null is the footer spinner, added once like any item
        if (!items.contains(item)) {
            items.add(item);
            // A no-argument Handler uses the calling thread's Looper, so this must run on a thread
            // that has one. That is normally the main thread.
            Handler handler = new Handler();
            // The insert notice runs on a later pass of the looper, and the index is read when it
            // runs. If several adds happen first, each notice reports the list's last index at
            // that moment.
            handler.post(() -> notifyItemInserted(items.size() - 1));
        }
    }

    /**
     * Removes only the first entry equal to the given post. Unlike addItem, it notifies at once.
     */
    private void removeItem(Post item) {
        if (items.contains(item)) {
            int position = items.indexOf(item);
            if(position != -1) {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Because addItem skips entries already present, calling this twice still leaves a single
     * footer.
     */
    public void addFooterSpinner() {
        addItem(null); // we add null as the Object that indicates the last item on the list
    }

    public void removeFooterIfPresent() {
        // Acts only when the last entry is null. removeItem(null) then removes the first null,
        // which is that last entry as long as the list holds only one footer.
        if(this.items.size() > 0 && items.get(items.size() - 1) == null) {
            removeItem(null);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void finishedLoading() {
        loading = false;
    }

    public void setLoading(boolean b) {
        loading = b;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Footer holders have nothing to clear. The other two holder kinds blank their text views
        // so recycled rows do not briefly show old content.
        if(holder instanceof NewPostGroupAdapter.ViewHolder)
            ((ViewHolder) holder).clear();
        else if(holder instanceof NewPostGroupAdapter.AuthorizationViewHolder)
            ((AuthorizationViewHolder)holder).clear();
    }

    /**
     * Fills an authorization row. The header shows the user's full name, or the institution name
     * when the user is an institution admin. A tap on the description opens the details screen.
     */
    private void fillAuthorizationView(int position, Autorizacion item, AuthorizationViewHolder holder) {
        if(!InstitucionAdminManager.isAdmin(blendedActivity, item.getUser())) {
            holder.tvTitulo.setText(item.getUser().getFullName());
        } else {
            holder.tvTitulo.setText(InstitucionAdminManager.getAdminInstitutionName(blendedActivity, item.getUser()));
        }
        holder.tvTituloAuth.setText(item.getTitulo());
        holder.tvDescription.setText(item.getDescripcion());
        holder.groupTv.setText(item.getDivision().nombreMostrable());
        holder.timeAgoTv.setText(TimeAgo.parseTime(item.getCreated_at()));
        holder.tvDateSmall.setText(item.getDateSmall());
        // A null user or a null picture falls back to the bundled default image. The spinner is
        // hidden because nothing is downloaded.
        if (item.getUser() != null && item.getUser().getProfilePicture() != null) {
            FrescoImageController.displayProfilePicture(
                    item.getUser().getProfilePicture().getFileUrl(),
                    holder.spinner,
                    holder.ivProfilePicture
            );
        } else {
            holder.spinner.setVisibility(View.GONE);
            holder.ivProfilePicture.setImageURI(Uri.parse("android." + "resource://" + blendedActivity.getPackageName() + "/drawable/alumnodefault"));
        }
        holder.tvDescription.setOnClickListener(v -> {
            Bundle args = new Bundle();
            // The details fragment gets the whole authorization serialized by Gson under the
            // "autorizacion" key.
            args.putString("autorizacion", new Gson().toJson(item));
            AutorizacionDetailsFragment fragment = new AutorizacionDetailsFragment();
            fragment.setArguments(args);
            // Frame rule used by every detail screen in this adapter. If the fragment is exactly
            // PostCommentsFragment or the activity is exactly PushNotificationActivity,
            // frame_comments is used; otherwise frame_newsfeed. The checks compare exact classes,
            // so subclasses do not match.
            if (blendedFragment.getClass() != PostCommentsFragment.class && blendedActivity.getClass() != PushNotificationActivity.class) {
                blendedFragment.replaceFragment(R.id.frame_newsfeed, fragment, "AutorizacionDetailsFragment", true);
            } else {
                blendedFragment.replaceFragment(R.id.frame_comments, fragment, "AutorizacionDetailsFragment", true);
            }
        });
        toggleAuthStatus(item,holder);
    }

    /**
     * Three states. Current and approved gives the approved shield in green. Current but not
     * approved gives the pending shield in yellow. Not current gives the ended shield in red,
     * whatever the approval flag says.
     */
    private void toggleAuthStatus(Autorizacion item, NewPostGroupAdapter.AuthorizationViewHolder holder) {
        if(item.isVigente()) {
            if(item.isAprobada()) {
                holder.okBtn.setImageURI(Uri.parse("android." + "resource://" + blendedActivity.getPackageName() + "/drawable/shield_approved"));
                holder.okBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.statusTv.setText(blendedActivity.getString(R.string.auth_approved));
                holder.statusTv.setTextColor(ContextCompat.getColor(blendedActivity, R.color.verde));
            } else {
                holder.okBtn.setImageURI(Uri.parse("android." + "resource://" + blendedActivity.getPackageName() + "/drawable/shield_pending"));
                holder.okBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.statusTv.setTextColor(ContextCompat.getColor(blendedActivity,R.color.yellow));
                holder.statusTv.setText(blendedActivity.getString(R.string.auth_pending));
            }
        } else {
            holder.okBtn.setImageURI(Uri.parse("android." + "resource://" + blendedActivity.getPackageName() + "/drawable/shield_rejected"));
            holder.okBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.statusTv.setTextColor(ContextCompat.getColor(blendedActivity, R.color.red));
            holder.statusTv.setText(blendedActivity.getString(R.string.auth_ended));
        }
    }

    private void fillView(int position, Communication item, ViewHolder holder) {
        // Null entries are routed to the footer type by getItemViewType, so this guard only
        // matters for direct calls.
        if(item != null){
            fillPostItem(position, item, holder);
        }
    }

    /**
     * Binds a communication row in a fixed order: picture, name, text, attachments, profile links,
     * time, preview, bottom bar, group selector, delete button. Each part resets the views it
     * uses, because holders come back recycled from other posts.
     */
    private void fillPostItem(final int position, final Communication item, final ViewHolder holder) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen size in pixels, used below to size picture tiles.
        blendedActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (item.getUser() != null && item.getUser().getProfilePicture() != null) {
            FrescoImageController.displayProfilePicture(
                    item.getUser().getProfilePicture().getFileUrl(),
                    holder.spinner,
                    holder.ivProfilePicture
            );
        } else {
            holder.spinner.setVisibility(View.GONE);
            holder.ivProfilePicture.setImageURI(Uri.parse("android" +
                    "." +
                    "resource://" +
                    blendedActivity.getPackageName() +
                    "/drawable/alumnodefault"
            ));
        }

        // Admin posts show the institution's name instead of the person's name.
        if(!InstitucionAdminManager.isAdmin(blendedActivity, item.getUser())) {
            holder.tvItemName.setText(item.getUser().getFullName());
        } else {
            holder.tvItemName.setText(InstitucionAdminManager.getAdminInstitutionName(
                    blendedActivity, item.getUser()
            ));
        }

        // A null or empty text hides the text view. Otherwise it may be cut by
        // processAndDisplayText.
        if(item.getTexto() != null && !item.getTexto().isEmpty()){
            holder.tvItemText.setVisibility(View.VISIBLE);
            processAndDisplayText(item, holder.tvItemText);
        } else {
            holder.tvItemText.setVisibility(View.GONE);
        }

        // Recycled holders still contain the previous post's tiles. Without this call, new tiles
        // would be added after them.
        holder.attachmentsView.removeAllViews();
        // Counts only attachments with file type 0. This count only decides whether the picture
        // section appears; the number of tiles comes from resourceList.
        int picCount = picturesCount(item.getAdjuntos());
        if (picCount > 0) {
            holder.attachmentsWrapper.setVisibility(View.VISIBLE);
            List<Adjunto> resourceList = Adjunto.getPictures(item.getAdjuntos());
            int mPicsToProcess = picCount;
            boolean mPicOverflow = false;
            RelativeLayout.LayoutParams displayLayout;
            // At most four tiles are drawn, plus a "more" tile when there are extra pictures.
            // Example: 6 pictures give 4 tiles and a "more" tile; 3 pictures give 3 tiles and
            // none.
            if (resourceList.size() > 4) {
                mPicsToProcess = 4;
                mPicOverflow = true;
            } else {
                mPicsToProcess = resourceList.size();
            }
            // Several tiles are the screen width minus 35 px wide; a single tile is full width.
            // Both are half the screen height. Example on a 1080x1920 display: 1045x960 or
            // 1080x960. One params object is shared by every tile and by the "more" tile.
            if (mPicsToProcess > 1) {
                displayLayout = new RelativeLayout.LayoutParams(metrics.widthPixels - 35, metrics.heightPixels / 2);
            } else {
                displayLayout = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels / 2);
            }

            for (int i = 0; i < mPicsToProcess; i++) {
                Adjunto resource = resourceList.get(i);
                // Copies the loop index into a final local so each tile's click lambda keeps its
                // own index.
                final int pos = i;
                // Inflates without a parent. The drawee gets explicit layout params just below,
                // and the wrapper is sized by addView.
                @SuppressLint("InflateParams")RelativeLayout drawee_item = (RelativeLayout) LayoutInflater.from(blendedActivity).inflate(R.layout.simple_drawee_item, null);
                SimpleDraweeView drawee = drawee_item.findViewById(R.id.drawee_item);
                ProgressBar d_progress = drawee_item.findViewById(R.id.drawee_item_pb);
                FrescoImageController.displayAdjuntoPicture(resource.getFileUrl(), d_progress, drawee);
                drawee.setLayoutParams(displayLayout);
                drawee.setScaleType(ImageView.ScaleType.MATRIX);
                drawee.setOnClickListener(view -> {
                    //Open the slider on the clicked picture
                    Intent intent = new Intent(blendedActivity, SliderActivity.class);
                    // The slider receives every picture URL, not just the four shown, with "pos"
                    // pointing at the tapped tile.
                    ArrayList<String> urls = new ArrayList<>();
                    for (int i1 = 0; i1 < resourceList.size(); i1++) {
                        urls.add(resourceList.get(i1).getFileUrl());
                    }
                    intent.putExtra("pos", pos);
                    intent.putExtra("urls", urls);
                    blendedActivity.startActivity(intent);
                });
                holder.attachmentsView.addView(drawee_item);
            }

            // The "more" tile opens an album with the full picture list serialized under
            // "adjuntos".
            if (mPicOverflow) {
                @SuppressLint("InflateParams") RelativeLayout drawee_item = (RelativeLayout) LayoutInflater.from(blendedActivity).inflate(R.layout.show_more_pictures, null, false);
                drawee_item.setLayoutParams(displayLayout);
                holder.attachmentsView.addView(drawee_item);
                drawee_item.setOnClickListener(view -> {
                    Bundle args = new Bundle();
                    args.putString("adjuntos", new Gson().toJson(resourceList));
                    AlbumFragment fragment = new AlbumFragment();
                    fragment.setArguments(args);
                    if (blendedFragment.getClass() != PostCommentsFragment.class && blendedActivity.getClass() != PushNotificationActivity.class) {
                        blendedFragment.replaceFragment(R.id.frame_newsfeed, fragment, "AlbumFragment", true);
                    } else {
                        blendedFragment.replaceFragment(R.id.frame_comments, fragment, "AlbumFragment", true);
                    }
                });
            }
            holder.attachmentsView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_DEFAULT);
            holder.attachmentsWrapper.setVisibility(View.VISIBLE);
        } else {
            holder.attachmentsWrapper.setVisibility(View.GONE);
        }

        // Starts hidden on every bind. It is shown only when at least one attachment is not a
        // picture. Any listener set in an earlier bind stays on the view while it is hidden.
        holder.attachmentsBtn.setVisibility(View.GONE);
        if(item.getAdjuntos() != null && !item.getAdjuntos().isEmpty()){
            if(Adjunto.anyNotPicture(item.getAdjuntos())) {
                holder.attachmentsBtn.setOnClickListener(v -> {
                    Bundle args = new Bundle();
                    args.putString("adjuntos", new Gson().toJson(item.getAdjuntos()));
                    AdjuntosFragment fragment = new AdjuntosFragment();
                    fragment.setArguments(args);
                    if (blendedFragment.getClass() != PostCommentsFragment.class && blendedActivity.getClass() != PushNotificationActivity.class) {
                        blendedFragment.replaceFragment(R.id.frame_newsfeed, fragment, "AdjuntosFragment", true);
                    } else {
                        blendedFragment.replaceFragment(R.id.frame_comments, fragment, "AdjuntosFragment", true);
                    }
                });
                holder.attachmentsBtn.setVisibility(View.VISIBLE);
            }
            // The wrapper is shown for any attachment at all, so a post with only non-picture
            // files still shows the area holding the attachments button.
            holder.attachmentsWrapper.setVisibility(View.VISIBLE);
        }

        // Regular authors link to their profile with code 4. Admin posts link to the institution
        // with code 0. Both codes are handled by gotoProfileListener.
        if(!InstitucionAdminManager.isAdmin(blendedActivity, item.getUser())) {
            holder.ivProfilePicture.setOnClickListener(blendedFragment.gotoProfileListener(item.getUser().getId(), 4));
            holder.tvItemName.setOnClickListener(blendedFragment.gotoProfileListener(item.getUser().getId(), 4));
        } else {
            Institucion institution = InstitucionAdminManager.getAdminInstitution(blendedActivity, item.getUser());
            // When no institution is found, no listener is set here, so the views keep whatever
            // listeners they already had.
            if (institution != null) {
                holder.ivProfilePicture.setOnClickListener(blendedFragment.gotoProfileListener(institution.getId(), 0));
                holder.tvItemName.setOnClickListener(blendedFragment.gotoProfileListener(institution.getId(), 0));
            }
        }
        holder.tvTimeAgo.setText(TimeAgo.parseTime(item.getCreated_at()));

        //Configuraciones sobre las estadísticas del Post
        //Likes, Comentarios, Graph Data; URL Data y Vistas
        holder.graphDataConainer.removeAllViews();
        // The container was just emptied, so graphDataProcess always builds a new preview for this
        // bind.
        graphDataProcess(item, holder.graphDataConainer);

        //Comunicación de la acción de likear y comentar con el Servidor.
        //Acciones asociadas a los botones inferiores de cada POST.

        //Información referente a: Likes, Comentarios, Vistas; Marcar como Favorito
        actualizarBarraInferior(item, holder, current_user);

        //Si es el Post de un Grupo o están asociados a varios Grupos
        colorGroupSelector(position, item, holder);

        //Configuracion del botón para eliminar el Post
        holder.btnEliminar.setOnClickListener(view -> erasePost(position, item, holder));

        // Redraws the group label after colorGroupSelector changed its text and color.
        holder.groupTv.invalidate();

        //Si es el Post del usuario logeado o el usuario logeado es administrador entonces mostrar el botón para eliminar el
        //Post.
        if (current_user != null &&
            current_user.getId() != null &&
            item.getUser() != null &&
            item.getUser().getId() != null){
            // Shown when the current user is the author, is the user recorded in posteadoPor, or
            // is an institution admin.
            if (current_user.getId().equals(item.getUser().getId()) ||
                    (item.getPosteadoPor() != null && current_user.getId().equals(item.getPosteadoPor().getId())) ||
                    InstitucionAdminManager.isAdmin(blendedActivity, current_user)){
                holder.btnEliminar.setVisibility(View.VISIBLE);
            } else {
                holder.btnEliminar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cuts long text and adds a gray "read more" that opens the comments screen. Example: 700
     * characters with the limit at 600 shows the first 597 formatted characters followed by the
     * label. A text of exactly 600 characters is shown in full.
     */
    void processAndDisplayText(final Communication item, TextView view) {
        if (TEXT_MAX_LIMIT > 0) {
            if (item.getTexto().length() > TEXT_MAX_LIMIT) {
                Spannable spanRead = new SpannableString(blendedActivity.getString(R.string.post_read_more));
                spanRead.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spanRead.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(TextUtils.concat(Utils.formatDisplayableText(item.getTexto().substring(0, TEXT_MAX_LIMIT - 3)), spanRead));
                view.setOnClickListener(v -> displayCommentsList(item));
            } else {
                view.setText(Utils.formatDisplayableText(item.getTexto()));
                // Clears any "read more" listener left on a recycled view. When the limit is off,
                // the listener is left as it was.
                view.setOnClickListener(null);
            }
        } else {
            view.setText(Utils.formatDisplayableText(item.getTexto()));
        }
    }

    /**
     * Returns 0 for a null or empty list. Otherwise it counts the attachments whose file type is
     * 0.
     */
    private int picturesCount(List<Adjunto> adjuntos) {
        int count = 0;
        if (adjuntos != null && !adjuntos.isEmpty()) {
            for (Adjunto adjunto : adjuntos) {
                if (adjunto.getFileType() == 0) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Shows the first associated group. A single group is drawn in black and cannot be clicked.
     * Several groups are drawn in blue, and a click opens a popup listing them. getAsociatedGroups
     * must return at least one name, because get(0) is read unconditionally.
     */
    private void colorGroupSelector(int position, Communication item, ViewHolder holder) {
        Map<String, String> grupos = item.getAsociatedGroupPostMap();
        List<String> nombres_grupos = new ArrayList<>(item.getAsociatedGroups());
        holder.groupTv.setText(nombres_grupos.get(0));
        if(nombres_grupos.size() == 1) {
            holder.groupTv.setTextColor(blendedActivity.getResources().getColor(R.color.black_87));
            holder.groupTv.setOnClickListener(null);
        } else {
            // Turns the group-to-post-id map into "name::id" strings for the popup list.
            String[] values = serializeGroupWithId(grupos);
            holder.groupTv.setTextColor(blendedActivity.getResources().getColor(R.color.blue_hyperlink));
            spinnerViewDataMap.put(holder.groupTv,values);
            View.OnClickListener viewOnClickListener = v -> {
                // The popup is built fresh on every click, from the item and position captured at
                // bind time.
                String twpostcacheid = Integer.toString(item.getId());
                popupWindow = popupWindow(item, position, twpostcacheid, grupos, holder);
                // Drops the popup under the label, shifted 5 px to the left.
                popupWindow.showAsDropDown(v,-5,0);
            };
            holder.groupTv.setOnClickListener(viewOnClickListener);
        }
    }

    /**
     * A site type of "video" or "video.other" gets an embedded web player. Any other type,
     * including null, gets an article card. A preview is built only into an empty container, and a
     * post without graph data clears the container.
     */
    private void graphDataProcess(Communication item, RelativeLayout graphDataContainer) {
        if (item.getGraphData() != null) {
            //Inflate graph data
            if (graphDataContainer.getChildCount() == 0) {
                GraphData graphData = item.getGraphData();
                if (graphData.getSiteType() != null && (graphData.getSiteType().equals("video") || graphData.getSiteType().equals("video.other"))) {
                    insertWebView(graphData, graphDataContainer);
                } else {
                    insertArticleView(graphData, graphDataContainer);
                }
            }
        } else if (graphDataContainer.getChildCount() > 0) {
            graphDataContainer.removeAllViews();
        }
    }

    private void insertWebView(GraphData graphData, RelativeLayout graphDataContainer) {
        View item = getFilledVideoView(graphData);
        if (item != null) {
            graphDataContainer.addView(item);
        }
    }

    /**
     * Chooses the player HTML in order. First, stored iframe markup is used with numeric width and
     * height swapped for 100% and 95%. Second, an iframe is built from a video id found in the
     * site URL. Otherwise, an empty page is used.
     */
    private View getFilledVideoView(GraphData graphData) {
        String siteVideoHTML = null;
        if (graphData.getSiteVideoUrl() != null) {
            siteVideoHTML = Html.fromHtml(graphData.getSiteVideoUrl()).toString(); //handle HTML attributes
        }
        final String html;
        if (siteVideoHTML != null && siteVideoHTML.startsWith("<iframe")) {
            // Only width and height values of one to four digits are replaced. Example:
            // width="560" height="315" becomes width="100%" height="95%".
            html = "<html><body>" + siteVideoHTML.replaceAll("width=\"([0-9]{1,4})\"", "width=\"100%\"").replaceAll("height=\"([0-9]{1,4})\"", "height=\"95%\"") + "</body></html>";
        } else {
            if (graphData.getSiteUrl() != null) {
                // Escaping turns '&' into "&amp;". The id pattern stops before '&', so a query
                // such as "v=abc&t=5" still gives "abc".
                String siteUrl = Html.escapeHtml(graphData.getSiteUrl());
                String youtubeId = null;
                Matcher matcher = sPattern.matcher(siteUrl);
                if (matcher.find()) {
                    // group(0) is the whole match. The lookbehinds are not part of it, so it holds
                    // only the id.
                    youtubeId = matcher.group(0);
                }
                if (youtubeId != null && youtubeId.isEmpty() == false) {
                    html = "<html><body><iframe width='100%' height='95%' src=" + '"' + "https://www.youtube.com/embed/" + youtubeId + '"' + " frameborder=" + '"' + "0" + '"' + " allowfullscreen></iframe></body></html>";
                } else {
                    html = "<html><body></body></html>";
                }
            } else {
                html = "<html><body></body></html>";
            }
        }

        RelativeLayout view = (RelativeLayout) LayoutInflater.from(blendedActivity).inflate(R.layout.video_view_item, null);
        WebView mWebView = view.findViewById(R.id.video_wv);
        // JavaScript and a WebChromeClient are turned on so the embedded iframe player can run
        // inside the WebView.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Loads the HTML string directly as UTF-8 text/html, with no base URL.
        mWebView.loadData(html, "text/html", "UTF-8");
        return view;
    }

    /**
     * Adds the card at wrap-content size with 10 px margins on the left and right.
     */
    private void insertArticleView(GraphData graphData, RelativeLayout graphDataContainer) {
        RelativeLayout item = getFilledArticleView(graphData);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(10, 0, 10, 0);
        graphDataContainer.addView(item, params);
    }

    /**
     * Builds a link card. The title and description are cut to 120 characters, and the link is
     * stored on the title view. The image is the first entry of a JSON array string, and a tap on
     * the title opens the link in a browser.
     */
    private RelativeLayout getFilledArticleView(GraphData graphData) {
        String article_image_url = null;
        RelativeLayout articleView = (RelativeLayout) LayoutInflater.from(blendedActivity).inflate(R.layout.article_view_item, null, false);
        SimpleDraweeView articleDraweeView = articleView.findViewById(R.id.articulo_imagen_iv);
        LinkTextView articleTitle = articleView.findViewById(R.id.articulo_title_tv);
        TextView articleDescription = articleView.findViewById(R.id.articulo_descripcion_tv);
        RelativeLayout articleLayout = articleView.findViewById(R.id.articulo_rl);
        if (graphData.getSiteTitle() != null) {
            articleTitle.setText(showMaxDisplayable(graphData.getSiteTitle(), 120));
            // The click handler below reads the link back from the title view. When there is no
            // title, no link is stored.
            articleTitle.setAsociatedLink(graphData.getSiteUrl());
        }

        //Check if description is not null
        if (graphData.getSiteDescription() != null) {
            articleDescription.setText(showMaxDisplayable(graphData.getSiteDescription(), 120));
        } else {
            articleDescription.setText("");
        }

        articleLayout.setMinimumHeight(blendedActivity.getResources().getDimensionPixelSize(R.dimen.minimum_article_height));

        // The images field is a JSON array in text form. Only its first element is read: the
        // "og:image:url" key is preferred, and "url" is the fallback.
        if (graphData.getImages() != null && graphData.getImages().isEmpty() == false) {
            try {
                JSONArray imagesJSON = new JSONArray(graphData.getImages());
                if (imagesJSON.length() > 0) {
                    JSONObject imageObject = (JSONObject) imagesJSON.get(0);
                    if (imageObject.has("og:image:url")) {
                        article_image_url = imageObject.getString("og:image:url");
                    } else if (imageObject.has("url")) {
                        article_image_url = imageObject.getString("url");
                    }
                    if (article_image_url != null && article_image_url.isEmpty() == false) {
                        FrescoImageController.displayArticlePicture(article_image_url, articleDraweeView);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged. The card is shown without an image.
                Log.e("BLD", e.getMessage(), e);
            }
        }

        articleTitle.setOnClickListener(v -> {
            try {
                String link = articleTitle.getAsociatedLink();
                if (!link.startsWith("https://") && !link.startsWith("http://")) {
                    link = "http://" + link;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                blendedActivity.startActivity(i);
            } catch (NullPointerException npe) {
                Toast.makeText(blendedActivity, blendedActivity.getString(R.string.error_corrupt_link), Toast.LENGTH_SHORT).show();
            } catch (ActivityNotFoundException ae) {
                Toast.makeText(blendedActivity, blendedActivity.getString(R.string.error_corrupt_link), Toast.LENGTH_SHORT).show();
            }
        });
        return articleView;
    }

    /**
     * Null becomes "". Longer text is cut to maxLength characters plus "...". Example: a
     * 130-character title becomes 120 characters followed by "...", 123 in total.
     */
    private String showMaxDisplayable(String string, int maxLength) {
        if (string != null) {
            if (string.length() > maxLength) {
                string = string.substring(0, maxLength) + "...";
            }
        } else {
            string = "";
        }
        return string;
    }

    /**
     * Toggles the icon first, then sends the like request. On success it adds or removes a local
     * Like for the current user and redraws the bar. On failure it puts the old icon back. Posts
     * with an id of zero or less are ignored.
     */
    private void setLikeBtnListener(final Communication item, final ViewHolder holder, final User user) {
        holder.likeRl.setOnClickListener(view -> {
            // Ignores the tap while any like request is pending, or when the post has no positive
            // id.
            if (!canClickLike.get() || item.getId() <= 0) {
                return;
            }

            canClickLike.set(false);

            // Checks the user passed in at bind time against the post's likes to decide which way
            // the icon flips.
            boolean found = false;
            if (item.getLikes() != null && !item.getLikes().isEmpty()) {
                for (int i = 0; i < item.getLikes().size(); i++) {
                    if (item.getLikes().get(i).getUser().getId().equals(user.getId())) {
                        found = true;
                        break;
                    }
                }
            }

            // Remembers the icon to restore if the request fails.
            final Drawable prevDrawable = found ? likeOn : likeOff;
            if (found) {
                holder.likeIv.setImageDrawable(likeOff);
            } else {
                holder.likeIv.setImageDrawable(likeOn);
            }
            holder.likeIv.invalidate();

            if (item.getId() > 0) {
                // cancelRequest disposes the subscription only if the activity is already gone or
                // finishing when subscribed. Otherwise the request runs to the end and its
                // Disposable is not kept.
                cancelRequest(BlendedApiClient.getClient().
                        postLikePost(Integer.parseInt(user.getId()), item.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            try {
                                User currentUser = BlendedApplication.getCurrentUser();
                                // The response body is not read. The local likes are toggled based
                                // only on whether the current user is already in the list.
                                List<Like> likes = item.getLikes() != null ? item.getLikes() : new ArrayList<>();
                                Like like = new Like();
                                boolean found2 = false;
                                if (currentUser != null && currentUser.getId() != null) {
                                    for (int i = 0; i < likes.size(); ++i) {
                                        like = likes.get(i);
                                        if (like.getUser().getId().equals(currentUser.getId())) {
                                            found2 = true;
                                            break;
                                        }
                                    }
                                }

                                if (found2) {
                                    // The list is the item's own, so removing from it changes the
                                    // item directly.
                                    likes.remove(like);
                                    holder.likeIv.setImageDrawable(likeOff);
                                } else {
                                    // Placeholder like for the current user, with id 0 and an
                                    // empty creation time, so the counter and icon reflect the tap
                                    // without reloading the post.
                                    like = new Like();
                                    like.setId(0);
                                    like.setUser(currentUser);
                                    like.setCreated_at("");
                                    likes.add(like);
                                    item.setLikes(likes);
                                    holder.likeIv.setImageDrawable(likeOn);
                                }
                                holder.likeIv.invalidate();
                                // The gate opens again before the counter redraw, so a later
                                // failure in setLikesCounter is still caught below and keeps the
                                // gate open.
                                canClickLike.set(true);
                                setLikesCounter(item, holder);
                            } catch (Exception e) {
                                Log.e("BLD", e.getMessage(), e);
                                Toast.makeText(blendedActivity,blendedActivity.getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                                canClickLike.set(true);
                                holder.likeIv.setImageDrawable(prevDrawable);
                                holder.likeIv.invalidate();
                            }
                            // Runs after both success and a caught exception. It registers the
                            // listeners again and redraws the icons and counters from the item's
                            // updated state.
                            actualizarBarraInferior(item, holder, user);
                        }, e -> {
                                Log.e("BLD", e.getMessage(), e);
                                Toast.makeText(blendedActivity,blendedActivity.getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                                canClickLike.set(true);
                                holder.likeIv.setImageDrawable(prevDrawable);
                                holder.likeIv.invalidate();
                            }
                        ));
            }
        });
    }

    /**
     * Disposes the subscription only when the activity is null or finishing at this moment.
     */
    private void cancelRequest(Disposable disposable) {
        if (this.blendedActivity == null || this.blendedActivity.isFinishing()) {
            disposable.dispose();
        }
    }

    private void setComentariosBtnListener(final ViewHolder holder, final Communication item) {
        // The comment button opens the same comments screen as the "read more" text and the
        // comments counter.
        holder.commentRl.setOnClickListener(view -> displayCommentsList(item));
    }

    /**
     * The likes screen receives the post's likes as JSON under "likes". The seen screen uses
     * "seen" and the comments screen uses "post". All three follow the same frame rule.
     */
    void displayLikesList(final Communication item) {
        LikesFragment fragment = new LikesFragment();
        Bundle b = new Bundle();
        b.putString("likes", new Gson().toJson(item.getLikes()));
        fragment.setArguments(b);
        if (blendedFragment.getClass() != PostCommentsFragment.class && blendedActivity.getClass() != PushNotificationActivity.class) {
            blendedFragment.replaceFragment(R.id.frame_newsfeed, fragment, "LikesFragment", true);
        } else {
            blendedFragment.replaceFragment(R.id.frame_comments, fragment, "LikesFragment", true);
        }
    }

    void displaySeenList(final Communication item) {
        SeenFragment fragment = new SeenFragment();
        Bundle b = new Bundle();
        b.putString("seen", new Gson().toJson(item.getVistos()));
        fragment.setArguments(b);
        if (blendedFragment.getClass() != PostCommentsFragment.class && blendedActivity.getClass() != PushNotificationActivity.class) {
            blendedFragment.replaceFragment(R.id.frame_newsfeed, fragment, "SeenFragment", true);
        } else {
            blendedFragment.replaceFragment(R.id.frame_comments, fragment, "SeenFragment", true);
        }
    }

    void displayCommentsList(final Communication item) {
        PostCommentsFragment fragment = new PostCommentsFragment();
        Bundle args = new Bundle();
        args.putString("post", new Gson().toJson(item));
        fragment.setArguments(args);
        if (blendedFragment.getClass() != PostCommentsFragment.class && blendedActivity.getClass() != PushNotificationActivity.class) {
            blendedFragment.replaceFragment(R.id.frame_newsfeed, fragment, "PostCommentsFragment", true);
        } else {
            blendedFragment.replaceFragment(R.id.frame_comments, fragment, "PostCommentsFragment", true);
        }
    }

    /**
     * Rebuilds the bottom bar from the item's current state. It registers the like and bookmark
     * listeners, sets the like icon from the user's presence in the likes, shows the comment
     * button only when replies are enabled, and syncs bookmarks before the counters.
     */
    private void actualizarBarraInferior(Communication item, ViewHolder holder, User user) {
        //Add the listeners for like btn and check if is liked
        setLikeBtnListener(item, holder, user);

        //Add the listeners for favorite btn and check if is favorite
        setBookmarkBtnListener(item, holder, user);

        // Resets to "off" first so a recycled holder cannot keep the previous post's "on" icon.
        holder.likeIv.setImageDrawable(likeOff);
        if (item.getLikes() != null && item.getLikes().size() > 0) {
            for (Like like : item.getLikes()) {
                if (like.getUser().getId().equals(user.getId())) {
                    holder.likeIv.setImageDrawable(likeOn);
                    break;
                }
            }
        }
        holder.likeIv.invalidate();

        if (item.isHabilitarRespuestas()) {
            holder.commentRl.setVisibility(View.VISIBLE);
            //Add the listener for comment btn to see the comments of a post
            setComentariosBtnListener(holder, item);
        } else {
            holder.commentRl.setVisibility(View.GONE);
        }
        holder.commentRl.invalidate();

        // The app-wide set of bookmark ids is the source of truth. The item's favorite flag is
        // overwritten to match it on every bind.
        if (BlendedApplication.getBookmarksIds().contains(item.getId())) {
            item.setFavorite(true);
            holder.bookmarkIv.setImageDrawable(favOn);
        } else {
            item.setFavorite(false);
            holder.bookmarkIv.setImageDrawable(favOff);
        }
        holder.bookmarkIv.invalidate();

        displaySocialStats(item, holder);
    }

    /**
     * Swaps the bookmark icon at once and sends the request. On success the item's flag and the
     * app-wide bookmark set are flipped. On failure only the icon is restored. There is no gate
     * like the one for likes, so quick repeated taps send several requests.
     */
    private void setBookmarkBtnListener(final Communication item, final ViewHolder holder, final User user) {
        holder.bookmarkRl.setOnClickListener(view -> {
            final Drawable prevDrawable = item.getFavorite() ? favOn : favOff;
            if (item.getFavorite()) {
                holder.bookmarkIv.setImageDrawable(favOff);
            } else {
                holder.bookmarkIv.setImageDrawable(favOn);
            }

            cancelRequest(BlendedApiClient.getClient().
                    postFavorito(Integer.parseInt(user.getId()), item.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // Flips based on the item's flag when the response arrives, not when the
                        // tap happened.
                        if (item.getFavorite()) {
                            item.setFavorite(false);
                            BlendedApplication.removeBookmarkId(item.getId());
                        } else {
                            item.setFavorite(true);
                            BlendedApplication.addBookmarkId(item.getId());
                        }
                    }, e -> {
                        Log.e("BLD", e.getMessage(), e);
                        Toast.makeText(blendedActivity, blendedActivity.getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                        holder.bookmarkIv.setImageDrawable(prevDrawable);
                    }
                    ));
        });
    }

    private void displaySocialStats(Communication item, ViewHolder holder) {
        // Likes must be set first, because the comments counter reads the likes label to decide
        // whether it needs a leading comma.
        setLikesCounter(item, holder);
        setCommentsCounter(item, holder);
        setVistosCounter(item, holder);
    }

    private void setLikesCounter(Communication item, ViewHolder holder) {
        // Example: 3 likes shows "3 " followed by the like string, and a tap opens the likes list.
        // Zero or null likes hides the label.
        int likesSize = item.getLikes() != null ? item.getLikes().size() : 0;
        String innerFormat = likesSize > 0 ? likesSize + " " + blendedActivity.getString(R.string.like) : "";
        holder.likesCounterTv.setText(innerFormat);
        if (!innerFormat.isEmpty()) {
            holder.likesCounterTv.setVisibility(View.VISIBLE);
            holder.likesCounterTv.setOnClickListener(v -> displayLikesList(item));
        } else {
            holder.likesCounterTv.setVisibility(View.GONE);
        }
    }

    private void setVistosCounter(Communication item, ViewHolder holder) {
        // Only admins and the post's publisher see the seen count. The count is the number of
        // Visto entries, each mapped to its user.
        if (item.getVistos() != null && canSeeSocialCounters(item)) {
            List<User> vistos = Stream.of(item.getVistos()).map(Visto::getUser).collect(Collectors.toList());
            if (vistos.size() > 0) {
                holder.seenCounterTv.setText(blendedActivity.getString(R.string.seen_by) + " " + vistos.size());
                holder.seenCounterTv.setVisibility(View.VISIBLE);
                holder.seenCounterTv.setOnClickListener(v -> displaySeenList(item));
            } else {
                holder.seenCounterTv.setVisibility(View.GONE);
            }
        } else {
            holder.seenCounterTv.setVisibility(View.GONE);
        }
    }

    /**
     * Example: a visible likes label and 1 comment gives ", 1 " plus the singular word. No likes
     * and 5 comments gives "5 " plus the plural word. Zero comments hides the label.
     */
    private void setCommentsCounter(Communication item, ViewHolder holder) {
        String comentatios = "";
        int c_size = item.getComentariosCount();
        String likes_text = holder.likesCounterTv.getText().toString();
        if (c_size > 0) {
            comentatios = !likes_text.isEmpty() ? ", " : "";
            if (c_size == 1) {
                comentatios += c_size + " " + blendedActivity.getString(R.string.post_comments_singular);
            } else {
                comentatios += c_size + " " + blendedActivity.getString(R.string.post_comments_plural);
            }
        }

        holder.commentsCounterTv.setText(comentatios);
        if (!comentatios.isEmpty()) {
            holder.commentsCounterTv.setVisibility(View.VISIBLE);
            holder.commentsCounterTv.setOnClickListener(v -> displayCommentsList(item));
        } else {
            holder.commentsCounterTv.setVisibility(View.GONE);
        }
    }

    private boolean canSeeSocialCounters(Communication item) {
        // True for an institution admin or for the user who wrote or published the post.
        return (InstitucionAdminManager.isAdmin(blendedActivity, BlendedApplication.getCurrentUser()) || currentUserIsPublisher(item));
    }

    private boolean currentUserIsPublisher(Communication item) {
        // Compares ids with the current user's id, against the author and then against
        // posteadoPor. Either one matching is enough.
        return (item.getUser() != null && BlendedApplication.getCurrentUser().getId().equals(item.getUser().getId())) ||
                (item.getPosteadoPor() != null && BlendedApplication.getCurrentUser().getId().equals(item.getPosteadoPor().getId()));
    }

    /**
     * Builds one "name::postId" string per map entry, in the map's iteration order. Example: "Math
     * 1A" mapped to "42" becomes "Math 1A::42". The popup adapter later splits on "::".
     */
    private String[] serializeGroupWithId(Map<String, String> grupos) {
        List<String> forSpinner = new ArrayList<>();
        Set<String> keys = grupos.keySet();
        for (String key : keys) {
            String element = key + "::" + grupos.get(key);
            forSpinner.add(element);
        }
        return forSpinner.toArray(new String[0]);
    }

    /**
     * Appends a 1-based index to each name. Example: ["A", "B"] becomes ["A::1", "B::2"].
     */
    private List<String> formatStringsForPopUp(List<String> grupos) {
        List<String> groupArray = new ArrayList<>();
        int position = 1;
        for (String i : grupos) {
            groupArray.add(i + "::" + Integer.toString(position));
            position++;
        }
        return groupArray;
    }

    private PopupWindow popupWindow(Post item, int position, String twpostcacheid, Map<String, String> map, ViewHolder holder) {
        // Focusable popup with a fixed width of 320 px and a height that wraps the list of group
        // choices.
        PopupWindow popup = new PopupWindow(blendedActivity);
        ListView popupListView = fillListView(item, position, twpostcacheid, map, holder);
        popup.setFocusable(true);
        popup.setWidth(320);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(popupListView);
        return popup;
    }

    @NonNull
    private ListView fillListView(Post item, int position, String twpostcacheid, Map<String, String> grupos, ViewHolder holder) {
        ListView popupListView = new ListView(blendedActivity);
        popupListView.setAdapter(spinnerAdapter(twpostcacheid, spinnerViewDataMap.get(holder.groupTv)));
        popupListView.setOnItemClickListener((parent, itemView, itemPosition, itemId) -> {
            Context context = itemView.getContext();
            // The tag holds the post id set by the adapter's getView. It is the part after "::".
            String postId = (String) itemView.getTag();
            Animation the_animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            the_animation.setDuration(10);
            itemView.startAnimation(the_animation);
            popupWindow.dismiss();
            changeTargetGroup(postId, holder, grupos, position);
        });
        return popupListView;
    }

    /**
     * Fetches the post with the chosen id for the current user. It reads the "post" object from
     * the response JSON and rebinds the row with it. Parse and network errors are only logged.
     */
    private void changeTargetGroup(String twpostcacheid, ViewHolder holder, Map<String, String> map, int position) {
        cancelRequest(BlendedApiClient.getClient()
                .getPost(Integer.parseInt(twpostcacheid), Integer.parseInt(BlendedApplication.getCurrentUser().getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        User mCurrentUser = BlendedApplication.getCurrentUser();
                        JSONObject jsonInpput = new JSONObject(response.string());
                        jsonInpput = jsonInpput.getJSONObject("post");
                        updatePostData(mCurrentUser, new Communication(jsonInpput), holder, map, position);
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                },
                        e -> {
                    Log.e("BLD", e.getMessage(), e);
                }));
    }

    /**
     * Shows the fetched post in the row. The group name comes from the division, or the subject
     * name plus its division, or is empty. The post's group map is rebuilt with the shown group
     * first, and then the list entry is replaced.
     */
    protected void updatePostData(User user, Communication item, ViewHolder holder, Map<String, String> grupos, int position) {
        String groupName;
        if (item.getDivision() != null) {
            groupName = item.getDivision().nombreMostrable();
        } else if (item.getMateria() != null) {
            groupName = item.getMateria().getNombre() + " " + item.getMateria().getDivision().nombreMostrable();
        } else {
            groupName = "";
        }
        holder.groupTv.setText(groupName);
        holder.groupTv.invalidate();
        // Sets the raw text for now. The full rebind triggered below formats and cuts it again.
        holder.tvItemText.setText(item.getTexto());
        holder.tvItemText.invalidate();
        actualizarBarraInferior(item, holder, user);
        if (!groupName.isEmpty() && grupos != null) {
            // LinkedHashMap keeps insertion order, so the shown group comes first. Example: {A:10,
            // B:11} with post 11 in group B becomes {B:11, A:10}. Entries with a null id are left
            // out.
            Map<String, String> grupos_nuevos = new LinkedHashMap<>();
            grupos_nuevos.put(groupName, Integer.toString(item.getId()));
            for (String grupo : grupos.keySet()) {
                String myid = grupos.get(grupo);
                if (!grupo.equals(groupName) && myid != null) {
                    grupos_nuevos.put(grupo, myid);
                }
            }
            item.setAsociatedGroupPostMap(grupos_nuevos);
        }
        // Replaces the entry at the position captured when the row was bound, then redraws every
        // row.
        items.set(position, item);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private ArrayAdapter<String> spinnerAdapter(String twpostcacheid, String[] spinnerViewDataMap) {
        return new PostAdapter<String>(twpostcacheid, blendedActivity, android.R.layout.simple_list_item_1, spinnerViewDataMap) {
            @Override
            public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {

                String item = getItem(position);
                // Creates a new view on every call and ignores convertView. It uses the
                // application context.
                TextView tv = new TextView(blendedActivity.getApplicationContext());
                // A null or empty entry produces a blank view with no tag.
                if (item != null && !item.isEmpty()) {
                    //item is of form groupname::idtwposts
                    String[] parts = item.split("::");
                    String group_name = parts[0];
                    String twid = parts[1];
                    tv.setText(group_name);
                    tv.setTag(twid);
                    tv.setTextSize(16);
                    tv.setPadding(10, 10, 8, 10);
                    tv.setTextColor(Color.WHITE);
                }
                return tv;
            }
        };
    }

    /**
     * Removes by index and redraws every row.
     */
    private void remove(int position) {
        getItems().remove(position);
        notifyDataSetChanged();
    }

    /**
     * Shared by the nested dialog callbacks. 1 means delete from all groups, 0 means only the
     * shown group. It is reset when a delete dialog opens and when the user cancels.
     */
    private int isDeletingAll = 0;

    /**
     * Two-step delete: a menu to pick single or multiple, then a confirmation dialog. The user id
     * and post id are read when the menu opens.
     */
    private void erasePost(final int position, final Communication item, final ViewHolder holder) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(blendedActivity, R.style.AlertDialogTheme);
        List<String> eraseOptions = new ArrayList<>();
        eraseOptions.add(blendedActivity.getString(R.string.post_delete_single));
        eraseOptions.add(blendedActivity.getString(R.string.post_delete_multiple));
        isDeletingAll = 0;
        final String userID = BlendedApplication.getCurrentUser().getId();
        final int itemID = item.getId();
        builderSingle.setItems(eraseOptions.toArray(new CharSequence[0]), (dialog, which) -> {
            android.support.v7.app.AlertDialog.Builder builderInner = new android.support.v7.app.AlertDialog.Builder(blendedActivity, R.style.AlertDialogTheme);
            // Index 1 is the second menu entry, the multiple-delete option. Any other index means
            // a single delete.
            if (which == 1) {
                builderInner.setTitle(blendedActivity.getString(R.string.post_delete_multiple_confirm));
                isDeletingAll = 1;
            } else {
                builderInner.setTitle(blendedActivity.getString(R.string.post_delete_single_confirm));
                isDeletingAll = 0;
            }
            builderInner.setPositiveButton(android.R.string.ok, (dialog2, which2) -> {
                // Passes the field's value at confirmation time as a parameter, so later dialog
                // changes do not affect this request.
                doErasePost(isDeletingAll, userID, itemID, item, holder, position);
                dialog2.cancel();
            });
            builderInner.setNegativeButton(blendedActivity.getString(R.string.cancel_title), (dialog12, id) -> {
                isDeletingAll = 0;
                // Cancel closes the first menu dialog. The confirmation dialog closes as usual for
                // a negative button.
                dialog.dismiss();
            });
            builderInner.show();
        });
        builderSingle.show();
    }

    /**
     * Sends the delete request. A JSON body with an "error" key shows a toast. Otherwise the row
     * is removed, or, when only one of several groups is deleted, the row switches to another
     * remaining group.
     */
    private void doErasePost(int isDeletingAll, String userId, int itemID, Communication item, ViewHolder holder, int position) {
        BlendedApiClient.getClient().postDeletePost(Integer.parseInt(userId), itemID, isDeletingAll)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleted -> {
                    try {
                        JSONObject jsonInpput = new JSONObject(deleted.string());
                        if(jsonInpput.has("error")) {
                            Toast.makeText(blendedActivity, blendedActivity
                                    .getString(R.string.error_removing_post), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // Deleting from all groups, or a post with one group or none, removes
                            // the whole row at its bind-time position.
                            if (isDeletingAll != 0 || item.getAsociatedGroups().size() <= 1) {
                                remove(position);
                            } else {

                                // Removes the group named on the label, then loads the post id of
                                // the map's first remaining entry into this row.
                                item.deleteGroup(holder.groupTv.getText().toString());
                                Map<String, String> map = item.getAsociatedGroupPostMap();
                                //Display the new post shared group and erase the one in which the post was erased
                                changeTargetGroup(map.entrySet().iterator().next().getValue(), holder, map, position);
                            }
                        }
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                }, e -> Log.e("BLD", e.getMessage(), e));
    }

    /**
     * ArrayAdapter that also carries a post id. The popup builds one with the tapped post's id.
     */
    class PostAdapter<T> extends ArrayAdapter<T> {

        String postId;

        PostAdapter(String postId, Context context, @LayoutRes int resource, @NonNull T[] objects) {
            super(context, resource, objects);
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }

        public void setPostId(String postId) {
            this.postId = postId;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Holds the views of one authorization row. clear blanks the text fields when the row is
     * recycled.
     */
    private static class AuthorizationViewHolder extends RecyclerView.ViewHolder{
        final TextView tvTitulo;
        final TextView tvTituloAuth;
        final TextView groupTv;
        final TextView tvDateSmall;
        final TextView tvDescription;
        final ProgressBar spinner;
        final SimpleDraweeView ivProfilePicture;
        final TextView timeAgoTv;
        final ImageButton okBtn;
        final TextView statusTv;

        AuthorizationViewHolder(View itemView) {
            super(itemView);
            tvTitulo = itemView.findViewById(R.id.tv_title);
            tvTituloAuth = itemView.findViewById(R.id.tv_auth_title);
            groupTv = itemView.findViewById(R.id.new_post_group_tv);
            tvDateSmall = itemView.findViewById(R.id.tv_date_small);
            tvDescription = itemView.findViewById(R.id.tv_description);
            ivProfilePicture = itemView.findViewById(R.id.new_iv_post_profile);
            timeAgoTv = itemView.findViewById(R.id.new_tv_post_user_data_time_ago);
            spinner = itemView.findViewById(R.id.new_pb_post_profile);
            okBtn = itemView.findViewById(R.id.ok_tv);
            statusTv = itemView.findViewById(R.id.status_tv);
        }

        /**
         * Only the text views are blanked. Images and status keep their values until the next bind
         * sets them.
         */
        void clear() {
            tvTituloAuth.setText("");
            tvTitulo.setText("");
            tvDateSmall.setText("");
            tvDescription.setText("");
            timeAgoTv.setText("");
        }
    }


    /**
     * Holds the views of one communication row, looked up once when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvItemName;
        final TextView tvItemText;
        final TextView groupTv;
        final ProgressBar spinner;
        final SimpleDraweeView ivProfilePicture;
        final TextView tvTimeAgo;
        final LinearLayout attachmentsView;
        final RelativeLayout attachmentsWrapper;
        final TextView attachmentsBtn;
        final RelativeLayout graphDataConainer;
        final TextView likesCounterTv;
        final TextView commentsCounterTv;
        final TextView seenCounterTv;
        final RelativeLayout likeRl;
        final ImageButton likeIv;
        final RelativeLayout commentRl;
        final RelativeLayout bookmarkRl;
        final ImageButton bookmarkIv;
        final ImageView btnEliminar;

        ViewHolder(View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.result_name_tv);
            tvItemText = itemView.findViewById(R.id.new_tv_post_text);
            groupTv = itemView.findViewById(R.id.new_post_group_tv);
            ivProfilePicture = itemView.findViewById(R.id.new_iv_post_profile);
            spinner = itemView.findViewById(R.id.new_pb_post_profile);
            tvTimeAgo = itemView.findViewById(R.id.new_tv_post_user_data_time_ago);
            attachmentsView = itemView.findViewById(R.id.new_ll_attachments);
            attachmentsWrapper = itemView.findViewById(R.id.new_rl_adjuntos_wrapper);
            attachmentsBtn = itemView.findViewById(R.id.show_attachments_tv);
            graphDataConainer = itemView.findViewById(R.id.graph_data_content);
            likesCounterTv = itemView.findViewById(R.id.likes_counter_tv);
            commentsCounterTv = itemView.findViewById(R.id.comments_counter_tv);
            seenCounterTv = itemView.findViewById(R.id.seen_counter_tv);
            likeRl = itemView.findViewById(R.id.like_rl);
            likeIv = itemView.findViewById(R.id.like_btn);
            commentRl = itemView.findViewById(R.id.comment_rl);
            bookmarkRl = itemView.findViewById(R.id.bookmark_rl);
            bookmarkIv = itemView.findViewById(R.id.bookmark_btn);
            btnEliminar = itemView.findViewById(R.id.new_iv_post_user_data_remove);

            // Autofit shrinks the name's text size to fit, and with single-line mode a long name
            // stays on one line.
            AutofitHelper.create(tvItemName);
            tvItemName.setSingleLine(true);

            // Stores the holder as the row view's tag, so code holding only the view can get its
            // holder back.
            itemView.setTag(this);
        }

        /**
         * Blanks the texts when the row is recycled. Pictures, previews and visibility are reset
         * by fillPostItem on the next bind.
         */
        void clear() {
            tvItemName.setText("");
            tvItemText.setText("");
            groupTv.setText("");
            tvTimeAgo.setText("");
            likesCounterTv.setText("");
            commentsCounterTv.setText("");
            seenCounterTv.setText("");
        }
    }

    /**
     * Holds the footer's progress bar. onBindFooterView sets it to indeterminate.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        ProgressViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar_footer);
        }
    }
}
