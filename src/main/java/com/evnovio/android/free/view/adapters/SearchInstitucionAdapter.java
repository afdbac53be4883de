/*
 * Lists the courses found for an institution search in a RecyclerView and passes row clicks to an
 * OnItemClickListener. Each bind fills in the course name and a description. For a course with an
 * institution, it also asks the API for that institution and shows its admin's profile picture
 * when the response comes. The picture view's tag holds the bound course, so a late response is
 * applied only to a row that still shows that course. The institucion field keeps the institution
 * of the last row bound.
 */
package com.evnovio.android.free.view.adapters;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Curso;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchInstitucionAdapter extends RecyclerView.Adapter<SearchInstitucionAdapter.ViewHolder> {

    interface OnItemClickListener{
        void onItemClick(Curso item);
    }


    static class ViewHolder extends RecyclerView.ViewHolder{
        final TextView tvItemName;
        final TextView tvItemRole;
        final SimpleDraweeView ivItemPicture;

        ViewHolder(final View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.adapter_search_name);
            tvItemRole = itemView.findViewById(R.id.adapter_search_user_data_label);
            ivItemPicture = itemView.findViewById(R.id.adapter_search_profile);
            // Course rows use the institution default image, not the user default used in the
            // other search adapters.
            ivItemPicture.getHierarchy().setPlaceholderImage(R.drawable.institution_default);

            itemView.setTag(this);
        }

        void bind(final Curso item, final OnItemClickListener listener) {
            // The click listener is replaced on each bind, so a clicked row always reports the
            // course it was last bound to.
            itemView.setOnClickListener(v -> {
                listener.onItemClick(item);
            });
        }

        void clear(){
            tvItemName.setText("");
            tvItemRole.setText("");
            // The reset points at the same drawable as the placeholder, so a recycled row shows
            // the default until a new picture loads.
            final Uri uri = Uri.parse("android.resource://" + BlendedApplication.getAppContext().getPackageName() + "/drawable/institution_default");
            ivItemPicture.setImageURI(uri);
        }
    }

    private Institucion institucion;
    private List<Curso> items;
    private final OnItemClickListener listener;
    private final BlendedActivity blendedActivity;


    public SearchInstitucionAdapter(final BlendedActivity blendedActivity, final List<Curso> items, final OnItemClickListener listener) {
        this.blendedActivity = blendedActivity;
        this.listener = listener;
        setItems(items);
    }

    public int getCount() {
        return getItems().size();
    }

    public Object getItem(final int i) {
        return getItems().get(i);
    }

    @NonNull
    @Override
    public SearchInstitucionAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchInstitucionAdapter.ViewHolder holder, final int position) {
        // The click listener is attached before fillView, which may start a network request and
        // return early.
        holder.bind(items.get(position), listener);
        fillView(position, items.get(position), holder);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }


    private List<Curso> getItems() {
        return items;
    }

    private void setItems(final List<Curso> items) {
        this.items = items;
    }

    public Institucion getInstitucion() {
        return institucion;
    }

    private void setInstitucion(final Institucion institucion) {
        this.institucion = institucion;
    }

    private void fillView(final int position, final Curso item, final SearchInstitucionAdapter.ViewHolder holder) {
        // This value is overwritten on every bind, so getInstitucion returns the institution of
        // the row bound most recently, not of any chosen position.
        setInstitucion(item.getInstitucion());
        if (item.getNombre() != null) {
            holder.tvItemName.setText(item.getNombre());
        }

        String itemDesc = "";

        // For example, esGrupo 0 shows the institution's name and esGrupo 1 shows the group
        // string. Any other value, or no institution, leaves the description empty.
        if (item.getInstitucion() != null && item.getEsGrupo() == 0) {
            itemDesc = item.getInstitucion().getNombre();

        } else if (item.getInstitucion() != null && item.getEsGrupo() == 1) {
            itemDesc = blendedActivity.getString(R.string.group);
        }

        holder.tvItemRole.setText(itemDesc);
        // The tag is set before the request starts, so the response callback can compare it with
        // the course it was made for.
        holder.ivItemPicture.setTag(item);
        if (item.getInstitucion() == null) {
            return;
        }

        // One network request is made per bind; scrolling rebinds rows and sends the request
        // again. A course without institution makes none; a non-numeric id throws here.
        final Disposable disposable = BlendedApiClient.getClient().getInstitucion(Integer.parseInt(item.getInstitucion().getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        responseBody -> {
                            try {
                                final JSONObject json = new JSONObject(responseBody.string());
                                // The "admin" object is copied through its text form into a new
                                // JSONObject before the User is built. A response without "admin"
                                // throws a JSONException, which is logged.
                                final User user = new User(new JSONObject(json.getJSONObject("admin").toString()));
                                if (user.getProfilePicture() != null && holder.ivItemPicture.getTag() == item) {
                                    // The callback writes to the holder only while it still
                                    // shows this course; a recycled one keeps its own picture.
                                    FrescoImageController.displayProfilePicture(user.getProfilePicture().getFileUrl(), holder.ivItemPicture);

                                }
                            } catch (JSONException | IOException e) {
                                Log.e("BLD", e.getMessage(), e);
                            }
                        },
                        throwable -> Log.e("BLD", throwable.getMessage(), throwable)
                );
        // The subscription returns at once, and the response is handled later on the main thread
        // by the callbacks above.
        Utils.cancelDispose(blendedActivity, disposable);
    }


    /**
     * This removes the course from the caller's list and redraws every row. A position outside the
     * list makes List.remove throw.
     */
    public void remove(final int position) {
        getItems().remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(@NonNull final ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.clear();
    }

    @Override
    public long getItemId(final int position) {
        // Item ids are positions, so ids move when a row is removed.
        return position;
    }


}
