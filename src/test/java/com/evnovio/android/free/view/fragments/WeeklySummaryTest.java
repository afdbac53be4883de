package com.evnovio.android.free.view.fragments;

import android.support.design.widget.TabLayout;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.ResumenHijoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The children's weekly summary in the notifications tab (issue 15, job 5). */
@RunWith(RobolectricTestRunner.class)
public class WeeklySummaryTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void carlosSeesHisSonsWeekAndItsDetail() {
        app.logIn("25111444", "carlos123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(2).select();
        assertTrue(app.waitForText("La semana de tu hijo"));
        assertTrue(app.waitForText("Juan Gómez"));
        List<String> card = app.texts();
        assertTrue(card.toString(), card.containsAll(Arrays.asList("3", "Calificaciones", "1.50", "Inasistencias", "Ver detalle")));

        app.clickText("Ver detalle");
        assertTrue(app.follow() instanceof ResumenHijoActivity);
        assertTrue(app.waitForText("Resumen semanal"));
        List<String> detail = app.texts();
        assertTrue(detail.toString(), detail.containsAll(Arrays.asList("Totales", "1.50", "Justificadas", "1.00", "No justificadas", "0.50",
                "Inasistencias de la semana", "Matemática", "Trimestre 1: 8 (jueves 5 de marzo)", "Historia", "Trimestre 1: 6 (lunes 9 de marzo)")));
    }
}
