/*
 * Turns an incoming friend link into a pending friend code and then returns the user to the app.
 * onCreate validates the link through code, stores any accepted code in private preferences,
 * brings the app's main launch intent forward and finishes at once. The game later calls takeLink,
 * which hands the pending code over once and clears it. share uses the same code check before it
 * posts a text-share chooser on the UI thread.
 */
package com.veldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public final class GameSocial extends Activity {
    /**
     * Preferences file name and key; onCreate writes the code under them and takeLink reads and
     * removes it, so both must stay in step.
     */
    private static final String prefs = "game-social";
    private static final String pending = "pending";

    // Accepts web friend links and app-scheme friend links; returns the 32-character code or "".
    public static String code(String value) {
        try {
            Uri link = Uri.parse(value);
            // The web form needs https, the exact host, one of two paths, no explicit port and no
            // user info; the same link with ":8443" after the host fails because getPort then
            // returns 8443 rather than -1.
            boolean web = "https".equals(link.getScheme()) &&
                "game-club.example".equals(link.getHost()) &&
                ("/game/friend".equals(link.getPath()) || "/game/".equals(link.getPath())) &&
                link.getPort() == -1 && link.getUserInfo() == null;
            boolean app = "bunksidegame".equals(link.getScheme()) &&
                "friend".equals(link.getHost()) && (link.getPath() == null || link.getPath().isEmpty()) && link.getPort() == -1 &&
                link.getUserInfo() == null;
            if (!web && !app) return "";
            String found = link.getQueryParameter("code");
            // "friend" is read only when "code" is absent, so "code" wins when both are present.
            if (found == null) found = link.getQueryParameter("friend");
            // Exactly 32 characters from letters, digits, underscore and hyphen; a 31- or
            // 33-character value gives "".
            return found != null && found.matches("[A-Za-z0-9_-]{32}") ? found : "";
        } catch (Exception error) {
            // Any exception while parsing or querying also yields "", so callers only have to test
            // for empty.
            return "";
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String friendCode = code(getIntent().getDataString());
        // Intents without a valid link store nothing; a new valid code replaces one still pending.
        if (!friendCode.isEmpty()) getSharedPreferences(prefs, MODE_PRIVATE).edit().putString(pending, friendCode).apply();
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch);
        }
        // Finishing right away keeps this trampoline activity off the back stack.
        finish();
    }

    /**
     * Read-once hand-off: returns "" when nothing is pending, and a second call after a success
     * also returns "".
     */
    public static String takeLink(Activity activity) {
        SharedPreferences storage = activity.getSharedPreferences(prefs, MODE_PRIVATE);
        String friendCode = storage.getString(pending, "");
        if (!friendCode.isEmpty()) storage.edit().remove(pending).apply();
        return friendCode;
    }

    /**
     * Returns "error" at once for links that code rejects; "shared" only means the chooser was
     * posted, not that anything was sent.
     */
    public static String share(Activity activity, final String friendLink) {
        if (code(friendLink).isEmpty()) return "error";
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "Rejoins-moi dans Bunkside Club — The Game ! " + friendLink);
                share.putExtra(Intent.EXTRA_SUBJECT, "Retrouvons-nous dans The Game");
                activity.startActivity(Intent.createChooser(share, "Partager mon lien d’ami"));
            }
        });
        return "shared";
    }
}
