/*
 * Builds Notificacion objects from JSON like the server's and checks that their action and prefix
 * texts are made from the app's string resources. The expected strings are built with
 * context.getString rather than written literally, so the test holds for any language the
 * resources resolve to.
 */
package com.evnovio.android.free.model.entities;

import android.content.Context;

import com.evnovio.android.free.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The texts of the notifications list come from the app's string resources. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionTest {

    @Test
    public void textsComeFromTheStringResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Type 1, unread, about post 5 in division "A" of the course "3er Año", which is not a
        // group (esGrupo 0).
        JSONObject like = new JSONObject("{\"id\":\"1\",\"tipoNotificacion\":\"1\",\"leido\":\"0\","
                + "\"post\":{\"id\":5,\"createdAt\":\"01-03-2026 10:00:00\",\"division\":{\"id\":21,\"nombre\":\"A\","
                + "\"curso\":{\"id\":7,\"nombre\":\"3er Año\",\"esGrupo\":0}}}}");
        Notificacion notificacion = new Notificacion(context, like);
        // The expected text puts the course name first and the division name in single quotes,
        // e.g. "<liked text> en 3er Año 'A'".
        assertEquals(context.getString(R.string.has_liked_a_post) + " en 3er Año 'A'", notificacion.getNotificacionAction());
        assertEquals(context.getString(R.string.A) + " ", notificacion.getNotificacionPrefix());

        // a deleted event that is no longer there: the plain text
        Notificacion borrado = new Notificacion(context, new JSONObject("{\"id\":\"2\",\"tipoNotificacion\":\"26\"}"));
        // Type 26 with no post object at all, so only the resource text is expected, with nothing
        // appended.
        assertEquals(context.getString(R.string.erased_an_event), borrado.getNotificacionAction());
    }
}
