/*
 * Seeds the server through postAs before signIn, so the placeline opens onto stickers from other
 * users, then waits for rows and a title other than getting_address before printing.
 */
package co.valrivan;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.valrivan.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the stub API server with a few stickers that other people posted, then the app from
 * its launcher, as a signed-in user whose device gets a fix. Prints what the placeline shows.
 * Run by name only (see README); it asserts nothing.
 */
public class StartApp extends AppTest {
  @Test
  public void start() throws Exception {
    postAs("bea", "Coffee is great here", 5);
    postAs("carlos", "Street music tonight", 350);
    postAs("dana", "Market on Sunday", 1500);
    postAs("eli", "View from the hill", 25000);
    signIn();
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    fix(20);
    final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
    waitFor(() -> list.getChildCount() > 0 && !activity.getString(R.string.getting_address).equals(activity.getActionBar().getTitle()));
    System.out.println("== " + activity.getActionBar().getTitle());
    // getChildCount counts only the row views RecyclerView has laid out, so rows beyond the screen
    // are not printed.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      System.out.println(" - " + text(row, R.id.location) + " | " + text(row, R.id.time) + " | " + text(row, R.id.message));
    }
  }

  /**
   * Searches inside one row view rather than the activity, where every row repeats the same ids.
   */
  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }
}
