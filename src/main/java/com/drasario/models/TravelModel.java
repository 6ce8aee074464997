package com.drasario.models;

import android.location.Location;

import java.util.ArrayList;

/**
 * Places found by a travel search; each Location carries a "description" extra.
 */
public class TravelModel extends SimpleObservable<TravelModel> {
    private ArrayList<Location> locations = new ArrayList<>();

    public ArrayList<Location> getLocations() {
        return locations;
    }
    public void setLocations(ArrayList<Location> value) {
        locations = value;
        notifyObservers(this);
    }
}
