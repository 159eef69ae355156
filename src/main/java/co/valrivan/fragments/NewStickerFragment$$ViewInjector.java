/*
 * Binds the sticker-composing fragment's five view fields by resource ID from the given source,
 * and reset clears them all to null once the fragment's view is torn down.
 */
package co.valrivan.fragments;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import co.valrivan.R;

public class NewStickerFragment$$ViewInjector {
  /**
   * Each lookup is required, so a layout missing any of these IDs makes the finder fail with a
   * message naming that field.
   */
  public static void inject(Finder finder, final co.valrivan.fragments.NewStickerFragment target, Object source) {
    target.addressView = (TextView) finder.findRequiredView(source, R.id.address, "field 'addressView'");
    target.photoPreview = (ImageView) finder.findRequiredView(source, R.id.preview, "field 'photoPreview'");
    target.messageView = (EditText) finder.findRequiredView(source, R.id.message, "field 'messageView'");
    target.avatar = (ImageView) finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.username = (TextView) finder.findRequiredView(source, R.id.username, "field 'username'");
  }

  public static void reset(co.valrivan.fragments.NewStickerFragment target) {
    target.addressView = null;
    target.photoPreview = null;
    target.messageView = null;
    target.avatar = null;
    target.username = null;
  }
}
