/*
 * Builds the menu tab: a banner showing the current user's name, role and profile picture, a list
 * of the user's institutions, and two lists of navigation rows that swap other fragments into the
 * menu frame. onCreateView inflates the layout into root and fills every section from it, so the
 * fill methods rely on root being set first. onResume refreshes only the banner. fillMenu empties
 * its two lists before refilling them, so calling it again does not duplicate rows. Every row is
 * built by insertItem from a label, an optional image URI and a click listener.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.model.entities.Institucion;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.utils.FrescoImageController;
import com.evnovio.android.free.utils.InstitucionAdminManager;
import com.evnovio.android.free.view.activities.ProfileActivity;
import com.facebook.drawee.view.SimpleDraweeView;

public class MenuFragment extends BlendedTabFragment {

    /**
     * Inflated layout, assigned in onCreateView; fillMenu is public and checks it for null because
     * it may be called before the view exists.
     */
    private View root;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onPrepareOptionsMenu is called for this fragment, which is where the
        // search action gets hidden.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        root = inflater.inflate(R.layout.menu_fragment, container, false);
        fillBanner();
        fillInstituciones();
        fillMenu();
        this.setCurrentActionTab(BadgeManager.TAB_MENU);
        RelativeLayout logout = root.findViewById(R.id.settings_rl_logout);
        logout.setOnClickListener(v -> getBActivity().logoutDialog());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the banner on resume makes changes to the current user that happened while
        // this fragment was paused show up; the click listener is simply replaced each time.
        fillBanner();
    }

    /**
     * Adds one row per institution without clearing the layout first, so it is only safe to call
     * once per inflated view.
     */
    private void fillInstituciones() {
        LinearLayout layout = root.findViewById(R.id.instituciones_ll);
        for (Institucion institucion : getBActivity().getUserInstituciones()) {
            // Institutions are skipped while the fragment has no context, because the admin lookup
            // needs one.
            if (getContext() != null) {
                User admin = InstitucionAdminManager.getInstitucionAdmin(getContext(), institucion.getId());
                String url = null;
                if (admin != null && admin.getProfilePicture() != null)
                    url = admin.getProfilePicture().getFileUrl();
                // A null url, meaning no admin or no admin picture, leaves the row's image unset.
                insertItem(layout, url, institucion.getNombre(), gotoProfileListener(institucion.getId(), 0));
            }
        }
    }

    private void fillBanner() {
        RelativeLayout rl_user_name = root.findViewById(R.id.menu_rl_user_name);
        TextView tv_user_name = root.findViewById(R.id.menu_tv_user_name);
        SimpleDraweeView iv_profile = root.findViewById(R.id.menu_iv_profile);
        TextView tv_user_role = root.findViewById(R.id.menu_tv_user_role);
        SimpleDraweeView iv_banner = root.findViewById(R.id.menu_iv_banner);
        // The current user is dereferenced without a check, so it must be non-null whenever the
        // banner is filled.
        User user = BlendedApplication.getCurrentUser();
        tv_user_name.setText(user.getFullName());
        // Without a profile picture both image views keep whatever they last showed.
        if (user.getProfilePicture() != null) {
            FrescoImageController.displayProfilePicture(user.getProfilePicture().getFileUrl(), iv_banner);
            FrescoImageController.displayProfilePicture(user.getProfilePicture().getFileUrl(), iv_profile);
        }
        tv_user_role.setText(getBActivity().getCurrentUserRole());
        // The listener reads the current user again at click time rather than capturing user, so
        // the id passed is the one current when tapped.
        rl_user_name.setOnClickListener(v -> {
            Intent i = new Intent(getBActivity(), ProfileActivity.class);
            i.putExtra("type",4);
            i.putExtra("userId",BlendedApplication.getCurrentUser().getId());
            getBActivity().startActivity(i);
            // Called right after startActivity so the slide animations apply to this transition.
            getBActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        });
    }

    public void fillMenu() {
        if (root != null) {
            LinearLayout ll = root.findViewById(R.id.menu_fragment_ll);
            // Clearing first keeps repeated calls from stacking duplicate rows.
            ll.removeAllViews();
            insertItem(ll, getUri(R.drawable.icon_calendario), getResources().getString(R.string.calendario_menu),
                    v -> replaceFragment(R.id.menu_frame, new CalendarioFragment(), "CalendarioFragment", true));
            insertItem(ll, getUri(R.drawable.icon_bookmark), getResources().getString(R.string.favoritos_menu),
                    v -> loadBookmarks());
            insertItem(ll, getUri(R.drawable.icon_cursos), getResources().getString(R.string.cursos_menu),
                    v -> replaceFragment(R.id.menu_frame, new CursosFragment(), "CursosFragment", true));
            insertItem(ll, getUri(R.drawable.icon_grupos), getResources().getString(R.string.grupos_menu),
                    v -> replaceFragment(R.id.menu_frame, new GruposFragment(), "GruposFragment", true));

            // These optional rows follow application flags that are read every time fillMenu runs.
            if (BlendedApplication.get().aulaVirtualEnabled())
                insertItem(ll, getUri(R.drawable.icon_materias), getResources().getString(R.string.materias_menu),
                        v -> replaceFragment(R.id.menu_frame, new MateriasFragment(), "MateriasFragment", true));
            if (BlendedApplication.get().authorizationsEnabled())
                insertItem(ll, getUri(R.drawable.icon_firma), getResources().getString(R.string.auth_menu),
                        v -> loadAutorizaciones());

            LinearLayout ll2 = root.findViewById(R.id.help_fragment_ll);
            ll2.removeAllViews();
            insertItem(ll2, getUri(R.drawable.icon_configuracion), getResources().getString(R.string.configuracion_menu),
                    v-> replaceFragment(R.id.menu_frame, new SettingsFragment(), "SettingsFragment", true));
            insertItem(ll2, getUri(R.drawable.icon_ayuda), getResources().getString(R.string.ayuda_menu),
                    v-> replaceFragment(R.id.menu_frame, new AcercaDeFragment(), "AcercaDeFragment", true));
        }
    }

    /**
     * Same as loadBookmarks except for the title and the showIndex constant; both open a
     * NewsFeedFragment under the same tag.
     */
    private void loadAutorizaciones() {
        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.auth_menu));
        args.putInt("showIndex", NewsFeedFragment.SHOW_AUTHORIZATIONS);
        NewsFeedFragment f = new NewsFeedFragment();
        f.setArguments(args);
        replaceFragment(R.id.menu_frame, f, "NewsFeedFragment", true);
    }

    private void loadBookmarks() {
        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.favoritos_menu));
        args.putInt("showIndex", NewsFeedFragment.SHOW_FAVORITES);
        NewsFeedFragment f = new NewsFeedFragment();
        f.setArguments(args);
        replaceFragment(R.id.menu_frame, f, "NewsFeedFragment", true);
    }


    private void insertItem(LinearLayout ll, String uri_picture, String texto, View.OnClickListener onClickListener) {
        // With a null parent the item's root layout_ attributes are ignored, and addView then
        // gives it the LinearLayout's default layout params.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.menu_item, null, false);
        TextView tv = v.findViewById(R.id.text_item_tv);
        tv.setText(texto);
        // A null URI leaves the row's image view as it was inflated.
        if (uri_picture != null) {
            SimpleDraweeView iv = v.findViewById(R.id.image_item_iv);
            iv.setImageURI(uri_picture);
        }
        v.setOnClickListener(onClickListener);
        ll.addView(v);
    }


    // Builds a Fresco "res:/" URI for a drawable resource id
    private String getUri(int res) {
        // For example, a resource id of 123 gives "res:/123".
        return Uri.parse("res:/" + res).toString();
    }

    //region ________________-------------- OVERRIDE METHODS---------------_______________________
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu must contain action_search with a SearchView as its action view; otherwise the
        // casts or the lookup fail.
        MenuItem search = menu.findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("", false);
        ((SearchView) search.getActionView()).setIconified(true);
        search.collapseActionView();
        // Hidden because this tab offers no search.
        search.setVisible(false);
    }
    //endregion

    @Override
    public void scrollToTop() {
        // there is nothing TODO
    }

}
