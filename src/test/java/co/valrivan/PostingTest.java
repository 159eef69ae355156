/*
 * Drives the app's posting paths under Robolectric against AppTest's server: quick posts from the
 * placeline field, posts from the NewStickerActivity composer, and photos attached from the
 * gallery or the camera. Each test acts through clicks, menu items and faked activity results,
 * then waits until the list, the address text or server.stickers shows the outcome.
 * server.stickers is checked as a whole, so each test expects it to be empty at the start.
 */
package co.valrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.valrivan.activities.MainActivity;
import co.valrivan.activities.NewStickerActivity;
import co.valrivan.views.StickerViewHolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostingTest extends AppTest {
  /**
   * Sets up MainActivity, gives fix(20) and blocks until the action bar title is no longer the
   * getting_address text, so the caller's send comes only after that change.
   */
  private Activity placeline() throws InterruptedException {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    fix(20);
    waitFor(() -> !activity.getString(R.string.getting_address).equals(activity.getActionBar().getTitle()));
    return activity;
  }

  /**
   * The field is returned so a caller can check later whether a send cleared the text or kept it.
   */
  private static EditText type(Activity activity, int field, String text) {
    EditText editText = (EditText) activity.findViewById(field);
    editText.setText(text);
    return editText;
  }

  /**
   * The sleep and idle() give a background post time to reach server.stickers; passing proves only
   * that nothing arrived in that window, from this step or any earlier one.
   */
  private void assertNothingSent() throws InterruptedException {
    Thread.sleep(300);
    idle();
    assertTrue(server.stickers.isEmpty());
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * A new TYPE_INT_RGB image is all black; only its size matters here.
   */
  private static byte[] jpeg(int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }

  /** The photo preview shows a 640x640 picture. */
  private static void assertPreview(Activity activity) {
    ImageView preview = (ImageView) activity.findViewById(R.id.preview);
    assertEquals(View.VISIBLE, preview.getVisibility());
    // Both sources are 480 wide, 480x320 from the gallery and 480x640 from the camera, so 640 on
    // each side proves the app resized them to a square.
    assertEquals(640, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    assertEquals(640, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
  }

  @Test
  public void quickPostGoesToTheServerAndTopOfTheList() throws Exception {
    signIn();
    Activity activity = placeline();
    // With the field still empty, send posts nothing.
    activity.findViewById(R.id.send).performClick();
    assertNothingSent();

    EditText message = type(activity, R.id.msg, "Hello placeline");
    activity.findViewById(R.id.send).performClick();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
    waitFor(() -> list.getChildCount() == 1);
    assertEquals("", message.getText().toString());
    Map<String, Object> stored = server.stickers.get(0);
    assertEquals(LAT, (Double) stored.get("lat"), 1e-9);
    // The stub adds object keys in the order msg, address, city, country, so this toString
    // comparison pins that order as well as the values.
    assertEquals("{msg=Hello placeline, address=1 Gran Via, city=Madrid, country=Spain}", stored.get("object").toString());
    StickerViewHolder row = (StickerViewHolder) list.findViewHolderForAdapterPosition(0);
    assertEquals("Hello placeline", row.message.getText().toString());
    assertEquals("ada @ Madrid, Spain", row.locationText.getText().toString());
  }

  @Test
  public void quickPostNeedsTokenAddressAndFix() throws Exception {
    // Before signIn there is no token: send posts nothing and the text stays in the field.
    Activity noToken = placeline();
    EditText message = type(noToken, R.id.msg, "no token");
    noToken.findViewById(R.id.send).performClick();
    assertNothingSent();
    assertEquals("no token", message.getText().toString());

    signIn();
    // Signed in but given no fix; placeline is not used here because it calls fix.
    Activity noFix = Robolectric.buildActivity(MainActivity.class).setup().get();
    type(noFix, R.id.msg, "no fix");
    noFix.findViewById(R.id.send).performClick();
    assertNothingSent();

    // With DeviceGeocoder.line null a fix is given: the fix alone posts nothing, and a send
    // without an address posts nothing and keeps its text.
    DeviceGeocoder.line = null;
    Activity noAddress = Robolectric.buildActivity(MainActivity.class).setup().get();
    fix(20);
    assertNothingSent();
    message = type(noAddress, R.id.msg, "no address");
    noAddress.findViewById(R.id.send).performClick();
    assertNothingSent();
    assertEquals("no address", message.getText().toString());
  }

  @Test
  public void stickerOptionsOpensTheComposer() throws Exception {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.sticker_options).performClick();
    assertEquals(NewStickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void composerSendsOnceTheAddressIsIn() throws Exception {
    // The avatar preference alone signs no one in: a composer built before signIn still shows
    // anonymous.
    context.getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE).edit().putString("co.valrivan.prefs.AVATAR_URL", avatar("x")).apply();
    assertEquals("anonymous", text(Robolectric.buildActivity(NewStickerActivity.class).setup().get(), R.id.username));
    signIn();
    Activity activity = Robolectric.buildActivity(NewStickerActivity.class).setup().get();
    assertEquals("ada", text(activity, R.id.username));
    assertEquals(activity.getString(R.string.getting_address), text(activity, R.id.address));

    // With no message and no address, send shows no dialog; once a message is typed, the next send
    // does.
    shadowOf(activity).clickMenuItem(R.id.action_send_post);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    type(activity, R.id.message, "From the composer");
    shadowOf(activity).clickMenuItem(R.id.action_send_post);
    assertEquals(activity.getString(R.string.address_hasnt_loaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertFalse(activity.isFinishing());

    fix(20);
    waitFor(() -> text(activity, R.id.address).equals("1 Gran Via"));
    shadowOf(activity).clickMenuItem(R.id.action_send_post);
    // The composer is finishing right after the click, before server.stickers holds the post, so
    // the upload outlives the activity.
    assertTrue(activity.isFinishing());
    waitFor(() -> server.stickers.size() == 1);
    assertEquals("{msg=From the composer, address=1 Gran Via, city=Madrid, country=Spain}", server.stickers.get(0).get("object").toString());
  }

  /** Picks a gallery image whose MediaStore row holds the given coordinates, or that has no row. */
  private void pick(Activity activity, Double lat, Double lng) throws Exception {
    shadowOf(activity).clickMenuItem(R.id.action_from_gallery);
    IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, request.intent.getAction());
    ContentValues row = new ContentValues();
    row.put(MediaStore.Images.Media.LATITUDE, lat);
    row.put(MediaStore.Images.Media.LONGITUDE, lng);
    // With no latitude the Uri names id 999, where nothing was inserted, so the app finds no
    // MediaStore row for it; otherwise the inserted row's own Uri is used.
    Uri picked = lat == null ? Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999")
            : activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    byte[] image = jpeg(480, 320);
    // The supplier gives a new stream on each open, so the app may read the picked image more than
    // once.
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    idle();
  }

  @Test
  public void galleryPhotoWithCoordinatesIsAttachedAndUploaded() throws Exception {
    signIn();
    Activity activity = Robolectric.buildActivity(NewStickerActivity.class).setup().get();
    pick(activity, null, null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
    // Nothing was attached, so an empty post is no post at all.
    shadowOf(activity).clickMenuItem(R.id.action_send_post);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // A row at exactly 0.0, 0.0 is refused with could_not_attach, unlike a Uri with no row, which
    // is dropped silently.
    pick(activity, 0.0, 0.0);
    assertEquals(activity.getString(R.string.could_not_attach), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());

    // This test never calls fix; the latitude checked below is the photo's 39.8628.
    pick(activity, 39.8628, -4.0273);
    assertPreview(activity);
    waitFor(() -> text(activity, R.id.address).equals("1 Gran Via"));
    shadowOf(activity).clickMenuItem(R.id.action_send_post);
    waitFor(() -> server.stickers.size() == 1);
    assertEquals(39.8628, (Double) server.stickers.get(0).get("lat"), 1e-9);
    assertTrue(((Map) server.stickers.get(0).get("object")).get("photo").toString().startsWith("http://"));
    // The stub numbers stickers from size + 1 and none existed, so this post is id 1 and its photo
    // is stored under 1.
    assertTrue(server.photos.get(1).length > 0);
  }

  @Test
  public void cameraPhotoIsCroppedOverItselfAndUploaded() throws Exception {
    signIn();
    ActivityController<NewStickerActivity> controller = Robolectric.buildActivity(NewStickerActivity.class).setup();
    Activity activity = controller.get();
    fix(20);
    waitFor(() -> text(activity, R.id.address).equals("1 Gran Via"));
    // A capture the user cancels attaches nothing: an empty post is still no post.
    shadowOf(activity).clickMenuItem(R.id.action_attach_photo);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    shadowOf(activity).clickMenuItem(R.id.action_send_post);
    assertFalse(activity.isFinishing());

    shadowOf(activity).clickMenuItem(R.id.action_attach_photo);
    IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // EXTRA_OUTPUT names the file the capture is to fill; the test writes a 480x640 JPEG there in
    // the camera's place.
    File photo = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    byte[] captured = jpeg(480, 640);
    Files.write(photo.toPath(), captured);
    // The result arrives while the activity is stopped, as when a camera app covers it, and must
    // survive the restart.
    controller.pause().stop();
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    controller.restart().resume();
    assertPreview(activity);
    // The app rewrote the captured file in place.
    assertFalse(java.util.Arrays.equals(captured, Files.readAllBytes(photo.toPath())));
    // Attaching the photo puts the address back to getting_address, so a second fix is needed
    // before the send.
    assertEquals(activity.getString(R.string.getting_address), text(activity, R.id.address));

    fix(20);
    waitFor(() -> text(activity, R.id.address).equals("1 Gran Via"));
    type(activity, R.id.message, "Say cheese");
    shadowOf(activity).clickMenuItem(R.id.action_send_post);
    waitFor(() -> server.stickers.size() == 1);
    // The upload is the rewritten file; id 1 again, as the stub's first sticker.
    assertTrue(java.util.Arrays.equals(Files.readAllBytes(photo.toPath()), server.photos.get(1)));
  }
}
