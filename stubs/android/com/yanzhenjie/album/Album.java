/*
 * Replacement, in this project, of Album from the yanzhenjie album library in the 1.0.x form the app was written
 * for, which no registry here serves (the served 2.x has another API under the same name). Only what the app
 * calls: Album.album(activity) and its chain up to start() (AlbumUtil), and parseResult(Intent) for the host
 * activities. It hands the request on to the ImageSelectorActivity replacement, started with the caller's request
 * code; parseResult reads that picker's result extra back as a list of file paths. The camera option is not
 * offered.
 */
package com.yanzhenjie.album;

import android.app.Activity;
import android.content.Intent;

import com.yongchun.library.view.ImageSelectorActivity;

import java.util.ArrayList;

public final class Album {

    private Album() {
    }

    public static Builder album(Activity activity) {
        return new Builder(activity);
    }

    /** The picked image paths of a result delivered to onActivityResult; empty when there are none. */
    public static ArrayList<String> parseResult(Intent data) {
        ArrayList<String> paths = data == null ? null
                : data.getStringArrayListExtra(ImageSelectorActivity.REQUEST_OUTPUT);
        return paths != null ? paths : new ArrayList<>();
    }

    public static final class Builder {
        private final Activity activity;
        private int requestCode = ImageSelectorActivity.REQUEST_IMAGE;
        private Integer toolBarColor;
        private Integer statusBarColor;
        private Integer navigationBarColor;
        private String title;
        private int selectCount = 1;
        private int columnCount = 1;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder toolBarColor(int color) {
            this.toolBarColor = color;
            return this;
        }

        public Builder statusBarColor(int color) {
            this.statusBarColor = color;
            return this;
        }

        public Builder navigationBarColor(int color) {
            this.navigationBarColor = color;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder selectCount(int count) {
            this.selectCount = count;
            return this;
        }

        public Builder columnCount(int count) {
            this.columnCount = count;
            return this;
        }

        /** Accepted for the callers; the picker it hands on to offers no camera. */
        public Builder camera(boolean camera) {
            return this;
        }

        public void start() {
            int mode = selectCount == 1 ? ImageSelectorActivity.MODE_SINGLE : ImageSelectorActivity.MODE_MULTIPLE;
            Intent intent = ImageSelectorActivity.newIntent(activity, selectCount, mode)
                    .putExtra(ImageSelectorActivity.EXTRA_COLUMN_COUNT, columnCount);
            if (title != null) {
                intent.putExtra(ImageSelectorActivity.EXTRA_TITLE, title);
            }
            if (toolBarColor != null) {
                intent.putExtra(ImageSelectorActivity.EXTRA_TOOLBAR_COLOR, (int) toolBarColor);
            }
            if (statusBarColor != null) {
                intent.putExtra(ImageSelectorActivity.EXTRA_STATUS_BAR_COLOR, (int) statusBarColor);
            }
            if (navigationBarColor != null) {
                intent.putExtra(ImageSelectorActivity.EXTRA_NAVIGATION_BAR_COLOR, (int) navigationBarColor);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
