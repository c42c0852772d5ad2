/*
 * Robolectric tests of friend links. A tapped link is routed by the manifest to GameSocial, which
 * finishes at once and forwards to GameActivity, where GameSocial.takeLink hands out the kept
 * code. The tests also cover sharing through a chooser and which link forms GameSocial.code
 * accepts. In friendLinkIsKeptAndTakenOnce the kept code outlives later taps, so the order of its
 * steps matters.
 */
package com.veldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameSocialTest {
    /**
     * A 32-character code of mixed-case letters, digits, '_' and '-'. codeRejectsOtherForms builds
     * one-shorter, one-longer and '.'-bearing variants from it, so the tests expect exactly this
     * length and character set.
     */
    private static final String code = "Ab_-cdefghijklmnopqrstuvwxyz0123";
    private static final String web = "https://game-club.example/game/friend?code=";

    // Taps the link as Android does: the manifest picks the activity, which is then started.
    private static Activity tap(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(GameSocial.class.getName(), found.activityInfo.name);
        return Robolectric.buildActivity(GameSocial.class, view).create().get();
    }

    @Test public void friendLinkIsKeptAndTakenOnce() throws Exception {
        Activity social = tap(web + code);
        // GameSocial must finish right after create, serving only to pass the link on to the game.
        assertTrue(social.isFinishing());
        Intent launch = shadowOf(social).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        // Together these flags bring a running game activity forward instead of stacking a new
        // one; masking ignores any other flags set on the launch.
        int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, launch.getFlags() & flags);
        Activity game = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        assertEquals(code, GameSocial.takeLink(game));
        // The code is handed out once; a second take gives empty.
        assertEquals("", GameSocial.takeLink(game));

        // The custom-scheme link is kept but not taken here. The bad link on the next line still
        // finishes GameSocial but must not replace the kept code, which the take that follows
        // proves.
        tap("bunksidegame://friend?code=" + code);
        assertTrue(tap("https://game-club.example/game/?friend=bad").isFinishing());
        assertEquals(code, GameSocial.takeLink(game));
    }

    @Test public void shareOpensChooserForValidLinkOnly() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        String link = "https://game-club.example/game/?friend=" + code;
        assertEquals("shared", GameSocial.share(game, link));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // An explicit :443 port is refused even though it is https's default, so the check goes by
        // the link's text. The assertNull confirms nothing was started.
        assertEquals("error", GameSocial.share(game, "https://game-club.example:443/game/?friend=" + code));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * The friend parameter counts only when there is no code parameter: code wins over a differing
     * friend value, and an invalid code voids the link rather than falling back to friend.
     */
    @Test public void codeReadsFriendOnlyWithoutCode() {
        assertEquals(code, GameSocial.code("https://game-club.example/game/?friend=" + code));
        assertEquals(code, GameSocial.code(web + code + "&friend=" + code.replace('A', 'Z')));
        assertEquals("", GameSocial.code(web + "bad&friend=" + code));
    }

    @Test public void codeRejectsOtherForms() {
        // Each entry breaks one part of an otherwise valid link: scheme, host, port, user info,
        // path, code length or character set. The last entry is null.
        String[] rejected = {
            "http://game-club.example/game/friend?code=" + code,
            "https://game-club.example.org/game/friend?code=" + code,
            "https://game-club.example:8443/game/friend?code=" + code,
            "https://user@game-club.example/game/friend?code=" + code,
            "https://game-club.example/game/friends?code=" + code,
            "bunksidegame://friend/x?code=" + code,
            "bunksidegame://friend:1?code=" + code,
            "bunksidegame://me@friend?code=" + code,
            "bunksidegame://other?code=" + code,
            web + code.substring(1),
            web + code + "x",
            web + code.replace('A', '.'),
            null,
        };
        // The link itself is the assertion message, so a failure names the form that slipped
        // through.
        for (String link : rejected) assertEquals(link, "", GameSocial.code(link));
    }
}
