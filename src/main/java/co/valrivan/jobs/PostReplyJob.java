/*
 * Background job that makes the blocking reply call and posts the stored reply on the bus, which
 * delivers it on the main thread; the tests see it appended to the detail list.
 */
package co.valrivan.jobs;

import co.valrivan.ValrivanApplication;
import co.valrivan.entities.Sticker;
import co.valrivan.events.ReplySentEvent;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * Sends a reply to a sticker and posts the reply the server stored.
 */
public class PostReplyJob extends Job {
  private final String message;
  private final int stickerId;
  private final String token;

  public PostReplyJob(String message, int stickerId, String token) {
    // Params(1) sets priority 1 only.
    super(new Params(1));
    this.message = message;
    this.stickerId = stickerId;
    this.token = token;
  }

  @Override public void onAdded() {
  }

  @Override public void onRun() throws Throwable {
    // A network or server error throws out of onRun; since reruns are refused, the reply is
    // dropped and no event is posted.
    Sticker reply = ValrivanApplication.getApi().postReply(stickerId, message, token);
    ValrivanApplication.getBus().post(new ReplySentEvent(reply));
  }

  @Override protected void onCancel() {
  }

  @Override protected boolean shouldReRunOnThrowable(Throwable throwable) {
    return false;
  }
}
