/*
 * Stand-in for Google Play services' ConnectionResult, which no served artifact holds: only the
 * members the app calls. A failed connection may carry a resolution that an activity starts.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
  private final PendingIntent resolution;

  public ConnectionResult(PendingIntent resolution) {
    this.resolution = resolution;
  }

  public boolean hasResolution() {
    return resolution != null;
  }

  public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    // Throws when there is no resolution; Play services' version returns without starting
    // anything.
    activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
  }
}
