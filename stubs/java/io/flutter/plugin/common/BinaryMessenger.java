/* Stand-in for Flutter's engine: keeps each channel's handler by name and the calls sent to Dart. */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
  public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  public final List<MethodCall> sentToDart = new ArrayList<>();
}
