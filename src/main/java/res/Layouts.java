/*
 * Constants that hold the app's R numbers for the two loading-dialog layouts, one of them with a
 * logo.
 */
package res;

import com.galnovo.qodoraty.R;

/** The layouts the code inflates, as aapt numbers them in R. */
public final class Layouts {

  public static final int loadingDialog = R.layout.loading_dialog;
  public static final int loadingDialogWithLogo = R.layout.loading_dialog_with_logo;
}
