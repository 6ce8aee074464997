/*
 * Holds one message as a plain Serializable record with getters and setters that neither check
 * values nor call any observers. The STATUS_ constants name the three status values, though
 * setStatus accepts any int, and consume copies every field from another Message in place.
 */
package com.drasario.models;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {

    /**
     * A new Message starts at 0, which is STATUS_SENDING, because int fields default to zero.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_FAILED = 1;
    public static final int STATUS_SENT = 2;

    private int localUid;
    private int uid;
    private int boyFromId;
    private int boyToId;
    private String username;
    private String photoFilename;
    private boolean isRead;
    private Date dtSent;
    private String type;
    private String value;
    private String valueUntranslated;
    /**
     * Boxed, so it can be null, unlike isRead and isTranslated, which default to false.
     */
    private Boolean isOnline;
    private String language;
    private int status;
    private boolean isTranslated;

    /**
     * The getter is spelled getLocalUId while the setter is setLocalUid; callers must use each
     * spelling as it stands.
     */
    public int getLocalUId() { return localUid; }
    public void setLocalUid(int value) { localUid = value; }

    public int getUid() { return uid; }
    public void setUid(int value) { uid = value; }

    public int getBoyFromId() { return boyFromId; }
    public void setBoyFromId(int value) { boyFromId = value; }

    public int getBoyToId() { return boyToId; }
    public void setBoyToId(int value) { boyToId = value; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getUsername() { return username; }
    public void setUsername(String value) { username = value; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public String getValueUntranslated() { return valueUntranslated; }
    public void setValueUntranslated(String value) { this.valueUntranslated = value; }

    public Date getDtSent() { return dtSent; }
    public void setDtSent(Date value) { dtSent = value; }

    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean value) { isRead = value; }

    public boolean getIsTranslated() { return isTranslated; }
    public void setIsTranslated(boolean value) { isTranslated = value; }

    public String getLanguage() { return language; }
    public void setLanguage(String value) { language = value; }

    public String getPhotoFilename() { return photoFilename; }
    public void setPhotoFilename(String value) { photoFilename = value; }

    public int getStatus() { return status; }
    public void setStatus(int value) { status = value; }

    public Boolean getIsOnline() { return isOnline; }
    public void setIsOnline(Boolean value) { isOnline = value; }

    /**
     * Copies all fifteen fields from clone by direct assignment, so both messages share the same
     * Date object; it locks only this instance, not clone.
     */
    public synchronized void consume(Message clone) {
        boyFromId = clone.getBoyFromId();
        boyToId = clone.getBoyToId();
        dtSent = clone.getDtSent();
        isRead = clone.getIsRead();
        localUid = clone.getLocalUId();
        photoFilename = clone.getPhotoFilename();
        type = clone.getType();
        uid = clone.getUid();
        value = clone.getValue();
        username = clone.getUsername();
        isOnline = clone.getIsOnline();
        status = clone.getStatus();
        language = clone.getLanguage();
        isTranslated = clone.getIsTranslated();
        valueUntranslated = clone.getValueUntranslated();
    }
}
