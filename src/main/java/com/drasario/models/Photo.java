package com.drasario.models;

import java.io.Serializable;

/**
 * One profile photo slot of the account. photoNumber is 0-based (the server counts from 1). It is
 * Serializable because the dirty list is stored with PrimitiveDataStorage.saveSerializable.
 */
public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String filename;
    private int photoNumber;
    private boolean isRemote;
    private boolean isDirty;
    private boolean isLocked;
    private boolean isPrivate;

    public Photo(String filename, int photoNumber, boolean isRemote, boolean isDirty, boolean isLocked, boolean isPrivate) {
        this.filename = filename;
        this.photoNumber = photoNumber;
        this.isRemote = isRemote;
        this.isDirty = isDirty;
        this.isLocked = isLocked;
        this.isPrivate = isPrivate;
    }

    public String getFilename() {
        return filename;
    }

    public int getPhotoNumber() {
        return photoNumber;
    }

    public boolean getIsRemote() {
        return isRemote;
    }

    public boolean getIsDirty() {
        return isDirty;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    public boolean getIsPrivate() {
        return isPrivate;
    }
}
