/*
 * Binds StickerFragment's recyclerView to the view with id list, failing if it is absent; reset
 * nulls it again.
 */
package co.valrivan.fragments;

import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife.Finder;

import co.valrivan.R;

public class StickerFragment$$ViewInjector {
  public static void inject(Finder finder, final co.valrivan.fragments.StickerFragment target, Object source) {
    target.recyclerView = (RecyclerView) finder.findRequiredView(source, R.id.list, "field 'recyclerView'");
  }

  public static void reset(co.valrivan.fragments.StickerFragment target) {
    target.recyclerView = null;
  }
}
