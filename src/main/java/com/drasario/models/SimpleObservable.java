/*
 * Keeps a listener list guarded by the list's own lock, and subclasses call notifyObservers to
 * hand a sender to each registered listener in the order they were added.
 */
package com.drasario.models;

import java.util.ArrayList;

public class SimpleObservable<T> implements EasyObservable<T> {
    private final ArrayList<OnChangeListener<T>> mListeners = new ArrayList<>();

    @Override
    public void addListener(OnChangeListener<T> aListener) {
        synchronized (mListeners) {
            // Duplicates are allowed: a listener added twice is called twice, and one remove drops
            // only its first copy.
            mListeners.add(aListener);
        }
    }

    @Override
    public void removeListener(OnChangeListener<T> aListener) {
        synchronized (mListeners) {
            mListeners.remove(aListener);
        }
    }

    /**
     * Listeners run while the lock is held, so onChange must not add or remove listeners on the
     * same thread, or the list changes during iteration.
     */
    protected void notifyObservers(T aSender) {
        synchronized (mListeners) {
            for (OnChangeListener<T> aListener : mListeners) {
                aListener.onChange(aSender);
            }
        }
    }
}
