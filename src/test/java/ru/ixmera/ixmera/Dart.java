/*
 * Acts as the Dart end of a method channel in tests. call looks up the handler that MainActivity
 * put on the stub messenger under a channel name, runs it with a new MethodCall, and records
 * whichever of success, error or notImplemented the handler calls. addViewer registers a viewer
 * activity in Robolectric's package manager so view intents resolve. toString sums up the recorded
 * answer for printing.
 */
package ru.ixmera.ixmera;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side: calls a channel's handler as MainActivity joined it and keeps the answer. */
final class Dart implements MethodChannel.Result {
  boolean answered;
  Object value;
  String errorCode;
  boolean notImplemented;

  static Dart call(MainActivity activity, String channel, String method, Object arguments) {
    Dart answer = new Dart();
    // An unregistered channel name gives null from get, and the call throws NullPointerException.
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().handlers.get(channel)
        .onMethodCall(new MethodCall(method, arguments), answer);
    return answer;
  }

  /** Puts an app on the phone that views this MIME type. */
  static void addViewer(MainActivity activity, String mimeType) throws Exception {
    ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType(mimeType);
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
  }

  @Override
  public void success(Object result) {
    answered = true;
    value = result;
  }

  @Override
  public void error(String code, String message, Object details) {
    answered = true;
    // Only the code is kept; the message and details are dropped.
    errorCode = code;
  }

  @Override
  public void notImplemented() {
    answered = true;
    notImplemented = true;
  }

  @Override
  public String toString() {
    // Checked in order: no answer, then notImplemented, then error, then the value, so a success
    // with null prints "null".
    return !answered ? "nothing yet" : notImplemented ? "notImplemented"
        : errorCode != null ? "error " + errorCode : String.valueOf(value);
  }
}
