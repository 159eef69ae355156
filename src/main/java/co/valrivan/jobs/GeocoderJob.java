/*
 * Background job that turns a position into an address with the platform Geocoder and, when one is
 * found, posts it on the bus for the main thread. Nothing is posted when the lookup finds no
 * address, and a throw ends the job without a retry.
 */
package co.valrivan.jobs;

import android.location.Address;
import android.location.Geocoder;

import co.valrivan.ValrivanApplication;
import co.valrivan.events.GeocoderResultEvent;

import com.google.android.gms.maps.model.LatLng;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes a position with Android's Geocoder and posts the first address found.
 */
public class GeocoderJob extends Job {
  private final double latitude;
  private final double longitude;

  public GeocoderJob(LatLng position) {
    this(position.latitude, position.longitude);
  }

  public GeocoderJob(double latitude, double longitude) {
    // Params(1) sets priority 1 and nothing else.
    super(new Params(1));
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override public void onAdded() {
  }

  @Override public void onRun() throws Throwable {
    // Asks for at most one result; getFromLocation blocks on I/O, which is why it runs in a job.
    List<Address> addresses = new Geocoder(ValrivanApplication.getContext(), Locale.getDefault()).getFromLocation(latitude, longitude, 1);
    if (addresses != null && !addresses.isEmpty()) {
      ValrivanApplication.getBus().post(new GeocoderResultEvent(addresses.get(0)));
    }
  }

  @Override protected void onCancel() {
  }

  /**
   * Refusing reruns means a failed lookup is dropped, and subscribers never hear of this position.
   */
  @Override protected boolean shouldReRunOnThrowable(Throwable throwable) {
    return false;
  }
}
