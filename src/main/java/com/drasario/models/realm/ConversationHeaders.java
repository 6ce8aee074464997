/*
 * Realm-persisted object that stores conversation headers as a raw JSON string with a timestamp,
 * keyed by uid.
 */
package com.drasario.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class ConversationHeaders extends RealmObject {
    /**
     * As the primary key, mUid must be unique among stored ConversationHeaders objects.
     */
    @PrimaryKey
    private int mUid;
    private String mJson;
    private Date mTimestamp;

    /**
     * Public no-argument constructor required by Realm to build managed instances.
     */
    public ConversationHeaders() {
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
