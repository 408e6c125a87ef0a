/*
 * Holds the app's R number for the spinner colour theme attribute.
 */
package res;

import com.galnovo.qodoraty.R;

/** The theme attributes the code reads, as aapt numbers them in R. */
public final class ThemeAttr {

  public static final int spinnerColor = R.attr.spinnerColor;
}
