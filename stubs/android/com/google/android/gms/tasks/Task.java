// Stand-in for Play services' Task: a task that has already succeeded; listeners are called at once.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T mResult;

    public Task() {
        this(null);
    }

    public Task(T result) {
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }

    public boolean isSuccessful() {
        return true;
    }

    public Exception getException() {
        return null;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
