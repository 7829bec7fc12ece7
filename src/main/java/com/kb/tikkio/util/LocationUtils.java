package com.kb.tikkio.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for dealing with location.
 */
public class LocationUtils {

    /**
     * Fetch the LatLng object for the latest location.
     *
     * @param context  context for locating the location manager
     * @param fallback location to use if the latest know doesn't exist
     * @return location object
     * @throws SecurityException when missing coarse location permission
     */
    public static LatLng getLatLng(Context context, Location fallback) throws SecurityException {
        // Lookup order: the best provider's last fix, then the most accurate enabled provider,
        // then the fallback, then fixed coordinates.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // enabledOnly is false, so a disabled provider may be chosen, and its last fix may be
        // null.
        Location location = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), false));

        if (location == null) {
            location = getBestLastKnownLocation(lm);
        }

        if (location != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("lat", location.getLatitude());
                json.put("lon", location.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            if (fallback != null) {
                return new LatLng(fallback.getLatitude(), fallback.getLongitude());
            } else {
                return new LatLng(-10, 4);
            }
        }
    }

    /**
     * Picks the last known fix with the smallest accuracy radius among enabled providers. Ties
     * keep the earlier provider. Returns null when no provider has a fix.
     */
    private static Location getBestLastKnownLocation(LocationManager locationManager) throws SecurityException {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;

        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);

            // Providers without a known location are skipped
            if (l == null) {
                continue;
            }

            if (bestLocation == null) {
                bestLocation = l;
                continue;
            }

            // A fix without accuracy reports 0.0 and so wins this comparison.
            if (l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        return bestLocation;
    }
}
