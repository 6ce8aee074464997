/*
 * Gets a device location from the GPS and network providers. getLastKnownLocation returns a cached
 * fix at once. getLocation registers listeners on each enabled provider and starts a one-second
 * timer, and either a live fix or the timer's fallback to the newest cached fix is reported
 * through the stored LocationResult. Requests share one LocationManager, one timer, one callback
 * and the provider flags, so a new getLocation replaces the previous callback.
 */
package com.drasario.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drasario.WapoApplication;

import java.util.Timer;
import java.util.TimerTask;

public class LegacyLocation {

    /**
     * Prefers the GPS cache, falls back to the network cache, and returns null when neither holds
     * a fix; the provider flags are refreshed here but not consulted.
     */
    public Location getLastKnownLocation(Context context) {

        Location location = null;

        if (lm == null){
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location == null)
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        return location;

    }



    /**
     * Returns false, and never calls back, when both providers are disabled; otherwise it returns
     * true and the result arrives later from a listener or the timer.
     */
    public boolean getLocation(Context context, LocationResult result) {
        //I use LocationResult callback class to pass location value from GPS to user code.
        locationResult = result;

        if (lm == null){
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error getting GPS. 1");
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error getting GPS. 2");
        }

        if (!gps_enabled && !network_enabled)
            return false;

        // Zero minimum time and distance request the first fix as soon as it arrives; without a
        // Looper argument, listener callbacks run on the calling thread's looper, so that thread
        // needs one.
        if (gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);

        // Cancelling any earlier timer keeps a previous request's fallback from firing into the
        // new callback.
        if (timer1 != null) {
            timer1.cancel();
        }
        timer1 = new Timer();
        timer1.schedule(new GetLastLocation(), 1000);

        return true;

    }


    LocationManager lm;

    /**
     * Callback for getLocation; its argument is null when no enabled provider had a cached fix.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    Timer timer1;
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;


    //on location changed in gps
    LocationListener locationListenerGps = new LocationListener() {
        // A live GPS fix cancels the fallback timer and delivers directly, then unregisters both
        // listeners.
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
            Log.e(WapoApplication.getTag(), "GPS. 3");
        }

        public void onProviderEnabled(String provider) {
            Log.e(WapoApplication.getTag(), "GPS. 4");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(WapoApplication.getTag(), "GPS. 5");
        }
    };

    //on location changed in network
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
            Log.e(WapoApplication.getTag(), "GPS. 6");
        }

        public void onProviderEnabled(String provider) {
            Log.e(WapoApplication.getTag(), "GPS. 7");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(WapoApplication.getTag(), "GPS. 8");
        }
    };







    class GetLastLocation extends TimerTask {

        /**
         * Timer tasks run on the timer's own thread, so results are posted to the main thread
         * before the callback runs.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * Kept in fields because they are assigned conditionally and then read by the posted
         * Runnables.
         */
        private Location _net_loc = null;
        private Location _gps_loc = null;

        @Override
        public void run() {
            // The timer's thread ends after this one task.
            timer1.cancel();
            // Live updates are stopped before the caches are read, so no further live fix is
            // requested once the fallback runs.
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            if (gps_enabled)
                _gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                _net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (_gps_loc != null && _net_loc != null) {
                // The newer fix wins by timestamp; on a tie the network fix is used, so both at
                // 1000 ms gives the network one.
                if (_gps_loc.getTime() > _net_loc.getTime()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            locationResult.gotLocation(_gps_loc);
                        }
                    });
                }
                else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            locationResult.gotLocation(_net_loc);
                        }
                    });
                }

                return;
            }

            if (_gps_loc != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationResult.gotLocation(_gps_loc);
                    }
                });
            }
            else if (_net_loc != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationResult.gotLocation(_net_loc);
                    }
                });
            }
            else {
                // With no cached fix from either enabled provider, the callback still runs, with
                // null.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationResult.gotLocation(null);
                    }
                });
            }
        }
    }


    /**
     * Cancels a pending fallback and unregisters both listeners so no further live fix or fallback
     * lookup starts; the null checks allow calling it before any request.
     */
    public void stopGracefully(){
        if (timer1 != null) {
            timer1.cancel();
        }
        if (lm != null) {
            lm.removeUpdates(locationListenerNetwork);
            lm.removeUpdates(locationListenerGps);
        }
    }
}
