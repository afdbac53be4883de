/*
 * Composes and sends either a post or an event, chosen by the "fIndex" extra. onCreate installs
 * AvisoFragment for 0 and EventoFragment for any other value, and the publish button runs
 * publish(). publish() asks buildPost or buildEvento for a request; a null request means
 * validation stopped it and a toast already said why. While the request runs, the button is
 * disabled and a non-cancelable dialog is shown. Success closes the screen, and failure enables
 * the button again. Pictures returned by the album picker go into adjuntos in onActivityResult,
 * and buildPost sends them as file parts.
 */
package com.evnovio.android.free.view.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiClient;
import com.evnovio.android.free.view.fragments.AvisoFragment;
import com.evnovio.android.free.view.fragments.CalendarioFragment;
import com.evnovio.android.free.view.fragments.EventoFragment;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;
import com.yanzhenjie.album.Album;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Composes a post (AvisoFragment, fIndex 0) or an event (EventoFragment, fIndex 1 public event or
 * 2 personal event, which EventoFragment sets as its switch changes) and sends it.
 */
public class MakeAPostActivity extends BlendedActivity {

    /** Request code of AlbumUtil's picker, which AvisoFragment's photo button opens. */
    private static final int ALBUM_REQUEST = 1888;

    /**
     * Read from the intent in onCreate, but checked again on every publish, so its value at tap
     * time decides which request is built: 0 a post, 1 a public event with targets, any other
     * value a personal event.
     */
    public int fIndex;

    /**
     * Only the fragment matching the starting fIndex is created; the other field stays null.
     */
    private AvisoFragment aviso;
    private EventoFragment evento;
    /**
     * Title and description belong to the activity layout, not to EventoFragment, and only
     * buildEvento reads them; their container is made visible only in event mode.
     */
    private EditText etTitulo;
    private EditText etDescripcion;
    private TextView tvPublicar;
    /**
     * Grows with every picker result and is never cleared here; its order gives the part names
     * file0, file1, and so on.
     */
    private final List<File> adjuntos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_a_post);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        etTitulo = findViewById(R.id.make_a_post_et_titulo);
        etDescripcion = findViewById(R.id.make_a_post_et_descripcion);
        tvPublicar = findViewById(R.id.make_a_post_tv_publicar);
        tvPublicar.setOnClickListener(v -> publish());

        // With no extra the screen starts in post mode.
        fIndex = getIntent().getIntExtra("fIndex", 0);
        if (fIndex == 0) {
            setToolBarTitle("Nueva publicación");
            aviso = new AvisoFragment();
            replaceFragment(R.id.make_a_post_frame, aviso, "AvisoFragment");
        } else {
            setToolBarTitle("Nuevo evento");
            findViewById(R.id.make_a_post_ll_evento).setVisibility(View.VISIBLE);
            // EventoFragment starts only with arguments: a public event when the user may post
            // events, on the day given by the caller if any (else today).
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            // A value given by the caller wins; the permission check only fills it in when it is
            // absent.
            if (!args.containsKey("eventoPublico")) {
                args.putBoolean("eventoPublico", currentUserCanPostEventAnyInCurrentInstitution());
            }
            evento = new EventoFragment();
            evento.setArguments(args);
            replaceFragment(R.id.make_a_post_frame, evento, "EventoFragment");
        }
    }

    private void publish() {
        Single<ResponseBody> request;
        // Branches on fIndex as it is now, not as it was in onCreate.
        if (fIndex == 0) {
            request = buildPost();
        } else {
            request = buildEvento();
        }
        // A null request is returned when the fragment's view does not exist yet or input failed a
        // check; any needed message has already been shown.
        if (request == null) {
            return;
        }

        // Disabled so a second tap cannot send the same item twice; only the failure paths enable
        // it again, because success finishes the activity.
        tvPublicar.setEnabled(false);
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_please_stand_by));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Captured once so the messages match the request that was actually built.
        final boolean isPost = fIndex == 0;
        // observeOn moves the result to the main thread, because the callbacks touch views and
        // show toasts.
        mCompositeDisposable.add(request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                    progressDialog.dismiss();
                    try {
                        // A reply that parses as JSON with an "error" key counts as a failure even
                        // though the request itself succeeded. A body that cannot be read or
                        // parsed is only logged and falls through to the success path.
                        JSONObject result = new JSONObject(body.string());
                        if (result.has("error")) {
                            Log.e("BLD", result.getString("error"));
                            Toast.makeText(this, isPost ? "No se pudo publicar" : "No se pudo crear el evento", Toast.LENGTH_LONG).show();
                            tvPublicar.setEnabled(true);
                            return;
                        }
                    } catch (JSONException | IOException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                    // Success path: the lazy refresh of the list matching the item's kind is
                    // called, a short toast confirms, and the activity closes.
                    if (isPost) {
                        NewsFeedFragment.lazyRefreshNewsFeed();
                        Toast.makeText(this, "Publicación enviada", Toast.LENGTH_SHORT).show();
                    } else {
                        CalendarioFragment.lazyRefreshEventos();
                        Toast.makeText(this, "Evento creado", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }, error -> {
                    // Network or HTTP failure: the dialog closes and the button works again, so
                    // the user can retry with the same input.
                    Log.e("BLD", error.getMessage(), error);
                    progressDialog.dismiss();
                    tvPublicar.setEnabled(true);
                    Toast.makeText(this, getString(R.string.error_in_the_connection), Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * POST post: the text, the chosen divisions ("targets[i]") and user types ("extraTargets[i]"),
     * and the picked pictures ("file0", "file1", ...).
     */
    private Single<ResponseBody> buildPost() {
        // The text field lives in AvisoFragment's view, so nothing can be built before that view
        // exists.
        if (aviso.getView() == null) {
            return null;
        }
        EditText etText = aviso.getView().findViewById(R.id.make_a_post_et_text);
        String texto = etText.getText().toString().trim();
        // The text may be empty when a picture is attached; for example, one picture and no text
        // passes this check.
        if (texto.isEmpty() && adjuntos.isEmpty()) {
            Toast.makeText(this, "Escribí el texto de la publicación", Toast.LENGTH_SHORT).show();
            return null;
        }
        // At least one division is required whatever the text.
        if (aviso.getPost_targets().isEmpty()) {
            Toast.makeText(this, "Seleccioná al menos una división", Toast.LENGTH_SHORT).show();
            return null;
        }

        List<MultipartBody.Part> attachments = new ArrayList<>();
        // Part names follow adjuntos order: three pictures become file0, file1 and file2.
        for (int i = 0; i < adjuntos.size(); i++) {
            attachments.add(BlendedApiClient.prepareFilePart("file" + i, adjuntos.get(i)));
        }
        // The flag is 1 when at least one part exists, otherwise 0. It is stored on the fragment
        // and read back below.
        aviso.setPost_has_attach(attachments.isEmpty() ? 0 : 1);
        // "-1" is sent when no post_as value was chosen.
        String postAs = aviso.getPost_as() != null ? aviso.getPost_as() : "-1";

        // The argument order must match the parameters of postPublicacion.
        return BlendedApiClient.getClient().postPublicacion(
                BlendedApiClient.createPartFromString(aviso.getPost_user_id()),
                BlendedApiClient.createPartFromString(BlendedApplication.getCurrentInstitucion().getId()),
                BlendedApiClient.createPartFromString(texto),
                BlendedApiClient.createPartFromString(Integer.toString(aviso.getPost_respuesta())),
                BlendedApiClient.createPartFromString(postAs),
                indexedMap("targets", aviso.getPost_targets()),
                indexedMap("extraTargets", aviso.getTargetTiposIds()),
                BlendedApiClient.createPartFromString(Integer.toString(aviso.getPost_has_attach())),
                attachments);
    }

    /**
     * POST evento (fIndex 1, to the chosen divisions "escuelas_id[i]" and user types
     * "personas_id[i]") or POST eventopersonal (fIndex 2). Dates go as "dd-MM-yyyy HH:mm:ss".
     */
    private Single<ResponseBody> buildEvento() {
        // The date fields live in EventoFragment's view, so nothing can be built before it exists.
        if (evento.getView() == null) {
            return null;
        }
        String titulo = etTitulo.getText().toString().trim();
        String descripcion = etDescripcion.getText().toString().trim();
        // Only the title is required; the description may be empty.
        if (titulo.isEmpty()) {
            Toast.makeText(this, "Escribí el título del evento", Toast.LENGTH_SHORT).show();
            return null;
        }

        // The fields show minutes, and the request wants seconds: a field reading day-month-year
        // 14:30 goes out as the same day at 14:30:00.
        SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat sent = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        Date inicio;
        Date fin;
        try {
            // An empty or malformed field makes parse throw ParseException, which leads to the
            // toast below.
            inicio = shown.parse(((EditText) evento.getView().findViewById(R.id.evento_et_fechainicio)).getText().toString());
            fin = shown.parse(((EditText) evento.getView().findViewById(R.id.evento_et_fechafin)).getText().toString());
        } catch (ParseException e) {
            Toast.makeText(this, "Revisá las fechas del evento", Toast.LENGTH_SHORT).show();
            return null;
        }
        // An end equal to the start is allowed; only a strictly earlier end is rejected.
        if (fin.before(inicio)) {
            Toast.makeText(this, "El evento no puede terminar antes de empezar", Toast.LENGTH_SHORT).show();
            return null;
        }

        // The API takes the user id as an int.
        int userId = Integer.parseInt(evento.getPost_user_id());
        String postAs = evento.getPost_as() != null ? evento.getPost_as() : "-1";
        // Divisions are required only for a public event; the personal request sends no targets.
        if (fIndex == 1) {
            if (evento.getPost_targets().isEmpty()) {
                Toast.makeText(this, "Seleccioná al menos una división", Toast.LENGTH_SHORT).show();
                return null;
            }
            return BlendedApiClient.getClient().postEvento(userId, titulo, postAs, descripcion,
                    sent.format(inicio), sent.format(fin),
                    indexedMap("escuelas_id", evento.getPost_targets()),
                    indexedMap("personas_id", evento.getTargetTiposIds()));
        }
        return BlendedApiClient.getClient().postEventoPersonal(userId, titulo, postAs, descripcion,
                sent.format(inicio), sent.format(fin));
    }

    /**
     * Indexed keys send the ids as a form array, e.g. ids 7 and 9 under "targets" become
     * targets[0]=7 and targets[1]=9.
     */
    private static Map<String, Integer> indexedMap(String name, List<String> ids) {
        // A HashMap is enough because each key carries its own index. An empty list yields an
        // empty map, and every id must be a decimal integer string for parseInt.
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            map.put(name + "[" + i + "]", Integer.parseInt(ids.get(i)));
        }
        return map;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the album picker is used; a cancel leaves adjuntos as it was.
        if (requestCode == ALBUM_REQUEST && resultCode == RESULT_OK) {
            for (String path : Album.parseResult(data)) {
                adjuntos.add(new File(path));
            }
            // The toast counts every picture picked so far: picking 2 and then 1 shows "3 imágenes
            // adjuntas".
            Toast.makeText(this, adjuntos.size() == 1 ? "1 imagen adjunta" : adjuntos.size() + " imágenes adjuntas",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen at once and discards the typed text and any picked pictures.
        finish();
    }
}
