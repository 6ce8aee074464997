package com.drasario.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Guys extends RealmObject {
    /**
     * mType is the primary key; getUid reads it and setType writes it.
     */
    @PrimaryKey
    private int mType;
    private String mJson;

    public Guys() {
    }

    public int getUid() {
        return mType;
    }

    public void setType(int aUid) {
        this.mType = aUid;
    }

    public String getJson() {
        return mJson;
    }

    public void setJson(String aJson) {
        this.mJson = aJson;
    }
}
