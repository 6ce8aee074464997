/*
 * Scroll listener that calls the subclass's onLoadMore when the list nears its top, throttled to
 * once per 2000 ms.
 */
package com.drasario.scrolllisteners;

import android.widget.AbsListView;

import com.drasario.singletons.MessagesSingleton;

import java.util.Date;

public abstract class EndlessScrollListenerReversed implements AbsListView.OnScrollListener {
    private int visibleThreshold = 25;
    private Date dtLastLoaded = null;

    public abstract void onLoadMore();

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (dtLastLoaded == null || (new Date().getTime() - dtLastLoaded.getTime()) >= 2000) {
            // Lists shorter than MessagesSingleton.LOAD_THIS_MANY_CONVERSATION_MESSAGES never
            // trigger a load.
            if (totalItemCount >= MessagesSingleton.LOAD_THIS_MANY_CONVERSATION_MESSAGES) {
                // The test reduces to firstVisibleItem < 25. Example: total 100, first 10 gives 90
                // > 75, so a load fires; first 30 gives 70 > 75, which is false, so nothing
                // happens.
                if (totalItemCount - firstVisibleItem > (totalItemCount - visibleThreshold)) {
                    onLoadMore();
                    dtLastLoaded = new Date();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
