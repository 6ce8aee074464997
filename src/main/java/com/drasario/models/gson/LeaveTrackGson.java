/*
 * Immutable record of a track from one boy id to another, with a track type and Udid, and no
 * accessors.
 */
package com.drasario.models.gson;

public class LeaveTrackGson {
    private final int BoyFromId;
    private final int BoyToId;
    private final String TrackType;
    private final String Udid;

    public LeaveTrackGson() {
        this(-1, -1, "", "");
    }

    /**
     * Udid is the third argument and TrackType the fourth, which is the reverse of the field
     * order. Both are strings, so a swap goes unnoticed by the compiler.
     */
    public LeaveTrackGson(int aBoyFromId, int aBoyToId, String aUdid, String aTrackType) {
        this.BoyFromId = aBoyFromId;
        this.BoyToId = aBoyToId;
        this.Udid = aUdid;
        this.TrackType = aTrackType;
    }
}
