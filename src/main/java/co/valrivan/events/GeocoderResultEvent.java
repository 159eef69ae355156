/*
 * Bus event that carries a reverse-geocoded Address from GeocoderJob to subscribers on the main
 * thread.
 */
package co.valrivan.events;

import android.location.Address;

/**
 * The first address the geocoder found for a position.
 */
public class GeocoderResultEvent {
  public final Address address;

  public GeocoderResultEvent(Address address) {
    this.address = address;
  }
}
