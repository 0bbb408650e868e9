// Stand-in for the Unity engine's player activity, which the game's Unity build supplies; it lets
// MiririoUnityPlayerActivity run under Robolectric and is left out of this project's jar.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, so just a plain Activity, unlike Unity's, which creates the UnityPlayer view.
 */
public class UnityPlayerActivity extends Activity {
}
