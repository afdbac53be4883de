package com.evnovio.android.free.view.widgets;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;

/**
 * Asks for the next page when the list is scrolled near its end, once per growth of the list
 * (again on a later scroll if the caller skipped it).
 * It also hides the floating action menu (if any) while scrolling down and shows it again while
 * scrolling up.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // Rows left below the last visible one when the next page is asked for.
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private final FloatingActionMenu floatingActionMenu;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts as loading, so nothing is asked for until the list first has rows.
     */
    private boolean loading = true;

    /**
     * floatingActionMenu may be null; then only paging is done.
     */
    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, FloatingActionMenu floatingActionMenu) {
        this.layoutManager = layoutManager;
        this.floatingActionMenu = floatingActionMenu;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        if (floatingActionMenu != null) {
            // dy above 0 is a scroll down.
            if (dy > 0 && !floatingActionMenu.isMenuHidden()) {
                floatingActionMenu.hideMenu(true);
            } else if (dy < 0 && floatingActionMenu.isMenuHidden()) {
                floatingActionMenu.showMenu(true);
            }
        }

        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // The list shrank, e.g. it was refreshed: start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An emptied list waits for its first rows before asking again.
            loading = totalItemCount == 0;
        }
        // The list grew, so the last request has answered.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // A page that the caller skips (e.g. while its own load runs) is asked for on a later scroll.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount
                && onLoadMore(currentPage + 1, totalItemCount)) {
            currentPage++;
            previousTotalItemCount = totalItemCount;
            loading = true;
        }
    }

    /**
     * @param page            pages asked for so far, this one included
     * @param totalItemsCount rows in the list when the page is asked for
     * @return whether the page was asked for; false if the caller skipped it
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
