package com.drasario.models;

import java.util.ArrayList;

/**
 * The account's own profile as edited on the account screen. Numbers use -1 (age, role) or 0 and
 * below (height in cm, weight in kg) for unset; text defaults to "" and the photo list is never
 * null.
 */
public class AccountModel extends SimpleObservable<AccountModel> {
    private String username = "";
    private String tagline = "";
    private String instagram = "";
    private String twitter = "";
    private int age = -1;
    private int role = -1;
    private double height = -1;
    private double weight = -1;
    private ArrayList<Photo> photos = new ArrayList<>();

    public String getUsername() {
        return username;
    }
    public void setUsername(String value) {
        username = value;
        notifyObservers(this);
    }

    public String getTagline() {
        return tagline;
    }
    public void setTagline(String value) {
        tagline = value;
        notifyObservers(this);
    }

    public String getInstagram() {
        return instagram;
    }
    public void setInstagram(String value) {
        instagram = value;
        notifyObservers(this);
    }

    public String getTwitter() {
        return twitter;
    }
    public void setTwitter(String value) {
        twitter = value;
        notifyObservers(this);
    }

    public int getAge() {
        return age;
    }
    public void setAge(int value) {
        age = value;
        notifyObservers(this);
    }

    /**
     * 1 active, 2 active/versatile, 3 versatile, 4 passive/versatile, 5 passive.
     */
    public int getRole() {
        return role;
    }
    public void setRole(int value) {
        role = value;
        notifyObservers(this);
    }

    public double getHeight() {
        return height;
    }
    public void setHeight(double value) {
        height = value;
        notifyObservers(this);
    }

    public double getWeight() {
        return weight;
    }
    public void setWeight(double value) {
        weight = value;
        notifyObservers(this);
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }
    /**
     * A null list is stored as an empty one, because callers iterate it without a check.
     */
    public void setPhotos(ArrayList<Photo> value) {
        photos = value != null ? value : new ArrayList<Photo>();
        notifyObservers(this);
    }

    public void clear() {
        username = "";
        tagline = "";
        instagram = "";
        twitter = "";
        age = -1;
        role = -1;
        height = -1;
        weight = -1;
        photos = new ArrayList<>();
        notifyObservers(this);
    }
}
