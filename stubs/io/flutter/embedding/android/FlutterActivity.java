// Stand-in for the Flutter engine's FlutterActivity: the engine (a host program) is not served
// by any registry here. It is a plain Activity that shows one label where Flutter would draw.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FlutterActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView label = new TextView(this);
    // The real FlutterActivity sets a FlutterView here, not a TextView.
    label.setText("Flutter UI");
    setContentView(label);
  }
}
