package ru.ixmera.ixmera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Downloads;
import android.provider.MediaStore.MediaColumns;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final byte[] BYTES = {'h', 'i'};
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("ixmera_self_update", Context.MODE_PRIVATE);
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private List<MethodCall> sentToDart;

  @Before
  public void start() throws Exception {
    // FileProvider caches its roots statically, and each test has a new cache dir.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    sentToDart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().sentToDart;
  }

  private Dart send(String method, String name) {
    Object arguments = name == null ? null : Map.of("name", name, "bytes", BYTES);
    return Dart.call(activity, "ru.ixmera/filepicker", method, arguments);
  }

  private byte[] read(Uri uri) throws Exception {
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  @Test
  public void saveToDownloadsWritesTheEntry() throws Exception {
    assertEquals("report.PDF", send("saveToDownloads", "../docs/report.PDF").value);
    String[] columns = {MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING};
    try (Cursor row = activity.getContentResolver().query(Downloads.EXTERNAL_CONTENT_URI, columns, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("report.PDF", row.getString(1));
      assertEquals("application/pdf", row.getString(2));
      assertEquals(0, row.getInt(3));
      assertArrayEquals(BYTES, read(ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, row.getLong(0))));
    }
  }

  @Test
  public void viewFileStartsAViewerOrAnswersFalse() throws Exception {
    assertEquals(false, send("viewFile", "a.pdf").value);
    Dart.addViewer(activity, "application/pdf");
    assertEquals(true, send("viewFile", "a.pdf").value);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals("application/pdf", view.getType());
    assertArrayEquals(BYTES, read(view.getData()));
  }

  @Test
  public void shareFileOpensTheChooserWithTheStream() throws Exception {
    assertTrue(send("shareFile", "a.txt").answered);
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(BYTES, read(share.getParcelableExtra(Intent.EXTRA_STREAM)));
  }

  private Dart pick(int resultCode, String name) {
    Dart answer = send("pickFile", null);
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    File doc = new File(activity.getCacheDir(), "share/" + name);
    Uri uri = FileProvider.getUriForFile(activity, "ru.ixmera.ixmera.fileprovider", doc);
    shadowOf(activity).receiveResult(request, resultCode, new Intent().setData(uri));
    return answer;
  }

  @Test
  public void pickFileCopiesThePickedDocumentIntoTheCache() throws Exception {
    assertTrue(new File(activity.getCacheDir(), "share").mkdirs());
    Files.write(new File(activity.getCacheDir(), "share/doc.txt").toPath(), BYTES);
    Map<?, ?> picked = (Map<?, ?>) pick(Activity.RESULT_OK, "doc.txt").value;
    assertEquals("doc.txt", picked.get("name"));
    assertArrayEquals(BYTES, Files.readAllBytes(Paths.get((String) picked.get("path"))));
  }

  @Test
  public void pickFileAnswersNullOnCancelAndReadFailedWhenTheDocumentIsGone() {
    Dart cancelled = pick(Activity.RESULT_CANCELED, "doc.txt");
    assertTrue(cancelled.answered);
    assertNull(cancelled.value);
    assertEquals("read_failed", pick(Activity.RESULT_OK, "gone.txt").errorCode);
  }

  @Test
  public void unknownMethodIsNotImplementedAndAnUnsafeNameIsAnError() {
    assertTrue(send("rename", null).notImplemented);
    assertEquals("file_failed", send("viewFile", ".").errorCode);
  }

  @Test
  public void fileNamesAreSanitizedAndTyped() {
    assertEquals("a.txt", MainActivity.sanitizeFileName("C:\\dir\\a.txt"));
    assertEquals("ab.txt", MainActivity.sanitizeFileName(" a..b\u0001\n.txt\t "));
    assertEquals("file", MainActivity.sanitizeFileName(" .. "));
    assertEquals(150, MainActivity.sanitizeFileName("x".repeat(200)).length());
    assertEquals("image/jpeg", MainActivity.getMimeType("Photo.JPEG"));
    assertEquals("application/octet-stream", MainActivity.getMimeType("archive.tar.gz"));
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent status(int status) {
    return new Intent(app, UpdateStatusReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status);
  }

  private Dart install(String path) {
    Dart answer = Dart.call(activity, "ru.ixmera/updater", "install", Map.of("path", path));
    shadowOf(Looper.getMainLooper()).idle();
    return answer;
  }

  @Test
  public void installCommitsTheApkToASessionReportingToTheReceiver() throws Exception {
    File apk = new File(app.getCacheDir(), "update.apk");
    assertTrue(apk.createNewFile());
    assertNull(install(apk.getPath()).errorCode);
    assertTrue(prefs.getBoolean("user_initiated", false));
    // Robolectric's installer answers a commit at once.
    assertEquals("installStatus", sentToDart.get(0).method);
    assertEquals("install_failed", install(apk.getPath() + ".missing").errorCode);
    assertEquals(1, sentToDart.size());
  }

  @Test
  public void pendingUserActionStartsTheConfirmation() {
    Intent pending = status(PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    broadcast(pending);
    Intent fromActivity = shadowOf(app).getNextStartedActivity();
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", fromActivity.getAction());
    assertEquals(0, fromActivity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    controller.pause();
    broadcast(pending);
    assertNotEquals(0, shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void otherStatusesReachDartUntilOnDestroy() {
    broadcast(status(PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
    MethodCall sent = sentToDart.get(0);
    assertEquals("installStatus", sent.method);
    assertEquals(Map.of("status", PackageInstaller.STATUS_FAILURE_CONFLICT, "message", "conflict"), sent.arguments);
    controller.pause().stop().destroy();
    broadcast(status(PackageInstaller.STATUS_SUCCESS));
    assertEquals(1, sentToDart.size());
  }

  private Notification replaced(boolean userInitiated) {
    prefs.edit().putBoolean("user_initiated", userInitiated).commit();
    broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(null, 7301);
  }

  @Test
  public void userInitiatedUpdatePostsTheNotification() {
    Notification posted = replaced(true);
    assertEquals("IxmeRa обновлён до 1.0.0", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Нажмите, чтобы открыть", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_update, posted.getSmallIcon().getResId());
    assertNotEquals(0, posted.flags & Notification.FLAG_AUTO_CANCEL);
    assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test
  public void updateNotUserInitiatedOrAnotherActionPostsNothing() {
    assertNull(replaced(false));
    assertTrue(prefs.getAll().isEmpty());
    prefs.edit().putBoolean("user_initiated", true).commit();
    new UpdateInstalledReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
    assertTrue(prefs.getBoolean("user_initiated", false));
  }
}
