package com.drasario.models;

/**
 * Whether the user has gone offline ("do not disturb").
 */
public class GoOfflineModel extends SimpleObservable<GoOfflineModel> {
    private boolean isLoggedOut;

    public void setIsLoggedOut(boolean value) {
        isLoggedOut = value;
        notifyObservers(this);
    }
}
