// Stand-in for the Unity engine's player class, which is not rebuilt here: only the member that
// this project's code reads. In the game the engine sets it to the running activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
