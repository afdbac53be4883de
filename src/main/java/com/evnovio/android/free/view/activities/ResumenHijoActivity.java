package com.evnovio.android.free.view.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.fragments.HijoResumenDetailsFragment;

/**
 * Hosts a HijoResumenDetailsFragment that receives this activity's intent extras
 * ("dataCalificaciones", "dataInasistencias") unchanged as its arguments.
 */
public class ResumenHijoActivity extends BlendedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resumen_hijo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolBarTitle("Resumen semanal");
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        HijoResumenDetailsFragment fragment = new HijoResumenDetailsFragment();
        // With no extras the fragment gets no arguments.
        fragment.setArguments(getIntent().getExtras());
        replaceFragment(R.id.resumen_hijo_frame, fragment, "HijoResumenDetailsFragment");
    }

    @Override
    public void onBackPressed() {
        // The fragment is the only back stack entry; popping it would leave an empty screen.
        finish();
        // Called after finish() so this transition plays as the screen closes.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
