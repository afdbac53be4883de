/*
 * Fills RecyclerView rows for a list of Conversacion objects, one row per conversation. Each row
 * shows the other participant's picture and name and, when messages exist, the last message, its
 * age, a new-message counter and a background that marks blocked conversations. onBindViewHolder
 * first attaches the click and long-click callbacks through ViewHolder.bind, then fillView writes
 * the content. onViewRecycled calls clear() so a reused row starts from empty text, the default
 * picture and a hidden counter. fillView stores the current user in a field that
 * isOtherUserBlocked then reads, so the two must run in that order.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Conversacion;
import com.evnovio.android.free.model.entities.Mensaje;
import com.evnovio.android.free.model.entities.ProfilePicture;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.utils.TimeAgo;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.facebook.drawee.drawable.RoundedColorDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {

    private List<Conversacion> items;
    private final BlendedActivity blendedActivity;
    private final OnItemClickListener clickListener;
    private final OnLongClickListener longClickListener;
    private View rowView;

    /**
     * Assigned from BlendedApplication.getCurrentUser() at the start of every fillView call and
     * read by isOtherUserBlocked, so it holds the user of the most recent bind.
     */
    private User current_user;

    public interface OnItemClickListener {
        void onItemClick(@NonNull View view,
                         @NonNull Conversacion conversacion);
    }

    public interface OnLongClickListener {
        void onLongClick(@NonNull Conversacion conversacion);
    }

    public InboxAdapter(BlendedActivity context,
                        List<Conversacion> items,
                        OnItemClickListener clickListener,
                        OnLongClickListener longClickListener) {
        blendedActivity = context;
        setItems(items);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;

        blendedActivity.getSharedPreferences(blendedActivity.getString(R.string.cache_objects), Context.MODE_PRIVATE);
    }

    public int getCount() {
        return getItems().size();
    }

    public Object getItem(int position) {
        return getItems().get(position);
    }

    /**
     * Ids equal positions, so a conversation's id changes when items before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_inbox_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // bind and fillView read the same list entry. bind only sets listeners that capture this
        // conversation, so a clicked recycled row reports the conversation it currently shows.
        holder.bind(items.get(position), clickListener, longClickListener);
        fillView(items.get(position), holder);
    }


    @Override
    public int getItemCount() {
        return getItems().size();
    }


    private List<Conversacion> getItems() {
        return items;
    }

    private void setItems(List<Conversacion> items) {
        this.items = items;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);

        // Text colour, weight and the row background are left as they are here; fillView sets them
        // again for every conversation that has at least one message.
        holder.clear();
    }


    /**
     * ViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDate;
        final TextView tvUsername;
        final TextView tvText;
        final RelativeLayout rlWrapper;
        final SimpleDraweeView ivUserProfile;
        final TextView roundedNotificationCounter;
        final RelativeLayout rlContainer;

        ViewHolder(View v) {
            super(v);

            tvDate = v.findViewById(R.id.inbox_tv_date);
            tvUsername = v.findViewById(R.id.inbox_tv_username);
            tvText = v.findViewById(R.id.inbox_tv_text);
            rlWrapper = v.findViewById(R.id.inbox_item_rl_wrapper);
            ivUserProfile = v.findViewById(R.id.inbox_iv_user_profile);
            roundedNotificationCounter = v.findViewById(R.id.round_counter);
            rlContainer = v.findViewById(R.id.inbox_item_rl_container);

            v.setTag(this);
        }

        void bind(final Conversacion conversacion,
                  @NonNull final OnItemClickListener clickListener,
                  @NonNull final OnLongClickListener longClickListener) {
            itemView.setOnClickListener(view -> clickListener.onItemClick(view, conversacion));
            itemView.setOnLongClickListener(v -> {
                longClickListener.onLongClick(conversacion);
                // Returning true consumes the long press, so the plain click listener does not
                // also fire for it.
                return true;
            });

        }

        void clear() {
            tvDate.setText("");
            tvUsername.setText("");
            tvText.setText("");
            // Pointing the drawee at the bundled default drawable keeps a row whose next user has
            // no picture URL from showing the previous user's photo.
            ivUserProfile.setImageURI(Uri.parse("android.resource://" + BlendedApplication.getAppContext().getPackageName() + "/drawable/alumnodefault"));
            roundedNotificationCounter.setVisibility(View.GONE);
            roundedNotificationCounter.setText("");

        }
    }


    /**
     * Picks the participant who is not the current user, then fills in the picture, the name and
     * the last-message area; everything after the name is written only when the message list is
     * non-empty.
     */
    private void fillView(Conversacion conversacion, InboxAdapter.ViewHolder vh) {
        current_user = BlendedApplication.getCurrentUser();

        User userPrint;
        // Ids are compared with equals: if the current user and the sender both have id 7, the
        // recipient is shown, and for any other sender the sender is shown.
        if (conversacion.getRemitente().getId().equals(current_user.getId())) {
            userPrint = conversacion.getDestinatario();
        } else {
            userPrint = conversacion.getRemitente();
        }

        ProfilePicture profilePicture = userPrint.getProfilePicture();
        // Without a URL the picture is left untouched, which after clear() is the default
        // drawable.
        if (profilePicture != null && profilePicture.getFileUrl() != null) {
            FrescoImageController.displayProfilePicture(userPrint.getProfilePicture().getFileUrl(), vh.ivUserProfile);
        }

        // Users that InstitucionAdminManager reports as admins are labelled with their institution
        // name instead of their full name.
        if (!InstitucionAdminManager.isAdmin(blendedActivity, userPrint)) {
            vh.tvUsername.setText(userPrint.getFullName());
        } else {
            vh.tvUsername.setText(InstitucionAdminManager.getAdminInstitutionName(blendedActivity, userPrint));
        }

        List<Mensaje> mensajes = conversacion.getMensajes();
        if (mensajes.size() > 0) {
            // The last element of getMensajes() is treated as the newest message.
            Mensaje lastMensaje = mensajes.get(mensajes.size() - 1);


            // A message with any attachment shows the fixed adjunto_msg string instead of its
            // body, and this branch sets no colour or weight.
            if ((lastMensaje.getAdjuntos().size() > 0)) {
                vh.tvText.setText(blendedActivity.getString(R.string.adjunto_msg));
            } else {
                // Own messages get grey normal text and others black bold text.
                // formatearMensajesNuevos, called further down, sets colour and weight again from
                // the new-message count, so that count decides the final look.
                if (lastMensaje.getRemitente().getId().equals(current_user.getId())) {
                    vh.tvText.setTextColor(blendedActivity.getResources().getColor(R.color.gris));
                    vh.tvText.setTypeface(null, Typeface.NORMAL);//Negrita o no
                } else {
                    vh.tvText.setTextColor(blendedActivity.getResources().getColor(R.color.negro));
                    vh.tvText.setTypeface(null, Typeface.BOLD);//Negrita o no
                }

                vh.tvText.setText(Utils.formatDisplayableText(lastMensaje.getMensaje()));

            }

            vh.tvDate.setText(TimeAgo.parseTime(lastMensaje.getCreatedAt(), true));

            // The row background and the picture overlay get the same colour, softpink when
            // isOtherUserBlocked is true and white otherwise, so the picture's rounded corners
            // blend into the row.
            if (isOtherUserBlocked(conversacion)) {
                vh.rlContainer.setBackgroundColor(ContextCompat.getColor(BlendedApplication.getAppContext(), R.color.softpink));

                adaptImageOverlay(
                        ContextCompat.getColor(BlendedApplication.getAppContext(), R.color.softpink),
                        vh.ivUserProfile.getHierarchy());

            } else {
                vh.rlContainer.setBackgroundColor(ContextCompat.getColor(BlendedApplication.getAppContext(), R.color.white));//Blanco

                adaptImageOverlay(
                        ContextCompat.getColor(BlendedApplication.getAppContext(), R.color.white),
                        vh.ivUserProfile.getHierarchy());


            }

            formatearMensajesNuevos(vh, conversacion.getCantMensajesNuevos());


        }


    }

    /**
     * Switches the picture's rounding to OVERLAY_COLOR with the given colour, which paints the
     * area outside the rounded corners in that colour instead of clipping it.
     * setRoundAsCircle(false) makes the shape follow the corner radii. Nothing changes when the
     * hierarchy has no RoundingParams.
     */
    private void adaptImageOverlay(int color, GenericDraweeHierarchy hierarchy) {

        RoundingParams roundingParams = hierarchy.getRoundingParams();

        if (roundingParams != null) {
            RoundedColorDrawable rcd = new RoundedColorDrawable(color);
            rcd.setAlpha(0xFF);
            rcd.setRadii(roundingParams.getCornersRadii());

            roundingParams
                    .setRoundAsCircle(false)
                    .setRoundingMethod(RoundingParams.RoundingMethod.OVERLAY_COLOR)
                    .setOverlayColor(color);

            hierarchy.setRoundingParams(roundingParams);
        }

    }

    /**
     * True when the current user is the recipient and isBloqueadoRemitente() is set, or is the
     * sender and isBloqueadoDestinatario() is set; false when the user is neither party. It relies
     * on fillView having assigned current_user first.
     */
    private boolean isOtherUserBlocked(Conversacion conversacion) {
        return (current_user.getId().equals(conversacion.getDestinatario().getId()) && conversacion.isBloqueadoRemitente()) ||
                (current_user.getId().equals(conversacion.getRemitente().getId()) && conversacion.isBloqueadoDestinatario());
    }


    /**
     * Zero hides the counter and makes the text grey and normal. Any other value, for example 3,
     * shows "3" in the counter and makes the text black and bold.
     */
    private void formatearMensajesNuevos(InboxAdapter.ViewHolder vh, int cantMensajesNuevos) {

        if (cantMensajesNuevos == 0) {
            vh.roundedNotificationCounter.setVisibility(View.GONE);
            vh.tvText.setTextColor(blendedActivity.getResources().getColor(R.color.gris));
            vh.tvText.setTypeface(null, Typeface.NORMAL);//Negrita o no

        } else {
            vh.roundedNotificationCounter.setVisibility(View.VISIBLE);
            vh.roundedNotificationCounter.setText(Integer.toString(cantMensajesNuevos));

            vh.tvText.setTextColor(blendedActivity.getResources().getColor(R.color.negro));
            vh.tvText.setTypeface(null, Typeface.BOLD);//Negrita o no

        }
    }

}
