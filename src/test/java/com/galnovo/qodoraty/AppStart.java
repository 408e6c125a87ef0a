/*
 * Launches the app's entry screen the way a home screen would. It resolves an
 * ACTION_MAIN/CATEGORY_LAUNCHER intent limited to this package, loads the matching activity class
 * by name, and runs it through Robolectric's full lifecycle setup. Then it prints the view tree
 * under the content frame, indenting two spaces per level.
 */
package com.galnovo.qodoraty;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would, in Robolectric (its host here), and prints the screen.
 * Run it with the README's start command; the test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // get(0) throws IndexOutOfBoundsException if no launcher activity is declared; if several are,
    // the first match is used.
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launch, 0).get(0);
    Class<? extends android.app.Activity> activityClass =
        Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class);
    // setup() drives create, start, postCreate, resume and making the activity visible, so the
    // views exist before they are printed.
    android.app.Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
    System.out.println("launched " + activityClass.getName());
    print(activity.findViewById(android.R.id.content), "");
  }

  private static void print(View view, String indent) {
    // Subclasses of TextView such as Button and EditText also print their text in quotes.
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + text);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Children are visited depth-first in index order, so the output follows the layout's
      // drawing order.
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
    }
  }
}
