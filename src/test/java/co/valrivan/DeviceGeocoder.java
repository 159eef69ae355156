/*
 * Robolectric shadow for Geocoder, used by every AppTest. It reports a geocoder as present and
 * answers every lookup with one address built from the static line, locality and country, placed
 * at the asked coordinates. AppTest sets these fields before each test, so each test starts from a
 * known address.
 */
package co.valrivan;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder: every position resolves to the one address the test gives, at that
 * position. Without an address nothing is found.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
  /**
   * Static because Robolectric creates shadow instances itself, so tests set the values here
   * directly.
   */
  public static String line;
  public static String locality;
  public static String country;

  @Implementation
  protected static boolean isPresent() {
    return true;
  }

  @Implementation
  protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
    List<Address> found = new ArrayList<>();
    if (line != null) {
      // Always Locale.US, whatever locale the caller asked for.
      Address address = new Address(Locale.US);
      address.setAddressLine(0, line);
      address.setLocality(locality);
      address.setCountryName(country);
      address.setLatitude(latitude);
      address.setLongitude(longitude);
      found.add(address);
    }
    return found;
  }
}
