package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, NOT the real engine: a Unity game sets the activity it runs
 * in here, and the SDK's Unity bridges read it.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
