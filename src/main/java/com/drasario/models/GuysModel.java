/*
 * Holds a loaded list of Guy objects with the time it was loaded and an areMoreGuysAvailable flag,
 * and caches the whole model as JSON in Realm under an int type. Setters and clear call
 * notifyObservers, while cache_getObject replaces the fields from the cached copy without
 * notifying.
 */
package com.drasario.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drasario.WapoApplication;
import com.drasario.models.realm.Guys;

import io.realm.Realm;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class GuysModel extends SimpleObservable implements Serializable {
    private static final long serialVersionUID = -8674610509862006855L;

    private Date dtLastLoaded = null;
    private ArrayList<Guy> guys = new ArrayList<>();
    private boolean areMoreGuysAvailable = true;

    public Date getDtLastLoaded() {
        return dtLastLoaded;
    }
    public void setDtLastLoaded(Date value) {
        dtLastLoaded = value;
        notifyObservers(this);
    }

    public boolean getAreMoreGuysAvailable() {
        return areMoreGuysAvailable;
    }
    public void setAreMoreGuysAvailable(boolean value) {
        areMoreGuysAvailable = value;
        notifyObservers(this);
    }

    public ArrayList<Guy> getGuys() {
        return guys;
    }
    public void setGuys(ArrayList<Guy> value) {
        guys = value;
        notifyObservers(this);
    }

    public void clear() {
        dtLastLoaded = null;
        guys = new ArrayList<>();
        areMoreGuysAvailable = true;
        notifyObservers(this);
    }

    /**
     * Serializes this whole model with Gson, stores it in a Guys row with the given type and saves
     * it with copyToRealmOrUpdate, which replaces an existing row with the same primary key. Any
     * exception is logged and swallowed, so the caller is not told whether the save happened.
     */
    public void cache_saveObject(int type) {
        try {
            Gson gson = new Gson();
            final String json = gson.toJson(this);

            Realm realm = Realm.getDefaultInstance();
            final Guys guysRealm = new Guys();
            guysRealm.setType(type);
            guysRealm.setJson(json);

            try {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(guysRealm);
                    }
                });
            } finally {
                // Closes the Realm instance opened above even when the transaction throws.
                realm.close();
            }
        }
        catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error saving guys to cache: " + ex.getMessage());
        }
    }

    /**
     * Finds the first Guys row whose mType equals type and copies its areMoreGuysAvailable,
     * dtLastLoaded and guys into this model; if no row exists or the query or parsing fails, the
     * fields keep their current values. It does not call notifyObservers.
     */
    public void cache_getObject(int type) {
        Realm realm = Realm.getDefaultInstance();
        Guys guysRealm = null;

        try {
            guysRealm = realm.where(Guys.class).equalTo("mType", type).findFirst();
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Crashlytics.log(Log.ERROR, WapoApplication.getTag(), "Crash (1) in cache_getObject with json from realm");
        }

        if (guysRealm != null && guysRealm.getJson() != null) {

            Type guysModelType = new TypeToken<GuysModel>() {}.getType();

            try {
                GuysModel storedGuysModel = new Gson().fromJson(guysRealm.getJson(), guysModelType);
                areMoreGuysAvailable = storedGuysModel.areMoreGuysAvailable;
                dtLastLoaded = storedGuysModel.dtLastLoaded;
                guys = storedGuysModel.guys;
            }
            catch (Exception ex) {
                Crashlytics.logException(ex);
                Crashlytics.log(Log.ERROR, WapoApplication.getTag(), "Crash (2) in cache_getObject with json from realm: " + guysRealm.getJson());
            }
        }
        // Closing only after the JSON has been read matters, because a managed Realm object's
        // getters need the Realm to be open.
        realm.close();
    }
}
