/*
 * Holds one user profile as an observable model that can move between Android components as a
 * Parcel or through Java serialization. Each setter stores its value and then calls
 * notifyObservers with this instance, while the constructors, the Parcel constructor and clear
 * assign fields directly without notifying. The photo helpers sort entries of photoFilenames by
 * substring: names containing "private" or "unrated" are treated as not public, and
 * getBestMainPhotoFilename builds on getPublicPhotoFilenames to pick an image to show. clone and
 * consume copy every field except track and dtTrackLeft, and writeToParcel and Guy(Parcel) must
 * handle the same fields in the same order.
 */
package com.drasario.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Guy extends SimpleObservable implements Serializable, Parcelable {
    private static final long serialVersionUID = 902350704113349969L;
    /**
     * Android's Parcelable contract looks up this static CREATOR field to rebuild instances;
     * createFromParcel hands the Parcel to the private Guy(Parcel) constructor.
     */
    public static final Parcelable.Creator<Guy> CREATOR = new Parcelable.Creator<Guy> () {
        public Guy createFromParcel(Parcel in) { return new Guy(in); }
        public Guy[] newArray(int size) { return new Guy[size]; }
    };

    /**
     * The no-argument constructor and clear set this to -1, and they use the same -1 for age,
     * weight and height.
     */
    private int uid;
    private Date dtTrackLeft;
    private String track;
    private String username;
    private String tagLine;
    private String instagram;
    private String twitter;
    private double distance;
    private int age;
    private double weight;
    private double height;
    private int role;
    private String photoFilename;
    /**
     * These four flags are boxed Booleans, so the setters and consume can store null in them;
     * writeToParcel unboxes all four and would throw NullPointerException on a null flag.
     */
    private Boolean isBlocked;
    private Boolean isFavourite;
    private Boolean isTravelling;
    private Boolean isOnline;
    private String lastSeenOnline;
    /**
     * The photo helpers sort entries by the substrings "private", "unrated" and "nophoto", and
     * writeToParcel joins entries with '|', so a filename must not contain '|' or it splits into
     * two on unparceling.
     */
    private ArrayList<String> photoFilenames;

    /**
     * Starts from default values: -1 for uid, age, weight and height, empty strings for text,
     * false flags and an empty photo list; instagram and twitter stay null here, while clear sets
     * them to empty strings.
     */
    public Guy() {
        uid = -1;
        username = "";
        tagLine = "";
        age = -1;
        distance = 0;
        role = 0;
        weight = -1;
        height = -1;
        photoFilename = "";
        isOnline = false;
        isBlocked = false;
        isFavourite = false;
        isTravelling = false;
        lastSeenOnline = "";
        photoFilenames = new ArrayList<>();
        dtTrackLeft = null;
        track = null;
    }

    /**
     * Stores the caller's list reference without copying, so later changes to that list show up in
     * this Guy; instagram and twitter stay null.
     */
    public Guy(int uid, String username, String tagLine, int age, double distance, int role, double weight, double height, String photoFilename, boolean isOnline, boolean isBlocked, boolean isFavourite, boolean isTravelling, String lastSeenOnline, ArrayList<String> photoFilenames, Date dtTrackLeft, String track) {
        this.uid = uid;
        this.username = username;
        this.tagLine = tagLine;
        this.age = age;
        this.distance = distance;
        this.role = role;
        this.weight = weight;
        this.height = height;
        this.photoFilename = photoFilename;
        this.isOnline = isOnline;
        this.isBlocked = isBlocked;
        this.isFavourite = isFavourite;
        this.isTravelling = isTravelling;
        this.lastSeenOnline = lastSeenOnline;
        this.photoFilenames = photoFilenames;
        this.dtTrackLeft = dtTrackLeft;
        this.track = track;
    }

    /**
     * Same as the constructor above, plus instagram and twitter; the primitive boolean arguments
     * are boxed into the Boolean fields.
     */
    public Guy(int uid, String username, String tagLine, int age, double distance, int role, double weight, double height, String photoFilename, boolean isOnline, boolean isBlocked, boolean isFavourite, boolean isTravelling, String lastSeenOnline, ArrayList<String> photoFilenames, Date dtTrackLeft, String track, String instagram, String twitter) {
        this.uid = uid;
        this.username = username;
        this.tagLine = tagLine;
        this.age = age;
        this.distance = distance;
        this.role = role;
        this.weight = weight;
        this.height = height;
        this.photoFilename = photoFilename;
        this.isOnline = isOnline;
        this.isBlocked = isBlocked;
        this.isFavourite = isFavourite;
        this.isTravelling = isTravelling;
        this.lastSeenOnline = lastSeenOnline;
        this.photoFilenames = photoFilenames;
        this.dtTrackLeft = dtTrackLeft;
        this.track = track;
        this.instagram = instagram;
        this.twitter = twitter;
    }

    public int getUid() { return uid; }
    /**
     * Every setter follows this pattern: assign, then call notifyObservers(this), once per call
     * even when the value is unchanged.
     */
    public void setUid(int value) {
        uid = value;
        notifyObservers(this);
    }

    public Date getDtTrackLeft() { return dtTrackLeft; }
    public void setDtTrackLeft(Date value) {
        dtTrackLeft = value;
        notifyObservers(this);
    }

    public String getTrack() { return track; }
    public void setTrack(String value) {
        track = value;
        notifyObservers(this);
    }

    public String getUsername() { return username; }
    public void setUsername(String value) {
        username = value;
        notifyObservers(this);
    }

    public String getTagLine() { return tagLine; }
    public void setTagLine(String value) {
        tagLine = value;
        notifyObservers(this);
    }

    public String getInstagram() { return instagram; }
    public void setInstagram(String value) {
        instagram = value;
        notifyObservers(this);
    }

    public String getTwitter() { return twitter; }
    public void setTwitter(String value) {
        twitter = value;
        notifyObservers(this);
    }

    public double getDistance() { return distance; }
    public void setDistance(double value) {
        distance = value;
        notifyObservers(this);
    }

    public int getAge() { return age; }
    public void setAge(int value) {
        age = value;
        notifyObservers(this);
    }

    public double getWeight() { return weight; }
    public void setWeight(double value) {
        weight = value;
        notifyObservers(this);
    }

    public double getHeight() { return height; }
    public void setHeight(double value) {
        height = value;
        notifyObservers(this);
    }

    public int getRole() { return role; }
    public void setRole(int value) {
        role = value;
        notifyObservers(this);
    }

    public String getPhotoFilename() { return photoFilename; }
    public void setPhotoFilename(String value) {
        photoFilename = value;
        notifyObservers(this);
    }

    public Boolean getIsBlocked() { return isBlocked; }
    public void setIsBlocked(Boolean value) {
        isBlocked = value;
        notifyObservers(this);
    }

    public Boolean getIsFavourite() { return isFavourite; }
    public void setIsFavourite(Boolean value) {
        isFavourite = value;
        notifyObservers(this);
    }

    public Boolean getIsTravelling() { return isTravelling; }
    public void setIsTravelling(Boolean value) {
        isTravelling = value;
        notifyObservers(this);
    }

    public Boolean getIsOnline() { return isOnline; }
    public void setIsOnline(Boolean value) {
        isOnline = value;
        notifyObservers(this);
    }

    public String getLastSeenOnline() { return lastSeenOnline; }
    public void setLastSeenOnline(String value) {
        lastSeenOnline = value;
        notifyObservers(this);
    }

    /**
     * Returns the live list, not a copy; editing it in place does not call notifyObservers, only
     * setPhotoFilenames does.
     */
    public ArrayList<String> getPhotoFilenames() { return photoFilenames; }
    public void setPhotoFilenames(ArrayList<String> value) {
        photoFilenames = value;
        notifyObservers(this);
    }

    /**
     * Keeps the main photo unless its name contains "private" or "unrated"; otherwise it falls
     * back to the first public album photo, and if there is none, to the fixed name
     * "privateandroid.jpg". For example, main "7_private.jpg" with album ["7_private.jpg",
     * "8.jpg"] returns "8.jpg". An empty main name contains neither substring and is returned as
     * is; a null main name throws NullPointerException.
     */
    public String getBestMainPhotoFilename() {
        if (!getPhotoFilename().contains("private") && !getPhotoFilename().contains("unrated")) {

            return getPhotoFilename();

        } else {    // main photo is a blocked photo

            // getPublicPhotoFilenames never returns null and builds a fresh list on each call, so
            // this branch scans the album up to three times.
            if (getPublicPhotoFilenames() != null && getPublicPhotoFilenames().size() > 0) {

                return getPublicPhotoFilenames().get(0);

            } else {    // no public photos in album. load default nake image
                return "privateandroid.jpg";
            }
        }
    }

    /**
     * Filters photoFilenames into a new list in album order; a null album gives an empty list and
     * a null entry throws NullPointerException. Unlike getPublicPhotosCount it keeps names
     * containing "nophoto", so the list size and that count can differ.
     */
    public ArrayList<String> getPublicPhotoFilenames() {
        ArrayList<String> lstPublicPhotoFilenames = new ArrayList<String>();

        if (photoFilenames != null) {
            for (String filename : photoFilenames) {
                if (!filename.contains("private") && !filename.contains("unrated")) {
                    lstPublicPhotoFilenames.add(filename);
                }
            }
        }

        return lstPublicPhotoFilenames;
    }

    /**
     * Example: ["a.jpg", "nophoto.jpg", "b_private.jpg"] gives 1 here, while
     * getPublicPhotoFilenames returns two names and getPrivatePhotosCount returns 1.
     */
    public int getPublicPhotosCount() {
        int photosCount = 0;

        if (photoFilenames != null) {
            for (String filename : photoFilenames) {
                if (!filename.contains("private") && !filename.contains("unrated") && !filename.contains("nophoto")) {
                    photosCount += 1;
                }
            }
        }

        return photosCount;
    }

    /**
     * Counts by substring alone, so a name containing both "private" and "unrated" is counted here
     * and also in getUnratedPhotosCount.
     */
    public int getPrivatePhotosCount() {
        int photosCount = 0;

        if (photoFilenames != null) {
            for (String filename : photoFilenames) {
                if (filename.contains("private")) {
                    photosCount += 1;
                }
            }
        }

        return photosCount;
    }

    /**
     * A null album counts as zero, as in the other counters.
     */
    public int getUnratedPhotosCount() {
        int photosCount = 0;

        if (photoFilenames != null) {
            for (String filename : photoFilenames) {
                if (filename.contains("unrated")) {
                    photosCount += 1;
                }
            }
        }

        return photosCount;
    }

    /**
     * Restores the no-argument constructor's defaults, except that instagram and twitter become
     * empty strings rather than null; track and dtTrackLeft keep their values, and unlike the
     * setters this does not call notifyObservers.
     */
    public void clear() {
        uid = -1;
        username = "";
        tagLine = "";
        age = -1;
        distance = 0;
        role = 0;
        weight = -1;
        height = -1;
        photoFilename = "";
        isOnline = false;
        isBlocked = false;
        isFavourite = false;
        isTravelling = false;
        lastSeenOnline = "";
        photoFilenames = new ArrayList<>();
        instagram = "";
        twitter = "";
    }

    /**
     * Builds the copy through the setters, so notifyObservers runs on the new object once per
     * field; the copy shares this object's photoFilenames list, and because track and dtTrackLeft
     * are not copied they stay null in it.
     */
    public synchronized Guy clone() {
        Guy clone = new Guy();
        clone.setUid(uid);
        clone.setUsername(username);
        clone.setTagLine(tagLine);
        clone.setAge(age);
        clone.setRole(role);
        clone.setHeight(height);
        clone.setWeight(weight);
        clone.setDistance(distance);
        clone.setPhotoFilename(photoFilename);
        clone.setIsOnline(isOnline);
        clone.setIsBlocked(isBlocked);
        clone.setIsFavourite(isFavourite);
        clone.setIsTravelling(isTravelling);
        clone.setLastSeenOnline(lastSeenOnline);
        clone.setPhotoFilenames(photoFilenames);
        clone.setInstagram(instagram);
        clone.setTwitter(twitter);

        return clone;
    }

    /**
     * Overwrites this object's fields from another Guy by direct assignment and calls
     * notifyObservers once at the end rather than once per field. The photo list reference is
     * shared with the source, track and dtTrackLeft are left unchanged, and only this instance's
     * lock is held, not the source's.
     */
    public synchronized void consume(Guy clone) {
        uid =  clone.getUid();
        username = clone.getUsername();
        tagLine = clone.getTagLine();
        age = clone.getAge();
        role = clone.getRole();
        height = clone.getHeight();
        weight = clone.getWeight();
        distance = clone.getDistance();
        photoFilename = clone.getPhotoFilename();
        isOnline = clone.getIsOnline();
        isBlocked = clone.getIsBlocked();
        isFavourite = clone.getIsFavourite();
        isTravelling = clone.getIsTravelling();
        lastSeenOnline = clone.getLastSeenOnline();
        photoFilenames = clone.getPhotoFilenames();
        instagram = clone.getInstagram();
        twitter = clone.getTwitter();

        notifyObservers(this);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match Guy(Parcel) exactly. A missing dtTrackLeft is written as -1.
     */
    public void writeToParcel(Parcel out, int flags) {
        String strPhotoFilenames = "";
        out.writeInt(uid);
        out.writeString(username);
        out.writeString(tagLine);
        out.writeInt(age);
        out.writeInt(role);
        out.writeDouble(height);
        out.writeDouble(weight);
        out.writeDouble(distance);
        out.writeString(photoFilename);
        // Flags are written inverted, true as 0 and false as 1, and Guy(Parcel) decodes them with
        // == 0, so both sides must change together.
        out.writeInt(isOnline ? 0 : 1);
        out.writeInt(isBlocked ? 0 : 1);
        out.writeInt(isFavourite ? 0 : 1);
        out.writeInt(isTravelling ? 0 : 1);
        out.writeString(lastSeenOnline);
        out.writeString(instagram);
        out.writeString(twitter);
        // Joins the album with '|' and strips the leading separator: ["a.jpg", "b.jpg"] becomes
        // "|a.jpg|b.jpg" and then "a.jpg|b.jpg"; a null or empty list writes an empty string.
        if (photoFilenames != null) {
            for (String filename : photoFilenames) {
                strPhotoFilenames += "|" + filename;
            }

            if (strPhotoFilenames.length() > 0) {
                strPhotoFilenames = strPhotoFilenames.substring(1);
            }
        }
        out.writeString(strPhotoFilenames);
        out.writeString(track);
        out.writeLong(dtTrackLeft != null ? dtTrackLeft.getTime() : -1);
    }

    private Guy(Parcel in) {
        uid = in.readInt();
        username = in.readString();
        tagLine = in.readString();
        age = in.readInt();
        role = in.readInt();
        height = in.readDouble();
        weight = in.readDouble();
        distance = in.readDouble();
        photoFilename = in.readString();
        // A stored 0 decodes to true, matching the inverted encoding in writeToParcel.
        isOnline = in.readInt() == 0;
        isBlocked = in.readInt() == 0;
        isFavourite = in.readInt() == 0;
        isTravelling = in.readInt() == 0;
        lastSeenOnline = in.readString();
        instagram = in.readString();
        twitter = in.readString();
        // The list is always rebuilt here, so an empty or null string gives an empty list rather
        // than null; split takes a regular expression, which is why the pipe is escaped.
        photoFilenames = new ArrayList<>();
        String strPhotoFilenames = in.readString();
        if (strPhotoFilenames != null && strPhotoFilenames.length() > 0) {
            String[] arPhotoFilenames = strPhotoFilenames.split("\\|");
            for (String filename : arPhotoFilenames) {
                photoFilenames.add(filename);
            }
        }
        track = in.readString();
        long msTrackLeft = in.readLong();
        dtTrackLeft = msTrackLeft != -1 ? new Date(msTrackLeft) : null;
    }
}
