/*
 * Opens the Album library's image picker styled with the institution color from
 * BlendedApplication: the toolbar uses the color as is, while the status and navigation bars use
 * it darkened. Both methods show two columns and allow the camera; openAlbum allows up to 20
 * images and singlePhotoChooser allows one.
 */
package com.evnovio.android.free.utils;

import android.app.Activity;
import android.graphics.Color;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.yanzhenjie.album.Album;

public class AlbumUtil {
    /**
     * Both pickers share this code, so a result carrying 1888 may come from either one.
     */
    private static final int CAMERA_REQUEST = 1888;

    /**
     * institutionColor must be text that Color.parseColor accepts, such as "#RRGGBB", or the call
     * throws IllegalArgumentException before the picker opens.
     */
    public static void openAlbum(Activity activity) {
        Album.album(activity)
                .requestCode(CAMERA_REQUEST)
                .toolBarColor(Color.parseColor(BlendedApplication.get().institutionColor()))
                .statusBarColor(com.wdullaer.materialdatetimepicker.Utils.darkenColor(Color.parseColor(BlendedApplication.get()
                        .institutionColor())))
                .navigationBarColor(com.wdullaer.materialdatetimepicker.Utils.darkenColor(Color.parseColor(BlendedApplication.get()
                        .institutionColor())))
                .title(activity.getString(R.string.image_selection))
                .selectCount(20)
                .columnCount(2)
                .camera(true)
                .start();
    }

    public static void singlePhotoChooser(Activity activity) {
        Album.album(activity)
                .requestCode(CAMERA_REQUEST)
                .toolBarColor(Color.parseColor(BlendedApplication.get().institutionColor()))
                .statusBarColor(com.wdullaer.materialdatetimepicker.Utils.darkenColor(Color.parseColor(BlendedApplication.get()
                        .institutionColor())))
                .navigationBarColor(com.wdullaer.materialdatetimepicker.Utils.darkenColor(Color.parseColor(BlendedApplication.get()
                        .institutionColor())))
                .title(activity.getString(R.string.image_selection))
                .selectCount(1)
                .columnCount(2)
                .camera(true)
                .start();
    }
}
