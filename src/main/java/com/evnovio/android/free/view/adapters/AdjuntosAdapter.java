/*
 * Binds attachments to a RecyclerView as image tiles, each loaded through Fresco. The source is
 * the attachment's file URL, or a server URL built from its file name when there is none. A
 * listener on each image only logs the final image's size and quality, or the load failure.
 * Tapping a tile opens SliderActivity with one URL per attachment and the tapped position, so the
 * slider can start on that image.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Adjunto;
import com.evnovio.android.free.view.activities.SliderActivity;
import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class AdjuntosAdapter extends RecyclerView.Adapter<AdjuntosAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept by reference, and the click handler walks this whole list at tap time to build the
     * slider URLs.
     */
    private final List<Adjunto> adjuntos;

    public AdjuntosAdapter(Context context, List<Adjunto> adjuntos) {
        this.context = context;
        this.adjuntos = adjuntos;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflates from the stored context rather than from the parent's context.
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.simple_drawee_item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Without a file URL the picture comes from the URL built from the file name, as in the
        // click handler below.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(adjuntos.get(position).getFileUrl() != null ? adjuntos.get(position).getFileUrl() : BlendedApiClient.getUrl(adjuntos.get(position).getFileName())))
                .build();

        // Setting a new controller on the drawee replaces the one from its previous binding, so a
        // recycled tile loads the image for its new position.
        AbstractDraweeController requestController = Fresco
                .newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(new AdjuntoControllerListener(holder.simpleDraweeView))
                .build();

        holder.simpleDraweeView.setController(requestController);

        // Read once at bind time and captured by the click lambda below.
        int adapterPosition = holder.getAdapterPosition();

        holder.simpleDraweeView.setOnClickListener(view -> {
            Intent intent = new Intent(context, SliderActivity.class);

            ArrayList<String> urls = new ArrayList<>();
            // Each attachment adds exactly one URL, so indexes in urls match adapter positions and
            // 'pos' points at the tapped item. An empty external edit URL or file URL falls
            // through to the next source.
            for (Adjunto adjunto : adjuntos) {
                // Si existe la URL externa de edición
                if (adjunto.getFileExternalEditUrl() != null && !adjunto.getFileExternalEditUrl().isEmpty()) {
                    urls.add(adjunto.getFileExternalEditUrl());
                } else if (adjunto.getFileUrl() != null && !adjunto.getFileUrl().isEmpty()) {
                    urls.add(adjunto.getFileUrl());
                } else {
                    urls.add(BlendedApiClient.getUrl(adjunto.getFileName()));
                }
            }

            intent.putExtra("pos", adapterPosition);
            intent.putExtra("urls", urls);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return adjuntos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView simpleDraweeView;

        ViewHolder(View itemView) {
            super(itemView);
            this.simpleDraweeView = itemView.findViewById(R.id.drawee_item);
        }
    }

    private class AdjuntoControllerListener extends BaseControllerListener<ImageInfo> {
        final SimpleDraweeView simpleDraweeView;

        private AdjuntoControllerListener(SimpleDraweeView simpleDraweeView) {
            this.simpleDraweeView = simpleDraweeView;
        }

        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            // The callback may pass a null imageInfo, and returning early keeps the log call from
            // dereferencing it.
            if (imageInfo == null) {
                return;
            }
            QualityInfo qualityInfo = imageInfo.getQualityInfo();
            FLog.d("Final image received! " + "Size %d x %d", "Quality level %d, good enough: %s, full quality: %s",
                    imageInfo.getWidth(),
                    imageInfo.getHeight(),
                    qualityInfo.getQuality(),
                    qualityInfo.isOfGoodEnoughQuality(),
                    qualityInfo.isOfFullQuality());
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            // Load failures are only logged, together with the request id.
            FLog.e(getClass(), throwable, "Error loading %s", id);
        }
    }
}
