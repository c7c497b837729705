/*
 * Drives JavaWafBridgeUnity under Robolectric as Unity would: makes an activity the current one,
 * asks the bridge for a token and waits for the line the UnityPlayer stub records; tests call
 * requestToken directly with their own URL and domain.
 */
package com.brarolia.wafunitybridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part under Robolectric, with the URL and domain from the system
 * properties waf.url and waf.domain. The Unity stand-in prints the message that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws InterruptedException {
        requestToken(System.getProperty("waf.url"), System.getProperty("waf.domain"));
    }

    /**
     * Returns the message that the bridge sent to Unity, or null when none came within five seconds.
     */
    static String requestToken(String applicationIntegrationURL, String domainName) throws InterruptedException {
        // setup runs the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the bridge is built, as it may read the current activity.
        UnityPlayer.currentActivity = activity;
        // sentMessages is static and shared by every call, so it is emptied first.
        UnityPlayer.sentMessages.clear();
        new JavaWafBridgeUnity(activity.getApplication(), applicationIntegrationURL, domainName).requestToken();
        // The bridge posts its message to the main looper, which Robolectric runs only when idled
        for (int i = 0; i < 500 && UnityPlayer.sentMessages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only the first message is returned; 500 rounds of 10 ms give about five seconds.
        return UnityPlayer.sentMessages.isEmpty() ? null : UnityPlayer.sentMessages.get(0);
    }
}
