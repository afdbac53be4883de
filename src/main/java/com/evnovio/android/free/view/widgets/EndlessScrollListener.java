package com.evnovio.android.free.view.widgets;

import android.widget.AbsListView;

/**
 * Asks for more rows when a ListView is scrolled near its end, or near its top with scroll
 * direction 0 (a chat loading older messages), once per growth of the list.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // Rows left past the first (or last) visible one when more rows are asked for.
    private static final int VISIBLE_THRESHOLD = 5;

    private int scrollDirection = 1;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts as loading, so nothing is asked for until the list first has rows.
     */
    private boolean loading = true;

    public EndlessScrollListener() {
    }

    /**
     * 0 loads when the top of the list is reached; any other value, when the end is reached.
     */
    public void setScrollDirection(int scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list shrank, e.g. it was reloaded: start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // The list grew, so the last request has answered.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // At the end: with 20 rows, first visible 10 and 5 visible, 10 + 5 + 5 >= 20 asks. At the
        // top: the first visible row is below 5.
        boolean nearEdge = scrollDirection == 0
                ? firstVisibleItem < VISIBLE_THRESHOLD
                : firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount;
        if (!loading && nearEdge) {
            // The page is counted before the call, and the listener waits for the list to grow
            // whatever the caller does.
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * @param page            pages asked for so far, this one included
     * @param totalItemsCount rows in the list when more are asked for
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
