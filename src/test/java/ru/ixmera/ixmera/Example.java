/*
 * Runs the app once against the file named by -Dfile. It starts MainActivity under Robolectric,
 * sends each filepicker call and the updater install as Dart would, and prints every answer and
 * started activity. The share chooser's stream URI is then fed back as the picker result, so
 * pickFile reads a file the app wrote itself. Finally it prints the calls sent to Dart, sends the
 * package-replaced broadcast and lists the posted notifications.
 */
package ru.ixmera.ixmera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: mvn -q test -Dtest=Example -Dfile=PATH plays the Dart side with that file. */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private MainActivity activity;
  private Intent started;

  private Dart call(String channel, String method, Object arguments) {
    Dart answer = Dart.call(activity, "ru.ixmera/" + channel, method, arguments);
    System.out.println(method + " answered: " + answer);
    // Drains every activity the call started, printing each and leaving the last one in started.
    for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; started = next) {
      System.out.println("  started: " + next);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return answer;
  }

  @Test
  public void run() throws Exception {
    // Without -Dfile, getProperty gives null and new File throws NullPointerException.
    File file = new File(System.getProperty("file")).getAbsoluteFile();
    Map<String, Object> named = Map.of("name", file.getName(), "bytes", Files.readAllBytes(file.toPath()));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    System.out.println("channels joined: " + messenger.handlers.keySet());
    call("filepicker", "saveToDownloads", named);
    Dart.addViewer(activity, MainActivity.getMimeType(file.getName()));
    call("filepicker", "viewFile", named);
    call("filepicker", "shareFile", named);
    // started is the chooser from shareFile; its EXTRA_INTENT is the send intent that carries the
    // stream.
    Uri shared = ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    Dart picked = call("filepicker", "pickFile", null);
    // started is now the picker request, so this result answers the stored pickFile call.
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(shared));
    System.out.println("  the picker gave " + shared + "; pickFile answered: " + picked);
    call("updater", "install", Map.of("path", file.getPath()));
    for (MethodCall sent : messenger.sentToDart) System.out.println("sent to Dart: " + sent.method + " " + sent.arguments);
    activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    shadowOf(Looper.getMainLooper()).idle();
    for (Notification posted : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
      System.out.println("notification: " + posted.extras.get(Notification.EXTRA_TITLE) + " / " + posted.extras.get(Notification.EXTRA_TEXT));
    }
  }
}
