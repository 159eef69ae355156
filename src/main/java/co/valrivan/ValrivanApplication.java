/*
 * Builds the shared API client, event bus, job queue and tracker once per process in onCreate, and
 * hands them out through static getters, which return null until onCreate has run. Jobs call the
 * blocking API on their own threads and post results to the bus. The bus accepts a post from any
 * thread but delivers on the main thread only: a post from elsewhere is queued on a main-thread
 * handler and replayed there.
 */
package co.valrivan;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.valrivan.api.ValrivanApi;

import com.google.android.gms.analytics.Tracker;
import com.path.android.jobqueue.JobManager;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import retrofit.RestAdapter;

/**
 * Creates the app's shared API client, event bus, job queue and tracker. Jobs post events from
 * their own threads; the bus hands those to the main thread, where the fragments change their
 * lists.
 */
public class ValrivanApplication extends Application {
  /**
   * Static so jobs and helpers can reach these without a Context; each is assigned once in
   * onCreate.
   */
  private static Context context;
  private static ValrivanApi api;
  private static Bus bus;
  private static JobManager jobManager;
  private static Tracker tracker;

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
    // The endpoint comes from the api_url string resource, which the tests also read to start
    // their server on the same port.
    api = new RestAdapter.Builder().setEndpoint(getString(R.string.api_url)).build().create(ValrivanApi.class);
    final Handler mainThread = new Handler(Looper.getMainLooper());
    // ThreadEnforcer.ANY lets jobs call post from background threads; the override is what keeps
    // delivery on the main thread.
    bus = new Bus(ThreadEnforcer.ANY) {
      @Override public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
          super.post(event);
        } else {
          mainThread.post(new Runnable() {
            @Override public void run() {
              // Calls the overridden post again, which now runs on the main looper and takes the
              // first branch.
              post(event);
            }
          });
        }
      }
    };
    jobManager = new JobManager(this);
    tracker = new Tracker();
  }

  public static Context getContext() {
    return context;
  }

  public static ValrivanApi getApi() {
    return api;
  }

  public static Bus getBus() {
    return bus;
  }

  public static JobManager getJobManager() {
    return jobManager;
  }

  public static Tracker getTracker() {
    return tracker;
  }
}
