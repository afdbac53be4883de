/*
 * Lists one day's events, one row per Evento, with its title, an optional description, a time
 * label and a division or personal tag. The time label compares each event's start and end against
 * forDate, the day the list is shown for. A multi-day event therefore shows only the end of its
 * span that is relevant to that day. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Evento;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarioAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Event start and end strings must follow this pattern, a day-month-year date followed by
     * 24-hour time. The other two formats cut dates down to the day for comparison and to the hour
     * for display.
     */
    private final java.text.SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
    private final java.text.SimpleDateFormat justDayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private final java.text.SimpleDateFormat justHourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * The day the list is shown for, and only its day part is used, through justDayFormat.
     */
    private final Date forDate;
    private List<Evento> items;

    public CalendarioAdapter(Context context, List<Evento> items, Date forDate) {
        super();
        this.context = context;
        this.forDate = forDate;
        setItems(items);
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private List<Evento> getItems() {
        return this.items;
    }

    private void setItems(List<Evento> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View itemViewLayout = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            itemViewLayout = inflater.inflate(R.layout.adapter_calendario, parent, false);
            holder = new ViewHolder(itemViewLayout);
        } else {
            itemViewLayout = convertView;
            holder = (ViewHolder) itemViewLayout.getTag();
        }

        Evento item = (Evento) getItem(position);

        if (item != null) {

            holder.tvTituloText.setText(item.getTitulo());

            // The description view is hidden when there is no description, and shown again when a
            // recycled row gets one.
            if (item.getDescripcion() != null && !item.getDescripcion().isEmpty()) {
                holder.tvDescipcionText.setText(item.getDescripcion());
                holder.tvDescipcionText.setVisibility(View.VISIBLE);
            } else {
                holder.tvDescipcionText.setVisibility(View.GONE);
            }

            // Days are compared as formatted strings. If start and end both fall on forDate, the
            // label reads '10:00 - 12:00'. An event that starts on forDate and ends later gets the
            // start label plus '10:00'. Any other case, including a day in the middle of a longer
            // event, gets the end label plus the end hour.
            try {
                Date start = this.fullDateFormat.parse(item.getFecha());
                Date end = this.fullDateFormat.parse(item.getFechaFin());
                String day = this.justDayFormat.format(this.forDate);
                String startDay = this.justDayFormat.format(start);
                String endDay = this.justDayFormat.format(end);
                String timeSting = "";

                if (day.equals(startDay) && day.equals(endDay)) {
                    timeSting = this.justHourFormat.format(start) + " - " + this.justHourFormat.format(end);
                } else if (day.equals(startDay)) {
                    timeSting = this.context.getString(R.string.event_start_identifier) + " " + this.justHourFormat.format(start);
                } else {
                    timeSting = this.context.getString(R.string.event_end_identifier) + " " + this.justHourFormat.format(end);
                }

                holder.tvItemHora.setText(timeSting);
            } catch (ParseException e) {
                Log.e("BLD", e.getMessage(), e);
            }

            // getPersonal must not be null here. Any other case clears the division text.
            if (item.getPersonal().equals("") && item.getDivision() != null) {
                holder.tvItemDiv.setText(item.getDivisionesAgrupadasShort());
            } else if (item.getPersonal().equals("1")) {
                holder.tvItemDiv.setText(context.getString(R.string.personal));
            } else {
                holder.tvItemDiv.setText("");
            }
        }
        return itemViewLayout;
    }


    /**
     * Holds the four text views of a row and tags itself on the root view, so getView can recover
     * it for recycled rows.
     */
    static class ViewHolder {

        final TextView tvItemHora;
        final TextView tvItemDiv;
        private final TextView tvTituloText;
        private final TextView tvDescipcionText;

        ViewHolder(View rootView) {

            this.tvTituloText = rootView.findViewById(R.id.titulo_evento_tv);
            this.tvDescipcionText = rootView.findViewById(R.id.descripcion_evento_tv);
            this.tvItemHora = rootView.findViewById(R.id.adapter_calendario_tv_hora);
            this.tvItemDiv = rootView.findViewById(R.id.adapter_calendario_tv_division);
            rootView.setTag(this);

        }
    }
}
