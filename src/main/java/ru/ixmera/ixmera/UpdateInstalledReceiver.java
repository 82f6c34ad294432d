/*
 * Runs after the app's own package is replaced and posts a tap-to-open notification, but only when
 * the "ixmera_self_update" preferences mark the update as user-initiated. The flag is read and
 * then every preference in that file is cleared, so one update is announced at most once. A
 * SecurityException during posting is swallowed.
 */
package ru.ixmera.ixmera;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Objects;

import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;

public final class UpdateInstalledReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    // Any other broadcast action is ignored.
    if (!Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) return;
    SharedPreferences prefs = context.getSharedPreferences("ixmera_self_update", Context.MODE_PRIVATE);
    boolean userInitiated = prefs.getBoolean("user_initiated", false);
    // Clearing before the flag check means the flag is consumed even when no notification follows.
    prefs.edit().clear().apply();
    if (!userInitiated) return;

    try {
      android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
      manager.createNotificationChannel(new android.app.NotificationChannel(
          "ixmera_updates",
          "Обновления IxmeRa",
          android.app.NotificationManager.IMPORTANCE_HIGH));
      NotificationHelper compat = new NotificationHelper(context);
      // Nothing is posted when the user has turned off notifications for the app.
      if (!compat.manager.areNotificationsEnabled()) return;
      String versionName = "";
      try {
        android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // A null versionName becomes empty, so the title then reads "IxmeRa обновлён до " with
        // nothing after it.
        versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
      } catch (Exception ignore) {
      }
      Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      // Without a launch intent there is no target for the tap, so nothing is posted.
      if (appIntent == null) return;
      // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
      // FLAG_IMMUTABLE keeps receivers from changing the intent.
      android.app.PendingIntent pending = android.app.PendingIntent.getActivity(
          context,
          7301,
          appIntent,
          android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
      NotificationBuilder builder = new NotificationBuilder(context, "ixmera_updates");
      builder.notification.icon = R.drawable.ic_stat_update;
      builder.title = NotificationBuilder.limitLength("IxmeRa обновлён до " + versionName);
      builder.text = NotificationBuilder.limitLength("Нажмите, чтобы открыть");
      builder.contentIntent = pending;
      builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
      Notification notification = builder.build();
      // Reusing id 7301 means a later post with the same id replaces this notification instead of
      // stacking.
      compat.post(null, 7301, notification);
    } catch (SecurityException ignored) {
    }
  }
}
