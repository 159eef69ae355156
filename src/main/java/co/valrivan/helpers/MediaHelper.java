/*
 * Prepares photos for the composer. It makes a fresh JPEG file under the public pictures directory
 * for a camera to write into, decodes a picture in two passes so that only a power-of-two
 * subsample near the wanted size is held in memory, and cuts a centred square from it. A file that
 * can't be created or read is logged and gives null.
 */
package co.valrivan.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture files and bitmaps for the composer: where a new photo goes, loading a picture no larger
 * than needed, and cropping it square.
 */
public class MediaHelper {
  /** A new, empty picture file in the app's pictures folder; type 1 is the only one, an image. */
  public static Uri getOutputMediaUri(int type) {
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Valrivan");
    // The result is ignored: mkdirs returns false when the folder already exists, and
    // createTempFile reports a real failure.
    dir.mkdirs();
    try {
      // createTempFile puts a random part between prefix and suffix, so each call gets a new name.
      return Uri.fromFile(File.createTempFile("IMG_", ".jpg", dir));
    } catch (IOException e) {
      Log.d("co.valrivan", "could not create a picture file: " + e.getMessage());
      return null;
    }
  }

  /** Decodes the picture behind a content or file URI, subsampled to about width x height. */
  public static Bitmap loadSampledBitmap(Context context, Uri uri, int width, int height) {
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The first pass reads only the size into outWidth and outHeight and allocates no pixels.
      options.inJustDecodeBounds = true;
      try (InputStream in = context.getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(in, null, options);
      }
      options.inSampleSize = sampleSize(options, width, height);
      options.inJustDecodeBounds = false;
      // A stream can be read only once, so the picture is opened again for the decoding pass.
      try (InputStream in = context.getContentResolver().openInputStream(uri)) {
        return BitmapFactory.decodeStream(in, null, options);
      }
    } catch (IOException | RuntimeException e) {
      Log.d("co.valrivan", "could not load " + uri + ": " + e.getMessage());
      return null;
    }
  }

  /** Decodes the picture file behind a file URI, subsampled to about width x height. */
  public static Bitmap loadScaledBitmap(Uri uri, int width, int height) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // Reads the URI's path as a file path, so this works only for file URIs.
    BitmapFactory.decodeFile(uri.getPath(), options);
    options.inSampleSize = sampleSize(options, width, height);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(uri.getPath(), options);
  }

  /** The largest centred square of the bitmap. */
  public static Bitmap cropToSquare(Bitmap bitmap) {
    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
    // The offsets centre the square: 400 x 300 gives size 300, x offset 50 and y offset 0.
    return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
  }

  /**
   * Doubles the factor while one more halving still leaves both sides at or above the target. For
   * 4000 x 3000 asked at 1000 x 1000: at 2, 4000/4 = 1000 passes but 3000/4 = 750 fails, so 2 is
   * returned and the result is 2000 x 1500. A picture smaller than the target gives 1.
   */
  private static int sampleSize(BitmapFactory.Options options, int width, int height) {
    int sampleSize = 1;
    while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
      sampleSize *= 2;
    }
    return sampleSize;
  }
}
