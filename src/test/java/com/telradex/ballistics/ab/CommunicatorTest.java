/*
 * Drives the licence screen under Robolectric and checks what it shows for a given solver level,
 * device id and expiry flag. licenceScreen builds the activity and waits until LicenceServer's
 * refusal count rises, which marks the check this screen started. It then pauses the screen so no
 * later check runs during the asserts. Each test sets the static Preferences and DeviceData fields
 * before calling it, because a new screen reads them when it is built.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {

    /** Opens the licence screen and lets its licence check run once. */
    private static Communicator licenceScreen() {
        // The count taken before building is the baseline; only a rise above it shows that this
        // screen's own check has been answered, not one left over from an earlier screen.
        int before = LicenceServer.refused;
        // Not made visible, which runs the main looper, and paused after the first check.
        var screen = Robolectric.buildActivity(Communicator.class).create().start().resume();
        Run.awaitThreads(() -> LicenceServer.refused > before);
        screen.pause();
        // Pausing stops new checks, but one already under way can still hold the flag; waiting for
        // it to clear keeps the asserts from reading views that are still being updated.
        Run.until(() -> !Communicator.CHECKING_LICENSE);
        return screen.get();
    }

    @Test
    public void theLicenceScreenShowsTheLevelAndLeadsToPairingAndTheStore() throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = 1;
        DeviceData.deviceID = "RF0012345";
        Communicator screen = licenceScreen();

        assertEquals("Communicator", ((TextView) screen.findViewById(R.id.tv_license_status)).getText().toString());
        Button upgrade = screen.findViewById(R.id.btn_upgrade);
        assertTrue(upgrade.isEnabled());
        assertEquals(Intent.ACTION_VIEW, click(screen, upgrade).getAction());
        // The click helper only peeked at the started intent, so the same intent is still here to
        // be taken for its data string.
        assertEquals(Global.STORE_URL + Global.PRODUCT_COMM + "?device-id=RF0012345", shadowOf(screen).getNextStartedActivity().getDataString());

        screen.findViewById(R.id.btn_pairdevice).performClick();
        assertTrue(BluetoothSelectionDialog.dialog.isShowing());
    }

    @Test
    public void withoutADeviceIdTheUpgradeWaitsAndAnExpiredLicenceHidesIt() throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = 1;
        DeviceData.deviceID = DeviceData.DEFAULT_DEVICE_ID;
        Communicator screen = licenceScreen();
        Button upgrade = screen.findViewById(R.id.btn_upgrade);
        assertFalse(upgrade.isEnabled());
        // With the default device id there is no id for the store link, so the button stays
        // disabled with a waiting label.
        assertEquals("Waiting for the device id…", upgrade.getText().toString());

        Preferences.date_expired = true;
        // A second screen is built so that it reads the expired flag from the start.
        screen = licenceScreen();
        assertEquals(View.GONE, ((Button) screen.findViewById(R.id.btn_upgrade)).getVisibility());
        assertEquals("Your licence has expired. Connect the rangefinder to renew it.",
                ((TextView) screen.findViewById(R.id.tv_message)).getText().toString());
    }

    /**
     * Returns the intent started by the click without removing it from the queue, so a caller can
     * still read it with getNextStartedActivity.
     */
    private static Intent click(Communicator screen, View view) {
        view.performClick();
        return shadowOf(screen).peekNextStartedActivity();
    }
}
