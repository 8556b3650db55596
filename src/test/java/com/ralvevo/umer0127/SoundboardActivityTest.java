/*
 * Robolectric tests that launch SoundboardActivity and check its clip grid, the playlist status it
 * leaves behind, the intents its buttons send to SoundboardService, the sliding panel's
 * visibility, the grid's column count per screen configuration, and that SoundboardIntentReceiver
 * is in the manifest. Each test starts through launch, which sets up the activity, lets the Device
 * run the services that were started, then idles the main looper. Clearing the current playlist
 * before each test means no test sees a playlist left in PlaylistManager by another.
 */
package com.ralvevo.umer0127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith (RobolectricTestRunner.class)
public class SoundboardActivityTest {
    // A new Device per test instance; its app is used to read started services, playlist status
    // and the package manager.
    private final Device device = new Device ();

    @Before
    public void noPlaylistYet () {
        // The current playlist is set through a static call on PlaylistManager, so it outlives a
        // single test unless it is cleared here.
        PlaylistManager.setCurrentPlaylist (null);
    }

    /** Starts the activity as Android does, lets the services it starts run, and lays it out. */
    private ActivityController <SoundboardActivity> launch () throws Exception {
        ActivityController <SoundboardActivity> controller =
                Robolectric.buildActivity (SoundboardActivity.class).setup ();

        // Robolectric only records services started during setup; running them here lets them
        // handle their intents before the grid is read.
        device.run ();
        settle ();
        return controller;
    }

    private static void settle () {
        // A full second of main-looper time runs posted and delayed work, such as the panel's
        // slide, before anything is asserted.
        shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofSeconds (1));
    }

    private static RecyclerView grid (ActivityController <SoundboardActivity> controller) {
        return controller.get ().findViewById (R.id.clips);
    }

    private static int columns (ActivityController <SoundboardActivity> controller) {
        return ((GridLayoutManager) grid (controller).getLayoutManager ()).getSpanCount ();
    }

    private static String titles (RecyclerView grid) {
        StringBuilder titles = new StringBuilder ();

        // Only children the RecyclerView has attached are counted, in child order; with four clips
        // this gives "Ding;Buzzer;Horn;Chime;", where every title is followed by a semicolon, the
        // last one included.
        for (int i = 0; i < grid.getChildCount (); i++) {
            titles.append (((Button) grid.getChildAt (i)).getText ()).append (';');
        }
        return titles.toString ();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndALaterStartLoadsIt () throws Exception {
        ActivityController <SoundboardActivity> first = launch ();

        assertEquals ("Ding;Buzzer;Horn;Chime;", titles (grid (first)));
        assertEquals (PlaylistStatus.SAVED, PlaylistManager.readStatus (device.app));
        first.pause ().stop ().destroy ();

        // Clearing the in-memory playlist makes the second launch read it back, so the status is
        // FRESH here where the first launch left SAVED.
        PlaylistManager.setCurrentPlaylist (null);
        ActivityController <SoundboardActivity> later = launch ();

        assertEquals (PlaylistStatus.FRESH, PlaylistManager.readStatus (device.app));
        assertEquals ("Ding;Buzzer;Horn;Chime;", titles (grid (later)));
    }

    @Test
    public void tappingAClipPlaysItAndStopSlidesThePanelAway () throws Exception {
        ActivityController <SoundboardActivity> controller = launch ();
        SoundboardActivity activity = controller.get ();
        View panel = activity.findViewById (R.id.panel);

        // Child 2 is the third button, "Horn" in the list above, which is why TRACK_INDEX is 2 and
        // the panel title is Horn.
        grid (controller).getChildAt (2).performClick ();
        Intent play = shadowOf (device.app).getNextStartedService ();

        assertEquals ("com.ralvevo.umer0127.soundboard.action.PLAY", play.getAction ());
        assertEquals (SoundboardService.class.getName (), play.getComponent ().getClassName ());
        assertEquals (2, play.getIntExtra ("com.ralvevo.umer0127.extra.TRACK_INDEX", -1));
        assertEquals (View.VISIBLE, panel.getVisibility ());
        assertEquals ("Horn", ((TextView) activity.findViewById (R.id.clip_title)).getText ().toString ());

        // Lets the panel's showing slide end before stop starts it sliding away.
        settle ();
        activity.findViewById (R.id.stop).performClick ();
        assertEquals ("com.ralvevo.umer0127.soundboard.action.STOP",
                shadowOf (device.app).getNextStartedService ().getAction ());
        // The slide-away has to finish before the panel reports GONE.
        settle ();
        assertEquals (View.GONE, panel.getVisibility ());
    }

    @Test
    public void aPanelShownAtOnceWhileSlidingAwayStaysShown () throws Exception {
        ActivityController <SoundboardActivity> controller = launch ();
        SlidingPanel panel = controller.get ().findViewById (R.id.panel);

        grid (controller).getChildAt (0).performClick ();
        settle ();
        // The first call starts the panel sliding away; the second shows it before that slide has
        // run, and the settle after it checks that the finishing slide does not hide the panel
        // again.
        panel.slide (false, true);
        panel.slide (true, false);
        settle ();
        assertEquals (View.VISIBLE, panel.getVisibility ());
    }

    @Test
    public void theGridKeepsItsColumnsOnANormalScreen () throws Exception {
        assertEquals (3, columns (launch ()));
    }

    @Test
    @Config (qualifiers = "large-land")
    public void theGridGetsMoreColumnsOnALargeScreenInLandscape () throws Exception {
        assertEquals (4, columns (launch ()));
    }

    @Test
    public void thePanelStaysShownWhenTheActivityIsRecreated () throws Exception {
        ActivityController <SoundboardActivity> controller = launch ();

        grid (controller).getChildAt (0).performClick ();
        settle ();
        // recreate destroys the activity and builds a new one from its saved state, and
        // controller.get then returns the new instance.
        controller.recreate ();
        assertEquals (View.VISIBLE, controller.get ().findViewById (R.id.panel).getVisibility ());
    }

    @Test
    public void theIntentReceiverIsDeclared () throws Exception {
        // getReceiverInfo throws NameNotFoundException for an undeclared component, so reaching
        // the assertion already shows the receiver is declared.
        assertNotNull (device.app.getPackageManager ().getReceiverInfo (
                new ComponentName (device.app, SoundboardIntentReceiver.class), 0));
    }
}
