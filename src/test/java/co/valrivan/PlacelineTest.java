package co.valrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import co.valrivan.activities.MainActivity;
import co.valrivan.fragments.PlacelineFragment;
import co.valrivan.views.StickerViewHolder;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PlacelineTest extends AppTest {
  private Activity activity;
  private RecyclerView list;

  /** Twenty people post, 100 m apart going north; the signed-in user opens the app. */
  private void open() {
    for (int i = 0; i < 20; i++) {
      postAs("user" + i, "message " + i, i * 100);
    }
    signIn();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    list = (RecyclerView) activity.findViewById(R.id.list);
  }

  private StickerViewHolder row(int position) {
    return (StickerViewHolder) list.findViewHolderForAdapterPosition(position);
  }

  private void scrollTo(int position) throws InterruptedException {
    list.smoothScrollToPosition(position);
    idle();
    waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    idle();
  }


  @Test
  public void firstAccurateFixLoadsTheNearestPage() throws Exception {
    open();
    fix(0);
    fix(100);
    Thread.sleep(200);
    idle();
    assertEquals(0, list.getAdapter().getItemCount());
    assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());

    fix(99);
    waitFor(() -> list.getAdapter().getItemCount() > 0 && "Messages near Madrid".equals(activity.getActionBar().getTitle()));
    assertEquals(15, list.getAdapter().getItemCount());
    assertEquals("message 0", row(0).message.getText().toString());
    assertEquals("user0 @ here", row(0).locationText.getText().toString());
    assertEquals("user1 @ 100m", row(1).locationText.getText().toString());
    assertEquals("now", row(1).timeText.getText().toString());
    assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.startsWith("screen Placeline"));
  }

  @Test
  public void scrollingToTheEndLoadsTheNextPageWithoutDuplicates() throws Exception {
    open();
    fix(20);
    waitFor(() -> list.getAdapter().getItemCount() == 15);
    // Someone posts right here: the next page (offset 15) now starts with the last listed sticker.
    postAs("zoe", "right here", 0);
    scrollTo(14);
    waitFor(() -> list.getAdapter().getItemCount() > 15);
    assertEquals(20, list.getAdapter().getItemCount());
    scrollTo(19);
    assertEquals("message 19", row(19).message.getText().toString());
    Set<String> messages = new HashSet<>();
    for (int i = 0; i < 20; i++) {
      RecyclerView.Adapter adapter = list.getAdapter();
      StickerViewHolder holder = (StickerViewHolder) adapter.createViewHolder(list, 0);
      adapter.bindViewHolder(holder, i);
      messages.add(holder.message.getText().toString());
    }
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
    assertTrue(layoutManager.findFirstVisibleItemPosition() > 0);
    ((PlacelineFragment) activity.getFragmentManager().findFragmentById(R.id.container)).scrollToTop();
    idle();
    assertEquals(0, layoutManager.findFirstVisibleItemPosition());
  }
}
