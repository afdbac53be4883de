/*
 * Shows a list of Mensaje objects as chat bubbles, reusing rows through a ViewHolder kept in each
 * row's tag. Messages the current user sent sit on the right in a green bubble with a seen or sent
 * icon; all others sit on the left in a white bubble with no icon. Below each bubble, fillable
 * only from getView through processAttached, the attachments show as image thumbnails that open a
 * slider at the tapped one. If any attachment is a non-image file, the whole set shows as one
 * folder view that opens a fragment with the list as JSON.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Adjunto;
import com.evnovio.android.free.model.entities.Mensaje;
import com.evnovio.android.free.utils.BlendedDateTime;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.TimeAgo;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.activities.SliderActivity;
import com.evnovio.android.free.view.fragments.AdjuntosFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Hours;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChatAdapter extends BaseAdapter {

    /**
     * The activity supplies resources, assets and inflation, and hosts the fragment swap and
     * slider launch that attachment taps trigger.
     */
    private final BlendedActivity context;
    private List<Mensaje> items;
    /**
     * Id of the other participant, turned into a string and matched against the ids of the users
     * who read an own message.
     */
    private final int destinatarioId;

    public ChatAdapter(BlendedActivity context, List<Mensaje> items, int destinatarioId) {
        super();
        this.context = context;
        // Keeps the caller's list itself, not a copy, so later changes to it show up on the next
        // bind.
        setItems(items);
        this.destinatarioId = destinatarioId;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    private List<Mensaje> getItems() {
        return items;
    }

    private void setItems(List<Mensaje> items) {
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever messages are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;

        // A fresh row is inflated against the parent for its layout params but not attached. The
        // ViewHolder constructor stores itself as the tag that recycled rows are read back
        // through.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());

            rowView = li.inflate(R.layout.adapter_chat_mensaje, parent, false);

            holder = new ViewHolder(rowView);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        Mensaje mensaje = null;
        // A position past the end of the list leaves mensaje null, and the row is returned as it
        // was.
        if (position < getItems().size()) {
            mensaje = getItems().get(position);
        }

        if (mensaje != null) {

            // A null text empties the bubble; a null date leaves the recycled row's old value in
            // place.
            if (mensaje.getMensaje() != null) {
                holder.tvItemText.setText(Utils.formatDisplayableText(mensaje.getMensaje()));
            } else {
                holder.tvItemText.setText("");
            }

            if (mensaje.getCreatedAt() != null) {
                holder.tvItemDatetime.setText(fechaMostrable(mensaje.getCreatedAt()));
            }

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica-neue-med.ttf");
            holder.tvItemText.setTypeface(typeface);

            // Both ids are strings compared with equals, so getCurrentUser and its id must be
            // non-null here.
            String userId = BlendedApplication.getCurrentUser().getId();
            String remitenteId = mensaje.getRemitente().getId();

            // 14dp in pixels, rounded by adding 0.5 before truncating: at density 2.625 that is
            // 36.75 + 0.5 = 37.25, giving 37.
            int alto = (int) (14 * context.getResources().getDisplayMetrics().density + 0.5f);

            Drawable drawableSeen = context.getResources().getDrawable(R.drawable.seen_chat);
            // setCompoundDrawables draws a drawable at its own bounds, so both icons need these
            // sizes set first.
            drawableSeen.setBounds(0, 0, alto, alto);

            Drawable drawableSent = context.getResources().getDrawable(R.drawable.sent_chat);
            drawableSent.setBounds(0, 0, alto, alto);

            // Both sides set both alignment rules, 0 removing one, because a recycled row's params
            // may still carry the other side's rule. The 120 margin is in raw pixels, not dp.
            if (userId.equals(remitenteId)) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rlWrapper.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.setMargins(120, 0, 0, 0);
                holder.rlWrapper.setLayoutParams(params);

                holder.rlWrapper.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bubble_background_green));

                // Collects the id of every user in the read list. With destinatarioId 42 the seen
                // icon shows only if "42" is among them.
                List<String> idsLeidos = Stream.of(mensaje.getLeidos())
                        .map(visto -> visto.getUser().getId())
                        .collect(Collectors.toList());
                if (idsLeidos.contains(Integer.toString(destinatarioId))) {
                    holder.tvItemDatetime.setCompoundDrawables(null, null, drawableSeen, null);
                } else {
                    holder.tvItemDatetime.setCompoundDrawables(null, null, drawableSent, null);
                }


            } else {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rlWrapper.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.setMargins(0, 0, 120, 0);
                holder.rlWrapper.setLayoutParams(params);

                holder.rlWrapper.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bubble_background_white));

                // Received messages clear any icon a recycled own-message row left behind.
                holder.tvItemDatetime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            }

            // Attachments are rebuilt on every bind, since their views are added by code.
            processAttached(holder, mensaje.getAdjuntos());
        }

        return rowView;
    }

    private void processAttached(ViewHolder holder, List<Adjunto> attached) {

        // A recycled row still holds the previous message's attachment views, so they are dropped
        // first.
        holder.llAdjuntos.removeAllViews();

        if (attached != null && attached.size() > 0) {
            holder.rlAdjuntos.setVisibility(View.VISIBLE);

            // A single non-image attachment switches the whole set to the folder view. Otherwise
            // each attachment gets its own thumbnail.
            if (anyAttachedIsAFile(attached)) {
                displayFolderView(holder, attached);

            } else {
                for (int i = 0; i < attached.size(); i++) {
                    displayAdjunto(i, holder, attached);
                }
            }

        } else {
            holder.rlAdjuntos.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one clickable view standing for all attachments. A tap serialises the whole list with
     * Gson under "adjuntos" and puts an AdjuntosFragment into conversation_frame, tagged with the
     * fragment's simple class name.
     */
    private void displayFolderView(ViewHolder holder, List<Adjunto> attached) {

        // Inflated without a parent, so its layout params are given explicitly when it is added
        // below.
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.attachements_message_view, null, false);

        view.setOnClickListener(v -> {
            Bundle arguments = new Bundle();
            arguments.putString("adjuntos", new Gson().toJson(attached));

            AdjuntosFragment fragment = new AdjuntosFragment();

            fragment.setArguments(arguments);
            context.replaceFragment(R.id.conversation_frame, fragment, AdjuntosFragment.class.getSimpleName());
        });

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 0, 10, 0);

        holder.llAdjuntos.addView(view, layoutParams);
    }

    /**
     * True when at least one attachment has a file type other than 0, and false for an empty list.
     */
    private boolean anyAttachedIsAFile(List<Adjunto> adjuntos) {
        return Stream.of(adjuntos).anyMatch(value -> value.getFileType() != 0);
    }

    /**
     * Looks up the row's views once, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        final TextView tvItemText;
        final TextView tvItemDatetime;
        final LinearLayout rlWrapper;
        final RelativeLayout rlMain;
        final RelativeLayout rlAdjuntos;
        final HorizontalScrollView svAdjuntos;
        final LinearLayout llAdjuntos;

        ViewHolder(View view) {
            tvItemText = view.findViewById(R.id.chat_adapter_tv_text);
            tvItemDatetime = view.findViewById(R.id.chat_adapter_tv_datetime);
            rlWrapper = view.findViewById(R.id.chat_adapter_rl_wrapper);
            rlMain = view.findViewById(R.id.chat_adapter_rl_main);
            rlAdjuntos = view.findViewById(R.id.chat_adapter_rl_adjuntos);
            svAdjuntos = view.findViewById(R.id.chat_adapter_sv_adjuntos);
            llAdjuntos = view.findViewById(R.id.chat_adapter_ll_adjuntos);

            view.setTag(this);
        }
    }

    // Messages older than a day show a relative time, newer ones only hours and minutes.
    private String fechaMostrable(String dateAsString) {

        DateTimeZone dtz = DateTimeZone.forID("America/Argentina/Buenos_Aires");
        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(dtz);
        // The stored string is read as "dd-MM-yyyy HH:mm:ss" in Buenos Aires time. Any other
        // format makes Joda throw IllegalArgumentException.
        DateTime started = dtf.parseDateTime(dateAsString);
        DateTime nowUTC = new DateTime();
        // hoursBetween compares instants, so the zone of now doesn't matter. It counts whole hours
        // only, so a message 23h59m old counts as 23 and still shows hours and minutes.
        Hours hours = Hours.hoursBetween(started, nowUTC);

        if (hours.getHours() >= 24) {

            // Both helpers get the original string, not the parsed date.
            return TimeAgo.parseTime(dateAsString);

        } else {

            return BlendedDateTime.getHorasMinutos(dateAsString);

        }

    }

    /**
     * Adds one thumbnail for the attachment at position. A tap opens SliderActivity with every
     * attachment URL in list order and that position as "pos", so the slider starts on the tapped
     * image.
     */
    private void displayAdjunto(int position, ViewHolder holder, List<Adjunto> attached) {

        Adjunto currentItem = attached.get(position);

        View view = LayoutInflater.from(context).inflate(R.layout.simple_drawee_item, null, false);

        SimpleDraweeView imageView = view.findViewById(R.id.drawee_item);
        ProgressBar spinner = view.findViewById(R.id.drawee_item_pb);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 200dp truncated to pixels: density 3 gives 600, density 2.625 gives 525.
        int size = (int) (200 * context.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));

        // The spinner is handed over with the image view to show progress while the picture loads.
        FrescoImageController.displayAdjuntoPicture(currentItem.getFileUrl(), spinner, imageView);

        holder.llAdjuntos.addView(view);

        imageView.setOnClickListener(v -> {

            Intent intent = new Intent(context, SliderActivity.class);

            ArrayList<String> urls = new ArrayList<>();
            for (int i = 0; i < attached.size(); i++) {
                urls.add(attached.get(i).getFileUrl());
            }

            intent.putExtra("pos", position);
            intent.putExtra("urls", urls);

            context.startActivity(intent);
        });
    }
}
