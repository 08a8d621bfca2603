/*
 * Runs an end-to-end exchange with the Rangefinder that Start.host returns. An earlier pairing
 * makes the app connect at start, the settings screen shows values the rangefinder sends, a range
 * arrives on Main as a solution, and a level change is broadcast. Some messages are fed straight
 * to DeviceData.parseRxData to check parsing apart from the link.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Rangefinder;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /** A rangefinder paired earlier is connected at start and sends its settings and ranges. */
    @Test
    public void whatTheRangefinderSendsArrivesAndShows() throws Exception {
        Rangefinder rangefinder = Start.host();
        Run.pairedEarlier();
        Main main = Run.app().get();

        // Waits until the link is up and the rangefinder has a profile, so the exchange at start
        // has finished before the settings screen is built.
        Run.until(() -> Global.btConnected && rangefinder.lastProfile() != null);
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        assertEquals("Regular", ((TextView) controller.get().findViewById(R.id.tv_pref_301)).getText().toString());
        // Turned, the settings screen shows what the rangefinder sends next.
        Settings turned = controller.recreate().get();
        // parseRxData is given the checksummed text minus its final character.
        String sent = BluetoothLeService.appendCheckSum(":BS,0,1,4,1,1,1");
        DeviceData.parseRxData(sent.substring(0, sent.length() - 1));
        // The recreated screen, not the old one, must show the new value, so updates have to reach
        // the instance now on screen.
        Run.until(() -> Run.text(turned, R.id.tv_pref_301).equals("AB external"));
        assertEquals(Context.DEVICE_ID_DEFAULT, Global.mBluetoothLeService.getDeviceId());

        // The solution text follows what was sent: 550 yd, and 3.20 MIL from the 3.2.
        rangefinder.range(550, 3.2, -0.4, 0.812, 1250, 1890);
        TextView range = main.findViewById(R.id.tv_solution_range);
        Run.until(() -> range.getText().toString().equals("Range 550 yd"));
        assertEquals("Elevation 3.20 MIL", ((TextView) main.findViewById(R.id.tv_solution_elevation)).getText().toString());

        DeviceData.parseRxData(":SL,900.0,0,9.00,1.00,1.500,500,1200,00");
        // This message leaves the range as it was, so lrf_range stays 550.
        assertEquals(550, DeviceData.lrf_range, 0);

        // A level sent by the rangefinder updates solver_level at once and sends the
        // ACTION_SOLVER_CHANGED broadcast.
        rangefinder.setLevel(3);
        assertEquals(3, Preferences.solver_level);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).anyMatch(Global.ACTION_SOLVER_CHANGED::equals));
    }
}
