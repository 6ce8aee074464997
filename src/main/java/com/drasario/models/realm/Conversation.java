/*
 * Realm-persisted object that stores a conversation as a raw JSON string with a timestamp, keyed
 * by uid.
 */
package com.drasario.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Conversation extends RealmObject {
    /**
     * The primary key means mUid must be unique among stored Conversation objects.
     */
    @PrimaryKey
    private int mUid;
    private String mJson;
    private Date mTimestamp;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public Conversation() {
    }

    public int getUid() {
        return mUid;
    }

    public void setUid(int mUid) {
        this.mUid = mUid;
    }

    public String getJson() {
        return mJson;
    }

    public void setJson(String aJson) {
        this.mJson = aJson;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date aTimestamp) {
        this.mTimestamp = aTimestamp;
    }
}
