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

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Android's part when a link given as -Dlink=… is tapped, under Robolectric. The
 * manifest's intent filters pick the activity; the one it starts is followed, and what the game then
 * gets from GameSocial.takeLink is printed.
 */
@RunWith(RobolectricTestRunner.class)
public final class OpenLink {
    @Test public void open() throws Exception {
        String link = System.getProperty("link", "");
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0);
        if (found == null) { System.out.println("No activity opens " + link); return; }
        tap.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        System.out.println(found.activityInfo.name + " opens " + link);
        Activity opened = Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), tap).create().get();
        Intent next = shadowOf(opened).getNextStartedActivity();
        if (next == null) { System.out.println("It starts no activity"); return; }
        Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println(game.getLocalClassName() + " starts; takeLink gives \"" + GameSocial.takeLink(game) + "\"");
    }
}
