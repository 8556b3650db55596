package com.ralvevo.umer0127;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host here (README: "Start"): Robolectric launches SoundboardActivity as a
 * launcher would, a clip is tapped, and what the screen and the player do is printed. The clips
 * come from the clip server that the README starts. Not part of the test suite.
 */
@RunWith (RobolectricTestRunner.class)
public class SoundboardStart {
    @Test
    public void start () throws Exception {
        Device device = new Device ();
        // The device knows each downloaded clip as a short sound
        ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (400, 0));

        SoundboardActivity activity = Robolectric.buildActivity (SoundboardActivity.class).setup ().get ();
        device.run ();
        // Runs main-looper tasks posted up to one second ahead before the grid is read.
        shadowOf (activity.getMainLooper ()).idleFor (java.time.Duration.ofSeconds (1));

        RecyclerView grid = activity.findViewById (R.id.clips);
        for (int i = 0; i < grid.getChildCount (); i++) {
            // A child that is not a Button throws here.
            System.out.println ("Button: " + ((Button) grid.getChildAt (i)).getText ());
        }

        // With an empty grid getChildAt returns null and the click throws, so at least one clip
        // must be shown.
        grid.getChildAt (0).performClick ();
        device.run ();
        SoundboardService player = device.service (SoundboardService.class);
        // This throws if the service never posted a foreground notification; "android.title" is
        // the Notification.EXTRA_TITLE key.
        System.out.println ("Tapped " + ((Button) grid.getChildAt (0)).getText () + ": " + player.playbackState
                + ", notification: " + shadowOf (player).getLastForegroundNotification ()
                        .extras.getCharSequence ("android.title"));
    }
}
