/*
 * Binds PlacelineFragment's five view fields to views found by id in the given source. The
 * sticker-options and send buttons forward their clicks to openNewSticker and sendMessage. reset
 * nulls the same five fields again.
 */
package co.valrivan.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife.Finder;

import co.valrivan.R;

public class PlacelineFragment$$ViewInjector {
  public static void inject(Finder finder, final co.valrivan.fragments.PlacelineFragment target, Object source) {
    // findRequiredView fails with the quoted description when the id is absent, so every field is
    // non-null once inject returns.
    target.swipeLayout = (SwipeRefreshLayout) finder.findRequiredView(source, R.id.swipe_container, "field 'swipeLayout'");
    View view;
    view = finder.findRequiredView(source, R.id.sticker_options, "field 'stickerOptionsButton' and method 'openNewSticker'");
    target.stickerOptionsButton = (ImageView) view;
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(
            View clicked
          ) {
            // The clicked view is cast to ImageView to match openNewSticker's parameter, as the
            // send listener does below.
            target.openNewSticker((ImageView) clicked);
          }
        });
    target.messageField = (EditText) finder.findRequiredView(source, R.id.msg, "field 'messageField'");
    view = finder.findRequiredView(source, R.id.send, "field 'sendButton' and method 'sendMessage'");
    target.sendButton = (ImageView) view;
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(
            View clicked
          ) {
            target.sendMessage((ImageView) clicked);
          }
        });
    target.recyclerView = (RecyclerView) finder.findRequiredView(source, R.id.list, "field 'recyclerView'");
  }

  public static void reset(co.valrivan.fragments.PlacelineFragment target) {
    // ButterKnife.reset in onDestroyView reaches this, so the fragment holds no views after its
    // view is gone.
    target.swipeLayout = null;
    target.stickerOptionsButton = null;
    target.messageField = null;
    target.sendButton = null;
    target.recyclerView = null;
  }
}
