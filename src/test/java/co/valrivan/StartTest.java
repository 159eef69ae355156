/*
 * Checks that a signed-in launch of MainActivity puts a PlacelineFragment in the container and
 * shows the list, message field, send button and sticker-options view.
 */
package co.valrivan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import co.valrivan.activities.MainActivity;
import co.valrivan.fragments.PlacelineFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
  @Test
  public void launcherOpensThePlaceline() {
    signIn();
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Looked up through the framework FragmentManager, so a placeline added through a support
    // manager would not be found.
    Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
    assertTrue(fragment instanceof PlacelineFragment);
    assertNotNull(activity.findViewById(R.id.list));
    assertNotNull(activity.findViewById(R.id.msg));
    assertNotNull(activity.findViewById(R.id.send));
    assertNotNull(activity.findViewById(R.id.sticker_options));
  }
}
