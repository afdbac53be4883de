package com.evnovio.android.free.view.fragments;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.android.free.AppDriver;
import com.evnovio.android.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Job15ExploreTest {
    private final AppDriver app = new AppDriver();

    standin.StandInServer server;
    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    void click(String text) {
        assertTrue("no " + text + " in " + app.texts(), app.waitFor(() -> findText(app.current.getWindow().getDecorView(), text) != null, 10000));
        View v = findText(app.current.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        app.follow();
    }

    void clickRow(String text) {
        ListView lv = null;
        // topmost list: last found
        java.util.List<ListView> lists = new java.util.ArrayList<>();
        collect(app.current.getWindow().getDecorView(), lists);
        for (ListView l : lists) for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            if (o instanceof com.evnovio.android.free.view.widgets.MenuItem && text.equals(((com.evnovio.android.free.view.widgets.MenuItem) o).getTitle())) {
                l.performItemClick(null, i, i);
                app.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void collect(View v, java.util.List<ListView> out) {
        if (v instanceof ListView) out.add(0, (ListView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void carlosPaths() throws Exception {
        app.logIn("25111444", "carlos123");
        TabLayout tabs = app.current.findViewById(R.id.tabs);
        app.waitForText("Mañana traer");
        android.support.v7.widget.RecyclerView rv = find(app.current.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
        for (int k = 0; k < 8 && findText(app.current.getWindow().getDecorView(), "Ana Pérez") == null; k++) { rv.scrollBy(0, 600); app.idle(); }
        System.out.println("FEED " + app.texts().toString().replace("\n", " "));
        android.app.Activity main = app.current;
        click("Ana Pérez");
        app.waitFor(() -> false, 2000);
        System.out.println("ANA " + app.current + " " + app.texts() + " toast " + ShadowToast.getTextOfLatestToast());
        app.current.onBackPressed();
        System.out.println("FINISHED " + app.current.isFinishing());
        app.current = main;
        tabs = app.current.findViewById(R.id.tabs);
        tabs.getTabAt(3).select();
        app.idle();
        click("Carlos Gómez");
        app.waitForText("DNI");
        clickRow("Juan Gómez");
        app.waitFor(() -> false, 2000);
        System.out.println("JUAN " + app.texts() + " toast " + ShadowToast.getTextOfLatestToast());
        clickRow("Carlos Gómez");
        app.waitFor(() -> false, 2000);
        System.out.println("PADRE " + app.texts() + " toast " + ShadowToast.getTextOfLatestToast());
        app.current.onBackPressed();
        app.current.onBackPressed();
        app.current.onBackPressed();
        System.out.println("FINISHED " + app.current.isFinishing());
        app.current = main;
        System.out.println("BACK " + app.current + " " + app.texts());
        click("Escuela del Sur");
        app.waitFor(() -> false, 2000);
        System.out.println("INST " + app.current + " " + app.texts() + " toast " + ShadowToast.getTextOfLatestToast());
        app.current.onBackPressed();
        app.current = main;
        click("Colegio Norte");
        app.waitFor(() -> false, 2000);
        System.out.println("INST1 " + app.current + " " + app.texts() + " toast " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anaSearch() throws Exception {
        app.logIn("30111222", "ana123");
        shadowOf(app.current).clickMenuItem(R.id.action_search);
        app.idle();
        SearchView sv = find(app.current.getWindow().getDecorView(), SearchView.class);
        sv.setQuery("Carlos", true);
        app.waitForText("Personas");
        System.out.println("SEARCH " + app.texts().toString().replace("\n", " "));
        click("Carlos Gómez");
        app.waitFor(() -> false, 2000);
        System.out.println("CARLOS " + app.current + " " + app.texts());
        clickRow("Sol Gómez");
        app.waitFor(() -> false, 2000);
        System.out.println("SOL " + app.current + " " + app.texts() + " toast " + ShadowToast.getTextOfLatestToast());
    }

    static android.widget.EditText field(View v, String hint) {
        if (v instanceof android.support.design.widget.TextInputLayout && hint.equals(String.valueOf(((android.support.design.widget.TextInputLayout) v).getHint())))
            return ((android.support.design.widget.TextInputLayout) v).getEditText();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText t = field(((ViewGroup) v).getChildAt(i), hint);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void edit() throws Exception {
        app.logIn("25111444", "carlos123");
        android.app.Activity main = app.current;
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        click("Carlos Gómez");
        app.waitForText("DNI");
        app.current.findViewById(R.id.edit_profile_ib).performClick();
        app.waitFor(() -> field(app.current.getWindow().getDecorView(), "Nombre") != null, 10000);
        System.out.println("EDIT " + app.texts());
        View d = app.current.getWindow().getDecorView();
        field(d, "Nombre").setText("Carlos Alberto");
        field(d, "Telefono").setText("011-5555-9999");
        field(d, "Email").setText("carlos@nuevo.com.ar");
        // picture
        app.current.findViewById(R.id.edit_photo_profile_ri).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(app.current).getNextStartedActivityForResult();
        System.out.println("PICK " + pick.intent + " " + pick.requestCode);
        java.io.File img = new java.io.File(app.current.getCacheDir(), "foto.png");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFFFF0000);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(img)) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        paths.add(img.getAbsolutePath());
        shadowOf(app.current).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().putStringArrayListExtra("outputList", paths));
        app.idle();
        app.current.findViewById(R.id.save_btn).performClick();
        app.waitFor(() -> false, 3000);
        System.out.println("SAVED " + app.current.isFinishing() + " " + app.texts() + " toast " + ShadowToast.getTextOfLatestToast() + " all " + ShadowToast.shownToastCount());
        System.out.println("DB " + server.find("users", 3));
        app.back(main);
        System.out.println("MENU " + app.texts());
        click("Carlos Alberto Gómez");
        app.waitForText("DNI");
        app.idle();
        System.out.println("PROFILE " + app.texts());
        com.evnovio.android.free.model.entities.User u = com.evnovio.android.free.controller.service.push.BlendedApplication.getCurrentUser();
        System.out.println("PIC " + u.getProfilePicture().getFileUrl());
    }

    @Test
    public void hijos() throws Exception {
        app.logIn("25111444", "carlos123");
        android.app.Activity main = app.current;
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        click("Carlos Gómez");
        app.waitForText("DNI");
        android.app.Activity profile = app.current;
        clickRow("Agregar hijos");
        app.idle();
        System.out.println("REG " + app.texts());
        android.widget.EditText dni = find(app.current.findViewById(R.id.register_hijo_ll), android.widget.EditText.class);
        dni.setText("47111888");
        app.current.findViewById(R.id.registrar_hijos_btn).performClick();
        app.waitForText("Tomás");
        System.out.println("DISPLAY " + app.texts());
        app.current.findViewById(R.id.display_hijos_confirmar_btn).performClick();
        app.waitFor(() -> false, 2000);
        System.out.println("CONF " + profile.isFinishing() + " " + app.current + " " + ShadowToast.getTextOfLatestToast());
        app.follow();
        app.waitForText("DNI");
        app.idle();
        System.out.println("NEW " + app.current + " " + app.texts());
        System.out.println("DB " + server.find("users", 3).get("hijos"));
    }

    @Test
    public void password() throws Exception {
        app.logIn("30111222", "ana123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        click("Configuración");
        app.idle();
        System.out.println("SETTINGS " + app.texts());
        app.current.findViewById(R.id.settings_change_password).performClick();
        app.idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.actual_pass_et)).setText("ana123");
        ((TextView) dialog.findViewById(R.id.new_pass_et)).setText("nueva456");
        ((TextView) dialog.findViewById(R.id.confirm_new_pass_et)).setText("nueva456");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> !dialog.isShowing(), 5000);
        System.out.println("CHANGED " + dialog.isShowing() + " " + ShadowToast.getTextOfLatestToast() + " " + server.find("users", 1).get("password"));
        app.current.onBackPressed();
        app.idle();
        click("Cerrar sesión");
        android.app.Dialog d2 = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d2.findViewById(R.id.dialog_btn_right).performClick();
        app.follow();
        System.out.println("OUT " + app.current + " " + app.texts());
        app.launch();
        app.waitForText("Argentina");
        ((android.widget.EditText) app.current.findViewById(R.id.login_et_username)).setText("30111222");
        ((android.widget.EditText) app.current.findViewById(R.id.login_et_password)).setText("ana123");
        app.current.findViewById(R.id.login_btn_login).performClick();
        app.waitFor(() -> false, 3000);
        app.follow();
        System.out.println("OLD " + app.current + " " + ShadowToast.getTextOfLatestToast());
        app.logIn("30111222", "nueva456");
        System.out.println("NEW " + app.current);
    }

    @Test
    public void semana() throws Exception {
        app.logIn("25111444", "carlos123");
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(2).select();
        app.waitForText("Ver detalle");
        app.waitForText("Juan");
        System.out.println("CARD " + app.texts().toString().replace("\n", " "));
        android.support.v4.view.ViewPager pager = app.current.findViewById(R.id.reporte_hijo_pager);
        System.out.println("PAGES " + pager.getAdapter().getCount() + " cur " + pager.getCurrentItem());
        click("Ver detalle");
        app.waitFor(() -> false, 1500);
        System.out.println("DETAIL " + app.current + " " + app.texts().toString().replace("\n", " "));
    }

    @Test
    public void autorizaciones() throws Exception {
        app.logIn("25111444", "carlos123");
        android.app.Activity main = app.current;
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(3).select();
        app.idle();
        click("Autorizaciones");
        app.waitForText("Campamento");
        System.out.println("LIST " + app.texts().toString().replace("\n", " "));
        click("Campamento de tres días en Sierra de la Ventana, con salida el 20 de septiembre.");
        app.idle();
        System.out.println("DETAIL " + app.texts().toString().replace("\n", " "));
        click("Autorizar");
        app.waitFor(() -> false, 2000);
        android.app.Dialog dd = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DLG " + dd + " " + (dd != null && dd.isShowing()) + " all " + shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() + " main " + shadowOf(main).getNextStartedActivity());
        System.out.println("SIGN? " + ShadowToast.getTextOfLatestToast() + " " + app.current + " next " + shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        app.follow();
        System.out.println("FIRMA " + app.current + " " + app.texts());
        View pad = app.current.findViewById(R.id.firma_view);
        System.out.println("PAD " + pad.getWidth() + "x" + pad.getHeight());
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 120, 40, 0));
        app.current.findViewById(R.id.firma_btn_guardar).performClick();
        app.waitFor(() -> app.current.isFinishing(), 5000);
        System.out.println("SIGNED " + app.current.isFinishing() + " " + ShadowToast.getTextOfLatestToast() + " " + server.db.get("firmas"));
        app.back(main);
        System.out.println("BACK " + app.texts().toString().replace("\n", " "));
        click("Autorizar");
        app.waitFor(() -> false, 2000);
        System.out.println("APPROVED " + ShadowToast.getTextOfLatestToast() + " " + app.texts().toString().replace("\n", " ") + " " + server.find("autorizaciones", 501));
        click("Descargar");
        app.waitFor(() -> false, 1000);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest pr = shadowOf(main).getLastRequestedPermission();
        System.out.println("PERM " + (pr == null ? null : java.util.Arrays.toString(pr.requestedPermissions) + pr.requestCode));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(pr.requestedPermissions);
        main.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, new int[]{0, 0});
        app.waitFor(() -> false, 3000);
        System.out.println("DOWNLOAD " + ShadowToast.getTextOfLatestToast() + " " + java.util.Arrays.toString(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).list()));
        app.current.onBackPressed();
        app.idle();
        System.out.println("LIST2 " + app.texts().toString().replace("\n", " "));
        app.current.onBackPressed();
        app.idle();
        click("Autorizaciones");
        app.waitForText("Campamento");
        System.out.println("LIST3 " + app.texts().toString().replace("\n", " "));
        click("Campamento de tres días en Sierra de la Ventana, con salida el 20 de septiembre.");
        app.idle();
        System.out.println("DETAIL3 " + app.texts().toString().replace("\n", " "));
        click("Desautorizar");
        app.waitFor(() -> false, 1500);
        System.out.println("WITHDRAWN " + ShadowToast.getTextOfLatestToast() + " " + server.find("autorizaciones", 501).get("aprobaciones"));
        click("Autorizar");
        app.waitFor(() -> false, 1500);
        app.current.onBackPressed(); app.idle();
        app.current.onBackPressed(); app.idle();
        ((TabLayout) app.current.findViewById(R.id.tabs)).getTabAt(0).select();
        app.waitFor(() -> false, 3000);
        android.support.v7.widget.RecyclerView rv = find(app.current.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
        for (int k = 0; k < 8 && findText(app.current.getWindow().getDecorView(), "Campamento de primavera") == null; k++) { rv.scrollBy(0, 600); app.idle(); }
        System.out.println("FEED " + app.texts().toString().replace("\n", " "));
    }
}
