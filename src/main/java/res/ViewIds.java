/*
 * Holds the app's R numbers for the dialog root, logo image and progress bar views.
 */
package res;

import com.galnovo.qodoraty.R;

/** The view ids the code looks up, as aapt numbers them in R. */
public final class ViewIds {

  public static final int dialogRoot = R.id.dialog_root;
  public static final int logoImage = R.id.logo_image;
  public static final int progressBar = R.id.progress_bar;
}
