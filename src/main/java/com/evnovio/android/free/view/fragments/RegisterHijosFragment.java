/*
 * First-login step where the user types one or more DNI values into text fields that can be added
 * one by one, then registers them. Each new field is appended to the container and recorded in
 * hijosList, and the add button is moved back to the end each time. Registering reads every field
 * in creation order, skips empty ones and rejects any value entered twice. The values are saved to
 * shared preferences as one string before FirstLogin moves to the next step.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.FirstLogin;
import com.github.clans.fab.FloatingActionButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RegisterHijosFragment extends BlendedPagedFragment {

    private Button btn_register_hijo;
    private FloatingActionButton btn_new_hijo;
    private LinearLayout layout_container;
    /**
     * Every EditText created, in creation order; registering reads all of them.
     */
    private List<EditText> hijosList;
    /**
     * Rebuilt on every register press, so values from an earlier attempt never carry over.
     */
    private List<String> dniHijos;

    public static RegisterHijosFragment newInstance() {
        Bundle args = new Bundle();
        RegisterHijosFragment fragment = new RegisterHijosFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_register_hijos,
                container, false);

        TextView tv = view.findViewById(R.id.register_hijos_tv);
        tv.setText(Html.fromHtml(getString(R.string.register_sons_instructions)));

        hijosList = new ArrayList<>();
        btn_new_hijo = view.findViewById(R.id.register_new_hijo_btn);
        // Normal color carries an alpha component; pressed color is fully opaque.
        btn_new_hijo.setColorNormal(Color.parseColor("#7000fc78"));
        btn_new_hijo.setColorPressed(Color.parseColor("#00ff84"));
        btn_new_hijo.setOnClickListener(v -> insertTvAboveButton(false));

        layout_container = view.findViewById(R.id.register_hijo_ll);

        // The first field is added without requesting focus.
        insertTvAboveButton(true);

        btn_register_hijo = view.findViewById(R.id.registrar_hijos_btn);
        btn_register_hijo.setOnClickListener(view1 -> {
            dniHijos = new ArrayList<>();
            for (EditText et : hijosList) {
                // Empty fields are skipped. For example, fields "123", "", "456" give [123, 456].
                if (et.getText() != null && !et.getText().toString().isEmpty()) {
                    // If it's repeated
                    if (dniHijos.contains(et.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.register_sons_more_than_once_error,
                                Toast.LENGTH_LONG).show();
                        // On a duplicate, the collected values are dropped and nothing is stored.
                        dniHijos.clear();
                        return;
                    }
                    dniHijos.add(et.getText().toString());
                }
            }

            if (dniHijos.size() > 0) {
                SharedPreferences sharedPref = getBActivity()
                        .getSharedPreferences(
                                getString(R.string.cache_objects),
                                Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPref.edit();

                // Stored with List.toString, so readers get the bracketed, comma-and-space form,
                // for example "[123, 456]".
                editor.putString("hijos_dnis", dniHijos.toString());
                editor.apply();

                // The flow advances only when at least one DNI was entered.
                nextStep();
            } else {
                Toast.makeText(getActivity(), R.string.register_sons_no_dni, Toast.LENGTH_LONG)
                        .show();
            }
        });

        return view;
    }


    @Override
    public void nextStep() {
        FirstLogin.MoveNext();
    }

    /**
     * The button is detached from the container and from any other parent before the new field is
     * added. It is then re-added, so it always stays below the last field.
     */
    private void insertTvAboveButton(Boolean isFirstTime) {
        layout_container.removeView(btn_new_hijo);
        if (btn_new_hijo.getParent() != null) {
            ((ViewGroup) btn_new_hijo.getParent()).removeView(btn_new_hijo);
        }
        layout_container.addView(createNewHijoTextView(isFirstTime));
        layout_container.addView(btn_new_hijo);
    }

    /**
     * Builds a single-line white field, adds it to hijosList and returns it for the caller to
     * place in the layout.
     */
    private TextView createNewHijoTextView(Boolean isFirstTime) {
        LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        EditText et = new EditText(getContext());
        et.getBackground().setColorFilter(getResources().getColor(R.color.mdtp_white),
                                                                    PorterDuff.Mode.SRC_ATOP);
        et.setLayoutParams(prms);
        et.setHintTextColor(Color.WHITE);
        et.setTextColor(Color.WHITE);
        et.setPadding(10, 25, 0, 10);
        et.setHint("Dni");
        et.setSingleLine(true);

        // Sets the cursor drawable by reflection on a private TextView field. Any failure is
        // caught, a toast is shown, and the field stays usable with its default cursor.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(et, R.drawable.cursor);
        } catch (Exception ignored) {
            Toast.makeText(getActivity(), "asd", Toast.LENGTH_LONG).show();
        }

        // Only fields added after the first take focus.
        if (! isFirstTime)
            et.requestFocus();
        // Enter adds another field, once per press (on key down). Returning false lets the key
        // event continue to its default handling.
        et.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                insertTvAboveButton(false);
            }
            return false;
        });

        hijosList.add(et);
        return et;
    }
}
