/*
 * Fills a list or grid with image tiles, one for each entry in a list of file names, which also
 * serve as the image sources. Each tile loads through FrescoImageController alongside its progress
 * bar. A tap opens SliderActivity with a copy of all the names and the tapped index.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.evnovio.android.free.R;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.activities.SliderActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {

    private final BlendedActivity blendedActivity;
    private final List<String> filenames;

    public AlbumAdapter(BlendedActivity blendedActivity, List<String> filenames) {
        super();

        this.blendedActivity = blendedActivity;
        this.filenames = filenames;
    }

    @Override
    public int getCount() {
        return filenames.size();
    }

    @Override
    public Object getItem(int position) {
        return filenames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {

        // A recycled view is reused as it is. If no inflater is available, convertView stays null
        // and the method returns null.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) blendedActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (vi != null) {
                convertView = vi.inflate(R.layout.simple_drawee_item, container, false);
            }
        }

        if (convertView != null) {
            SimpleDraweeView drawee = convertView.findViewById(R.id.drawee_item);
            ProgressBar progressBar = convertView.findViewById(R.id.drawee_item_pb);
            FrescoImageController.displayAdjuntoPicture(filenames.get(position), progressBar, drawee);

            // The listener is set again on every bind, so the captured position matches the
            // current item in a recycled view.
            convertView.setOnClickListener(view -> {
                Intent intent = new Intent(blendedActivity, SliderActivity.class);

                // Copied into an ArrayList, a Serializable type that putExtra accepts, which gives
                // the slider a snapshot of the names at tap time.
                ArrayList<String> urls = new ArrayList<>(filenames);

                intent.putExtra("pos", position);
                intent.putExtra("urls", urls);
                blendedActivity.startActivity(intent);
            });
        }

        return convertView;
    }
}
