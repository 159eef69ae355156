/*
 * Picasso transformation that draws the source through a clamping bitmap shader into a new ARGB
 * bitmap as a rounded rectangle, leaving the corners transparent, then recycles the source.
 */
package co.valrivan.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of an avatar, with a radius of a quarter of its shorter side.
 */
public class RoundCornersTransformation implements Transformation {
  @Override public Bitmap transform(Bitmap source) {
    Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    // For a 96 x 64 avatar the radius is 16.
    float radius = Math.min(source.getWidth(), source.getHeight()) / 4f;
    new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
    // output is always a new bitmap here, so the source is recycled after drawing; Picasso expects
    // a transformation to do that when it returns a different bitmap.
    if (output != source) {
      source.recycle();
    }
    return output;
  }

  @Override public String key() {
    // A constant key fits because the result depends only on the source bitmap.
    return "round_corners";
  }
}
