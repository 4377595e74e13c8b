/*
 * Stand-in for the Unity engine's UnityPlayer, which is a host and is not rebuilt here. It keeps
 * the running activity and, in place of delivering a message to a GameObject, logs it under the
 * tag "UnitySendMessage" as "<GameObject>.<method>: <message>".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
    }
}
