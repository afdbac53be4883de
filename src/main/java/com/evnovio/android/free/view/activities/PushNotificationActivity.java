/*
 * Routes a tapped notification by its extras, checked in a fixed order: "conversation_id", then
 * "post", then notification_type 4, then the weekly-report types, and anything else just finishes.
 * The report path asks BlendedApiRequestHandler for the children's data. When that callback runs,
 * showWeeklyReport reads the cached "hijosData", ranks the children with average(), and shows
 * HijoResumenDetailsFragment with compressed grades and absences. Permission results are passed
 * down the fragment tree to AutorizacionDetailsFragment, and back is first offered to the current
 * BlendedFragment.
 */
package com.evnovio.android.free.view.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.CompressionHelper;
import com.evnovio.android.free.view.fragments.AutorizacionDetailsFragment;
import com.evnovio.android.free.view.fragments.BlendedFragment;
import com.evnovio.android.free.view.fragments.CalendarioFragment;
import com.evnovio.android.free.view.fragments.HijoResumenDetailsFragment;
import com.evnovio.android.free.view.fragments.PostCommentsFragment;

import java.io.IOException;
import java.util.Iterator;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened from a tapped push notification: a post ("post" → PostCommentsFragment), an event
 * (notification_type 4, "event_date" → CalendarioFragment at that day), the weekly report of the
 * child with the best (10, 23) or worst (11, 24) average, or a chat ("conversation_id" →
 * ChatActivity).
 */
public class PushNotificationActivity extends BlendedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Checked before setContentView so no layout is inflated for a chat; this extra wins over
        // every other one.
        if (intent.hasExtra("conversation_id")) {
            Intent chat = new Intent(this, ChatActivity.class);
            chat.putExtra("conversation_id", intent.getIntExtra("conversation_id", 0));
            startActivity(chat);
            finish();
            return;
        }

        setContentView(R.layout.activity_push_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // -1 when the extra is absent, which matches no branch below.
        int type = intent.getIntExtra("notification_type", -1);
        // Tested before the type, so "post" decides the screen whatever the type says.
        if (intent.hasExtra("post")) {
            setToolBarTitle("Publicación");
            Bundle args = new Bundle();
            args.putString("post", intent.getStringExtra("post"));
            PostCommentsFragment fragment = new PostCommentsFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.push_frame, fragment, "PostCommentsFragment");
        } else if (type == 4) {
            setToolBarTitle("Calendario");
            CalendarioFragment fragment = new CalendarioFragment();
            String eventDate = intent.getStringExtra("event_date");
            // Without event_date the calendar gets no arguments.
            if (eventDate != null) {
                Bundle args = new Bundle();
                // Only the day is kept: a value of the form "dd-MM-yyyy HH:mm:ss" becomes
                // "dd-MM-yyyy", and its time is dropped.
                args.putString("date", DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").parseDateTime(eventDate)
                        .toString("dd-MM-yyyy"));
                fragment.setArguments(args);
            }
            replaceFragment(R.id.push_frame, fragment, "CalendarioFragment");
        } else if (type == 10 || type == 11 || type == 23 || type == 24) {
            setToolBarTitle("Resumen semanal");
            // Types 10 and 23 ask for the best average; 11 and 24 ask for the worst.
            final boolean best = type == 10 || type == 23;
            // Until the callback fires, only the toolbar title is set and the frame stays empty.
            mCompositeDisposable.add(new BlendedApiRequestHandler(this).getHijosData(() -> showWeeklyReport(best)));
        } else {
            // An unknown type closes the screen at once.
            finish();
        }
    }

    /**
     * Shows the report of the child whose numeric grades have the best (or worst) average, read
     * from the "hijosData" the request just cached. With no grades at all the first child is shown.
     */
    private void showWeeklyReport(boolean best) {
        // A missing "hijosData" yields "", which JSONObject rejects; the JSONException is logged,
        // chosen stays null, and the screen closes with a toast.
        SharedPreferences cache = getSharedPreferences(getString(R.string.cache_objects), MODE_PRIVATE);
        JSONObject chosen = null;
        double chosenAverage = 0;
        try {
            JSONObject hijos = new JSONObject(cache.getString("hijosData", "")).getJSONObject("hijos");
            // The order of JSON keys is not fixed, so the child shown when nobody has grades is
            // whichever key comes first here.
            Iterator<String> keys = hijos.keys();
            while (keys.hasNext()) {
                JSONObject hijo = hijos.getJSONObject(keys.next());
                Double average = average(hijo);
                // The first child is always taken, and NaN marks "no average yet" so any later
                // child with an average replaces it. For best with averages null, 7 and 9: the
                // first is chosen with NaN, 7 replaces it, and 9 replaces 7. Ties keep the earlier
                // child, and children without an average never replace a chosen one.
                if (chosen == null) {
                    chosen = hijo;
                    chosenAverage = average != null ? average : Double.NaN;
                } else if (average != null && (Double.isNaN(chosenAverage)
                        || (best ? average > chosenAverage : average < chosenAverage))) {
                    chosen = hijo;
                    chosenAverage = average;
                }
            }
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }

        if (chosen == null) {
            Toast.makeText(this, "No hay resumen semanal para mostrar", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
            // "hijo" holds a JSON string parsed into a User for the name; without it the title
            // stays "Resumen semanal".
            if (!chosen.isNull("hijo")) {
                setToolBarTitle("Resumen semanal de " + new User(new JSONObject(chosen.getString("hijo"))).getFullName());
            }
            // A missing "notas" array or "inasistencias" object is sent as an empty string,
            // compressed like the rest.
            String notas = !chosen.isNull("notas") ? chosen.getJSONArray("notas").toString() : "";
            String inasistencias = !chosen.isNull("inasistencias") ? chosen.getJSONObject("inasistencias").toString() : "";
            Bundle args = new Bundle();
            args.putByteArray("dataCalificaciones", CompressionHelper.compress(notas));
            args.putByteArray("dataInasistencias", CompressionHelper.compress(inasistencias));
            HijoResumenDetailsFragment fragment = new HijoResumenDetailsFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.push_frame, fragment, "HijoResumenDetailsFragment");
        } catch (JSONException | IOException e) {
            Log.e("BLD", e.getMessage(), e);
            finish();
        }
    }

    /**
     * The average of the child's grades that read as numbers ("7", "8.5", "8,5"), or null when
     * there are none.
     */
    private static Double average(JSONObject hijo) throws JSONException {
        if (hijo.isNull("notas")) {
            return null;
        }
        // The caller's loop catches a non-array "notas", because getJSONArray throws.
        JSONArray notas = hijo.getJSONArray("notas");
        double sum = 0;
        int count = 0;
        for (int i = 0; i < notas.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and those are skipped.
            JSONObject nota = notas.optJSONObject(i);
            if (nota != null && !nota.isNull("nota")) {
                try {
                    // A decimal comma is accepted: "7", "8,5" and "A" give (7 + 8.5) / 2 = 7.75,
                    // since "A" is skipped.
                    sum += Double.parseDouble(nota.getString("nota").trim().replace(',', '.'));
                    count++;
                } catch (NumberFormatException e) {
                    // A grade that is not a number does not count for the average.
                }
            }
        }
        // Null rather than 0 when nothing was a number, so such a child never wins for best or for
        // worst.
        return count > 0 ? sum / count : null;
    }

    /**
     * AutorizacionDetailsFragment (opened from a post) asks the activity for the storage permission
     * and resumes its download from its own onRequestPermissionsResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The activity's own handling runs first, then the result is forwarded.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        forwardPermissionsResult(getSupportFragmentManager(), requestCode, permissions, grantResults);
    }

    private static void forwardPermissionsResult(FragmentManager fm, int requestCode, String[] permissions, int[] grantResults) {
        // Recursion into each child manager reaches an AutorizacionDetailsFragment nested at any
        // depth; null entries and fragments that are not added are skipped.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment == null || !fragment.isAdded()) {
                continue;
            }
            if (fragment instanceof AutorizacionDetailsFragment) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            forwardPermissionsResult(fragment.getChildFragmentManager(), requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.push_frame);
        // If the fragment in push_frame consumes back, the screen stays; otherwise it closes.
        if (current instanceof BlendedFragment && ((BlendedFragment) current).onBackPressed()) {
            return;
        }
        finish();
    }
}
