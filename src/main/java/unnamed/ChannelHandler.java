/* Answers the Dart side: kind 2, the file calls of MainActivity; kind 10, the updater's. */
package unnamed;

import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ru.ixmera.ixmera.MainActivity;

/**
 * One handler serves two channels: kind 10 accepts only install, kind 2 only the four file calls,
 * and every other kind or method falls through to notImplemented.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
  private final int kind;
  private final Context context;

  public ChannelHandler(int kind, Context context) {
    this.kind = kind;
    this.context = context;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      if (kind == 10 && call.method.equals("install")) {
        SelfUpdater.install(context, call.argument("path"));
        result.success(null);
        return;
      }
      if (kind == 2) {
        // The cast needs a MainActivity as context for kind 2; any other context throws here, and
        // the catch answers file_failed.
        MainActivity activity = (MainActivity) context;
        // Read before the switch, so pickFile, which is sent with no arguments, gets null for both
        // name and bytes and ignores them.
        String name = call.argument("name");
        byte[] bytes = call.argument("bytes");
        switch (call.method) {
          case "pickFile":
            // pickFile answers later through the stored result, so the return skips both success
            // and notImplemented here.
            activity.pendingResult = result;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
            activity.startActivityForResult(intent, activity.filePickerRequestCode);
            return;
          case "saveToDownloads":
            result.success(activity.saveToDownloads(name, bytes));
            return;
          case "viewFile":
            result.success(activity.viewFile(name, bytes));
            return;
          case "shareFile":
            activity.shareFile(name, bytes);
            result.success(null);
            return;
        }
      }
      result.notImplemented();
    } catch (Exception e) {
      // The error code depends only on kind, so a failing file call and a failing install stay
      // apart.
      result.error(kind == 10 ? "install_failed" : "file_failed", e.getMessage(), null);
    }
  }
}
