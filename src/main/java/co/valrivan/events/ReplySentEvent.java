/*
 * Bus event that PostReplyJob posts with the reply the server returned.
 */
package co.valrivan.events;

import co.valrivan.entities.Sticker;

/**
 * A reply the server stored for this user.
 */
public class ReplySentEvent {
  public final Sticker sticker;

  public ReplySentEvent(Sticker sticker) {
    this.sticker = sticker;
  }
}
