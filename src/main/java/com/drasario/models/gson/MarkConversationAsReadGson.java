/*
 * Immutable request pairing this boy's id with that boy's id, plus a Udid, with no accessors.
 */
package com.drasario.models.gson;

public class MarkConversationAsReadGson {
    private final int ThisBoyId;
    private final int ThatBoyId;
    private final String Udid;

    public MarkConversationAsReadGson() {
        // Defaults are -1 for both ids and an empty Udid.
        this(-1, -1, "");
    }

    public MarkConversationAsReadGson(int aThisBoyId, int aThatBoyId, String aUdid) {
        this.ThisBoyId = aThisBoyId;
        this.ThatBoyId = aThatBoyId;
        this.Udid = aUdid;
    }
}
