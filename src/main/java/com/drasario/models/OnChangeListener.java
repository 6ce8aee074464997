/*
 * Callback that receives the object that changed when an observable notifies its listeners.
 */
package com.drasario.models;

public interface OnChangeListener<T> {
    void onChange(T sender);
}
