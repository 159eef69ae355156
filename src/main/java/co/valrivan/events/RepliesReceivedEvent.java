/*
 * Bus event that carries the list of replies fetched for one sticker to its subscribers.
 */
package co.valrivan.events;

import co.valrivan.entities.Sticker;

import java.util.List;

/**
 * The replies the server holds for a sticker.
 */
public class RepliesReceivedEvent {
  public final List<Sticker> replies;

  public RepliesReceivedEvent(List<Sticker> replies) {
    this.replies = replies;
  }
}
