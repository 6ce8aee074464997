/*
 * Immutable request naming one boy id and a Udid, with no accessors.
 */
package com.drasario.models.gson;

public class MarkAllTracksAsViewedGson {
    private final int BoyId;
    private final String Udid;

    public MarkAllTracksAsViewedGson() {
        // Defaults are -1 for the id and an empty Udid.
        this(-1, "");
    }

    public MarkAllTracksAsViewedGson(int aBoyId, String aUdid) {
        this.BoyId = aBoyId;
        this.Udid = aUdid;
    }
}
