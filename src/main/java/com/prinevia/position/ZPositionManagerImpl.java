package com.prinevia.position;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ZPositionManager over Android's LocationManager, with addresses from Geocoder.
 */
@SuppressLint("MissingPermission")
public class ZPositionManagerImpl implements ZPositionManager {

    private final LocationManager locationManager;
    private final Map<ZPositionListener, LocationListener> listeners = new HashMap<>();

    public ZPositionManagerImpl(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public List<String> getProviders() {
        return locationManager == null ? new ArrayList<>() : locationManager.getProviders(true);
    }

    @Override
    public String getBestProvider() {
        return locationManager == null ? null : locationManager.getBestProvider(new Criteria(), true);
    }

    @Override
    public ZPosition getLastKnownPosition(String provider) {
        Location location = locationManager == null ? null : locationManager.getLastKnownLocation(provider);
        return location == null ? null : new ZPosition(location);
    }

    @Override
    public ZAddress getZAddress(Context context, ZPosition position) {
        if (position == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(position.getLatitude(), position.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            return new ZAddress(address.getCountryName(), address.getAdminArea(), address.getLocality());
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void requestUpdates(final ZPositionListener listener, long minTimeMillis, float minDistanceMeters) {
        String provider = getBestProvider();
        if (provider == null) {
            return;
        }
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onPositionChanged(new ZPosition(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        removeUpdates(listener);
        synchronized (listeners) {
            listeners.put(listener, locationListener);
        }
        locationManager.requestLocationUpdates(provider, minTimeMillis, minDistanceMeters, locationListener, Looper.getMainLooper());
    }

    @Override
    public void removeUpdates(ZPositionListener listener) {
        LocationListener locationListener;
        synchronized (listeners) {
            locationListener = listeners.remove(listener);
        }
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
