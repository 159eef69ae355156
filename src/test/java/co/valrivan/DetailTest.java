/*
 * Tests the sticker detail screen reached from the placeline. A tapped row opens with the right
 * sticker, the current location, its replies below it and a share text naming its URL. Sending a
 * reply clears the field, appends the reply and stores it on the server, while an empty send
 * stores nothing. Each row's karma icon comes from a cached preference, from the server, or from a
 * new vote.
 */
package co.valrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import co.valrivan.activities.MainActivity;
import co.valrivan.activities.StickerActivity;
import co.valrivan.entities.Sticker;
import co.valrivan.views.StickerViewHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import retrofit.mime.TypedFile;

public class DetailTest extends AppTest {
  /**
   * Whichever screen's list was opened last; tap switches it to the detail list.
   */
  private RecyclerView list;

  private StickerViewHolder row(int position) {
    // Null when that position has no laid-out row, which is why tests scroll before reading.
    return (StickerViewHolder) list.findViewHolderForAdapterPosition(position);
  }

  /** The signed-in user's placeline, once it shows the given number of rows. */
  private Activity placeline(int rows) throws InterruptedException {
    signIn();
    // setup drives the activity to resumed and visible before any location arrives.
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // 20 m is accurate enough for the first page to load.
    fix(20);
    list = (RecyclerView) activity.findViewById(R.id.list);
    // Child count, not item count: the rows must be laid out for row() to find them.
    waitFor(() -> list.getChildCount() == rows);
    return activity;
  }

  /** Taps a view of a placeline row and opens the detail screen it starts, once it lists rows. */
  private Activity tap(Activity placeline, View view, int rows) throws InterruptedException {
    view.performClick();
    // The placeline only records the started intent; the test builds the detail activity from it.
    Activity detail = Robolectric.buildActivity(StickerActivity.class, shadowOf(placeline).getNextStartedActivity()).setup().get();
    list = (RecyclerView) detail.findViewById(R.id.list);
    // Item count, because replies below the screen needn't be laid out.
    waitFor(() -> list.getAdapter().getItemCount() == rows);
    return detail;
  }

  @Test
  public void tappingARowOpensTheStickerWithItsRepliesAndShare() throws Exception {
    File photo = File.createTempFile("photo", ".jpg");
    Files.write(photo.toPath(), new byte[] {1, 2, 3});
    server.addUser("token-bea", 2, "bea", avatar("bea"));
    // Posted at the test point itself, so it is nearest and lists first.
    Sticker withPhoto = ValrivanApplication.getApi().postSticker("", LAT, LNG, "Gran Via 2", "Madrid", "Spain",
            "token-bea", new TypedFile("image/jpeg", photo));
    // 10 m north, so it lists second.
    postAs("carlos", "Just text", 10);
    ValrivanApplication.getApi().postReply(withPhoto.id, "Nice one", "token-carlos");
    // Three stickers are stored but the placeline shows two, so the reply stays off it.
    Activity placeline = placeline(2);

    // Tapping the photo opens the detail, which lists the sticker and its one reply.
    Activity detail = tap(placeline, row(0).photo, 2);
    Intent intent = detail.getIntent();
    assertEquals(withPhoto.id, ((Sticker) intent.getParcelableExtra("co.valrivan.extras.STICKER_EXTRA")).id);
    // The location extra carries the reading the placeline received.
    assertEquals(LAT, ((Location) intent.getParcelableExtra("co.valrivan.extras.MY_LOCATION_EXTRA")).getLatitude(), 1e-9);
    assertFalse(row(0).isReply);
    // The reply row may lie below the screen, so it is scrolled into view before its holder is
    // read.
    list.scrollToPosition(1);
    idle();
    assertTrue(row(1).isReply);
    // Reply rows have no karma view.
    assertNull(row(1).karma);
    assertEquals("Nice one", row(1).message.getText().toString());
    // The share provider keeps its intent in the chooser model named by the default history file.
    Intent share = ActivityChooserModel.get(detail, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
    assertEquals(detail.getString(R.string.check_out_stuff, withPhoto.url), share.getStringExtra(Intent.EXTRA_TEXT));

    // Back to the placeline list so that row(1) reads placeline rows.
    list = (RecyclerView) placeline.findViewById(R.id.list);
    // Tapping the message of the text-only sticker also opens it; with no replies the detail has
    // one row.
    tap(placeline, row(1).message, 1);
    assertEquals("Just text", row(0).message.getText().toString());
  }

  @Test
  public void replyIsPostedAndAppended() throws Exception {
    postAs("bea", "Anyone around?", 0);
    Activity placeline = placeline(1);
    Activity detail = tap(placeline, row(0).message, 1);
    // An empty field is sent first; the count below shows it stored nothing.
    detail.findViewById(R.id.send).performClick();
    EditText message = (EditText) detail.findViewById(R.id.msg);
    message.setText("I am");
    detail.findViewById(R.id.send).performClick();
    // The field clears as soon as send is tapped, before the server answers.
    assertEquals("", message.getText().toString());
    waitFor(() -> list.getChildCount() == 2);
    assertEquals("I am", row(1).message.getText().toString());
    // One sticker plus one reply, so the empty send added nothing.
    assertEquals(2, server.stickers.size());
    // The first sticker gets id 1, and the reply points at it.
    assertEquals(1, server.stickers.get(1).get("reply_to"));
  }

  @Test
  public void karmaComesFromTheCacheOrTheServerAndAVoteIsKept() throws Exception {
    postAs("bea", "cached", 0);
    postAs("carlos", "loved before", 10);
    postAs("dana", "not loved", 20);
    SharedPreferences prefs = context.getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE);
    // Sticker 1 is loved in the cache only; the server holds no vote for it.
    prefs.edit().putBoolean("karma_1", true).apply();
    // Sticker 2 has this user's vote on the server but nothing in the cache.
    server.votes.put(2, new java.util.HashMap<>(Collections.singletonMap(TOKEN, 1)));
    placeline(3);
    // The app caches the server's answers for stickers 2 and 3; their keys showing up tells the
    // test the answers arrived.
    waitFor(() -> prefs.contains("karma_2") && prefs.contains("karma_3"));
    assertEquals(R.drawable.ic_karma_loved, icon(row(0).karma));
    // A loved sticker can't be voted for again.
    assertFalse(row(0).karma.isEnabled());
    assertEquals(R.drawable.ic_karma_loved, icon(row(1).karma));
    assertTrue(prefs.getBoolean("karma_2", false));
    assertEquals(R.drawable.ic_karma_enabled, icon(row(2).karma));
    // The default of true makes this pass only if false was stored, not merely absent.
    assertFalse(prefs.getBoolean("karma_3", true));

    // The icon turns loved at once, before the vote returns; the button is disabled only after the
    // answer.
    row(2).karma.performClick();
    assertEquals(R.drawable.ic_karma_loved, icon(row(2).karma));
    waitFor(() -> !row(2).karma.isEnabled());
    assertEquals(R.drawable.ic_karma_loved, icon(row(2).karma));
    assertTrue(prefs.getBoolean("karma_3", false));
    // The server stored a vote of 1 for this token.
    assertEquals(Integer.valueOf(1), server.votes.get(3).get(TOKEN));
  }
}
