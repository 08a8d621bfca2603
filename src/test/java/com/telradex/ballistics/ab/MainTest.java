/*
 * Checks Main, the solution screen. Its controls open the other screens, and its poller keeps
 * drawing after the activity is recreated. A gate on resume opens the pairing or licence screen
 * depending on the saved rangefinder and the level. The app goes to the background once the last
 * running screen stops. The tests set Global and Preferences state directly and read the started
 * activity through Robolectric's shadow.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Rangefinder;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void theSolutionTabLeadsToTheOtherScreens() throws Exception {
        Start.host();
        ActivityController<Main> controller = Run.app();
        Main main = controller.get();

        assertEquals(ProfileSelection.class.getName(), Run.click(main, R.id.iv_tab_gun_and_bullet));
        assertEquals(Environment.class.getName(), Run.click(main, R.id.iv_tab_environment));
        assertEquals(Settings.class.getName(), Run.click(main, R.id.iv_settings));
        assertEquals(RangeCardSettings.class.getName(), Run.click(main, R.id.tv_rangecard_settings));
        // Emailing the range card starts no activity; it first asks through a dialog titled for
        // the card.
        assertNull(Run.click(main, R.id.tv_email_rangecard));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("Email range card", shadowOf(ask).getTitle().toString());

        // Turned: the poller draws each new range on the Main now on screen.
        Main turned = controller.recreate().get();
        DeviceData.lrf_range = 455;
        // The range is written to DeviceData and the redraw flag is raised; the recreated Main
        // must show it, so the poller has to draw on the new instance.
        Global.refresh_reticle = true;
        Run.until(() -> Run.text(turned, R.id.tv_solution_range).startsWith("Range 455 "));
    }

    /** No rangefinder: the pairing screen; paired below level 2: the licence screen; else none. */
    @Test
    public void theGateOpensPairingThenTheLicenceScreen() throws Exception {
        Start.host();
        ActivityController<Main> main = Run.app();
        // With no saved rangefinder address, the first resume opens Launch, the pairing screen.
        assertEquals(Launch.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        Global.rangefinderAddress = Rangefinder.ADDRESS;
        Preferences.solver_level = 1;
        // The earlier intent is cleared so each check reads only what the next resume starts.
        shadowOf(main.get()).clearNextStartedActivities();
        // Pausing and resuming runs the gate again; with an address but level 1 it opens the
        // licence screen, and at level 2 it opens nothing.
        main.pause().resume();
        assertEquals(Communicator.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        Preferences.solver_level = 2;
        shadowOf(main.get()).clearNextStartedActivities();
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Once the pairing and licence screens are gone, leaving the last screen leaves the app. */
    @Test
    public void leavingTheLastScreenAfterPairingAndLicenceScreensGoesToTheBackground() throws Exception {
        Start.host();
        ActivityController<Main> main = Run.app();
        Global.runningActivities = 1;   // only this Main is started; earlier tests' screens were left running
        // Launch and Communicator are built and torn down so their own starts and stops are
        // counted and balance out before Main stops.
        Robolectric.buildActivity(Launch.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(Communicator.class).create().start().stop().destroy();
        Global.app_should_exit_selection_dialog = false;
        main.pause().stop();
        // Stopping the last counted screen brings the count to 0 and sets
        // app_should_exit_selection_dialog.
        assertEquals(0, Global.runningActivities);
        assertTrue(Global.app_should_exit_selection_dialog);
    }
}
