/*
 * Backs a grid of divisions: each cell shows the division's display name, broken after every third
 * word, on a rounded background tinted from a fixed palette by position. Tapping a cell opens a
 * NewsFeedFragment for that division inside frameId. Optional floating buttons post a join or exit
 * request for the division's course through BlendedApiClient. Results are handled on the main
 * thread and shown as a toast, and on success the caller's callback runs so the owner can refresh.
 * The join and private-exit subscriptions pass through cancelRequest, which disposes them at once
 * if the activity is already finishing.
 */
package com.evnovio.android.free.view.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.OnSuccessCallback;
import com.evnovio.android.free.model.entities.Division;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DivisionGridAdapter extends BaseAdapter {

    private final List<Division> items;
    private final BlendedFragment blendedFragment;
    private final BlendedActivity blendedActivity;
    private final OnSuccessCallback callback;
    private final int frameId;
    /**
     * Eleven background colors cycled by position, so position 13 gets index 13 % 11 = 2, the
     * third entry.
     */
    private final List<String> colors = Arrays.asList("#BBF1F1", "#FFA77F", "#EEFD66", "#BDF68D", "#F299D3", "#FFDA92", "#AFF6AF", "#FFFA65", "#FF8B8B", "#7DE4E4", "#C898EF");
    /**
     * Fixed per adapter: addBtnFlag shows the join button on every cell and makes the cell itself
     * non-clickable; minusBtnFlag allows the exit button, but only on divisions whose course has
     * getEsGrupo() == 1.
     */
    private final boolean addBtnFlag;
    private final boolean minusBtnFlag;

    public DivisionGridAdapter(BlendedFragment blendedFragment, List<Division> items, int frameId, boolean addButtonFlag, boolean minusBtnFlag, OnSuccessCallback callback) {
        this.blendedFragment = blendedFragment;
        // The activity is captured once and serves as the Context for inflating, dialogs, strings
        // and toasts; cancelRequest also reads its finishing state.
        this.blendedActivity = blendedFragment.getBActivity();
        this.items = items;
        this.frameId = frameId;
        this.addBtnFlag = addButtonFlag;
        this.minusBtnFlag = minusBtnFlag;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Division ids are strings and must hold a decimal number, else Long.parseLong throws
        // NumberFormatException.
        return Long.parseLong(items.get(position).getId());
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // Inflate only when the grid supplies no recycled view; a recycled view is fully rebound
        // below (text, color, listeners, button visibility), so nothing from its earlier position
        // carries over.
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater) blendedActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (mInflater != null)
                v = mInflater.inflate(R.layout.grid_item, parent, false);
        }

        if (v != null) {
            TextView tvDesc = v.findViewById(R.id.grid_item_tv);
            // mutate() gives this view its own drawable state; without it setColor would tint
            // every cell sharing the same background resource.
            GradientDrawable roundedBackground = (GradientDrawable) (v.findViewById(R.id.rounded_iv)).getBackground().mutate();
            roundedBackground.setColor(Color.parseColor(colors.get(position % (colors.size()))));
            final FloatingActionButton addButton = v.findViewById(R.id.floatingBtnAddGroup);
            final FloatingActionButton exitButton = v.findViewById(R.id.floatingBtnExitGroup);
            final Division d = items.get(position);
            tvDesc.setText(parseMultiline(d.nombreMostrable()));
            // Tapping the cell opens this division's news feed, passing its id and display name as
            // fragment arguments.
            v.setOnClickListener(view -> {
                Bundle b = new Bundle();
                b.putString("division_id", d.getId());
                b.putString("title", d.nombreMostrable());
                NewsFeedFragment newsfeedFragment = new NewsFeedFragment();
                newsfeedFragment.setArguments(b);
                blendedFragment.replaceFragment(frameId, newsfeedFragment, "NewsFeedFragment", true);
            });
            addButton.setOnClickListener(view -> {
                final ProgressDialog progress = new ProgressDialog(blendedActivity);
                progress.setTitle(blendedActivity.getString(R.string.entering_group));
                progress.setMessage(blendedActivity.getString(R.string.loading_please_stand_by));
                // The back key cancels the dialog but outside touches do not; cancelling only
                // dismisses it and leaves the request running.
                progress.setCancelable(true);
                progress.setCanceledOnTouchOutside(false);
                progress.setOnCancelListener(dialog -> dialog.dismiss());
                progress.show();
                // The course id, its institution id and the current user's id are read at tap
                // time; the institution and user ids are strings, so Integer.parseInt throws if
                // either is not numeric.
                int id_curso = d.getCurso().getId();
                int id_institucion = Integer.parseInt(d.getCurso().getInstitucion().getId());
                int id_user = Integer.parseInt(BlendedApplication.getCurrentUser().getId());
                // observeOn moves both result callbacks to the main thread, which the toasts and
                // dialog calls require.
                Disposable disposable = BlendedApiClient.getClient().postGrupoPublicoJoin(id_curso, id_institucion, id_user)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            try {
                                Toast.makeText(blendedActivity, blendedActivity.getString(R.string.now_you_belong_to_group) + ": " + d.nombreMostrable(), Toast.LENGTH_LONG).show();
                                if (callback != null) {
                                    callback.execute();
                                }
                                // The dialog is dismissed only when the callback succeeds. On an
                                // exception here it stays up until the user cancels it.
                                progress.dismiss();
                            } catch (Exception e) {
                                // Failures in the toast or the callback are logged and swallowed
                                // here, so they never reach the error handler below.
                                Log.e("BLD", e.getMessage(), e);
                            }
                        }, error -> {
                            Log.e("BLD", error.getMessage(), error);
                            progress.dismiss();
                            Toast.makeText(blendedActivity, R.string.error_in_the_connection, Toast.LENGTH_LONG).show();
                        });
                // Called right after subscribe so that a request started while the activity is
                // already finishing is disposed immediately and its callbacks never touch the
                // activity.
                cancelRequest(disposable);
            });
            exitButton.setOnClickListener(view -> {
                final int id_curso = d.getCurso().getId();
                final int id_institucion = Integer.parseInt(d.getCurso().getInstitucion().getId());
                final int id_user = Integer.parseInt(BlendedApplication.getCurrentUser().getId());
                AlertDialog alertDialog;
                final ProgressDialog progress;
                Disposable disposable;
                // Private courses (getEsPrivado() == 1) first ask for confirmation and send the
                // private flag as a fourth argument; all other courses leave at once through the
                // three-argument call without a dialog.
                if (d.getCurso().getEsPrivado() == 1) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(blendedActivity, R.style.AlertDialogTheme);
                    LayoutInflater inflater = LayoutInflater.from(blendedActivity);
                    // Inflated with a null parent because the dialog supplies its own container
                    // via setView.
                    View promptsView = inflater.inflate(R.layout.confirm_action, null, false);
                    alertDialogBuilder
                            .setTitle(blendedActivity.getString(R.string.aviso))
                            .setPositiveButton(blendedActivity.getString(R.string.ok), (dialog, id) -> {
                                final ProgressDialog progress1 = new ProgressDialog(blendedActivity);
                                progress1.setTitle(blendedActivity.getString(R.string.exiting_group));
                                progress1.setMessage(blendedActivity.getString(R.string.loading_please_stand_by));
                                progress1.setCancelable(true);
                                progress1.setCanceledOnTouchOutside(false);
                                progress1.setOnCancelListener(dialogInterface -> dialogInterface.dismiss());
                                progress1.show();
                                Disposable disposable1 = BlendedApiClient.getClient().postGrupoPublicoExit(id_curso, id_institucion, id_user, d.getCurso().getEsPrivado())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(response -> {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response.string());
                                                // Success requires a "success" key that is true; a
                                                // missing key or a false value gets the same
                                                // connection-error toast as a failed request, and
                                                // the callback is not run.
                                                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                                    Toast.makeText(blendedActivity, R.string.you_have_exited_the_group, Toast.LENGTH_LONG).show();

                                                    if (callback != null) {
                                                        callback.execute();
                                                    }
                                                } else {
                                                    Toast.makeText(blendedActivity, R.string.error_in_the_connection, Toast.LENGTH_LONG).show();
                                                }
                                                // Reached only when the body was read and parsed; an
                                                // IOException or JSONException is logged and leaves
                                                // this dialog open until the user cancels it.
                                                progress1.dismiss();
                                            } catch (IOException | JSONException e) {
                                                Log.e("BLD", e.getMessage(), e);
                                            }
                                        }, error -> {
                                            Log.e("BLD", error.getMessage(), error);
                                            progress1.dismiss();
                                            Toast.makeText(blendedActivity, R.string.error_in_the_connection, Toast.LENGTH_LONG).show();
                                        });
                                cancelRequest(disposable1);
                            })
                            .setNegativeButton(blendedActivity.getString(R.string.cancel), (dialog, id) -> dialog.dismiss())
                            .setView(promptsView);
                    alertDialog = alertDialogBuilder.create();
                    // Button colors are set in the show listener because getButton returns null
                    // until the dialog has been shown.
                    alertDialog.setOnShowListener(dialog -> {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(blendedActivity.getResources().getColor(R.color.green));
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(blendedActivity.getResources().getColor(R.color.red));
                    });
                    alertDialog.show();
                } else {
                    progress = new ProgressDialog(blendedActivity);
                    progress.setTitle(blendedActivity.getString(R.string.exiting_group));
                    progress.setMessage(blendedActivity.getString(R.string.loading_please_stand_by));
                    progress.setCancelable(true);
                    progress.setCanceledOnTouchOutside(false);
                    progress.setOnCancelListener(dialog -> dialog.dismiss());
                    progress.show();
                    disposable = BlendedApiClient.getClient().postGrupoPublicoExit(id_curso, id_institucion, id_user)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.string());
                                    // Same rule as the private path: only a true "success" field
                                    // counts as having left the group.
                                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                        Toast.makeText(blendedActivity, blendedActivity.getString(R.string.you_have_exited_the_group), Toast.LENGTH_LONG).show();

                                        if (callback != null) {
                                            callback.execute();
                                        }
                                    } else {
                                        Toast.makeText(blendedActivity, R.string.error_in_the_connection, Toast.LENGTH_LONG).show();
                                    }
                                    progress.dismiss();
                                } catch (IOException | JSONException e) {
                                    Log.e("BLD", e.getMessage(), e);
                                }
                            }, error -> {
                                Log.e("BLD", error.getMessage(), error);
                                progress.dismiss();
                                Toast.makeText(blendedActivity, R.string.error_in_the_connection, Toast.LENGTH_LONG).show();
                            });
                }
            });

            // Must run after setOnClickListener above, which marks the view clickable; clearing it
            // here means that while the join button is shown, tapping the cell no longer opens the
            // feed.
            if(addBtnFlag) {
                addButton.show();
                v.setClickable(false);
            }else{
                addButton.hide();
            }

            // The exit button needs both the adapter flag and a course marked as a group
            // (getEsGrupo() == 1).
            if(minusBtnFlag && d.getCurso().getEsGrupo()==1)
                exitButton.show();
            else
                exitButton.hide();
        }
        return v;
    }

    /**
     * Disposes the subscription at once when the activity is null or finishing, so callbacks that
     * show toasts or dismiss dialogs do not run; otherwise the request is left to complete.
     */
    private void cancelRequest(Disposable disposable){
        //Kill request if blended activity was finished.
        if (blendedActivity==null || blendedActivity.isFinishing()){
            disposable.dispose();
        }
    }

    /**
     * Puts a line break after every third word so long names wrap in the cell. For example, "a b c
     * d e" becomes "a b c" and "d e" on the next line. Only whitespace following three runs of
     * letters (accented ones included), digits or underscores is replaced.
     */
    private String parseMultiline(String s) {
        // replaceAll resumes after each match, so "a b c d e f g" becomes "a b c", "d e f" and "g"
        // on three lines.
        return s.replaceAll("((?:[\\p{L}\\p{N}_]+\\s){2}[\\p{L}\\p{N}_]+)(\\s)", "$1\n");
    }
}
