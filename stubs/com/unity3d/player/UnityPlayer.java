// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt: it only logs the messages that the game would be sent.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
