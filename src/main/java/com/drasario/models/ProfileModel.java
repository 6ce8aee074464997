package com.drasario.models;

/**
 * The guy shown on the profile screen; null until loaded.
 */
public class ProfileModel extends SimpleObservable<ProfileModel> {
    private Guy guy;

    public Guy getGuy() {
        return guy;
    }
    public void setGuy(Guy value) {
        guy = value;
        notifyObservers(this);
    }
}
