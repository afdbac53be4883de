package com.evnovio.android.free.view.fragments;

import android.graphics.drawable.ColorDrawable;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A user of two institutions switches from the toolbar title. */
@RunWith(RobolectricTestRunner.class)
public class SwitchInstitutionTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void theOtherInstitutionReloadsTheHomeScreen() {
        MainActivity before = (MainActivity) app.logIn("25111444", "carlos123");
        assertTrue(app.waitForText("Mañana traer el libro de Matemática."));
        app.clickText("Colegio Norte");
        app.clickText("Escuela del Sur");

        assertTrue(app.waitFor(() -> app.follow() != before, 20000));
        assertTrue(app.current instanceof MainActivity);
        assertEquals("Escuela del Sur", ((MainActivity) app.current).getSupportActionBar().getTitle().toString());
        assertEquals(0xFF43A047, ((ColorDrawable) app.current.findViewById(R.id.appbar).getBackground()).getColor());
        assertTrue(app.waitForText("Reunión de padres de 5to grado"));
        assertFalse(app.texts().stream().anyMatch(t -> t.contains("Mañana traer el libro de Matemática.")));
    }
}
