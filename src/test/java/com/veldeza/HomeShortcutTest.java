/*
 * Robolectric checks of HomeShortcut.request against the shadow ShortcutManager. The first call
 * asks to pin a launcher shortcut that opens GameActivity with the app's icon and returns
 * requested. Once the shortcut is pinned, a further call returns pinned; where pinning cannot be
 * requested, it returns unsupported.
 */
package com.veldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeShortcutTest {
    @Test public void requestsThenReportsPinned() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShortcutManager manager = game.getSystemService(ShortcutManager.class);
        assertEquals("requested", HomeShortcut.request(game));
        // The shadow lists a requested shortcut as pinned at once, so index 0 exists after one
        // request.
        ShortcutInfo pin = manager.getPinnedShortcuts().get(0);
        assertEquals(Intent.ACTION_MAIN, pin.getIntent().getAction());
        assertEquals(GameActivity.class.getName(), pin.getIntent().getComponent().getClassName());
        // Rules out a match of 0 against 0 in the icon check below.
        assertNotEquals(0, game.getApplicationInfo().icon);
        assertEquals(game.getApplicationInfo().icon, pin.getIcon().getResId());
        assertEquals("pinned", HomeShortcut.request(game));
    }

    @Test public void unsupportedWhereNoPinCanBeAsked() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Turning pin support off must make request return unsupported.
        shadowOf(game.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        assertEquals("unsupported", HomeShortcut.request(game));
    }
}
