package com.veldeza;

import android.app.Activity;

/**
 * Stand-in for the game engine's own activity, the app's launcher in the shipped app. The engine is
 * a host that is not rebuilt here: this empty activity only gives Android a launch intent to start.
 */
public final class GameActivity extends Activity {
}
