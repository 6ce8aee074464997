/*
 * Immutable message record holding a local uid, sender and recipient ids, a type, a value and a
 * Udid, with no accessors.
 */
package com.drasario.models.gson;

public class MessageGson {
    private final int LocalUid;
    private final int BoyFromId;
    private final int BoyToId;
    private final String Type;
    private final String Value;
    private final String Udid;

    public MessageGson() {
        this(-1, -1, "", -1, "", "");
    }

    /**
     * Udid is the third argument, between BoyFromId and BoyToId, unlike the field order. The
     * no-argument call therefore passes (-1, -1, "", -1, "", "").
     */
    public MessageGson(int aLocalUid, int aBoyFromId, String aUdid, int aBoyToId, String aType, String aValue) {
        this.LocalUid = aLocalUid;
        this.BoyFromId = aBoyFromId;
        this.BoyToId = aBoyToId;
        this.Type = aType;
        this.Value = aValue;
        this.Udid = aUdid;
    }
}
