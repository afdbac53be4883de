package com.evnovio.android.free.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.FirmaDigital;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opened when approving an authorization answers "Sign not found": the user draws a signature,
 * which is uploaded as a PNG (part "signImg" of POST firmaautorizacion). The user then approves
 * the authorization again.
 */
public class FirmaDigitalActivity extends BlendedActivity {

    private FirmaView firmaView;
    private Button btnGuardar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma_digital);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolBarTitle("Firma digital");

        firmaView = findViewById(R.id.firma_view);
        Button btnBorrar = findViewById(R.id.firma_btn_borrar);
        btnGuardar = findViewById(R.id.firma_btn_guardar);

        btnBorrar.setOnClickListener(v -> firmaView.clear());
        btnGuardar.setOnClickListener(v -> guardarFirma());
    }

    private void guardarFirma() {
        if (firmaView.isEmpty()) {
            Toast.makeText(this, "Dibujá tu firma antes de guardarla", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(getCacheDir(), "firma.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            firmaView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e("BLD", e.getMessage(), e);
            Toast.makeText(this, "No se pudo guardar la firma", Toast.LENGTH_LONG).show();
            return;
        }

        btnGuardar.setEnabled(false);
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_please_stand_by));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // registerFirma shows the success or error toast itself.
        mCompositeDisposable.add(new FirmaDigital().registerFirma(this,
                Integer.parseInt(BlendedApplication.getCurrentUser().getId()), file,
                () -> {
                    progressDialog.dismiss();
                    finish();
                },
                () -> {
                    progressDialog.dismiss();
                    btnGuardar.setEnabled(true);
                }));
    }

    /**
     * Drawing pad: each touch stroke is recorded as a path and, when the finger lifts, drawn onto a
     * white bitmap that is what gets uploaded.
     */
    public static class FirmaView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private Bitmap bitmap;
        private Canvas bitmapCanvas;
        private boolean empty = true;

        public FirmaView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    getResources().getDisplayMetrics()));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0) {
                return;
            }
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawColor(Color.WHITE);
            if (old != null) {
                bitmapCanvas.drawBitmap(old, 0, 0, null);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(x, y);
                    empty = false;
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    if (bitmapCanvas != null) {
                        bitmapCanvas.drawPath(path, paint);
                    }
                    path.reset();
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        public void clear() {
            path.reset();
            if (bitmapCanvas != null) {
                bitmapCanvas.drawColor(Color.WHITE);
            }
            empty = true;
            invalidate();
        }

        public boolean isEmpty() {
            return empty;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
