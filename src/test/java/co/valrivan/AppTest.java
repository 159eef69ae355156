/*
 * Base for the app's Robolectric tests. Before each test it starts the stub API server on the port
 * at the end of api_url, routes HTTP through it and gives the fake geocoder an address; after each
 * test it stops the server. Helpers let a test sign a user in through shared preferences, have
 * others post through the real API client, feed the location manager a GPS reading, and pump the
 * main looper while background jobs and calls finish.
 */
package co.valrivan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.widget.ImageView;

import co.valrivan.entities.Sticker;
import co.valrivan.stub.StubApiServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Runs the app against the stub API server on the port of the app's api_url setting, with a
 * signed-in user and the device's location and geocoder played by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceGeocoder.class, AppTest.PackageMonitorShadow.class})
public abstract class AppTest {
  // Token of the signed-in user; signIn registers it with the server under user id 7.
  public static final String TOKEN = "token-ada";
  // Every test location and every posted sticker is placed relative to this point.
  public static final double LAT = 40.4168;
  public static final double LNG = -3.7038;
  protected StubApiServer server;
  protected Context context;

  @Before
  public void startServer() throws Exception {
    context = RuntimeEnvironment.getApplication();
    String url = context.getString(R.string.api_url);
    // The port is whatever follows the last colon, so api_url has to end in a port with no path
    // after it.
    String port = url.substring(url.lastIndexOf(':') + 1);
    server = new StubApiServer(Integer.parseInt(port)).start();
    // Pictures from any other host the app names are asked of the stub server, so no test reaches out.
    System.setProperty("http.proxyHost", "127.0.0.1");
    // Same port as the server, so every plain HTTP request goes to it.
    System.setProperty("http.proxyPort", port);
    // Each test starts with a known address; the placeline test expects the title to use its
    // locality.
    DeviceGeocoder.line = "1 Gran Via";
    DeviceGeocoder.locality = "Madrid";
    DeviceGeocoder.country = "Spain";
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Stores what a sign-in stores, and tells the server of the user. */
  protected void signIn() {
    // The server has to know the token before the app sends it; the id and name match the
    // preferences below.
    server.addUser(TOKEN, 7, "ada", avatar("ada"));
    // apply writes to disk later but updates the in-memory preferences at once, so an activity
    // built next already sees the user.
    context.getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE).edit()
            .putString("co.valrivan.prefs.TOKEN", TOKEN)
            .putString("co.valrivan.prefs.USERNAME", "ada")
            .putString("co.valrivan.prefs.AVATAR_URL", avatar("ada"))
            .putInt("co.valrivan.prefs.UID", 7)
            .apply();
  }

  /** Another user posts a sticker, metresNorth of the test's position. */
  protected Sticker postAs(String username, String msg, double metresNorth) {
    // Each poster gets its own token and its name's length as user id.
    server.addUser("token-" + username, username.length(), username, avatar(username));
    // Dividing by 111194 turns metres into degrees of latitude, so 100 m north adds about 0.0009
    // degrees. This is the blocking API call, made on the test thread.
    return ValrivanApplication.getApi().postSticker(msg, LAT + metresNorth / 111194.0, LNG, "Somewhere 1", "Toledo", "Spain",
            "token-" + username, null);
  }

  /** An avatar URL on the stub server, so that no test asks another host for a picture. */
  protected String avatar(String username) {
    // A path on the stub server, reached through the same port as every other request.
    return context.getString(R.string.api_url) + "/avatar/" + username + ".png";
  }

  protected void fix(float accuracy) {
    // The app asks for a fix every 5 s at most.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // A GPS reading at the test point with current wall-clock and elapsed times.
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(LAT);
    location.setLongitude(LNG);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    // An accuracy of 0 or less leaves it unset; the placeline test shows such a reading, and one
    // of 100 m, both ignored, while 99 m is used.
    if (accuracy > 0) {
      location.setAccuracy(accuracy);
    }
    // Hands the reading to registered location listeners; idle then lets the main thread react.
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    idle();
  }

  /**
   * Robolectric's package manager can't register package monitors, which ShareActionProvider's
   * chooser asks for; no package changes here, so there is nothing to watch.
   */
  @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
  public static class PackageMonitorShadow {
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
  }

  /** The drawable resource an image view shows. */
  protected static int icon(ImageView view) {
    // Robolectric records which resource a drawable was made from, so a test can tell which icon
    // shows.
    return shadowOf(view.getDrawable()).getCreatedFromResId();
  }

  /** Lets the main thread run what is due, frames included. */
  protected static void idle() {
    // Runs 100 ms of looper time, so delayed messages due within it run as well.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Runs the main thread until the condition holds, while jobs and calls finish on theirs. */
  protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Ten seconds of wall-clock time, because the awaited work runs on real threads.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      // Sleeping gives job and HTTP threads time; idle then delivers what they posted through the
      // bus's main-thread handler.
      Thread.sleep(10);
      idle();
    }
  }
}
