/*
 * Shows a list of attachments, one row per Adjunto, with its original file name and an icon chosen
 * from the file extension. getView reuses recycled rows through a ViewHolder stored in the tag. It
 * maps the extension to a category with getFileType, then switches on that category to choose the
 * drawable. Each bind also records the shown item's stored file name, which getServerName returns.
 * That value therefore reflects whichever row was bound last.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.Adjunto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AdjuntoAdapter extends BaseAdapter {

    private final Context context;
    private List<Adjunto> items;
    /**
     * Holds the stored file name of the most recently bound item, and stays null until the first
     * getView call.
     */
    private String serverName;

    /**
     * The context is kept so getView can load the icon drawables from its resources.
     */
    public AdjuntoAdapter(Context context, List<Adjunto> items) {
        super();
        this.context = context;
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

    private List<Adjunto> getItems() {
        return this.items;
    }

    private void setItems(List<Adjunto> items) {
        this.items = items;
    }


    public String getServerName() {
        return this.serverName;
    }

    private void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View itemViewLayout = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            itemViewLayout = inflater.inflate(R.layout.adapter_adjunto, parent, false);
            holder = new ViewHolder(itemViewLayout);
        } else {
            itemViewLayout = convertView;
            holder = (ViewHolder) itemViewLayout.getTag();
        }

        Adjunto item = (Adjunto) getItem(position);

        if (item != null) {
            if (item.getFileOrigName() != null) {
                holder.tvItemText.setText(item.getFileOrigName());
            }

            final Resources resources = context.getResources();
            ImageView attachIcon = holder.attachIcon;

            // getFileType always returns one of the ten keys handled below, so the string switch
            // never receives null. The 'undefined' case reuses the plain text icon.
            String fileType = getFileType(item.getFileExtension());
            switch (fileType) {
                case "picture":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_picture));
                    break;
                case "audio":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_audio));
                    break;
                case "video":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_video));
                    break;
                case "word":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_word));
                    break;
                case "excel":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_excel));
                    break;
                case "ppt":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_ppt));
                    break;
                case "text":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_text));
                    break;
                case "pdf":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_pdf));
                    break;
                case "compress":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_compress));
                    break;
                case "undefined":
                    attachIcon.setImageDrawable(resources.getDrawable(R.drawable.type_text));
                    break;
            }

            setServerName(item.getFileName());

        }

        return itemViewLayout;
    }

    /**
     * Builds the category-to-extensions table on every call and returns the first category whose
     * list contains the extension exactly, or 'undefined' if none does. Matching is case-sensitive
     * and expects the leading dot: '.png' gives 'picture', while 'png', '.PNG' or null give
     * 'undefined'. No extension appears in two lists, so the TreeMap's alphabetical iteration
     * order never changes the result.
     */
    private static String getFileType(String extension) {
        Map<String, List<String>> map = new TreeMap<>();


        map.put("picture", Arrays.asList(".jpg", ".png", ".gif", ".bmp", ".jpeg"));
        map.put("audio", Arrays.asList(".mp3", ".wma"));
        map.put("video", Arrays.asList(".mp4", ".avi", ".mov", ".mkv", ".webm", ".ogg"));
        map.put("word", Arrays.asList(".doc", ".docx"));
        map.put("excel", Arrays.asList(".xls", ".xlsx", ".csv"));
        map.put("ppt", Arrays.asList(".ppt", ".pptx", ".pps", ".ppsx"));
        map.put("text", Collections.singletonList(".txt"));
        map.put("pdf", Collections.singletonList(".pdf"));
        map.put("compress", Arrays.asList(".rar", ".zip", ".7z"));

        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            if (entry.getValue().contains(extension)) {
                return entry.getKey();
            }
        }

        return "undefined";
    }


    /**
     * Caches the row's text, wrapper and icon views and stores itself as the row's tag, which
     * getView reads back for recycled rows.
     */
    static class ViewHolder {

        final TextView tvItemText;
        final RelativeLayout rlWrapper;
        final ImageView attachIcon;

        ViewHolder(View rootView) {
            this.tvItemText = rootView.findViewById(R.id.adjunto_tv_nombre);
            this.rlWrapper = rootView.findViewById(R.id.adjunto_adapter_rl_wrapper);
            this.attachIcon = rootView.findViewById(R.id.attach_icon);
            rootView.setTag(this);

        }
    }
}
