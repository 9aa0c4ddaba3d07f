/*
 * Downloads an update APK from one fixed HTTPS host on a background thread, checks its SHA-256
 * against the value the caller supplied, and then opens the Android package installer.
 * downloadAndInstall checks the URL and the hash, claims the busy flag, and queues download on the
 * worker. download writes the response to a part file, emits downloadProgress events and renames
 * the verified file. It then switches to the main thread for requestInstall, which may first send
 * the user through the unknown-sources settings screen and installPermissionResult. The busy flag
 * and downloadedApk are shared between the worker and the main thread, and busy is cleared where
 * the call is resolved or rejected.
 */
package ru.selrivex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
  /**
   * Because there is one worker thread, at most one download body runs at a time. Combined with
   * busy, a second request is rejected instead of being queued.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Set in downloadAndInstall and reset only when the call finishes, on the main thread.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Written by the worker in download and read on the main thread by launchInstaller.
   */
  private File downloadedApk;

  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    String rawUrl = call.getString("url", "");
    // A missing hash defaults to an empty string, which then fails the 64-character check.
    // Lowercasing means uppercase hex is accepted too.
    String expectedSha = call.getString("sha256", "").trim().toLowerCase(Locale.ROOT);
    URL url;
    try {
      url = new URL(rawUrl);
    } catch (Exception error) {
      call.reject("Некорректная ссылка на обновление");
      return;
    }
    if (!isTrustedUpdateUrl(url)) {
      call.reject("Обновление разрешено загружать только с updates.example");
      return;
    }
    if (!expectedSha.matches("[0-9a-f]{64}")) {
      call.reject("В манифесте обновления отсутствует корректный SHA-256");
      return;
    }
    // The URL and hash checks run before the flag is claimed, so a rejected input never leaves
    // busy set.
    if (!busy.compareAndSet(false, true)) {
      call.reject("Обновление уже загружается");
      return;
    }

    executor.execute(() -> download(call, url, expectedSha));
  }

  // Only HTTPS on the default port to the update host, without user info.
  private static boolean isTrustedUpdateUrl(URL url) {
    // getPort returns -1 when no port is written. For example, ":443" passes and ":8443" is
    // refused.
    int port = url.getPort();
    return "https".equalsIgnoreCase(url.getProtocol())
      && "updates.example".equalsIgnoreCase(url.getHost())
      && (port == -1 || port == 443)
      && (url.getUserInfo() == null || url.getUserInfo().isEmpty());
  }

  private void download(PluginCall call, URL url, String expectedSha) {
    HttpURLConnection connection = null;
    File tempFile = null;
    try {
      File cacheRoot = new File(getContext().getCacheDir(), "updates");
      if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
        throw new IOException("Не удалось создать папку загрузки");
      }
      tempFile = new File(cacheRoot, "app-update.apk.part");
      downloadedApk = new File(cacheRoot, "app-update.apk");
      // Leftovers from an earlier attempt are removed first, so an old or partial file cannot be
      // installed by mistake.
      if (tempFile.exists() && !tempFile.delete()) {
        throw new IOException("Не удалось очистить временный файл");
      }
      if (downloadedApk.exists() && !downloadedApk.delete()) {
        throw new IOException("Не удалось заменить старое обновление");
      }

      // Redirects are followed by hand (at most three), each target checked again.
      URL currentUrl = url;
      // The counter is 0 on the first request. Redirects seen at counts 0, 1 and 2 are followed; a
      // fourth 3xx response, at count 3, throws.
      for (int redirects = 0; ; redirects += 1) {
        connection = (HttpURLConnection) currentUrl.openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (responseCode >= 300 && responseCode < 400) {
          String location = connection.getHeaderField("Location");
          // Each redirect connection is closed here, so the finally block only has to close the
          // connection that is still open.
          connection.disconnect();
          connection = null;
          if (location == null || redirects >= 3) {
            throw new IOException("Недопустимое перенаправление обновления");
          }
          // A relative Location is resolved against the current URL, so "/v2/app.apk" keeps the
          // same host and is then checked again.
          currentUrl = new URL(currentUrl, location);
          if (!isTrustedUpdateUrl(currentUrl)) {
            throw new IOException("Перенаправление обновления ведёт за пределы updates.example");
          }
          continue;
        }
        if (responseCode < 200 || responseCode >= 300) {
          throw new IOException("Сервер вернул ошибку " + responseCode);
        }
        break;
      }

      // This is -1 when the server sends no length.
      long totalBytes = connection.getContentLengthLong();
      long downloadedBytes = 0L;
      int lastPercent = -1;
      byte[] buffer = new byte[65536];
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (
        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
        FileOutputStream output = new FileOutputStream(tempFile)
      ) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          downloadedBytes += read;
          // Progress is capped at 99 until the hash is verified; for example, 50 of 200 bytes
          // gives 25. With an unknown length it stays 0, and an event is sent only when the value
          // changes.
          int percent = totalBytes > 0
            ? (int) Math.min(99, (downloadedBytes * 100L) / totalBytes)
            : 0;
          if (percent != lastPercent) {
            lastPercent = percent;
            emitProgress(percent, downloadedBytes, totalBytes);
          }
        }
        // The data is flushed to disk before the file is hashed, compared and renamed.
        output.getFD().sync();
      }
      if (downloadedBytes <= 0) {
        throw new IOException("Сервер вернул пустой файл");
      }
      // The input was already checked as 64 hex characters, so hexToBytes yields 32 bytes.
      // MessageDigest.isEqual compares them without stopping at the first difference.
      if (!MessageDigest.isEqual(digest.digest(), hexToBytes(expectedSha))) {
        throw new IOException("Контрольная сумма APK не совпала — обновление отменено");
      }
      if (!tempFile.renameTo(downloadedApk)) {
        throw new IOException("Не удалось подготовить APK к установке");
      }
      // When the length was unknown, the final event reports the bytes actually read as the total.
      emitProgress(100, downloadedBytes, totalBytes > 0 ? totalBytes : downloadedBytes);
      getBridge().executeOnMainThread(() -> requestInstall(call));
    } catch (Exception error) {
      // Only the part file is cleaned up here. launchInstaller checks separately that the final
      // APK exists.
      if (tempFile != null && tempFile.exists()) tempFile.delete();
      rejectOnMainThread(call, error.getMessage() == null ? "Не удалось загрузить обновление" : error.getMessage());
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The input must have even length; each pair of characters becomes one byte, for example "ff"
   * becomes -1 as a byte.
   */
  private static byte[] hexToBytes(String hex) {
    byte[] result = new byte[hex.length() / 2];
    for (int index = 0; index < result.length; index += 1) {
      int offset = index * 2;
      result[index] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
    }
    return result;
  }

  private void emitProgress(int percent, long downloadedBytes, long totalBytes) {
    JSObject data = new JSObject();
    data.put("percent", percent);
    data.put("bytesDownloaded", downloadedBytes);
    // An unknown length of -1 is reported to listeners as 0.
    data.put("totalBytes", Math.max(0, totalBytes));
    getBridge().executeOnMainThread(() -> notifyListeners("downloadProgress", data));
  }

  private void requestInstall(PluginCall call) {
    // From API 26 each app needs the user's permission to install packages; earlier versions go
    // straight to the installer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
      Intent settings = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getContext().getPackageName())
      );
      // The activity result is routed by name to installPermissionResult.
      startActivityForResult(call, settings, "installPermissionResult");
      return;
    }
    launchInstaller(call);
  }

  @ActivityCallback
  private void installPermissionResult(PluginCall call, ActivityResult result) {
    // With no saved call to answer, only the flag is released.
    if (call == null) {
      busy.set(false);
      return;
    }
    // The permission is checked again because the user may come back from settings without
    // granting it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
      busy.set(false);
      call.reject("Разрешите установку приложений из Lumora и повторите обновление");
      return;
    }
    launchInstaller(call);
  }

  private void launchInstaller(PluginCall call) {
    if (downloadedApk == null || !downloadedApk.exists()) {
      busy.set(false);
      call.reject("Загруженный APK не найден");
      return;
    }
    try {
      // The authority is built from the package name and must match a FileProvider configured for
      // that authority, otherwise this throws.
      Uri uri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        downloadedApk
      );
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(uri, "application/vnd.android.package-archive");
      // The read grant lets the installer open the content URI.
      install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getContext().startActivity(install);
      // The call is resolved once the installer is shown; the outcome of the installation is not
      // awaited.
      busy.set(false);
      call.resolve();
    } catch (Exception error) {
      busy.set(false);
      call.reject(error.getMessage() == null ? "Не удалось открыть установку Android" : error.getMessage());
    }
  }

  private void rejectOnMainThread(PluginCall call, String message) {
    // busy is cleared on the main thread in the same step as the rejection, matching the other
    // places where a call ends.
    getBridge().executeOnMainThread(() -> {
      busy.set(false);
      call.reject(message);
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Attempts to stop a download still running on the worker when the plugin is destroyed.
    executor.shutdownNow();
    super.handleOnDestroy();
  }
}
