/* Stand-in for Flutter's engine: only what the app calls. */
package io.flutter.plugin.common;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.handlers.put(name, handler);
  }

  /** Sends a call to Dart: the messenger keeps it. */
  public void invokeMethod(String method, Object arguments) {
    messenger.sentToDart.add(new MethodCall(method, arguments));
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }
}
