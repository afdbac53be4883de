package com.evnovio.android.free.view.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.constant.FragmentConst;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.model.entities.Notificacion;
import com.evnovio.android.free.model.entities.OnBackPressListener;
import com.evnovio.android.free.utils.BadgeManager;
import com.evnovio.android.free.view.fragments.AutorizacionDetailsFragment;
import com.evnovio.android.free.view.fragments.BlendedTabFragment;
import com.evnovio.android.free.view.fragments.ExpandedInstitutionFragment;
import com.evnovio.android.free.view.fragments.InboxFragment;
import com.evnovio.android.free.view.fragments.MenuFragment;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;
import com.evnovio.android.free.view.fragments.NotificationsFragment;
import com.evnovio.android.free.view.fragments.SearchFragment;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The home screen: a toolbar (search action; a tap on the title opens the institution switcher)
 * over four tabs, news feed, inbox, notifications and menu, shown one at a time in frame_newsfeed.
 * Every screen opened here goes on the back stack; back asks the visible fragment first.
 */
public class MainActivity extends BlendedActivity {

    /**
     * True until the first feed of the process has offered the update prompt.
     */
    public static final AtomicBoolean firstTimeAccess = new AtomicBoolean(true);

    /**
     * Request code AutorizacionDetailsFragment asks the storage permission with, through the
     * activity.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    private static final int[] TAB_TITLES = {R.string.main_tab_noticias, R.string.main_tab_mensajes,
            R.string.main_tab_notificaciones, R.string.main_tab_menu};

    private AppBarLayout appBarLayout;
    private TabLayout tabLayout;

    private NewsFeedFragment newsFeedTab;
    private InboxFragment inboxTab;
    private NotificationsFragment notificationsTab;
    private MenuFragment menuTab;
    private BlendedTabFragment[] tabFragments;

    /**
     * Set while the tab strip is moved to follow the back stack, so the selection does not open
     * the tab again.
     */
    private boolean syncingTab;
    /**
     * Set while the visible fragment handles a back press; a back press it triggers itself (e.g.
     * SearchFragment collapsing its search box) then goes straight to the back stack.
     */
    private boolean backInProgress;

    private CompositeDisposable firstTimeApiData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments are held in fields that the push handlers reach through the getters,
        // so fragments restored by the FragmentManager are not used: the screen starts afresh.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        appBarLayout = findViewById(R.id.appbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolBarTitle(BlendedApplication.getCurrentInstitucion().getNombre());
        toolbar.setOnClickListener(v -> openExpandedInstitution());
        applyInstitutionColor();

        newsFeedTab = new NewsFeedFragment();
        inboxTab = new InboxFragment();
        notificationsTab = new NotificationsFragment();
        menuTab = new MenuFragment();
        tabFragments = new BlendedTabFragment[]{newsFeedTab, inboxTab, notificationsTab, menuTab};

        // The tabs are registered before the feed is built: NewsFeedFragment hides the news badge
        // of tab 0 as soon as its view is created.
        tabLayout = findViewById(R.id.tabs);
        for (int i = 0; i < tabFragments.length; i++) {
            View tabView = getLayoutInflater().inflate(R.layout.main_tab, tabLayout, false);
            ((TextView) tabView.findViewById(R.id.tab_image)).setText(TAB_TITLES[i]);
            TabLayout.Tab tab = tabLayout.newTab().setCustomView(tabView).setTag(i);
            tabLayout.addTab(tab, i == BadgeManager.TAB_NEWSFEED);
            BadgeManager.add(i, tab);
        }
        BadgeManager.updateBadges();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!syncingTab) {
                    showTab((Integer) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                BlendedTabFragment fragment = tabFragments[(Integer) tab.getTag()];
                if (fragment.isAdded()) {
                    fragment.scrollToTop();
                } else {
                    showTab((Integer) tab.getTag());
                }
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(this::syncSelectedTab);

        showTab(BadgeManager.TAB_NEWSFEED);

        // Caches the groups, subjects, conversations and children data other screens read.
        firstTimeApiData = new BlendedApiRequestHandler(this).getFirstTimeApiData(this);

        handleNotificationExtras(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts changed while another screen was in front (a chat read, a push) are shown again.
        BadgeManager.updateBadges();
    }

    private void applyInstitutionColor() {
        String color = BlendedApplication.get().institutionColor();
        if (color != null && !color.isEmpty()) {
            try {
                appBarLayout.setBackgroundColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                // an unreadable colour keeps the theme's
            }
        }
    }

    /**
     * Shows the fragment of the tab in frame_newsfeed, on the back stack, tagged with its class
     * name.
     */
    private void showTab(int index) {
        BlendedTabFragment fragment = tabFragments[index];
        if (fragment.isAdded()) {
            return;
        }
        String tag = fragment.getClass().getSimpleName();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_newsfeed, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * After a pop, selects the tab whose fragment is shown again.
     */
    private void syncSelectedTab() {
        Fragment visible = getSupportFragmentManager().findFragmentById(R.id.frame_newsfeed);
        for (int i = 0; i < tabFragments.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tabFragments[i] == visible && tab != null && !tab.isSelected()) {
                syncingTab = true;
                tab.select();
                syncingTab = false;
            }
        }
    }

    /**
     * Push entries: 30 shows the new authorization, 29 and 31 (reminders) the authorizations list.
     */
    private void handleNotificationExtras(Intent intent) {
        if (!intent.getBooleanExtra("notification", false)) {
            return;
        }
        int type = intent.getIntExtra("notification_type", -1);
        String autorizacion = intent.getStringExtra("autorizacion");
        if (type == Notificacion.BC_NOTIFICATION_ID_NEWAUTH && autorizacion != null) {
            Bundle args = new Bundle();
            args.putString("autorizacion", autorizacion);
            AutorizacionDetailsFragment fragment = new AutorizacionDetailsFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.frame_newsfeed, fragment, FragmentConst.FRAGMENT_AUTORIZACION_DETAILS);
        } else if (type == Notificacion.BC_NOTIFICATION_ID_AUTHREMINDER1 || type == Notificacion.BC_NOTIFICATION_ID_AUTHREMINDER2) {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.auth_menu));
            args.putInt("showIndex", NewsFeedFragment.SHOW_AUTHORIZATIONS);
            NewsFeedFragment fragment = new NewsFeedFragment();
            fragment.setArguments(args);
            replaceFragment(R.id.frame_newsfeed, fragment, FragmentConst.FRAGMENT_NEWS_FEED);
        }
    }

    /**
     * The institution's courses and groups and the user's other institutions.
     */
    private void openExpandedInstitution() {
        if (!(getSupportFragmentManager().findFragmentById(R.id.frame_newsfeed) instanceof ExpandedInstitutionFragment)) {
            replaceFragment(R.id.frame_newsfeed, new ExpandedInstitutionFragment(), FragmentConst.FRAGMENT_EXPANDED);
        }
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    public InboxFragment getInboxTabFragment() {
        return inboxTab;
    }

    public NotificationsFragment getFragmentTabNotifications() {
        return notificationsTab;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // SearchFragment expands the search box itself when it builds the menu.
            if (!(getSupportFragmentManager().findFragmentById(R.id.frame_newsfeed) instanceof SearchFragment)) {
                replaceFragment(R.id.frame_newsfeed, new SearchFragment(), FragmentConst.FRAGMENT_SEARCH);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment visible = getSupportFragmentManager().findFragmentById(R.id.frame_newsfeed);
        if (!backInProgress && visible instanceof OnBackPressListener) {
            backInProgress = true;
            try {
                // Handled, or the fragment already left through a back press of its own.
                if (((OnBackPressListener) visible).onBackPressed()
                        || getSupportFragmentManager().findFragmentById(R.id.frame_newsfeed) != visible) {
                    return;
                }
            } finally {
                backInProgress = false;
            }
        }
        // The first screen is on the back stack too: popping it would leave the screen empty.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // AutorizacionDetailsFragment asks through ActivityCompat, so its result arrives only here.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            forwardPermissionsResult(getSupportFragmentManager(), requestCode, permissions, grantResults);
        }
    }

    private void forwardPermissionsResult(FragmentManager fm, int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof AutorizacionDetailsFragment) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                forwardPermissionsResult(fragment.getChildFragmentManager(), requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (firstTimeApiData != null) {
            firstTimeApiData.dispose();
        }
    }
}
