/* Stand-in for Flutter's engine: only what the app calls. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {
  public BinaryMessenger getBinaryMessenger() {
    return this;
  }
}
