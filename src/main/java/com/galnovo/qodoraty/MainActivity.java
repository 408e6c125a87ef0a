package com.galnovo.qodoraty;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Hosts the Flutter UI and adds no native behavior of its own.
 */
public final class MainActivity extends FlutterActivity {}
