/*
 * Shares one Android LocationManager between registered LocationCallback objects. requestLocation
 * checks network connectivity, then the GPS and network providers, reports the last known fix at
 * once and registers for ongoing updates. The updates arrive through a single internal
 * LocationListener, which passes them to every callback until stopLocationUpdates. Failures reach
 * callbacks as error code 0 (no network) or 1 (no enabled provider, or a SecurityException).
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavovo.hsing.utils.http.NetworkMonitor;

import java.util.ArrayList;

public class LocationHelper {

    /**
     * 位置信息回调接口
     */

    public interface LocationCallback {
        /**
         * usePermission is true for a last-known fix (from requestLocation or onProviderEnabled),
         * and false for live updates and for the null location sent when a provider is disabled.
         */
        void onLocation(Location location, boolean usePermission);

        /**
         * This class sends code 0 when there is no network connection and code 1 when no provider
         * is usable.
         */
        void onLocationError(int errorCode);
    }

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile LocationHelper instance = null;

    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Provider chosen by the latest requestLocation. It is only checked for being non-empty before
     * updates are requested.
     */
    private String activeProvider = null;
    private ArrayList<LocationCallback> listeners = null;

    /**
     * The Context is used only to fetch the location service and is not stored.
     */
    private LocationHelper(Context context) {
        AppLogger.info("location=======", "LocationUtil 構造方法");
        listeners = new ArrayList<>();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (listeners != null) {
                    for (LocationCallback callback : listeners) {
                        callback.onLocation(location, false);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                // The last known fix from the newly enabled provider may be null, and it is passed
                // on as it is.
                Location location = locationManager
                        .getLastKnownLocation(provider);
                if (listeners != null) {
                    for (LocationCallback callback : listeners) {
                        callback.onLocation(location, true);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (listeners != null) {
                    for (LocationCallback callback : listeners) {
                        callback.onLocation(null, false);
                    }
                }
            }
        };
    }

    /**
     * Only the Context from the first call is used; later Contexts are ignored.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper(context);
                }
            }
        }
        return instance;
    }

    public void addListener(LocationCallback callback) {
        // A callback that is already registered is not added a second time.
        if (listeners != null && !listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public void removeListener(LocationCallback callback) {
        if (listeners != null) {
            listeners.remove(callback);
        }
    }

    /**
     * Stops the updates only; registered callbacks stay in place for the next requestLocation.
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void requestLocation() {
        // error 0: no network connection
        if (!NetworkMonitor.isNetworkConnected()) {
            for (LocationCallback callback : listeners) {
                callback.onLocationError(0);
            }
            return;
        }
        Location m = null;
        boolean gps = false;
        boolean network = false;

        // If either check throws, that provider stays false, which can lead to error 1.
        try {
            gps = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            network = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // error 1: neither GPS nor network provider is enabled
        if (!gps && !network) {
            for (LocationCallback callback : listeners) {
                callback.onLocationError(1);
            }
            return;
        }

        try {
            if (gps && !network) {
                m = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                activeProvider = LocationManager.GPS_PROVIDER;
            } else if (!gps && network) {
                m = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                activeProvider = LocationManager.NETWORK_PROVIDER;
            } else if (gps && network) {
                // When both providers are enabled, the network provider is preferred over GPS.
                m = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                activeProvider = LocationManager.NETWORK_PROVIDER;
            }
            if (!TextUtils.isEmpty(activeProvider)) {
                locationManager.requestLocationUpdates(activeProvider, 60 * 60 * 1000, 100, locationListener);//每隔一个小时或者移动100米就重新定位
            }
        } catch (SecurityException e) {
            // Without location permission callers get error 1.
            for (LocationCallback callback : listeners) {
                callback.onLocationError(1);
            }
            return;
        }

        // With no cached fix nothing is reported now; the first result comes later through
        // onLocationChanged.
        if (m != null) {
            if (listeners != null) {
                for (LocationCallback callback : listeners) {
                    callback.onLocation(m, true);
                }
            }
        }
    }

}
