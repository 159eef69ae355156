/*
 * Background job behind sending a sticker. It wraps the optional photo file as a JPEG part and
 * sends the message, the position and the address's first line, locality and country in one
 * blocking call. It then posts the stored sticker on the bus; the tests show that event reaching
 * the placeline even before its first page has loaded.
 */
package co.valrivan.jobs;

import android.location.Address;
import android.net.Uri;

import co.valrivan.ValrivanApplication;
import co.valrivan.entities.Sticker;
import co.valrivan.events.StickerSentEvent;

import com.google.android.gms.maps.model.LatLng;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;

import retrofit.mime.TypedFile;

/**
 * Sends a sticker, with its photo file when there is one, and posts the sticker the server stored.
 */
public class PostStickerJob extends Job {
  private final Uri photo;
  private final Address address;
  private final LatLng location;
  private final String message;
  private final String token;

  public PostStickerJob(Uri photo, Address address, LatLng location, String message, String token) {
    super(new Params(1));
    this.photo = photo;
    this.address = address;
    this.location = location;
    this.message = message;
    this.token = token;
  }

  @Override public void onAdded() {
  }

  @Override public void onRun() throws Throwable {
    // A null Uri sends no photo part; otherwise the Uri's path must name a local file.
    TypedFile photoFile = photo == null ? null : new TypedFile("image/jpeg", new File(photo.getPath()));
    Sticker sticker = ValrivanApplication.getApi().postSticker(message, location.latitude, location.longitude,
            address.getAddressLine(0), address.getLocality(), address.getCountryName(), token, photoFile);
    ValrivanApplication.getBus().post(new StickerSentEvent(sticker));
  }

  @Override protected void onCancel() {
  }

  /**
   * A failure is not retried: nothing is posted and the sticker is not stored.
   */
  @Override protected boolean shouldReRunOnThrowable(Throwable throwable) {
    return false;
  }
}
