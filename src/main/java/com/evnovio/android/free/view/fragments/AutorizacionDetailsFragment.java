/*
 * Shows one authorization, passed as JSON in the "autorizacion" argument, with its title, limit
 * date and description. A download tap asks the server to create the document for the current user
 * and reads the file URL and title from the reply. Once storage permission is granted, it
 * downloads the file and writes it to the public Downloads folder on a background task. While the
 * authorization is current, the ok button toggles approval and updates both buttons. Both actions
 * share one progressDialog field, replaced on each tap, while pdfUri and pdfFileName carry the
 * reply over to the permission callback.
 */
package com.evnovio.android.free.view.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.model.entities.Autorizacion;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AutorizacionDetailsFragment extends BlendedFragment {
    
    /**
     * The latest dialog shown. Each tap creates a new one, and the callbacks dismiss whichever
     * dialog is stored when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this storage request.
     */
    private final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Set from the server reply before the download starts. downloadPdf and
     * writeResponseBodyToDisk read these fields, possibly after the permission prompt returns.
     */
    private Uri pdfUri;
    private String pdfFileName;

    private TextView okTV;
    private TextView descargarTv;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_autorizacion_details, container, false);
        final Bundle bundle = getArguments();

        // With no arguments, only the bare layout is returned and no button gets a listener.
        if (bundle == null) {
            return view;
        }
        
        final String strAutorizacion = bundle.getString("autorizacion");
        if (strAutorizacion != null) {
            final Autorizacion autorizacion = new Gson().fromJson(strAutorizacion, Autorizacion.class);

            ((TextView)view.findViewById(R.id.tv_title)).setText(autorizacion.getTitulo());
            ((TextView)view.findViewById(R.id.tv_limit_date)).setText(autorizacion.getDateLarge());
            ((TextView)view.findViewById(R.id.tv_description)).setText(autorizacion.getDescripcion());


            okTV = view.findViewById(R.id.ok_tv);
            descargarTv = view.findViewById(R.id.descargar_tv);

            descargarTv.setOnClickListener(v -> {
                // The current user's id must be numeric, or Integer.parseInt throws.
                final Disposable disposable = BlendedApiClient.getClient().postCreateAuth(Integer.parseInt(BlendedApplication.getCurrentUser().getId()),
                        autorizacion.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            try {
                                String reply = responseBody.string();
                                // The reply must hold the arrays "archivos" and "titulos", and
                                // only the first element of each is used. The title is
                                // URL-encoded; for example, "Permiso%20salida.pdf" decodes to
                                // "Permiso salida.pdf".
                                pdfUri = Uri.parse((String)new JSONObject(reply).getJSONArray("archivos").get(0));
                                pdfFileName = URLDecoder.decode((String)new JSONObject(reply).getJSONArray("titulos").get(0), "UTF-8");

                                // Only write permission is checked. If it is missing, both read
                                // and write are requested, and the download resumes in
                                // onRequestPermissionsResult.
                                final boolean hasPermission = (ContextCompat.checkSelfPermission(getBActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                                if (!hasPermission) {
                                    final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                    ActivityCompat.requestPermissions(getBActivity(), permissions, REQUEST_WRITE_STORAGE);
                                } else {
                                    downloadPdf();
                                }
                            } catch (IOException | JSONException e) {
                                Toast.makeText(getActivity(),
                                        "Se produjo un error al querer descargar la autorizacion.", Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }
                        }, throwable -> {
                            Toast.makeText(getActivity(),
                                    "Se produjo un error al querer descargar la autorizacion.", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        });

                // The dialog is created after subscribe returns. Results are delivered through the
                // main thread's scheduler, after this tap handler finishes, so the field is
                // already set when a callback dismisses it.
                progressDialog = new ProgressDialog(getBActivity());
                progressDialog.setTitle("Descargando");
                progressDialog.setMessage(getActivity() == null ? "" : getActivity().getString(R.string.loading_please_stand_by));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // Cancelling the dialog with back disposes the request, so its callbacks no longer
                // run.
                progressDialog.setOnCancelListener(dialog -> disposable.dispose());
                progressDialog.show();
            });

            // Only a current authorization can be approved or withdrawn; for any other, the ok
            // button is hidden.
            if (autorizacion.isVigente()) {
                okTV.setOnClickListener(v -> {
                    String progressDialogTitle;
                    // The callback runs after the toggle completes and reads the new state.
                    // Approved shows "Desautorizar" and enables download; not approved shows
                    // "Autorizar" and disables it.
                    final Disposable disposable = autorizacion.toggleAprobacion(getBActivity(), Integer.parseInt(BlendedApplication.getCurrentUser().getId()), () -> {
                        if (autorizacion.isAprobada()) {
                            okTV.setText("Desautorizar");
                            descargarTv.setEnabled(true);
                            descargarTv.setBackgroundResource(R.drawable.rounded_blue);
                        } else {
                            okTV.setText("Autorizar");
                            descargarTv.setEnabled(false);
                            descargarTv.setBackgroundResource(R.drawable.rounded_blue_disable);
                        }
                        progressDialog.dismiss();
                    }, null);

                    // The title is chosen from the state before the toggle, so an approved
                    // authorization here means this tap withdraws approval.
                    if (autorizacion.isAprobada()) {
                        progressDialogTitle = "Desautorizando";
                    } else {
                        progressDialogTitle = "Autorizando";
                    }

                    progressDialog = new ProgressDialog(getBActivity());
                    progressDialog.setTitle(progressDialogTitle);
                    progressDialog.setMessage(getActivity() == null ? "" : getActivity().getString(R.string.loading_please_stand_by));
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(dialog -> disposable.dispose());
                    progressDialog.show();
                });

                // Sets the initial look of an already approved authorization; otherwise the
                // layout's own label and download state stay.
                if (autorizacion.isAprobada()) {
                    okTV.setText("Desautorizar");
                    descargarTv.setEnabled(true);
                    descargarTv.setBackgroundResource(R.drawable.rounded_blue);
                }
            } else {
                okTV.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // grantResults[0] belongs to READ_EXTERNAL_STORAGE, the first permission requested, so
            // that grant alone decides whether the download runs.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPdf();
            } else {
                Toast.makeText(getActivity(), "Se necesita aceptar el permiso de almacenamiento para descargar archivos externos.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void downloadPdf() {
        // The request is added to mCompositeDisposable. The body is handed to an AsyncTask so the
        // disk write stays off the main thread, where this subscriber runs. Errors are only
        // logged.
        mCompositeDisposable
            .add(BlendedApiClient.getClient().downloadFileWithDynamicUrl(pdfUri.toString())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(responseBody -> new AutorizacionDetailsFragment.DownloadPDFAsyncTask(responseBody, this).execute()
                , throwable -> Log.e("BLD", throwable.getMessage(), throwable)));
    }

    private boolean writeResponseBodyToDisk(ResponseBody body) {
        try {
            // The target is the public Downloads directory, and the file name comes from the
            // server reply.
            final String externalFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            final File directory = new File(externalFileDir);
            final File pdfFile = new File(directory, pdfFileName);
            // Canonical paths resolve ".." and links, so a decoded title such as "../x.pdf", which
            // would place the file outside Downloads, makes the method return false without
            // writing.
            if (!pdfFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                return false;
            }

            boolean mkdirs = new File(externalFileDir + pdfFileName).mkdirs();

            if(!mkdirs){
                Log.d("file","file not created");
            }

            // Creates Downloads if it is missing, then an empty file that FileOutputStream
            // overwrites below.
            directory.mkdirs();
            pdfFile.createNewFile();

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                final byte[] fileReader = new byte[4096];

                // contentLength may be -1 when the size is unknown; it is used only in the
                // progress log.
                final long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(pdfFile);

                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while (true) {
                    final int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("Autorizacio", "Downloaded: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                // Both streams are closed in finally, on success and on failure. If close throws,
                // the outer catch turns the result into false.
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the response body off the main thread and reports the result on it. It holds the
     * fragment weakly, so a running task does not keep a closed screen in memory.
     */
    private static class DownloadPDFAsyncTask extends AsyncTask<Void, Void, Boolean> {
        final private WeakReference<AutorizacionDetailsFragment> fragment;
        final private ResponseBody responseBody;

        DownloadPDFAsyncTask(final ResponseBody responseBody, final AutorizacionDetailsFragment f) {
            fragment     = new WeakReference<>(f);
            this.responseBody = responseBody;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A fragment already collected writes nothing, and the download is reported failed.
            final AutorizacionDetailsFragment f = fragment.get();
            final boolean result = f != null && f.writeResponseBodyToDisk(responseBody);
            Log.d("Autorizacion", "file download was a success? " + result);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The message is picked by the write result: true gives the success text, false the
            // error text.
            final String message = result ? "Autorizacion descargada exitosamente" : "Error al querer descargar la autorizacion";

            final AutorizacionDetailsFragment f = fragment.get();
            // The dialog is dismissed only while the fragment is still reachable and a dialog
            // exists.
            if (f != null && null != f.progressDialog) {
                f.progressDialog.dismiss();
            }

            // The application context: the user may have left the screen, and its activity, by now.
            Toast.makeText(BlendedApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
