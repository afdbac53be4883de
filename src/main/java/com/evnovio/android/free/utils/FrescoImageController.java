package com.evnovio.android.free.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.widgets.zoomable.ZoomableDraweeView;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Loads pictures into Fresco views. A null or empty url is accepted: the view then shows its
 * placeholder. The overloads with a ProgressBar hide it once the load ends, with or without a
 * picture.
 */
public class FrescoImageController {

    /**
     * Receives a downloaded picture on the UI thread.
     */
    public interface OnBitmapListener {
        void onBitmap(Bitmap bitmap);
    }

    private FrescoImageController() {
    }

    /**
     * Shows a profile picture as a round avatar, unless the view already has its own rounding.
     */
    public static void displayProfilePicture(String url, SimpleDraweeView view) {
        displayProfilePicture(url, null, view);
    }

    public static void displayProfilePicture(String url, ProgressBar spinner, SimpleDraweeView view) {
        // The circle is set on the view's own hierarchy, so it stays for later loads into the same
        // view.
        if (view.getHierarchy().getRoundingParams() == null) {
            view.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        }
        display(url, spinner, view);
    }

    public static void displayAdjuntoPicture(String url, ProgressBar spinner, SimpleDraweeView view) {
        display(url, spinner, view);
    }

    public static void displayArticlePicture(String url, SimpleDraweeView view) {
        display(url, null, view);
    }

    public static void displayZoomablePicture(BlendedActivity activity, String url, ZoomableDraweeView view) {
        display(url, null, view);
    }

    /**
     * Fetches and decodes the picture, then hands a copy of it to the listener on the UI thread.
     * Nothing is delivered when the download fails.
     */
    public static void downloadPicture(Context context, String url, final OnBitmapListener listener) {
        // A null or empty url returns here without ever calling the listener.
        Uri uri = toUri(url);
        if (uri == null) {
            return;
        }
        // Results are delivered through UiThreadImmediateExecutorService, so onBitmap runs on the
        // UI thread.
        Fresco.getImagePipeline()
                .fetchDecodedImage(ImageRequest.fromUri(uri), context)
                .subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                        // The pipeline's bitmap is only valid during this call, so a copy is
                        // handed on.
                        if (bitmap != null) {
                            // copy needs a non-null config, and getConfig can return null, so
                            // ARGB_8888 is used in that case.
                            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
                            // false makes the copy immutable.
                            listener.onBitmap(bitmap.copy(config, false));
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource dataSource) {
                        // Failure is only logged and the listener is not called, so callers must
                        // not wait for a bitmap.
                        Log.e("BLD", "Picture download failed: " + url, dataSource.getFailureCause());
                    }
                }, UiThreadImmediateExecutorService.getInstance());
    }

    private static void display(String url, final ProgressBar spinner, SimpleDraweeView view) {
        Uri uri = toUri(url);
        // Stays null when there is no spinner or no url, since nothing will need hiding later.
        ControllerListener<ImageInfo> listener = null;
        if (spinner != null) {
            if (uri == null) {
                // No load will start, so the spinner is hidden now instead of in a callback that
                // never comes.
                spinner.setVisibility(View.GONE);
            } else {
                spinner.setVisibility(View.VISIBLE);
                // The spinner is hidden both when the final image is set and on failure, since
                // either way the load is over.
                listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        spinner.setVisibility(View.GONE);
                    }
                };
            }
        }
        // A null uri clears the picture and leaves the placeholder. setOldController lets Fresco
        // reuse the view's current controller when it can, e.g. when a list row is recycled.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setControllerListener(listener)
                .setOldController(view.getController())
                .build());
    }

    private static Uri toUri(String url) {
        // An empty string is treated like null, so "" never reaches Uri.parse.
        return url == null || url.isEmpty() ? null : Uri.parse(url);
    }
}
