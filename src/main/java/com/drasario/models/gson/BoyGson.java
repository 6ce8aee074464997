/*
 * Immutable profile record with no accessors, so its private, capitalized fields can be read only
 * through reflection. Several fields are fixed inside the constructor and never come from
 * arguments.
 */
package com.drasario.models.gson;

public class BoyGson {
    private final String DickSize;

    private final String Locale;
    private final String TagLine;
    private final String IPhoneIdentifier;
    private final String Language;
    private final String GaydarProfileUrl;
    private final double Height;
    private final String Username;
    private final double Weight;
    private final String DeviceToken;
    private final int Age;
    private final int Uid;
    private final String Instagram;
    private final String Twitter;
    private final String Role;

    private final LocationGson Location;

    public BoyGson() {
        // All strings default to empty and all numbers to -1, so Height, Weight, Age and Uid each
        // become -1.
        this("", "", "", "", -1, "", -1, "", -1, -1, "", "", "");
    }

    /**
     * Height is the fifth argument and Weight the seventh. Both are doubles, so swapping them
     * still compiles.
     */
    public BoyGson(String aLocale, String aTagLine, String aIPhoneIdentifier, String aLanguage,
                   double aHeight, String aUsername, double aWeight, String aDeviceToken, int aAge, int aUid,
                   String aInstagram, String aTwitter, String aRole) {
        // DickSize and GaydarProfileUrl have no constructor argument and are always empty strings.
        this.DickSize = "";

        this.Locale = aLocale;
        this.TagLine = aTagLine;
        this.IPhoneIdentifier = aIPhoneIdentifier;
        this.Language = aLanguage;
        this.GaydarProfileUrl = "";
        this.Height = aHeight;
        this.Username = aUsername;
        this.Weight = aWeight;
        this.DeviceToken = aDeviceToken;
        this.Age = aAge;
        this.Uid = aUid;
        this.Instagram = aInstagram;
        this.Twitter = aTwitter;
        this.Role = aRole;

        // Location is always built as (-1.0, -1.0); the constructor accepts no coordinates.
        this.Location = new LocationGson(-1.0, -1.0);
    }
}
