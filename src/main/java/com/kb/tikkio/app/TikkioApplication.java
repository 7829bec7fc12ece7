/*
 * Sets up the application once per process: it puts this application into the ContextHolder
 * singleton, initializes the Facebook SDK and builds a Google Analytics tracker held in static
 * fields. It also handles location. requestLocation asks the best enabled provider for one update
 * on the main looper, and the listener caches that fix in lastLocation. getLastLocation returns
 * the cached fix, or if none is cached, falls back to the provider's last known location. Both
 * location methods need fine or coarse permission and a non-null provider, and both use the
 * manager and listener that onCreate sets up.
 */
package com.kb.tikkio.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kb.tikkio.R;

/**
 * Application class for tikkio application
 *
 **/

public class TikkioApplication extends Application {

    private static Tracker tracker;
    private static GoogleAnalytics analytics;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();

        // store application context to singleton
        ContextHolder.getInstance().setContext(this);

        // Both location methods call into this manager, so they depend on onCreate having run
        // first.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // init facebook sdk
        FacebookSdk.sdkInitialize(this);

        analytics = GoogleAnalytics.getInstance(this);

        // The tracker is static, so getTracker on any instance returns the one built here from the
        // property id string resource.
        tracker = analytics.newTracker(getString(R.string.property_id));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);

        // Only onLocationChanged does any work: it caches the fix that getLastLocation returns.
        // The status and provider callbacks are left empty.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLastLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    public Tracker getTracker() {
        return tracker;
    }

    public void requestLocation() {
        // Either fine or coarse permission is enough. With neither granted, the request is skipped
        // without notice.
        if ((android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Passing true limits the choice to enabled providers. A null result, for example with
            // location turned off, skips the request.
            String bestProvider = locationManager.getBestProvider(getCriteria(), true);
            if (bestProvider != null) {
                // The one-shot update is dispatched on the main looper, so setLastLocation runs on
                // the main thread whichever thread calls this.
                locationManager.requestSingleUpdate(bestProvider, locationListener, getLooper());
            }
        }
    }

    private Looper getLooper() {
        return Looper.getMainLooper();
    }

    private Criteria getCriteria() {
        // A fresh Criteria sets no requirements, so any enabled provider can be chosen.
        return new Criteria();
    }

    /**
     * Set found location to field
     * @param location found location
     */
    private void setLastLocation(Location location) {
        lastLocation = location;
    }

    /**
     * Get the last known location for application
     * @return Location - last known location
     */
    public Location getLastLocation() {
        // A fix cached by requestLocation takes priority; the lookups below run only while nothing
        // is cached.
        if (lastLocation == null) {
            // This is the inverse of the requestLocation check: it bails out only when neither
            // permission is granted.
            if ((android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return lastLocation; // Will be null because found location is not set
            }
            String bestProvider = locationManager.getBestProvider(getCriteria(), true);
            if (bestProvider != null) {
                // getLastKnownLocation may return null, which leaves the cache empty so the next
                // call looks again.
                lastLocation = locationManager.getLastKnownLocation(bestProvider);
            }
        }
        return lastLocation;
    }
}
