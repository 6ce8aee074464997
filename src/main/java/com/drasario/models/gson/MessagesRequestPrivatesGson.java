package com.drasario.models.gson;

public class MessagesRequestPrivatesGson {
    private final int BoyFromId;
    private final int BoyToId;
    private final String Udid;

    public MessagesRequestPrivatesGson() {
        this(-1, -1, "");
    }

    public MessagesRequestPrivatesGson(int aBoyFromId, int aBoyToId, String aUdid) {
        this.BoyFromId = aBoyFromId;
        this.BoyToId = aBoyToId;
        this.Udid = aUdid;
    }
}
