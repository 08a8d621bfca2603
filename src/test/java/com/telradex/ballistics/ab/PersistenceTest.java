/*
 * Checks that a saved profile, the settings and the paired rangefinder's name and address come
 * back when SplashScreen starts after the values held in memory are reset.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Rangefinder;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Test
    public void profilesSettingsAndTheRangefinderSurviveARestart() throws Exception {
        Start.host();
        Run.app();
        Global.curProfile.pro = "Match rifle";
        Global.curProfile.mv = 2810;
        Global.saveProfile(1);
        Preferences.range_units = Preferences.METERS;
        Preferences.temperature = 41;
        Preferences.saveSettings();
        // commit writes the rangefinder keys synchronously, so they are stored before the reload
        // below.
        Global.prefs.edit().putString("ballisticsRangefinderName", Rangefinder.NAME)
                .putString("ballisticsRangefinderAddress", Rangefinder.ADDRESS).commit();

        // What the process held is gone at a restart.
        Global.curProfile.InitGunProfile();
        // Each reset value differs from the saved one, so the assertions pass only if SplashScreen
        // reads the stored values back.
        Preferences.range_units = Preferences.YARDS;
        Preferences.temperature = 59;
        Global.rangefinderAddress = null;
        // setup takes the screen through create, start and resume, and the assertions below expect
        // the stored values to be read back by then.
        Robolectric.buildActivity(SplashScreen.class).setup();

        assertEquals("Match rifle", Global.curProfile.pro);
        assertEquals(2810, Global.curProfile.mv, 0);
        assertEquals(Preferences.METERS, Preferences.range_units);
        assertEquals(41, Preferences.temperature, 0);
        assertEquals(Rangefinder.ADDRESS, Global.rangefinderAddress);
        assertEquals(Rangefinder.NAME, Global.rangefinderName);
    }
}
