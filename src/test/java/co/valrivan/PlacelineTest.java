/*
 * Tests the placeline against twenty stickers posted 100 m apart going north. Only a location
 * accurate to under 100 m loads the first page of the 15 nearest and sets the title from the
 * geocoded city. Scrolling to the end appends the rest with no duplicate, and scrollToTop returns
 * to row 0. A pause before the first location doesn't lose the load, a failed first or next page
 * stops the refresh spinner and loads again later, and a sticker the user posts before the first
 * page stays on top.
 */
package co.valrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import co.valrivan.activities.MainActivity;
import co.valrivan.fragments.PlacelineFragment;
import co.valrivan.jobs.PostStickerJob;
import co.valrivan.views.StickerViewHolder;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class PlacelineTest extends AppTest {
  /**
   * Kept so tests can drive the activity's lifecycle.
   */
  private ActivityController<MainActivity> controller;
  private Activity activity;
  private RecyclerView list;

  /** Twenty people post, 100 m apart going north. */
  private void postTwenty() {
    for (int i = 0; i < 20; i++) {
      // The first poster is at the test point and the last is 1900 m north, so list order equals
      // posting order.
      postAs("user" + i, "message " + i, i * 100);
    }
  }

  /** The twenty post; the signed-in user opens the app. */
  private void open() {
    postTwenty();
    signIn();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    list = (RecyclerView) activity.findViewById(R.id.list);
  }

  private boolean spinning() {
    // The swipe container's spinner shows while a page is loading.
    return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing();
  }

  /** The API server is back, holding the same twenty stickers. */
  private void serverBack() throws Exception {
    // A new server on the same port starts empty, so the twenty are posted again in the same
    // order.
    startServer();
    postTwenty();
  }

  private StickerViewHolder row(int position) {
    return (StickerViewHolder) list.findViewHolderForAdapterPosition(position);
  }

  private void scrollTo(int position) throws InterruptedException {
    // A smooth scroll runs over frames, so the looper is idled until the list settles.
    list.smoothScrollToPosition(position);
    idle();
    waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    idle();
  }


  @Test
  public void firstAccurateFixLoadsTheNearestPage() throws Exception {
    open();
    // A reading with no accuracy, then one of 100 m: neither loads anything.
    fix(0);
    fix(100);
    // Gives any request that had started time to land before checking that nothing did.
    Thread.sleep(200);
    idle();
    assertEquals(0, list.getAdapter().getItemCount());
    // The title stays the app name while no location has been accepted.
    assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());

    // 99 m is the first reading accurate enough.
    fix(99);
    waitFor(() -> list.getAdapter().getItemCount() > 0 && "Messages near Madrid".equals(activity.getActionBar().getTitle()));
    // A page holds 15 of the twenty.
    assertEquals(15, list.getAdapter().getItemCount());
    assertEquals("message 0", row(0).message.getText().toString());
    // The first poster is 0 m away, shown as here; the second, at 100 m, shows its distance.
    assertEquals("user0 @ here", row(0).locationText.getText().toString());
    assertEquals("user1 @ 100m", row(1).locationText.getText().toString());
    assertEquals("now", row(1).timeText.getText().toString());
    // The screen view is logged under the Tracker tag.
    assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.startsWith("screen Placeline"));
  }

  @Test
  public void scrollingToTheEndLoadsTheNextPageWithoutDuplicates() throws Exception {
    open();
    fix(20);
    waitFor(() -> list.getAdapter().getItemCount() == 15);
    // Someone posts right here: the next page (offset 15) now starts with the last listed sticker.
    postAs("zoe", "right here", 0);
    // Reaching row 14, the last one, asks for the next page.
    scrollTo(14);
    waitFor(() -> list.getAdapter().getItemCount() > 15);
    // With 21 stickers, offset 15 returns six, the first of them already listed; it is dropped,
    // leaving 20.
    assertEquals(20, list.getAdapter().getItemCount());
    scrollTo(19);
    assertEquals("message 19", row(19).message.getText().toString());
    Set<String> messages = new HashSet<>();
    // Binds each position into a new holder, so off-screen rows are checked too.
    for (int i = 0; i < 20; i++) {
      RecyclerView.Adapter adapter = list.getAdapter();
      StickerViewHolder holder = (StickerViewHolder) adapter.createViewHolder(list, 0);
      adapter.bindViewHolder(holder, i);
      messages.add(holder.message.getText().toString());
    }
    // Twenty distinct messages means no sticker shows twice.
    assertEquals(20, messages.size());
    assertTrue(messages.contains("message 19"));
  }

  @Test
  public void scrollToTopShowsTheFirstRow() throws Exception {
    open();
    fix(20);
    waitFor(() -> list.getAdapter().getItemCount() == 15);
    list.scrollToPosition(14);
    idle();
    LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
    // The list has moved away from the top before scrollToTop is called.
    assertTrue(layoutManager.findFirstVisibleItemPosition() > 0);
    ((PlacelineFragment) activity.getFragmentManager().findFragmentById(R.id.container)).scrollToTop();
    idle();
    assertEquals(0, layoutManager.findFirstVisibleItemPosition());
  }

  @Test
  public void pausingBeforeAFixStillLoadsOnResume() throws Exception {
    open();
    // Pausing and resuming before any location arrives must still leave the app waiting for one.
    controller.pause().resume();
    fix(20);
    waitFor(() -> list.getAdapter().getItemCount() == 15);
  }

  @Test
  public void aFailedFirstPageStopsTheSpinnerAndLoadsOnTheNextStart() throws Exception {
    open();
    // With the server down, the first page fails.
    server.stop();
    fix(20);
    waitFor(() -> !spinning());
    assertEquals(0, list.getAdapter().getItemCount());
    serverBack();
    // A full stop and restart; the load comes with the next start and its location.
    controller.pause().stop().restart().resume();
    fix(20);
    waitFor(() -> list.getAdapter().getItemCount() == 15);
  }

  @Test
  public void aFailedNextPageStopsTheSpinnerAndLoadsOnTheNextScroll() throws Exception {
    open();
    fix(20);
    waitFor(() -> list.getAdapter().getItemCount() == 15);
    server.stop();
    scrollTo(14);
    // The failed next page still ends the spinner.
    waitFor(() -> !spinning());
    serverBack();
    // Scrolling away and back to the end asks for the page again.
    scrollTo(0);
    scrollTo(14);
    waitFor(() -> list.getAdapter().getItemCount() == 20);
  }

  @Test
  public void aPostBeforeTheFirstPageIsReportedAboveIt() throws Exception {
    open();
    List<Integer> insertedAt = new ArrayList<>();
    // Records where rows go in, to check that the posted sticker lands above the page.
    list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override public void onItemRangeInserted(int positionStart, int itemCount) {
        insertedAt.add(positionStart);
      }
    });
    Address address = new Address(Locale.US);
    // Only the first line is set; locality and country stay null.
    address.setAddressLine(0, "1 Gran Via");
    // What the composer hands on when the user posts from it before the list has loaded.
    ValrivanApplication.getJobManager().addJobInBackground(new PostStickerJob(null, address, new LatLng(LAT, LNG), "mine", TOKEN));
    // The stored sticker shows before any page has loaded.
    waitFor(() -> list.getAdapter().getItemCount() == 1);
    fix(20);
    waitFor(() -> list.getAdapter().getItemCount() == 16);
    // The posted sticker went in at 0, then the page at 1 below it.
    assertEquals(Arrays.asList(0, 1), insertedAt);
    assertEquals("mine", row(0).message.getText().toString());
  }
}
