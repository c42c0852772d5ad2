/*
 * Robolectric tests of the update flow over the shadow DownloadManager. GameUpdate.download queues
 * a request and status reports its progress; once the shadow marks the download done, a SHA-256
 * check of the served bytes ends in ready or error. After that, install either sends the user to
 * the unknown-sources setting or starts the package installer. GameUpdate must remember the latest
 * download between calls, and a new download replaces an error.
 */
package com.veldeza;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameUpdateTest {
    /**
     * The file name has the form download accepts; downloadRejectsWhatDoesNotFit shows that a
     * differently named APK at the same place is refused.
     */
    private static final String url = "https://game-club.example/game/downloads/The-Game-Android-1.2.apk";
    private static final byte[] apk = "the update".getBytes(UTF_8);
    private Activity game;
    private DownloadManager manager;
    private ShadowDownloadManager downloads;

    @Before public void setUp() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        manager = game.getSystemService(DownloadManager.class);
        downloads = shadowOf(manager);
    }

    private static String sha256(byte[] data) throws Exception {
        // Signum 1 keeps the digest non-negative, and %064x pads it to 64 lowercase hex digits.
        // download refuses uppercase and 63-digit hashes, so leading zeros must be kept.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    // Ends the newest download with these bytes and waits for the hash check's verdict.
    private String finish(int status, byte[] served) throws Exception {
        // The shadow numbers requests from 0 in order, so the newest has id count - 1.
        long id = downloads.getRequestCount() - 1;
        shadowOf(downloads.getRequest(id)).setStatus(status);
        // The bytes are registered at the download's content URI, so reading it yields them. A
        // failed download passes null and registers nothing.
        if (served != null) shadowOf(game.getContentResolver()).registerInputStream(manager.getUriForDownloadedFile(id), new ByteArrayInputStream(served));
        String state = GameUpdate.status(game);
        // Polls every 10 ms, at most 500 times (about 5 seconds), while status still says
        // checking, then returns whatever it reports last.
        for (int wait = 0; state.equals("checking") && wait < 500; wait++) { Thread.sleep(10); state = GameUpdate.status(game); }
        return state;
    }

    @Test public void downloadsChecksAndInstalls() throws Exception {
        assertEquals("downloading", GameUpdate.download(game, url, sha256(apk), 3));
        // The version number chooses the destination file name; here 3 gives
        // bunkside-update-3.apk.
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().toString().endsWith("/bunkside-update-3.apk"));
        assertEquals("downloading", GameUpdate.status(game));
        // Installing before the check has passed is an error.
        assertEquals("error", GameUpdate.install(game));
        assertEquals("ready", finish(DownloadManager.STATUS_SUCCESSFUL, apk));

        // The shadow package manager starts without install permission, so install opens this
        // package's unknown-sources settings page instead.
        assertEquals("permission", GameUpdate.install(game));
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.veldeza"), settings.getData());

        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        // With permission, the installer gets the download's URI with the APK MIME type and a read
        // grant, so it can open the file.
        assertEquals("installing", GameUpdate.install(game));
        Intent installer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(manager.getUriForDownloadedFile(0), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void wrongHashOrFailedDownloadIsAnErrorUntilTheNextDownload() throws Exception {
        assertEquals("downloading", GameUpdate.download(game, url, sha256(apk), 4));
        // A served body whose hash differs ends in error, and install then starts nothing.
        assertEquals("error", finish(DownloadManager.STATUS_SUCCESSFUL, "tampered".getBytes(UTF_8)));
        assertEquals("error", GameUpdate.install(game));
        assertNull(shadowOf(game).getNextStartedActivity());

        assertEquals("downloading", GameUpdate.download(game, url, sha256(apk), 5));
        assertEquals("error", finish(DownloadManager.STATUS_FAILED, null));
        // After a failed download, a new download resets the status to downloading.
        assertEquals("downloading", GameUpdate.download(game, url, sha256(apk), 6));
        assertEquals("downloading", GameUpdate.status(game));
    }

    @Test public void downloadRejectsWhatDoesNotFit() throws Exception {
        String hash = sha256(apk);
        // Each call breaks one rule: another file name, an uppercase hash, a 63-digit hash or
        // version 0. The final count shows that none was queued.
        assertEquals("error", GameUpdate.download(game, "https://game-club.example/game/downloads/Other-1.2.apk", hash, 1));
        assertEquals("error", GameUpdate.download(game, url, hash.toUpperCase(), 1));
        assertEquals("error", GameUpdate.download(game, url, hash.substring(1), 1));
        assertEquals("error", GameUpdate.download(game, url, hash, 0));
        assertEquals(0, downloads.getRequestCount());
    }
}
