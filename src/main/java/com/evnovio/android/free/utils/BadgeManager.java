/*
 * Keeps unread badges on four bottom tabs in step with counts stored in SharedPreferences. Tabs
 * are registered with add, init must run before any method that touches the stored values, and
 * updateBadges redraws every tab from those values. The news feed shows a dot driven by a boolean
 * flag, while the other tabs show a number kept under "badge_count_" plus the tab's fragment name.
 * Increment and decrement change the shown number and the stored count on the main thread.
 */
package com.evnovio.android.free.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovio.android.free.R;

import java.util.ArrayList;
import java.util.List;

public class BadgeManager {
    public final static int TAB_NEWSFEED = 0;
    public final static int TAB_INBOX = 1;
    public final static int TAB_NOTIFICATIONS = 2;
    public final static int TAB_MENU = 3;

    /**
     * Indexed by the TAB_ constants, and each name becomes part of a preference key: index 1 gives
     * "badge_count_InboxFragment".
     */
    private static final String[] tabNamesList = {
            "NewsFeedFragment",
            "InboxFragment",
            "NotificationsFragment",
            "MenuFragment"
    };

    private static SharedPreferences sharedPref;

    /**
     * add inserts at idx and shifts later tabs, so tabs must be added in index order for the TAB_
     * constants to find the right tab.
     */
    private static final List<TabLayout.Tab> tabList = new ArrayList<>();

    public static void add(int idx, TabLayout.Tab tab) {
        tabList.add(idx, tab);
    }

    public static void refreshBadgeLauncher() {
    }

    /**
     * Menu is always cleared to zero; inbox and notifications show their stored counts, and a
     * missing count reads as 0.
     */
    public static void updateBadges() {
        updateNewsFeedBadge();
        updateTabBadge(TAB_INBOX, sharedPref.getInt("badge_count_" + "InboxFragment", 0));
        updateTabBadge(TAB_NOTIFICATIONS, sharedPref.getInt("badge_count_" + "NotificationsFragment", 0));
        updateTabBadge(TAB_MENU, 0);
    }

    private static void updateNewsFeedBadge() {
        if (sharedPref.getBoolean("badge_NewsFeedFragment", false)) {
            showNewsFeedBadge();
        } else {
            hideNewsFeedBadge();
        }
    }

    public static void showNewsFeedBadge() {
        // Posted to the main looper because it changes views; it only checks that some tab exists
        // before reading index 0.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tabList.size() > 0) {
                TabLayout.Tab tab = tabList.get(TAB_NEWSFEED);

                if (tab != null && tab.getCustomView() != null) {
                    TextView tv = tab.getCustomView().findViewById(R.id.badge);
                    tv.setBackgroundResource(R.drawable.newsfeed_badge_background);
                    tv.setVisibility(View.VISIBLE);
                    tv.invalidate();

                    ImageView iv = tab.getCustomView().findViewById(R.id.background);
                    iv.setVisibility(View.VISIBLE);
                    iv.invalidate();

                }
            }
        });
    }

    /**
     * Also writes false to the stored flag, but only when the tab has a custom view.
     */
    public static void hideNewsFeedBadge() {
        View v = tabList.get(TAB_NEWSFEED).getCustomView();

        if (v != null) {
            TextView tv = v.findViewById(R.id.badge);
            setNewsFeedBadgeRegister(false);
            tv.setVisibility(View.GONE);
            tv.invalidate();

            ImageView iv = v.findViewById(R.id.background);
            iv.setVisibility(View.GONE);
            iv.invalidate();
        }
    }

    public static void setNewsFeedBadgeRegister(boolean b) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("badge_NewsFeedFragment", b);
        editor.apply();
    }

    /**
     * Clears the number, hides the dot and stores 0 for this tab; it does nothing when idx is out
     * of range or the tab lacks a custom view or tag.
     */
    public static void clearBadgeCounter(final int idx) {
        if (tabList.size() > 0 && idx < tabList.size()) {
            TabLayout.Tab tab = tabList.get(idx);
            if (tab == null) return;
            if (tab.getCustomView() != null && tab.getTag() != null) {
                TextView tv = tab.getCustomView().findViewById(R.id.badge);
                // The tab tag must be an Integer; the stored count is kept under the fragment name,
                // as incrementBadgeCounter and updateBadges use it.
                String tag = Integer.toString((Integer)tab.getTag());
                tv.setTag(tag);
                updateTabBadge(tv, tab.getCustomView().findViewById(R.id.background), 0);
                setBadgeCountRegister(tabNamesList[idx], 0);
                tab.getCustomView().invalidate();
            }
        }
    }

    /**
     * The next number comes from the badge text, so "" becomes 1 and "3" becomes 4. The stored
     * count is raised even when the tab or its view is missing, so it can move ahead of what is
     * shown.
     */
    public static void incrementTabBadge(final int idx) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tabList.size() > 0) {
                TabLayout.Tab tab = tabList.get(idx);

                if (tab != null && tab.getCustomView() != null) {
                    // setea la posicion del tab
                    TextView tv = tab.getCustomView().findViewById(R.id.badge);
                    tv.setTag(tab.getTag());

                    ImageView pelotitas = tab.getCustomView().findViewById(R.id.background);

                    if (tv.getText().toString().isEmpty()) {
                        updateTabBadge(tv, pelotitas, 1);
                    } else {
                        updateTabBadge(tv, pelotitas, Integer.parseInt((String) tv.getText()) + 1);
                    }
                }
            }
            incrementBadgeCounter(tabNamesList[idx]);
        });
    }

    /**
     * Text "1" becomes 0, which hides the badge, and empty text stays hidden; the stored count
     * drops as well but never below zero.
     */
    public static void decrementTabBadge(final int idx) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tabList.size() > 0) {
                TabLayout.Tab tab = tabList.get(idx);

                if (tab != null && tab.getCustomView() != null) {
                    // setea la posicion del tab
                    TextView tv = tab.getCustomView().findViewById(R.id.badge);
                    tv.setTag(tab.getTag());

                    ImageView pelotitas = tab.getCustomView().findViewById(R.id.background);

                    if (tv.getText().toString().isEmpty()) {
                        updateTabBadge(tv, pelotitas, 0);
                    } else {
                        updateTabBadge(tv, pelotitas, Integer.parseInt((String) tv.getText()) - 1);
                    }
                }
            }
            decrementBadgeCounter(tabNamesList[idx]);
        });
    }

    private static void updateTabBadge(final int idx, int counter) {
        TabLayout.Tab tab = tabList.get(idx);

        if (tab != null && tab.getCustomView() != null) {
            // setea la posicion del tab
            TextView tv = tab.getCustomView().findViewById(R.id.badge);
            tv.setTag(tab.getTag());

            ImageView pelotitas = tab.getCustomView().findViewById(R.id.background);
            updateTabBadge(tv, pelotitas, counter);
        }
    }

    /**
     * Any counter of zero or less clears the text as well as hiding both views, which lets the
     * next increment start again from 1.
     */
    private static void updateTabBadge(TextView tv, ImageView pelotitas, int counter) {
        if (counter > 0) {
            tv.setText(Integer.toString(counter));
            tv.setVisibility(View.VISIBLE);
            pelotitas.setVisibility(View.VISIBLE);
        } else {
            tv.setText("");
            tv.setVisibility(View.GONE);
            pelotitas.setVisibility(View.GONE);
        }

        tv.invalidate();
    }

    private static void setBadgeCountRegister(String fragment, int count) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("badge_count_" + fragment, count);
        editor.apply();
    }

    private static void incrementBadgeCounter(String fragment) {
        // A missing key starts from 0, so the first increment stores 1.
        int count = sharedPref.getInt("badge_count_" + fragment, 0);
        setBadgeCountRegister(fragment, ++count);
    }

    public static void decrementBadgeCounter(String fragment) {
        int count = sharedPref.getInt("badge_count_" + fragment, 0);
        if (count > 0) {
            setBadgeCountRegister(fragment, --count);
        }
    }

    public static void init(Context ctx) {
        // Opens a private preferences file whose name comes from the cache_objects string
        // resource.
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.cache_objects), Context.MODE_PRIVATE);
    }
}
