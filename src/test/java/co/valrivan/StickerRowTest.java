/*
 * Binds one Sticker at a time through a new StickerAdapter and holder on a plain Activity, then
 * reads the row: location text from distance and the miles preference, time text from created_at,
 * photo visibility, the karma icon and the avatar request. The karma and avatar tests depend on
 * the server and wait for background answers.
 */
package co.valrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import co.valrivan.adapters.StickerAdapter;
import co.valrivan.entities.Sticker;
import co.valrivan.views.StickerViewHolder;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What a placeline row shows, as StickerAdapter.bindSticker computes it. */
public class StickerRowTest extends AppTest {
  /**
   * Static and pre-incremented in bind, so every bound sticker gets a new id and karma_ preference
   * keys never repeat; right after a bind it equals that sticker's id.
   */
  private static int ids;

  private StickerViewHolder bind(String username, Double distance, String createdAt, String photo) {
    Sticker sticker = new Sticker();
    sticker.id = ++ids;
    sticker.username = username;
    sticker.distance = distance;
    sticker.created_at = createdAt;
    sticker.avatar_url = avatar("bea");
    sticker.object.msg = "hi";
    sticker.object.photo = photo;
    sticker.object.city = "Toledo";
    sticker.object.country = "Spain";
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    StickerAdapter adapter = new StickerAdapter(activity, false);
    adapter.addStickers(Collections.singletonList(sticker));
    StickerViewHolder holder = adapter.createStickerViewHolder(new FrameLayout(activity), 0);
    adapter.bindSticker(holder, 0);
    return holder;
  }

  private String place(String username, double distance) {
    return bind(username, distance, Instant.now().toString(), null).locationText.getText().toString();
  }

  private String time(Instant createdAt) {
    return bind("bea", 5.0, createdAt.toString(), null).timeText.getText().toString();
  }

  @Test
  public void distanceInMetresAndKilometres() {
    // Cut-offs: 9.9 m reads here but 10 m reads 10m; 999.9 m is cut to 999m, not rounded to 1000;
    // 1500 m reads 1.5km; by 2000 m the row names city and country.
    assertEquals("bea @ here", place("bea", 9.9));
    assertEquals("bea @ 10m", place("bea", 10));
    assertEquals("bea @ 999m", place("bea", 999.9));
    assertEquals("bea @ 1.5km", place("bea", 1500));
    assertEquals("bea @ Toledo, Spain", place("bea", 2000));
    // A null and an empty username both show anonymous.
    assertEquals("anonymous @ 50m", place(null, 50));
    assertEquals("anonymous @ 50m", place("", 50));
  }

  @Test
  public void distanceInFeetAndMiles() {
    context.getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE).edit().putBoolean("co.valrivan.IS_MILES", true).apply();
    // Here 10 m still reads here; 100 m is 328.08 ft, shown 328ft; 500 m is 0.31 miles, shown 0.3;
    // 1999 m is 1.24 miles, still a distance.
    assertEquals("bea @ here", place("bea", 10));
    assertEquals("bea @ 328ft", place("bea", 100));
    assertEquals("bea @ 0.3miles", place("bea", 500));
    assertEquals("bea @ 1.2miles", place("bea", 1999));
  }

  @Test
  public void timeIsNowHoursOrDay() {
    Instant now = Instant.now();
    // Under an hour reads now; hours carry a trailing space, and 23h59m gives 23h, so minutes are
    // dropped, not rounded.
    assertEquals("now", time(now.minus(59, ChronoUnit.MINUTES)));
    assertEquals("5h ", time(now.minus(5, ChronoUnit.HOURS).minus(10, ChronoUnit.MINUTES)));
    assertEquals("23h ", time(now.minus(23, ChronoUnit.HOURS).minus(59, ChronoUnit.MINUTES)));
    // Noon UTC keeps the date on January 5 in every zone within twelve hours of UTC.
    assertEquals("Jan 5", time(Instant.parse("2026-01-05T12:00:00Z")));
  }

  @Test
  public void photoShowsOnlyForAnHttpPhoto() {
    String now = Instant.now().toString();
    assertEquals(View.VISIBLE, bind("bea", 5.0, now, context.getString(R.string.api_url) + "/photo/1.jpg").photo.getVisibility());
    // A value without http, or none at all, hides the photo.
    assertEquals(View.GONE, bind("bea", 5.0, now, "photo.jpg").photo.getVisibility());
    assertEquals(View.GONE, bind("bea", 5.0, now, null).photo.getVisibility());
  }

  @Test
  public void karmaFailuresCacheNothing() throws Exception {
    StickerViewHolder holder = bind("bea", 5.0, Instant.now().toString(), null);
    String key = "karma_" + ids;
    waitFor(() -> holder.karma.getDrawable() != null);
    assertEquals(R.drawable.ic_karma_disabled, icon(holder.karma));
    assertFalse(holder.karma.isEnabled());

    // performClick runs the listener even on a disabled view; the icon turns loved at once, falls
    // back to enabled when the vote fails, and no karma_ key is stored.
    holder.karma.performClick();
    assertEquals(R.drawable.ic_karma_loved, icon(holder.karma));
    waitFor(() -> icon(holder.karma) == R.drawable.ic_karma_enabled);
    assertFalse(context.getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE).contains(key));
  }

  @Test
  public void aFacebookAvatarIsAskedForAtOneSizeHoweverOftenItIsBound() throws Exception {
    String url = "http://graph.facebook.com/7/picture?type=square";
    Sticker reply = new Sticker();
    reply.id = ++ids;
    reply.reply_to = 1;
    reply.avatar_url = url;
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    StickerAdapter adapter = new StickerAdapter(activity, true);
    adapter.addStickers(Collections.singletonList(reply));
    StickerViewHolder holder = adapter.createStickerViewHolder(new FrameLayout(activity), 1);
    adapter.bindSticker(holder, 0);
    adapter.bindSticker(holder, 0);
    waitFor(() -> !server.requested.isEmpty());
    Thread.sleep(300);
    // 48 dp in pixels: at density 1.0 the URL ends &width=48&height=48. The set compares distinct
    // URLs, so this proves one size across both binds.
    int px = (int) (48 * activity.getResources().getDisplayMetrics().density);
    assertEquals(Collections.singleton(url + "&width=" + px + "&height=" + px), new HashSet<>(server.requested));
  }

  @Test
  public void aLateKarmaAnswerLeavesARecycledRowAlone() throws Exception {
    signIn();
    Sticker loved = postAs("bea", "loved", 5);
    // The stub answers karma 1 when this token's vote is 1, so loved comes back loved; other's
    // value is already in the prefs as false.
    server.votes.put(loved.id, Collections.singletonMap(TOKEN, 1));
    Sticker other = postAs("carl", "other", 10);
    context.getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE).edit().putBoolean("karma_" + other.id, false).apply();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    StickerAdapter adapter = new StickerAdapter(activity, false);
    adapter.addStickers(Arrays.asList(loved, other));
    StickerViewHolder holder = adapter.createStickerViewHolder(new FrameLayout(activity), 0);
    // The row is scrolled off and shows the other sticker before the first one's karma comes back.
    adapter.bindSticker(holder, 0);
    // Rebound to other before loved's answer arrives; once that answer is cached, the holder must
    // still show other's enabled icon, not loved's.
    adapter.bindSticker(holder, 1);
    waitFor(() -> context.getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE).contains("karma_" + loved.id));
    assertEquals(R.drawable.ic_karma_enabled, icon(holder.karma));
    assertTrue(holder.karma.isEnabled());
  }
}
