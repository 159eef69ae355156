/*
 * Stand-in for Google Play services' LocationRequest, which no served artifact holds: only the
 * members the app calls. LocationClient reads the interval when it asks Android for updates.
 */
package com.google.android.gms.location;

public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  int priority = PRIORITY_BALANCED_POWER_ACCURACY;
  /**
   * Defaults to 0; Play services defaults to one hour.
   */
  long interval;
  long fastestInterval;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public LocationRequest setInterval(long millis) {
    this.interval = millis;
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    this.fastestInterval = millis;
    return this;
  }
}
