// Stand-in for androidx ConstraintLayout, which only Google's repository serves (not reachable
// here). It is a FrameLayout: it lays its children out, without constraints.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {

  public ConstraintLayout(Context context) {
    super(context);
  }

  /**
   * The real class also has a defStyleAttr constructor.
   */
  public ConstraintLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
