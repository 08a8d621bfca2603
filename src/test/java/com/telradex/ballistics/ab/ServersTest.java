package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    @Test
    public void theEmailedRangeCardArrivesWithARowPerStep() throws Exception {
        Start.host();
        File box = Paths.get("target/mailbox/shooter@example.com").toFile();
        for (File old : box.exists() ? box.listFiles() : new File[0]) {
            old.delete();
        }
        Main main = Run.app().get();

        main.findViewById(R.id.tv_rangecard_settings).performClick();
        RangeCardSettings settings = Robolectric.buildActivity(RangeCardSettings.class).setup().get();
        settings.findViewById(R.id.tv_pref_201).performClick();   // minimum 100 -> 200
        settings.findViewById(R.id.tv_pref_203).performClick();   // step 50 -> 100
        settings.findViewById(R.id.iv_close).performClick();

        main.findViewById(R.id.tv_email_rangecard).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("shooter@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Run.until(() -> box.exists() && box.list().length == 1);
        String mail = Files.readString(box.listFiles()[0].toPath());
        assertTrue(mail.contains("Subject: App Generated Range Card"));
        for (int range = 200; range <= 800; range += 100) {
            assertTrue(mail.contains("<td>" + range + "</td>"));
        }
        assertFalse(mail.contains("<td>100</td>"));
        assertFalse(mail.contains("<td>250</td>"));
    }

    @Test
    public void theEnvironmentTabTakesTheWeatherOfTheNearestStation() throws Exception {
        Start.host();
        Run.app();
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.70);
        fix.setLongitude(-105.08);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        Environment environment = Robolectric.buildActivity(Environment.class).setup().get();
        TextView city = environment.findViewById(R.id.tv_city);
        Run.until(() -> city.getText().toString().equals("Denver"));
        assertEquals("46", ((EditText) environment.findViewById(R.id.et_temp)).getText().toString());
        assertEquals("38", ((EditText) environment.findViewById(R.id.et_hum)).getText().toString());
        assertEquals("10.0", ((EditText) environment.findViewById(R.id.et_ws)).getText().toString());
        assertEquals("39.7400", ((EditText) environment.findViewById(R.id.et_lat)).getText().toString());
        assertEquals(-104.98, Preferences.longitude, 0.001);
    }

    @Test
    public void aRefusedLicenceCheckLeavesTheLevelAndTheLicenceScreen() throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = 1;
        // Not made visible, which runs the main looper, and paused after the first check.
        ActivityController<Communicator> communicator = Robolectric.buildActivity(Communicator.class).create().start().resume();
        TextView status = communicator.get().findViewById(R.id.tv_license_status);

        Run.awaitThreads(() -> LicenceServer.refused > 0);
        communicator.pause();
        Run.until(() -> !Communicator.CHECKING_LICENSE && status.getText().toString().equals("Communicator"));
        assertEquals(1, Preferences.solver_level);
        assertFalse(Preferences.solver_changed);
        assertFalse(communicator.get().isFinishing());
    }
}
