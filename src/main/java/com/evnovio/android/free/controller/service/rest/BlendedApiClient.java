/*
 * Builds, once per process, the Retrofit service that the app's REST calls use, plus helpers for
 * multipart uploads, resource URLs and a maintenance dialog. getClient assembles an OkHttp client
 * with digest authentication, a shared auth cache and a header-rewriting interceptor, then binds
 * it to BlendedApiInterface. The first call also fills the static upload and CDN base URLs that
 * getUrl and getCdnUrl concatenate, so those helpers expect getClient to have run. Marker headers
 * named "@" on interface methods are read and stripped by the interceptor.
 */
package com.evnovio.android.free.controller.service.rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.evnovio.android.free.R;
import com.evnovio.android.free.view.activities.SplashScreenActivity;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class BlendedApiClient {
    private static BlendedApiInterface blendedApiInterface;
    private static String BASE_UPLOADS_URL;
    private static String BASE_CDN_URL;
    private static AlertDialog outOfServiceAlert;
    /**
     * Receives byte counts from bodies wrapped for UiProgress requests and only writes them to
     * standard output. Multiplying by 100 before dividing avoids integer truncation: 512 of 2048
     * bytes gives 51200 / 2048 = 25%.
     */
    private static final Progress.ProgressListener progressListener = (bytesRead, contentLength, done) -> {
        System.out.println(bytesRead);
        System.out.println(contentLength);
        System.out.println(done);
        // An empty body or one of unknown length (-1) has no percentage.
        if (contentLength > 0)
            System.out.format("%d%% done\n", (100 * bytesRead) / contentLength);
    };

    public static BlendedApiInterface getClient() {

        if (blendedApiInterface == null) {
            // the server root may be set with the system property blended.server (e.g. a local stand-in)
            String server = System.getProperty("blended.server");
            // Suffixes are appended directly, so the property value must end with a slash: server
            // "S/" gives the API base "S/api/v4/", and Retrofit rejects a base URL without a
            // trailing slash.
            BASE_UPLOADS_URL = server == null ? "https://storage.example/uploads/prod/" : server + "uploads/prod/";
            BASE_CDN_URL = server == null ? "https://app.example/resources/" : server + "resources/";
            String baseUrl = (server == null ? "https://app.example/" : server) + "api/v4/";

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            //manejo de http digest
            final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
            // The same map goes to the decorator and to the cache interceptor, so credentials from
            // an answered digest challenge can be reused on later requests.
            Credentials credentials = new Credentials("YOUR_DIGEST_USER", "YOUR_DIGEST_PASSWORD");
            DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
            final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                    .with("digest", digestAuthenticator)
                    .build();
            OkHttpClient client = httpClient
                    .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                    .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                    .addInterceptor(interceptor)
                    .addInterceptor(chain -> {
                        // Application interceptors run in the order added, so this one sees the
                        // request after the cache interceptor may have added an Authorization
                        // header.
                        Request original = chain.request();
                        // Collects every value of the "@" marker header, for example both NoAuth
                        // and UiProgress on the download method.
                        List<String> headers = original.headers().values("@");


                        //headers dinamicos
                        Request.Builder requestBuilder = original.newBuilder();

                        //limpiar antes de hacer la llamada
                        requestBuilder.removeHeader("@");

                        // Yields e.g. "Blended Free 1.88.149;<manufacturer> <model>;Android
                        // <release>"; header() replaces any User-Agent already set.
                        String userAgent = "Blended Free 1.88.149;" + Build.MANUFACTURER + " " + Build.MODEL + ";Android " + Build.VERSION.RELEASE;
                        requestBuilder.header("User-Agent", userAgent);

                        if (headers.contains("NoAuth")) {
                            requestBuilder.removeHeader("Authorization");
                        }
                        Response originalResponse = chain.proceed(requestBuilder.build());
                        // Only UiProgress responses get a wrapped body that reports read progress
                        // to progressListener as the caller consumes it; all others pass through
                        // unchanged.
                        if (headers.contains("UiProgress")) {
                            return originalResponse.newBuilder()
                                    .body(new Progress.ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();
                        }
                        return originalResponse;
                    })
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                    .build();
            blendedApiInterface = retrofit.create(BlendedApiInterface.class);
        }
        return blendedApiInterface;
    }

    @NonNull
    public static RequestBody createPartFromString(String descriptionString) {
        // Marks a plain string as a multipart/form-data part, so text reaches the server without
        // the JSON quotes Gson would add to a String @Part.
        return RequestBody.create(MultipartBody.FORM, descriptionString);
    }

    @NonNull
    private static String getMimeType(@NonNull File file) {
        String type = null;
        String url = file.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null) {
            type = "*/*";
        }
        return type;
    }

    @NonNull
    public static MultipartBody.Part prepareFilePart(String partName, File file) {
        RequestBody requestFile = RequestBody.create(
                MediaType.parse(getMimeType(file)),
                file
        );
        // The server sees partName as the field name and the file's own name, without its
        // directory, as the filename; the file is read when the request is written.
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /**
     * Plain concatenation onto the base set by getClient: "a/b.png" is appended as is, so the path
     * should not start with a slash.
     */
    public static String getUrl(String urlPath) {
        return BASE_UPLOADS_URL + urlPath;
    }

    public static String getCdnUrl(String urlPath) {
        return BASE_CDN_URL + urlPath;
    }

    public static void outOfServiceAction(final Activity activity) {
        // The static field allows only one maintenance dialog at a time; calls while it is
        // showing, or with a null activity, do nothing.
        if (outOfServiceAlert == null && activity != null) {

            AlertDialog.Builder builder1 = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            builder1.setTitle(R.string.blended);
            builder1.setMessage(R.string.blended_is_under_maintenance_right_now_come_back_later);
            builder1.setNeutralButton(R.string.ok,
                    (dialog, which) -> {
                        dialog.dismiss();
                        outOfServiceAlert = null;
                        Intent intent = new Intent(activity, SplashScreenActivity.class);
                        // CLEAR_TOP with the EXIT extra returns the user to the splash activity
                        // for it to act on; the current activity is then finished.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        activity.startActivity(intent);
                        activity.finish();
                    });

            // Not cancelable, so the OK button is the only way out and thus the only place that
            // resets outOfServiceAlert for a later outage.
            builder1.setCancelable(false);

            outOfServiceAlert = builder1.create();
            outOfServiceAlert.show();
        }
    }
}
