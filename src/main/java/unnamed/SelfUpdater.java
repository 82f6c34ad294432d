/* Installs an update APK through a PackageInstaller session and handles the installer's status. */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.ixmera.ixmera.UpdateStatusReceiver;

/**
 * Holds only static state that handleStatus reads: the activity, the channel to Dart, and whether
 * the activity is in front.
 */
public final class SelfUpdater {
  public static Activity activity;
  public static MethodChannel channel;
  public static boolean foreground;

  public static void install(Context context, String path) throws IOException {
    // commit() writes at once rather than in the background, so the flag is stored before the
    // session starts.
    context.getSharedPreferences("ixmera_self_update", Context.MODE_PRIVATE)
        .edit().putBoolean("user_initiated", true).commit();
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    int sessionId = installer.createSession(
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      // A missing path throws here, after the preference is set and a session created;
      // ChannelHandler turns this into install_failed.
      try (InputStream in = new FileInputStream(path);
           OutputStream out = session.openWrite("update.apk", 0, -1)) {
        Streams.copy(in, out, 65536);
      }
      // FLAG_MUTABLE lets the installer fill in the status.
      PendingIntent statusIntent = PendingIntent.getBroadcast(context, 0,
          new Intent(context, UpdateStatusReceiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      // The result does not come back from commit; the installer later broadcasts it to
      // UpdateStatusReceiver, which leads to handleStatus.
      session.commit(statusIntent.getIntentSender());
    }
  }

  public static void handleStatus(Context context, Intent intent) {
    // An intent with no status extra counts as STATUS_FAILURE.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // Started from the front activity, the confirmation joins its task; from any other context
      // Android requires FLAG_ACTIVITY_NEW_TASK.
      if (foreground && activity != null) {
        activity.startActivity(confirm);
      } else {
        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
      return;
    }
    // Without a channel every status except pending-user-action is dropped.
    if (channel == null) return;
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("status", status);
    arguments.put("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    // Dart gets the numeric status and the installer's message, which may be null.
    channel.invokeMethod("installStatus", arguments);
  }
}
