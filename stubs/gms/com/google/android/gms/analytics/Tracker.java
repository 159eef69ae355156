/*
 * Stand-in for Google Analytics' Tracker, an analytics service that is not rebuilt here: it logs
 * each hit with the screen it was sent for, under the tag "Tracker".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
  private String screenName;
  private boolean advertisingIdCollection;

  public void enableAdvertisingIdCollection(boolean enabled) {
    advertisingIdCollection = enabled;
  }

  public void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  public void send(Map<String, String> hit) {
    // Only logs; the real Tracker dispatches hits to Google Analytics.
    Log.i("Tracker", "screen " + screenName + " " + hit + " adid " + advertisingIdCollection);
  }
}
