/*
 * Asks the launcher to pin a home-screen shortcut to the app's own launch intent and reports the
 * outcome as a status string. It returns "unsupported" below Android 8, when pinning is
 * unavailable, when there is no launch intent, or after any logged exception. It returns "pinned"
 * when a shortcut with the fixed id already exists, and otherwise the launcher's answer to the
 * request.
 */
package com.veldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

public final class HomeShortcut {
    /**
     * A fixed id is used both to find an existing pin and to build the new one, so repeated
     * requests don't create duplicates.
     */
    private static final String shortcut = "bunkside-game";
    public static String request(Activity activity) {
        try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unsupported";
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) return "unsupported";
        for (ShortcutInfo info : manager.getPinnedShortcuts()) {
            if (info.getId().equals(shortcut)) return "pinned";
        }
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch == null) return "unsupported";
        // Forces an action onto the launch intent, because shortcut intents need one.
        launch.setAction(Intent.ACTION_MAIN);
        ShortcutInfo pin = new ShortcutInfo.Builder(activity, shortcut)
            .setShortLabel("Bunkside Game")
            .setLongLabel("Bunkside Club Paintball — The Game")
            .setIcon(Icon.createWithResource(activity, activity.getApplicationInfo().icon))
            .setIntent(launch)
            .build();
        // "requested" means the launcher accepted the request; the user may still decline, and no
        // callback is registered.
        return manager.requestPinShortcut(pin, null) ? "requested" : "unsupported";
        } catch (Exception error) {
            Log.e("BunksideHome", "Shortcut request failed", error);
            return "unsupported";
        }
    }
}
