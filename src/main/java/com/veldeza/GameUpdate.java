/*
 * Downloads a game update APK through the system DownloadManager, verifies its SHA-256 and hands
 * it to the package installer. download enqueues the file and saves the download id and expected
 * hash in "game-update" preferences. status is then polled: it maps the download's status to a
 * state string and, once the download succeeds, hashes the file on a background thread. install
 * proceeds only when that check has set the state to "ready". The state string and the checking
 * flag are static, so they are shared by every caller in the process and by the hashing thread.
 */
package com.veldeza;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;

public final class GameUpdate {
    /**
     * One of idle, downloading, checking, ready or error. It is volatile because the hashing
     * thread writes it while UI callers read it. It lives only in memory, so a new process starts
     * at "idle" and status rebuilds it from the stored id.
     */
    private static volatile String state = "idle";
    private static volatile boolean checking = false;

    public static String download(final Activity activity, String apkUrl, final String expectedHash, int update) {
        // Rejects any URL outside the fixed download path, any hash that is not 64 lowercase hex
        // digits, and any update number of zero or less. The number goes into the file name, so
        // update 7 is saved as bunkside-update-7.apk.
        if (!apkUrl.matches("https://game-club\\.example/game/downloads/The-Game-Android-[0-9.]+\\.apk") ||
                !expectedHash.matches("[a-f0-9]{64}") || update <= 0) return "error";
        try {
            DownloadManager manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File destination = new File(directory, "bunkside-update-" + update + ".apk");
            // Removes a leftover file with the same name; if the delete fails, it returns "error"
            // without changing state.
            if (destination.exists() && !destination.delete()) return "error";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setTitle("Bunkside Club — mise à jour");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, destination.getName());
            long id = manager.enqueue(request);
            // The id and hash are persisted so status and install can find the download after the
            // in-memory state has been reset.
            activity.getSharedPreferences("game-update", Context.MODE_PRIVATE)
                .edit().putLong("id", id).putString("hash", expectedHash).apply();
            state = "downloading";
            return state;
        } catch (Exception error) { state = "error"; return state; }
    }

    public static String status(final Activity activity) {
        // Once reached, "ready" and "error" are sticky and are returned without a query. While a
        // hash check is running, "checking" is returned. Only a new download call moves the state
        // back to "downloading".
        if (checking || state.equals("ready") || state.equals("error")) return state;
        final SharedPreferences storage = activity.getSharedPreferences("game-update", Context.MODE_PRIVATE);
        final long id = storage.getLong("id", -1);
        if (id < 0) return "idle";
        try {
            final DownloadManager manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
            if (cursor == null) return "error";
            int download;
            // A missing row gives -1, which is neither failed nor successful, so it is reported as
            // "downloading" along with pending, running and paused downloads.
            try { download = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : -1; }
            finally { cursor.close(); }
            if (download == DownloadManager.STATUS_FAILED) { state = "error"; return state; }
            if (download != DownloadManager.STATUS_SUCCESSFUL) { state = "downloading"; return state; }
            // The flag is set before the thread starts so that later status calls return early
            // instead of starting a second hash.
            state = "checking"; checking = true;
            // Verify the downloaded APK against the expected SHA-256 off the UI thread.
            new Thread(() -> {
                try (InputStream input = activity.getContentResolver().openInputStream(manager.getUriForDownloadedFile(id))) {
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1;) sha256.update(buffer, 0, read);
                    StringBuilder actual = new StringBuilder();
                    // Each byte is masked to 0–255 and written as two lowercase hex digits, for
                    // example -1 becomes "ff". This matches the lowercase form that download
                    // accepts.
                    for (byte value : sha256.digest()) actual.append(String.format("%02x", value & 255));
                    // The stored hash defaults to "", which never equals a 64-digit digest, so a
                    // missing hash ends in "error".
                    state = actual.toString().equals(storage.getString("hash", "")) ? "ready" : "error";
                } catch (Exception error) { state = "error"; }
                finally { checking = false; }
            }, "Bunkside update check").start();
            // Usually returns "checking", though the thread may already have stored its result.
            return state;
        } catch (Exception error) { state = "error"; return state; }
    }

    public static String install(Activity activity) {
        if (!state.equals("ready")) return "error";
        try {
            // On Android 8 and later, without install permission, this opens the settings screen
            // and returns "permission"; the caller must call install again after the permission is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
                ));
                return "permission";
            }
            long id = activity.getSharedPreferences("game-update", Context.MODE_PRIVATE).getLong("id", -1);
            DownloadManager manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri file = manager.getUriForDownloadedFile(id);
            if (file == null) return "error";
            Intent installer = new Intent(Intent.ACTION_VIEW);
            installer.setDataAndType(file, "application/vnd.android.package-archive");
            // Lets the installer read the content URI that DownloadManager returned.
            installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(installer);
            return "installing";
        } catch (Exception error) { return "error"; }
    }
}
