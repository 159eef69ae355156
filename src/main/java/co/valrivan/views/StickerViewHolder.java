/*
 * Looks up every view of a sticker row once per holder, so binding doesn't search the view tree
 * again.
 */
package co.valrivan.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.valrivan.R;

/**
 * The views of one sticker row. A reply row (view type 1) has only the message and the avatar; the
 * other views stay null.
 */
public class StickerViewHolder extends RecyclerView.ViewHolder {
  public final boolean isReply;
  public final TextView message;
  public final ImageView avatar;
  public final ImageView photo;
  public final TextView locationText;
  public final TextView timeText;
  public final ImageView karma;

  public StickerViewHolder(View view, int viewType) {
    super(view);
    // The adapter must pass the same view type it inflated the row layout for, or isReply won't
    // match the views present.
    isReply = viewType == 1;
    // findViewById returns null for an id absent from the layout; the generic return type lets
    // these assign without casts.
    message = view.findViewById(R.id.message);
    avatar = view.findViewById(R.id.avatar);
    photo = view.findViewById(R.id.photo);
    locationText = view.findViewById(R.id.location);
    timeText = view.findViewById(R.id.time);
    karma = view.findViewById(R.id.karma);
  }
}
