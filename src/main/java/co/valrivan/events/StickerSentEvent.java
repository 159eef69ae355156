/*
 * Bus event that PostStickerJob posts with the sticker the server returned.
 */
package co.valrivan.events;

import co.valrivan.entities.Sticker;

/**
 * A sticker the server stored for this user.
 */
public class StickerSentEvent {
  public final Sticker sticker;

  public StickerSentEvent(Sticker sticker) {
    this.sticker = sticker;
  }
}
