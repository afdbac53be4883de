/*
 * An authorization post. It extends Post with a deadline and a description read from JSON, and
 * adds display and approval logic. The deadline is kept as raw text and parsed on every use:
 * getDateSmall parses it with the pattern dd-MM-yyyy HH:mm:ss, while getDateLarge and isVigente go
 * through BlendedDateTime. The approval flag is local state only; it starts false and is changed
 * by setIsAprobada or toggleAprobacion. toggleAprobacion sends the approval to the server and
 * flips the flag after a readable reply that is not a missing-signature error.
 */
package com.evnovio.android.free.model.entities;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.OnSuccessCallback;
import com.evnovio.android.free.utils.BlendedDateTime;
import com.evnovio.android.free.utils.Utils;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.activities.FirmaDigitalActivity;
import com.facebook.common.internal.Objects;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class Autorizacion extends Post {

    /**
     * Raw deadline text as received from the server. It stays null when the key is absent, and the
     * date methods then parse null.
     */
    private String fechaLimite;
    private String descripcion;
    /**
     * Never read from JSON. Callers set it, or toggleAprobacion inverts it after a successful
     * server call.
     */
    private boolean isAprobada = false;

    /**
     * super runs first, so the Post fields are parsed before these two keys. If fechaLimite fails
     * to read, descripcion is left unset.
     */
    public Autorizacion(JSONObject jsonAutorizacion) {
        super(jsonAutorizacion);
        try{
            // Fecha limite de la autorizacion
            if (!jsonAutorizacion.isNull("fechaLimite")) setFechaLimite(jsonAutorizacion.getString("fechaLimite"));
            // Descripcion de la autorizacion
            if (!jsonAutorizacion.isNull("descripcion")) setDescripcion(jsonAutorizacion.getString("descripcion"));
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    private String getFechaLimite() {
        return fechaLimite;
    }
    private void setFechaLimite(String dateString) {
        this.fechaLimite = dateString;
    }

    public String getDescripcion() {
        return descripcion;
    }
    private void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Builds two lines of text: the capitalized short month name, a newline, then the day number.
     * The deadline must match dd-MM-yyyy HH:mm:ss exactly, or parseDateTime throws
     * IllegalArgumentException.
     */
    public CharSequence getDateSmall() {
        Locale locale = new Locale("es", "ES");

        DateTime dt = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").parseDateTime(getFechaLimite());
        String month = Utils.capitalize(dt.toString("MMM"));
        Spannable spannableMonth = new SpannableString(month);
        spannableMonth.setSpan(R.color.red, 0, month.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // getDayOfMonth returns an int, so the leading zero is dropped: day "05" is shown as "5".
        String day = Integer.toString(dt.getDayOfMonth());
        SpannableString spannableDay = new SpannableString(day);
        spannableDay.setSpan(R.color.black, 0, day.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.concat is used instead of string concatenation so that the spans set on the
        // parts are carried into the result.
        return TextUtils.concat(
                TextUtils.concat(spannableMonth, "\n"),
                spannableDay);
    }

    public String getDateLarge() {
        return BlendedDateTime.getFechaLegible(this.getFechaLimite());
    }

    public boolean isAprobada() {
        return this.isAprobada;
    }
    public void setIsAprobada(boolean val) {
        this.isAprobada = val;
    }

    /**
     * Approves this post as userId. On success, the approval state is flipped locally, not read
     * from the response. If the server reports "Sign not found", the user is sent to the signature
     * screen and the state is left unchanged. onSuccessCallback runs even when the response cannot
     * be read.
     */
    public Disposable toggleAprobacion(BlendedActivity activity, int userId, OnSuccessCallback onSuccessCallback, OnSuccessCallback onErrorCallback) {
        // Results are observed on the main thread, so the Toast and startActivity calls below run
        // on the UI thread. The caller owns the returned Disposable, and disposing it stops both
        // callbacks from running.
        return BlendedApiClient.getClient()
                .postAprobarAutorizacion(userId, this.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    try {
                        // Reads the whole response body as text. An IOException here skips both
                        // branches below, but onSuccessCallback still runs afterwards.
                        String response = s.string();

                        // Me fijo se contiene error en la respuesta
                        if (response.contains("error") && new JSONObject(response).optString("error").contains("Sign not found")) {
                            // Mando al usuario a firmar
                            Intent intent = new Intent(activity, FirmaDigitalActivity.class);
                            // The activity is started from the base context, which is not an
                            // Activity context, so Android requires FLAG_ACTIVITY_NEW_TASK for the
                            // launch.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.getBaseContext().startActivity(intent);
                        } else {
                            // Setteo el campo para reflejar cambios
                            setIsAprobada(!isAprobada());
                            // Creo el mensaje a mostrar
                            String toast = isAprobada() ? "Autorizacion firmada" : "Autorizacion desautorizada";
                            // Muestro el toast
                            Toast.makeText(BlendedApplication.getAppContext(), toast, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException | JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }

                    // Runs after either branch, including the redirect to the signature screen, so
                    // the caller is notified even when isAprobada did not change.
                    if (onSuccessCallback != null) {
                        onSuccessCallback.execute();
                    }
                }, (Throwable t) -> {
                    // Reached for any error signalled by the request observable. In that case
                    // isAprobada is left unchanged.
                    Toast.makeText(BlendedApplication.getAppContext(), "Hubo un error al querer aprobar la autorizacion", Toast.LENGTH_SHORT).show();
                    if (onErrorCallback != null) {
                        onErrorCallback.execute();
                    }
                });
    }

    /**
     * Compares only fechaLimite and descripcion. Post fields such as the id, and isAprobada, are
     * ignored, so two authorizations with the same deadline and description are equal even if
     * their ids differ.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null) return false;
        if (obj == this) return true;
        // Requires the exact same runtime class, so an instance of a subclass is never equal to a
        // plain Autorizacion.
        if (obj.getClass() != getClass()) return false;

        Autorizacion autorizacion = (Autorizacion) obj;
        return Objects.equal(fechaLimite, autorizacion.fechaLimite) &&
                Objects.equal(descripcion, autorizacion.descripcion);
    }

    /**
     * True only when the deadline is strictly later than the current moment. A deadline equal to
     * now gives false.
     */
    public boolean isVigente() {
        DateTime fecha = BlendedDateTime.parseDate(fechaLimite);

        return fecha.isAfter(new DateTime(new Date()));
    }
}
