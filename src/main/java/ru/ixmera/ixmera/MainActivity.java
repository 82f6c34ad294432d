package ru.ixmera.ixmera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import unnamed.ChannelHandler;
import unnamed.SelfUpdater;
import unnamed.Streams;
import unnamed.Texts;

public final class MainActivity extends FlutterActivity {
  public static final int RESERVED = 0;
  public final String filePickerChannel = "ru.ixmera/filepicker";
  public final int filePickerRequestCode = 4711;
  /**
   * Сохранённый Result для асинхронного ответа из пикера.
   */
  public MethodChannel.Result pendingResult;

  /** Имя файла, которое можно скормить системе: без путей, .., управляющих символов;
   *  пусто/мусор → заглушка "file", длина ≤ 150 (с учётом расширения). */
  public static String sanitizeFileName(String fileName) {
    String s = fileName;
    int slash = s.lastIndexOf('/');
    if (slash != -1) s = s.substring(slash + 1);
    int bs = s.lastIndexOf('\\');
    if (bs != -1) s = s.substring(bs + 1);
    s = s.replace("..", "");
    // управляющие < 0x20
    s = Pattern.compile("[\\u0000-\\u001F]").matcher(s).replaceAll("");
    // обрезаем пробельные символы по краям
    int start = 0;
    int end = s.length() - 1;
    boolean startFound = false;
    while (start <= end) {
      char ch = s.charAt(startFound ? end : start);
      boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
      if (!startFound) {
        if (!blank) startFound = true;
        else start++;
      } else {
        if (!blank) break;
        end--;
      }
    }
    s = s.substring(start, end + 1);
    if (Texts.isBlank(s)) s = "file";
    int max = 150;
    return s.substring(0, Math.min(max, s.length()));
  }

  public static String getMimeType(String fileName) {
    String ext = "";
    int dot = fileName.lastIndexOf('.');
    if (dot != -1) ext = fileName.substring(dot + 1);
    ext = ext.toLowerCase(Locale.ROOT);
    switch (ext) {
      case "pdf": return "application/pdf";
      case "png": return "image/png";
      case "jpg": case "jpeg": return "image/jpeg";
      case "webp": return "image/webp";
      case "heic": return "image/heic";
      case "gif": return "image/gif";
      case "txt": return "text/plain";
      case "rtf": return "application/rtf";
      case "doc": return "application/msword";
      case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      case "xls": return "application/vnd.ms-excel";
      case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      case "ppt": return "application/vnd.ms-powerpoint";
      case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
      case "csv": return "text/csv";
      case "zip": return "application/zip";
      default: return "application/octet-stream";
    }
  }

  /** sanitized-имя + защита от выхода за пределы директории. */
  public static File resolveSafeFile(File dir, String fileName) throws IOException {
    File f = new File(dir, sanitizeFileName(fileName));
    File dirCanonical = dir.getCanonicalFile();
    File fileCanonical = f.getCanonicalFile();
    if (Objects.equals(fileCanonical.getParentFile(), dirCanonical)) {
      return fileCanonical;
    }
    throw new IllegalStateException("unsafe path");
  }

  /**
   * Сохранить байты файла в публичные загрузки через MediaStore.
   * Возвращает имя файла или бросает исключение.
   */
  public String saveToDownloads(String fileName, byte[] bytes) throws IOException {
    String safeName = sanitizeFileName(fileName);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
    values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(safeName));
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    ContentResolver resolver = getContentResolver();
    Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    Uri uri = resolver.insert(collection, values);
    if (uri == null) {
      throw new IOException("insert failed");
    }
    try {
      try (OutputStream outputStream = resolver.openOutputStream(uri)) {
        if (outputStream == null) throw new IllegalStateException("open output failed");
        outputStream.write(bytes);
      }
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
    } catch (Exception e) {
      resolver.delete(uri, null, null);
      throw e;
    }
    return safeName;
  }

  /**
   * Открыть временную копию файла чужим приложением.
   * Файл лежит в cache/share (ротируем при каждом вызове). URI отдаёт наш FileProvider
   * с временным grant на чтение.
   */
  public boolean viewFile(String fileName, byte[] bytes) throws IOException {
    String safeName = sanitizeFileName(fileName);
    File dir = new File(getCacheDir(), "share");
    if (!dir.exists()) dir.mkdirs();
    // ротируем — удаляем всё прошлое
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      if (files != null) for (File f : files) { try { f.delete(); } catch (Throwable ignored) {} }
    }
    File file = resolveSafeFile(dir, safeName);
    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      outputStream.write(bytes);
    }
    String authority = getPackageName() + ".fileprovider";
    Uri uri = FileProvider.getUriForFile(this, authority, file);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, getMimeType(safeName));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    if (intent.resolveActivity(getPackageManager()) == null) return false;
    startActivity(intent);
    return true;
  }

  /**
   * Поделиться копией файла через системный пикер. URI'ы — FileProvider,
   * чтобы получатель (мессенджер/почта) мог читать content://.
   */
  public void shareFile(String fileName, byte[] bytes) throws IOException {
    String safeName = sanitizeFileName(fileName);
    File dir = new File(getCacheDir(), "share");
    if (!dir.exists()) dir.mkdirs();
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      if (files != null) for (File f : files) { try { f.delete(); } catch (Throwable ignored) {} }
    }
    File file = resolveSafeFile(dir, safeName);
    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      outputStream.write(bytes);
    }
    String authority = getPackageName() + ".fileprovider";
    Uri uri = FileProvider.getUriForFile(this, authority, file);

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(getMimeType(safeName));
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Intent chooser = Intent.createChooser(intent, "Поделиться документом");
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(chooser);
  }

  @Override
  public final void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    MethodChannel updaterChannel =
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ru.ixmera/updater");
    SelfUpdater.activity = this;
    SelfUpdater.channel = updaterChannel;
    // 10 — обработчик канала обновлений, 2 — файловые операции этой activity
    updaterChannel.setMethodCallHandler(new ChannelHandler(10, getApplicationContext()));
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), filePickerChannel)
        .setMethodCallHandler(new ChannelHandler(2, this));
  }

  @Override
  public final void onDestroy() {
    if (SelfUpdater.activity == this) {
      SelfUpdater.activity = null;
      SelfUpdater.channel = null;
    }
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    SelfUpdater.foreground = false;
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    SelfUpdater.foreground = true;
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == filePickerRequestCode) {
      MethodChannel.Result r = pendingResult;
      pendingResult = null;
      if (r == null) return;
      if (resultCode != RESULT_OK || data == null) {
        r.success(null);
        return;
      }
      Uri uri = data.getData();
      if (uri == null) { r.success(null); return; }
      try {
        String display = null;
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
          if (cursor != null) {
            int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (idx >= 0 && cursor.moveToFirst()) display = cursor.getString(idx);
          }
        }
        if (display == null) display = "file";
        display = sanitizeFileName(display);

        File tmp = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + display);
        InputStream inputStream = getContentResolver().openInputStream(uri);
        if (inputStream != null) {
          try (FileOutputStream outputStream = new FileOutputStream(tmp)) {
            Streams.copy(inputStream, outputStream, 8192);
          } finally {
            inputStream.close();
          }
        }
        Map<String, Object> out = new HashMap<>();
        out.put("path", tmp.getAbsolutePath());
        out.put("name", display);
        r.success(out);
      } catch (Exception e) {
        r.error("read_failed", e.getMessage(), null);
      }
    }
  }
}
