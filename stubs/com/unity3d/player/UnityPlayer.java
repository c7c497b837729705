/*
 * Stand-in for the Unity engine's player class: the engine can't run here. It holds the current
 * activity, and it prints each message sent to a Unity object and keeps it in sentMessages.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** One line a call: game object, method, message. */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    /**
     * Unity delivers to the game object; this only prints and records.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        System.out.println(line);
        sentMessages.add(line);
    }
}
