/*
 * Wraps the system NotificationManager so callers post by tag and id; a later post with the same
 * tag and id replaces the earlier one.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
  public final NotificationManager manager;

  public NotificationHelper(Context context) {
    manager = context.getSystemService(NotificationManager.class);
  }

  public void post(String tag, int id, Notification notification) {
    manager.notify(tag, id, notification);
  }
}
