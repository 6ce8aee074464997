/*
 * Immutable request holding this boy's id, that boy's id and a Udid, with no accessors, so its
 * fields can be read only through reflection.
 */
package com.drasario.models.gson;

public class DeleteConversationGson {
    private final int ThisBoyId;
    private final int ThatBoyId;
    private final String Udid;

    public DeleteConversationGson() {
        // Both ids default to -1 and Udid defaults to an empty string.
        this(-1, -1, "");
    }

    public DeleteConversationGson(int aThisBoyId, int aThatBoyId, String aUdid) {
        this.ThisBoyId = aThisBoyId;
        this.ThatBoyId = aThatBoyId;
        this.Udid = aUdid;
    }
}
