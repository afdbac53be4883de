/*
 * Shows one RecyclerView row per Notificacion, with the origin user's picture, an HTML title built
 * from prefix, name and action, the time since the last update, and a background that marks unread
 * entries. The ids of entries bound while unread are kept in notifsNoLeidasIds. Such a row keeps
 * its unread look on later binds even if its leido value changes, until markAsRead removes the id
 * or notifyNotificationDataSetChanged empties the list. Clicks are forwarded, with the bound
 * notification, to the listener given to the constructor.
 */
package com.evnovio.android.free.view.adapters;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Notificacion;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.utils.TimeAgo;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.facebook.drawee.drawable.RoundedColorDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private List<Notificacion> items;

    private final BlendedActivity blendedActivity;
    private List<String> notifsNoLeidasIds = new ArrayList<>();
    private final OnItemClickListener onItemClickListener;


    public NotificationAdapter(BlendedActivity context,
                               List<Notificacion> items,
                               OnItemClickListener onItemClickListener) {

        this.blendedActivity = context;

        setItems(items);

        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bind(position, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<Notificacion> getItems() {
        return items;
    }

    private void setItems(List<Notificacion> items) {
        this.items = items;
    }

    /**
     * Marks the notification read and redraws its row.
     */
    public void markAsRead(Notificacion notificacion){
        // Leido is set to "1" and the id dropped before notifying, so the rebind that follows
        // meets neither unread condition.
        notificacion.setLeido("1");
        notifsNoLeidasIds.remove(notificacion.getId());
        // indexOf finds the row through equals on Notificacion.
        notifyItemChanged(items.indexOf(notificacion));
    }

    public interface  OnItemClickListener{
        void onItemClick(@NonNull View view, @NonNull Notificacion notificacion);
    }

    /**
     * ViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout notification_rl_wrapper;
        final RelativeLayout notification_rl_detail_wrapper;
        final TextView tvItemName;
        final TextView tvTimeago;
        final SimpleDraweeView ivUser;
        final ImageView ivClock;

        ViewHolder(View itemView) {
            super(itemView);

            notification_rl_wrapper = itemView.findViewById(R.id.notification_rl_wrapper);
            notification_rl_detail_wrapper = itemView.findViewById(R.id.notification_rl_detail_wrapper);
            tvItemName = itemView.findViewById(R.id.notification_tv_title);
            tvTimeago = itemView.findViewById(R.id.notification_tv_detail_time_ago);
            ivUser = itemView.findViewById(R.id.notification_iv_photo);
            ivClock = itemView.findViewById(R.id.notification_iv_detail_clock);

            // shrink the title text to fit
            AutofitHelper.create(tvItemName);
            itemView.setTag(this);
        }

    }

    private void bind(int position, ViewHolder holder) {
        // A null entry is skipped entirely, leaving the holder with the content it had.
        if (getItems().get(position) != null) {
            final Notificacion notificacion = getItems().get(position);

            // The listener captures this notification, so a recycled row reports the entry it
            // currently shows.
            holder.itemView.setOnClickListener(view -> onItemClickListener.onItemClick(view, notificacion));

            // A missing origin user, picture or URL falls back to the bundled default drawable.
            // The explicit set keeps a recycled row from showing the previous user's photo.
            if (notificacion.getUserOrigen() != null && notificacion.getUserOrigen().getProfilePicture() != null &&
                    notificacion.getUserOrigen().getProfilePicture().getFileUrl() != null) {
                    FrescoImageController.displayProfilePicture(notificacion.getUserOrigen().getProfilePicture().getFileUrl(), holder.ivUser);
            } else {
                holder.ivUser.setImageURI(Uri.parse("android.resource://" + blendedActivity.getPackageName() + "/drawable/alumnodefault"));
            }

            String userName = "";

            // Like the picture branch above, a notification without origin user is allowed: its
            // name stays empty.
            if (notificacion.getUserOrigen() != null && !InstitucionAdminManager.isAdmin(blendedActivity, notificacion.getUserOrigen())) {
                userName = notificacion.getUserOrigen().getFullName();
            } else if (notificacion.getUserOrigen() != null) {
                userName = InstitucionAdminManager.getAdminInstitutionName(blendedActivity, notificacion.getUserOrigen());

            }

            holder.tvItemName.setText(Html.fromHtml(buildTitleHTML(notificacion.getNotificacionPrefix(), userName, notificacion.getNotificacionAction())));



            // A row counts as unread when leido is "" or "0", or when its id was recorded earlier;
            // leido "1" with a recorded id still gets the unread look.
            if(notificacion.getLeido().equals("") || notificacion.getLeido().equals("0") || notifsNoLeidasIds.contains(notificacion.getId())){

                holder.notification_rl_wrapper.setBackgroundColor(blendedActivity.getResources().getColor(R.color.super_soft_blue));

                GenericDraweeHierarchy hierarchy = holder.ivUser.getHierarchy();
                // Unread rows use super_soft_blue for the background and super_soft_grey for the
                // picture overlay, while read rows use blanco for both.
                adaptImageOverlay(
                        blendedActivity.getResources().getColor(R.color.super_soft_grey),
                        hierarchy);

                // Recording the id here is what keeps the row unread on later binds.
                notifsNoLeidasIds.add(notificacion.getId());
            }else{
                holder.notification_rl_wrapper.setBackgroundColor(blendedActivity.getResources().getColor(R.color.blanco));
                GenericDraweeHierarchy hierarchy = holder.ivUser.getHierarchy();
                adaptImageOverlay(
                        blendedActivity.getResources().getColor(R.color.blanco),
                        hierarchy);
            }

            holder.tvTimeago.setText(TimeAgo.parseTime(notificacion.getUpdatedAt()));

        }

    }

    /**
     * Switches the rounding to OVERLAY_COLOR with the given colour, so the area outside the
     * rounded corners is painted instead of clipped. Nothing changes when the hierarchy has no
     * RoundingParams.
     */
    private void adaptImageOverlay(int color, GenericDraweeHierarchy hierarchy) {

        RoundingParams roundingParams = hierarchy.getRoundingParams();

        if (roundingParams != null) {
            RoundedColorDrawable rcd = new RoundedColorDrawable(color);
            rcd.setRadii(roundingParams.getCornersRadii());

            roundingParams
                    .setRoundAsCircle(false)
                    .setRoundingMethod(RoundingParams.RoundingMethod.OVERLAY_COLOR)
                    .setOverlayColor(color);

            hierarchy.setRoundingParams(roundingParams);
        }

    }

    private void clearNotifsNoLeidas(){
        notifsNoLeidasIds = new ArrayList<>();
    }

    /**
     * With prefix "P ", name "N" and action "A", the result is "P ", then a strong element holding
     * "N", then " A."; Html.fromHtml renders the name in bold.
     */
    private String buildTitleHTML(String prefix, String userName, String action) {
        return prefix + "<strong style=\"color:black;\">" + userName + "</strong> "+action+".";
    }



    public void remove(int position) {
        getItems().remove(position);
        // Removing shifts every later position, so the whole list is redrawn. This also empties
        // the unread id list, and bind adds back the ids of entries that are still unread by
        // leido.
        notifyNotificationDataSetChanged();
    }

    public Notificacion getItem(int position) {
        return items.get(position);
    }

    /**
     * Clearing first means the redraw decides the unread state from leido alone and rebuilds the
     * id list from it.
     */
    public void notifyNotificationDataSetChanged(){
        clearNotifsNoLeidas();
        super.notifyDataSetChanged();
    }

}
