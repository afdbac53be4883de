package com.evnovio.android.free.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evnovio.android.free.R;
import com.evnovio.android.free.constant.FragmentConst;
import com.evnovio.android.free.model.entities.OnBackPressListener;
import com.evnovio.android.free.view.fragments.EditProfileFragment;
import com.evnovio.android.free.view.fragments.ProfileFragment;
import com.yanzhenjie.album.Album;

import java.io.File;
import java.util.List;

/**
 * Shows the profile of an institution (type 0) or a user (type 4) given by the extras "type" and
 * "userId". The photo picked while editing the profile comes back here and is handed to
 * EditProfileFragment.
 */
public class ProfileActivity extends BlendedActivity {

    /**
     * Request code of the AlbumUtil pickers.
     */
    private static final int ALBUM_REQUEST = 1888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ProfileFragment keeps its type and id in fields, not in its arguments, so a restored
        // instance would have lost them: the screen is always built again from the extras.
        super.onCreate(null);
        setContentView(R.layout.activity_profile);

        // With no extras the screen shows a user profile (type 4), and userId may be null.
        int type = getIntent().getIntExtra("type", 4);
        String userId = getIntent().getStringExtra("userId");
        replaceFragment(R.id.profile_container, ProfileFragment.newInstance(type, userId), FragmentConst.FRAGMENT_PROFILE);
    }

    @Override
    public void onBackPressed() {
        // ProfileFragment closes its own child screens (edit profile, relatives) first.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.profile_container);
        // A fragment that returns true has handled back itself, so the activity stays open.
        if (fragment instanceof OnBackPressListener && ((OnBackPressListener) fragment).onBackPressed()) {
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first picked path is used, since the profile takes a single photo.
        if (requestCode == ALBUM_REQUEST && resultCode == RESULT_OK && data != null) {
            List<String> paths = Album.parseResult(data);
            if (paths != null && !paths.isEmpty()) {
                EditProfileFragment.loadSelectedImage(new File(paths.get(0)));
            }
        }
    }
}
