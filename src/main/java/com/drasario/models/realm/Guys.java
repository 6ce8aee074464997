package com.drasario.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Guys extends RealmObject {
    /**
     * mType is the primary key; getType reads it and setType writes it.
     */
    @PrimaryKey
    private int mType;
    private String mJson;

    public Guys() {
    }

    public int getType() {
        return mType;
    }

    public void setType(int aType) {
        this.mType = aType;
    }

    public String getJson() {
        return mJson;
    }

    public void setJson(String aJson) {
        this.mJson = aJson;
    }
}
