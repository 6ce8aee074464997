/*
 * Mutable holder with public fields: a Location, two int settings and a loadMore flag.
 */
package com.drasario.models;

import android.location.Location;

public class LoadGuysOptionsModel {
    public Location location;
    public int gridType;
    public boolean loadMore;
    public int loadType;
}
