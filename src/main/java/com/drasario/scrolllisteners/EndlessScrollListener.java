/*
 * Scroll listener that calls the subclass's onLoadMore when the list nears its bottom, firing at
 * most once every 2000 ms.
 */
package com.drasario.scrolllisteners;

import android.widget.AbsListView;

import java.util.Date;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private int visibleThreshold = 25;
    private Date dtLastLoaded = null;

    public abstract void onLoadMore();

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The throttle is wall-clock time, so rapid onScroll callbacks within 2 seconds of a load
        // are ignored.
        if (dtLastLoaded == null || (new Date().getTime() - dtLastLoaded.getTime()) >= 2000) {
            if (totalItemCount > 0) {
                // Example: total 100, first 60, visible 15 gives 60+15+25=100>=100, so a load
                // fires.
                if (firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
                    onLoadMore();
                    // The timestamp is set only after onLoadMore returns, so a throwing onLoadMore
                    // leaves the throttle unset.
                    dtLastLoaded = new Date();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
