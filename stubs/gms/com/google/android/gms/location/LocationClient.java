/*
 * Stand-in for Google Play services' LocationClient, which no served artifact holds: only the
 * members the app calls. It connects at once and takes its fixes from Android's LocationManager,
 * from every enabled provider but the passive one, as the fused provider would.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
  private final LocationManager locationManager;
  private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
  private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
  private boolean connected;

  public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                        GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
    // failedListener is ignored, so onConnectionFailed never fires, unlike Play services.
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.callbacks = callbacks;
  }

  public void connect() {
    connected = true;
    // Calls onConnected before returning; Play services connects in the background and calls back
    // later.
    callbacks.onConnected(null);
  }

  public void disconnect() {
    for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0])) {
      removeLocationUpdates(listener);
    }
    connected = false;
  }

  public boolean isConnected() {
    return connected;
  }

  public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
    removeLocationUpdates(listener);
    android.location.LocationListener forwarder = new android.location.LocationListener() {
      @Override public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
      }
    };
    listeners.put(listener, forwarder);
    for (String provider : locationManager.getProviders(true)) {
      if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
        locationManager.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
    }
  }

  public void removeLocationUpdates(LocationListener listener) {
    android.location.LocationListener forwarder = listeners.remove(listener);
    if (forwarder != null) {
      locationManager.removeUpdates(forwarder);
    }
  }
}
