package com.drasario.models;

import java.util.ArrayList;

/**
 * File names shown in the conversation's recently-sent photos grid.
 */
public class RecentlySentPhotosModel extends SimpleObservable<RecentlySentPhotosModel> {
    private ArrayList<String> photos = new ArrayList<>();

    public ArrayList<String> getPhotos() {
        return photos;
    }
    public void setPhotos(ArrayList<String> value) {
        photos = value;
        notifyObservers(this);
    }
}
