package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartFillsTheProfileSlotsAndOpensMain() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= Global.MAX_PROFILES; i++) {
            GunProfile p = new GunProfile();
            p.InitGunProfile();
            p.JSONToProfile(prefs.getString("profile" + i, ""));
            assertEquals("User Gun " + i, p.pro);
        }
        assertEquals("User Gun 1", Global.curProfile.pro);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
