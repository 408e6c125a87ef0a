/*
 * Checks that MainActivity, once set up in Robolectric, shows a TextView reading "Flutter UI" as
 * the first child of its content frame.
 */
package com.galnovo.qodoraty;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherActivityShowsItsScreen() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // If the first child is not a TextView, the cast throws ClassCastException rather than failing
    // the assertion.
    assertEquals("Flutter UI", ((TextView) content.getChildAt(0)).getText().toString());
  }
}
