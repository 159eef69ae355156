/*
 * Activity that puts the sticker detail fragment into its own layout and inflates the sticker menu
 * over it.
 */
package co.valrivan.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import co.valrivan.R;
import co.valrivan.fragments.StickerFragment;

/**
 * One sticker and its replies, with the reply field and the share item that StickerFragment uses.
 * The intent carries the sticker, its position and the device's location.
 */
public class StickerActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sticker);
    // Skipped on recreation, when the fragment manager restores the detail fragment itself.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().add(R.id.container, new StickerFragment()).commit();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // The share item comes from this menu resource; returning true makes the inflated menu show.
    getMenuInflater().inflate(R.menu.sticker, menu);
    return true;
  }
}
