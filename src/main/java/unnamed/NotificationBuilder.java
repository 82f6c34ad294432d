/*
 * Builds a platform Notification from public fields the caller fills: title, text and
 * contentIntent go straight into a Notification.Builder, while a plain Notification holds the
 * small icon and the flags, which build() copies across. setFlag edits those flags before build()
 * is called.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationBuilder {
  private final Context context;
  private final String channelId;
  /** Holds the small icon and the flags for build(). */
  public final Notification notification = new Notification();
  public CharSequence title;
  public CharSequence text;
  public PendingIntent contentIntent;

  public NotificationBuilder(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  public static CharSequence limitLength(CharSequence text) {
    // Text longer than 5120 chars keeps its first 5120; null or shorter text passes unchanged.
    return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
  }

  public void setFlag(int mask, boolean on) {
    notification.flags = on ? notification.flags | mask : notification.flags & ~mask;
  }

  public Notification build() {
    Notification built = new Notification.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(contentIntent)
        .build();
    // OR keeps the flags the builder set itself and adds those from setFlag, such as an
    // auto-cancel flag.
    built.flags |= notification.flags;
    return built;
  }
}
