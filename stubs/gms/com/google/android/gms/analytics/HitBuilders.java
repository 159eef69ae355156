/*
 * Stand-in for Google Analytics' HitBuilders, an analytics service that is not rebuilt here: the
 * app view builder builds the hit's parameters for Tracker.send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
  public static class AppViewBuilder {
    public Map<String, String> build() {
      Map<String, String> hit = new HashMap<>();
      hit.put("&t", "screenview");
      return hit;
    }
  }
}
