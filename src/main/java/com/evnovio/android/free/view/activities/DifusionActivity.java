package com.evnovio.android.free.view.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.evnovio.android.free.view.fragments.ChatDifusionFragment;
import com.evnovio.android.free.view.fragments.DifusionFragment;
import com.google.gson.Gson;
import com.yanzhenjie.album.Album;

import java.io.File;

/**
 * A message to several people: DifusionFragment chooses the recipients, the action bar's ok_tv goes
 * on to ChatDifusionFragment with them (argument "userList").
 */
public class DifusionActivity extends BlendedActivity {

    private static final int ALBUM_REQUEST = 1888;
    /** Longest side, in pixels, of the previews of picked pictures. */
    private static final int PREVIEW_SIZE = 256;

    private TextView okTv;
    private TextView titleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_difusion);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_difusion);
            titleTv = actionBar.getCustomView().findViewById(R.id.title_tv);
            okTv = actionBar.getCustomView().findViewById(R.id.ok_tv);
        }

        okTv.setOnClickListener(v -> showChatDifusion());

        replaceFragment(R.id.difusion_frame, new DifusionFragment(), "DifusionFragment");
    }

    private void showChatDifusion() {
        if (DifusionFragment.selectedUserList.isEmpty()) {
            Toast.makeText(this, "Seleccioná al menos un destinatario", Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = new Bundle();
        args.putString("userList", new Gson().toJson(DifusionFragment.selectedUserList));
        ChatDifusionFragment fragment = new ChatDifusionFragment();
        fragment.setArguments(args);
        replaceFragment(R.id.difusion_frame, fragment, "ChatDifusionFragment");
    }

    public TextView getOkTv() {
        return okTv;
    }

    public TextView getTitleTv() {
        return titleTv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ALBUM_REQUEST && resultCode == RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("ChatDifusionFragment");
            if (fragment instanceof ChatDifusionFragment) {
                ChatDifusionFragment chatDifusion = (ChatDifusionFragment) fragment;
                for (String path : Album.parseResult(data)) {
                    chatDifusion.addAdjunto(new File(path));
                    chatDifusion.showAdjuntoInChat(decodePreview(path));
                }
            }
        }
    }

    private static Bitmap decodePreview(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= PREVIEW_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.difusion_frame);
        // DifusionFragment closes its list of selected users first; ok_tv, hidden by that list,
        // comes back.
        if (current instanceof BlendedFragment && ((BlendedFragment) current).onBackPressed()) {
            if (current instanceof DifusionFragment && current.getChildFragmentManager().getBackStackEntryCount() == 0) {
                okTv.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            finish();
        }
    }
}
