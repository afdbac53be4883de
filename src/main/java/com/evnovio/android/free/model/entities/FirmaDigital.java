/*
 * Uploads a signature image file for a user as the multipart part signImg. The outcome is handled
 * on the main thread: a long toast is shown, then the matching callback runs.
 */
package com.evnovio.android.free.model.entities;

import android.content.Context;
import android.widget.Toast;

import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.controller.service.rest.OnSuccessCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;

import okhttp3.MultipartBody;

public class FirmaDigital {

    public Disposable registerFirma(final Context context, int userId, final File imgFile, final OnSuccessCallback onSuccess, final  OnSuccessCallback onError) {
        MultipartBody.Part partImg = BlendedApiClient.prepareFilePart("signImg", imgFile);
        // The returned Disposable lets the caller cancel the request. Both callbacks must be
        // non-null, since each is invoked without a check.
        return BlendedApiClient.getClient().postFirmaAutorizacion(userId, partImg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(firmaDigitalResponseBody -> {
                            Toast.makeText(context, "Su firma ha sido registrada exitosamente!", Toast.LENGTH_LONG).show();
                            onSuccess.execute();
                        },
                        firmaDigitalThrowable -> {
                            Toast.makeText(context, "Hubo un error al querer registrar su firma", Toast.LENGTH_LONG).show();
                            onError.execute();
                        });
    }

}
