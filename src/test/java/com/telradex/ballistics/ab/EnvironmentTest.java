/*
 * Exercises the environment tab: typed fields become imperial values in Preferences, the wind
 * clock maps a touch to an hour, and GPS, orientation and pressure readings feed altitude, angles
 * and pressure. tab() sets level 4 and manual weather and altitude sources, then registers shadow
 * sensors before building the activity, so the sensors exist when the activity looks them up.
 * Results are read back from the static Preferences fields and the shown text. The last test
 * switches both sources to automatic to see the sensor paths.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

    private static Environment tab() throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = 4;
        Preferences.weather_source = Preferences.WEATHER_SOURCE_MANUAL;
        Preferences.altitude_source = Preferences.ALTITUDE_SOURCE_MANUAL;
        // Robolectric's sensor manager lists no sensors until they are added, so without these the
        // tab would find no accelerometer, magnetometer or barometer to register with.
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        return Robolectric.buildActivity(Environment.class).setup().get();
    }


    /** Clamped fields take their limit, rejected ones keep their value, as does text that does not parse. */
    @Test
    public void fieldsConvertUnitsAndKeepTheirLimits() throws Exception {
        Environment tab = tab();
        Preferences.temp_units = Preferences.TEMP_C;
        Run.type(tab.findViewById(R.id.et_temp), "20");
        // 20 °C is stored as 68 °F (20 × 9/5 + 32).
        assertEquals(68, Preferences.temperature, 1e-9);
        // 100 °C is 212 °F, above the 150 °F limit, so 150 is stored, the max toast appears and
        // the field is rewritten as 66, the limit back in Celsius ((150 − 32) × 5/9 ≈ 65.6).
        Run.type(tab.findViewById(R.id.et_temp), "100");
        assertEquals(150, Preferences.temperature, 1e-9);
        assertEquals(tab.getString(R.string.environment_max_string), ShadowToast.getTextOfLatestToast());
        assertEquals("66", Run.text(tab, R.id.et_temp));

        Preferences.pressure_units = Preferences.PRES_MBAR;
        Run.type(tab.findViewById(R.id.et_pres), "1013");
        // 1013 mbar is expected as about 29.917 in the stored pressure unit.
        assertEquals(29.91731, Preferences.pressure, 1e-5);

        Run.type(tab.findViewById(R.id.et_az), "120");
        // 400 is past a full turn, so it is rejected and 120 stays; a word that does not parse
        // also leaves 120.
        Run.type(tab.findViewById(R.id.et_az), "400");
        assertEquals(120, Preferences.azimuth, 0);
        Run.type(tab.findViewById(R.id.et_az), "north");
        assertEquals(120, Preferences.azimuth, 0);

        Run.type(tab.findViewById(R.id.et_ts), "0");
        // With a speed of 0 the click on the direction label only raises the zero-speed toast.
        Run.click(tab, R.id.tv_td);
        assertEquals(tab.getString(R.string.environment_target_speed_zero), ShadowToast.getTextOfLatestToast());
        Run.type(tab.findViewById(R.id.et_ts), "5");
        // With 5 typed, the click flips the sign to −5; typing 5 again keeps −5, so the chosen
        // direction survives a new entry.
        Run.click(tab, R.id.tv_td);
        assertEquals(-5, Preferences.targetSpeed, 0);
        Run.type(tab.findViewById(R.id.et_ts), "5");
        assertEquals(-5, Preferences.targetSpeed, 0);
    }

    @Test
    public void theWindClockTakesTheTouchedHour() throws Exception {
        Environment tab = tab();
        View clock = tab.findViewById(R.id.iv_wind);
        // The touch is 40 px right of and 23 px above the centre; atan(23/40) ≈ 29.9°, and an hour
        // on a 12-hour clock is 30°, so the point lies one hour before 3 o'clock and reads as 2.
        float x = clock.getWidth() / 2f + 40;
        float y = clock.getHeight() / 2f - 23;   // 30 degrees above the 3 o'clock line
        long now = SystemClock.uptimeMillis();
        clock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(2, Preferences.wd, 0);
        assertEquals("2 o'clock", Run.text(tab, R.id.tv_wd));
    }

    @Test
    public void theAltitudeComesFromTheGpsAndTheAnglesFromThePhone() throws Exception {
        Environment tab = tab();
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7);
        fix.setLongitude(-105.0);
        fix.setAltitude(1609);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        Run.click(tab, R.id.iv_toggle_altitude);
        assertEquals(Preferences.ALTITUDE_SOURCE_AUTO, Preferences.altitude_source);
        // Switching altitude to automatic takes the fix's 1609 m and stores it in feet: 1609 ×
        // 3.28084 ≈ 5278.87, shown rounded as 5279.
        assertEquals(5278.87, Preferences.altitude, 0.01);
        assertEquals("5279", Run.text(tab, R.id.et_altitude));

        // The phone lies with its top raised 30 degrees, facing magnetic north.
        float[] gravity = {0f, 4.905f, 8.496f};
        // In the gravity vector above, 4.905 = 9.81 × sin 30° and 8.496 ≈ 9.81 × cos 30°, giving
        // the 30° tilt; this field has its horizontal part along y.
        float[] field = {0f, 20f, -40f};
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, gravity));
        sensors.sendSensorEventToListeners(event(Sensor.TYPE_MAGNETIC_FIELD, field));
        float[] rotation = new float[9];
        float[] orientation = new float[3];
        // The expected angles come from the platform's own rotation-matrix and orientation calls
        // on the same vectors, so the test checks how the tab uses them rather than repeating the
        // maths.
        SensorManager.getRotationMatrix(rotation, null, gravity, field);
        SensorManager.getOrientation(rotation, orientation);
        Run.click(tab, R.id.iv_phone_measurement);
        // Inclination is expected as the negated pitch in degrees times 0.1, so the 30° tilt gives
        // 3.0.
        assertEquals(-Math.toDegrees(orientation[1]) * 0.1, Preferences.inclination, 1e-4);
        assertEquals(3.0, Preferences.inclination, 0.01);
        // Latitude comes from the GPS fix taken earlier, 39.7.
        assertEquals(39.7, Preferences.latitude, 1e-9);

        // Turned a little either side of north, the phone reads north, not south.
        for (int i = 0; i < 40; i++) {
            // The x component alternates between +0.5 and −0.5, so headings fall just east and
            // just west of north, near 0 and near 360.
            sensors.sendSensorEventToListeners(event(Sensor.TYPE_MAGNETIC_FIELD, new float[]{i % 2 == 0 ? 0.5f : -0.5f, 20f, -40f}));
        }
        Run.click(tab, R.id.iv_phone_measurement);
        // min(azimuth, 360 − azimuth) is the distance from north with the wrap at 360, so 359
        // counts as 1; a result near 180 would fail.
        assertEquals(0, Math.min(Preferences.azimuth, 360 - Preferences.azimuth), 2);

        Preferences.weather_source = Preferences.WEATHER_SOURCE_AUTO;
        // In automatic weather mode a barometer reading of 1013.25 hPa, one standard atmosphere,
        // is stored as about 29.92 inHg.
        sensors.sendSensorEventToListeners(event(Sensor.TYPE_PRESSURE, new float[]{1013.25f}));
        assertEquals(29.92, Preferences.pressure, 0.005);
    }

    /**
     * Builds an event of the given sensor type carrying the given values, for the shadow manager
     * to pass to the tab's listeners.
     */
    private static SensorEvent event(int type, float[] values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build();
    }
}
