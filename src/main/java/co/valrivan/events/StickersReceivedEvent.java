/*
 * Bus event carrying one page of nearby stickers; the flag tells a subscriber whether to replace
 * its list or extend it.
 */
package co.valrivan.events;

import co.valrivan.entities.Sticker;

import java.util.List;

/**
 * A page of nearby stickers. more is true for the first page, which the list takes whole, and
 * false for later pages, which are appended without duplicates.
 */
public class StickersReceivedEvent {
  public final List<Sticker> stickers;
  public final boolean more;

  public StickersReceivedEvent(List<Sticker> stickers, boolean more) {
    this.stickers = stickers;
    this.more = more;
  }
}
