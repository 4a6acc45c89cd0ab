// Stand-in for Unity's player activity: the engine is not rebuilt, the plug-in's activity only needs an Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
