/*
 * Contract for adding and removing listeners that are told about changes to a T.
 */
package com.drasario.models;

public interface EasyObservable<T> {
    void addListener(OnChangeListener<T> aListener);
    void removeListener(OnChangeListener<T> aListener);
}
