package com.drasario.models;

import java.util.ArrayList;

/**
 * File names shown in the conversation's recently-sent videos grid.
 */
public class RecentlySentVideosModel extends SimpleObservable<RecentlySentVideosModel> {
    private ArrayList<String> videos = new ArrayList<>();

    public ArrayList<String> getVideos() {
        return videos;
    }
    public void setVideos(ArrayList<String> value) {
        videos = value;
        notifyObservers(this);
    }
}
