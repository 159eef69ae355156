/*
 * Launcher activity that puts the placeline list fragment into its single container.
 */
package co.valrivan.activities;

import android.app.Activity;
import android.os.Bundle;

import co.valrivan.R;
import co.valrivan.fragments.PlacelineFragment;

/**
 * The launcher: the placeline screen.
 */
public class MainActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);
    // On a restore the fragment manager brings the fragment back itself, so adding one here would
    // stack two.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().add(R.id.container, new PlacelineFragment()).commit();
    }
  }
}
