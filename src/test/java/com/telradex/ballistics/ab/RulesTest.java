/*
 * Checks rules that need no screen: a profile's JSON round trip and the fallback for older JSON,
 * the Convert unit conversions, the temperature table for muzzle velocity, solving short of the
 * zero, the rangefinder model's setting cycles and name pattern, and which range card rows a
 * solver level produces.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telradex.ballistics.ab.Model.SordDevice;
import com.telradex.ballistics.ab.Service.DeviceService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aProfileSurvivesItsJsonAndOlderProfilesHaveNoAmmoId() throws Exception {
        GunProfile profile = new GunProfile();
        profile.InitGunProfile();
        profile.pro = "Match rifle";
        profile.pro_ammo = "Sierra MatchKing HPBT 175 gr";
        profile.mv = 2810;
        profile.dc = 1;
        profile.DC[5][1] = 0.3;
        profile.dsf[1] = 0.95;
        // A slot counts as filled when either entry is non-zero, so this one holds 2700 fps at 0
        // F.
        profile.mv_temp[1][3] = 2700;
        profile.ssfH = 1.02;
        profile.ammo_id = 7;

        GunProfile read = new GunProfile();
        read.InitGunProfile();
        read.JSONToProfile(profile.ProfileToJson());
        assertTrue(read.equals(profile));
        assertEquals("Match rifle", read.pro);
        assertEquals("Sierra MatchKing HPBT 175 gr", read.pro_ammo);
        assertEquals(0.3, read.DC[5][1], 0);
        assertEquals(0.95, read.dsf[1], 0);
        assertEquals(2700, read.mv_temp[1][3], 0);
        assertEquals(7, read.ammo_id);

        // Dropping the JSON array's last element gives a profile without ammo_id; reading it keeps
        // the earlier fields such as ssfH and gives ammo_id the value CUSTOM_AMMO.
        JSONArray older = new JSONArray(profile.ProfileToJson());
        older.remove(older.length() - 1);
        GunProfile old = new GunProfile();
        old.InitGunProfile();
        old.JSONToProfile(older.toString());
        assertEquals(1.02, old.ssfH, 0);
        assertEquals(GunProfile.CUSTOM_AMMO, old.ammo_id);
    }

    @Test
    public void unitConversions() {
        assertEquals(100, Convert.fahr2celsius(212), 0);
        assertEquals(-40, Convert.celsius2fahr(-40), 1e-9);
        // Both pressure conversions use 33.86 hPa per inHg: 29.92 × 33.86 = 1013.0912.
        assertEquals(1013.0912, Convert.inhg2hpa(29.92), 1e-9);
        assertEquals(29.92469, Convert.hpa2inhg(1013.25), 1e-9);
        // 100 m is 109.36 yd, returned as 109; 10 m/s is 22.369 mph and 175 gr is 11.3398 g,
        // compared with no tolerance, so those come back rounded.
        assertEquals(109, Convert.meters2yards(100));
        assertEquals(91.44, Convert.yards2meters(100), 1e-9);
        assertEquals(22.37, Convert.mps2mph(10), 0);
        assertEquals(11.33981, Convert.gr2gm(175), 0);
        assertEquals(3280.8399, Convert.meters2feet(1000), 1e-9);
        assertEquals(12.5, Convert.toDouble("12.5 mph"), 0);
        assertEquals(0, Convert.toInt("-"));
    }

    @Test
    public void theMuzzleVelocityFollowsTheTemperatureTable() {
        Global.curProfile = new GunProfile();
        Global.curProfile.InitGunProfile();
        // A fresh profile's table is empty, so its mv of 2600 is returned.
        assertEquals(2600, Main.abmInterpolateMv(), 0);
        double[][] table = Global.curProfile.mv_temp;
        table[0][0] = 80;
        table[1][0] = 2700;
        Preferences.temperature = 20;
        // One filled slot gives its velocity at any temperature.
        assertEquals(2700, Main.abmInterpolateMv(), 0);
        table[0][2] = 40;
        table[1][2] = 2500;
        table[0][3] = 100;
        table[1][3] = 2760;
        Preferences.temperature = 59;
        // Sorted points 40/2500, 80/2700, 100/2760; at 59 the pair 40 to 80 gives 2500 + 19 × 200
        // / 40 = 2595.
        assertEquals(2595, Main.abmInterpolateMv(), 1e-9);
        Preferences.temperature = 90;
        // At 90 the pair 80 to 100 gives 2700 + 10 × 3 = 2730; outside the table the end pairs
        // extend, 2500 − 20 × 5 = 2400 at 20 and 2700 + 30 × 3 = 2790 at 110.
        assertEquals(2730, Main.abmInterpolateMv(), 1e-9);
        Preferences.temperature = 20;
        assertEquals(2400, Main.abmInterpolateMv(), 1e-9);
        Preferences.temperature = 110;
        assertEquals(2790, Main.abmInterpolateMv(), 1e-9);
    }

    /** A target short of the zero range is solved with the bore angle and drift of that zero. */
    @Test
    public void aTargetShortOfTheZeroIsSolvedFromTheZero() {
        // The first core solves its zero range before 50, the second solves 50 straight away;
        // equal results show a short target does not depend on that order.
        abm_core zeroedFirst = core();
        zeroedFirst.maxr = zeroedFirst.zr;
        zeroedFirst.abm_calc_ballistics();
        zeroedFirst.maxr = 50;
        zeroedFirst.abm_calc_ballistics();
        abm_core shortFirst = core();
        shortFirst.maxr = 50;
        shortFirst.abm_calc_ballistics();
        assertEquals(zeroedFirst.elevation, shortFirst.elevation, 1e-9);
        assertEquals(zeroedFirst.windage, shortFirst.windage, 1e-9);
    }

    private static abm_core core() {
        abm_core core = new abm_core();
        core.abm_init_ballistics();
        core.abm_varset = 1;
        return core;
    }

    @Test
    public void theDeviceModelCyclesItsSettingsAndKnowsItsNames() {
        SordDevice device = DeviceService.getDeviceByType(0);
        assertEquals(2, device.getNextScopeUnit(1));
        assertEquals(1, device.getNextScopeUnit(2));
        assertEquals(3, device.getNextDeviceMode(1));
        assertEquals(1, device.getNextDeviceMode(4));
        // 2 is not a device mode, so indexOf gives −1 and the cycle starts at its first value, 1.
        assertEquals(1, device.getNextDeviceMode(2));
        assertEquals(1, device.getNextLRFMode(8));
        assertEquals(1, device.getNextRangeMode(3));
        assertEquals(10, device.getNextReticleMode(9));
        assertEquals(1, device.getNextReticleMode(10));
        assertEquals(1, device.getNextBrightness(5));
        assertEquals(5, device.brightnessSettings.size());
        // Only type 0 is known.
        assertNull(DeviceService.getDeviceByType(1));

        assertTrue(DeviceService.isValidDevice(Global.DEBUG_DEVICE_NAME));
        // Five digits fail the six-digit name pattern.
        assertFalse(DeviceService.isValidDevice("LRF-05404"));
        assertFalse(DeviceService.isValidDevice("Headphones"));
    }

    @Test
    public void theRangeCardHasARowPerStepInTheRangeUnitsWithinTheLevelsReach() throws Exception {
        Start.host();
        Run.app();
        EmailTask task = new EmailTask();
        // At level 2 a range of 800 is solved but 900 is not, leaving maxr and elevation at 0;
        // level 3 reaches 900.
        Preferences.solver_level = 2;
        task.calculate_ballistics(800);
        assertTrue(Global.core.elevation != 0);
        task.calculate_ballistics(900);
        assertEquals(0, Global.core.maxr, 0);
        assertEquals(0, Global.core.elevation, 0);
        Preferences.solver_level = 3;
        task.calculate_ballistics(900);
        assertEquals(900, Global.core.maxr, 0);
        assertTrue(Global.core.elevation != 0);

        Preferences.range_units = Preferences.METERS;
        Preferences.rc_range_min = 100;
        Preferences.rc_range_step = 100;
        // Meters from 100 to 800 in steps of 100 give eight data rows, and one more row makes the
        // nine counted "<tr".
        task.generate_range_card();
        assertTrue(EmailTask.rangeCardHTMLData.contains("[meters]"));
        for (int range = 100; range <= 800; range += 100) {
            assertTrue(EmailTask.rangeCardHTMLData.contains("<td>" + range + "</td>"));
        }
        assertEquals(9, EmailTask.rangeCardHTMLData.split("<tr").length - 1);

        // Level 1 solves nothing: every row shows the solution held, in MOA.
        Preferences.solver_level = 1;
        DeviceData.scope_units = Preferences.MOA;
        Global.core.elevation = 2;
        task.generate_range_card();
        // Each of the eight rows shows the same 6.9 U cell.
        assertEquals(8, EmailTask.rangeCardHTMLData.split("<td>6.9 U</td>").length - 1);
    }
}
