/*
 * Initialises the app's shared state on launch and then hands off to Main. It builds fresh
 * GunProfile objects, migrates the stored preferences once when they are still marked "1", and
 * loads the settings and profiles. It then sets up the ballistics core and starts Main, closing
 * itself.
 */
package com.telradex.ballistics.ab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {
    /**
     * Key under which the preferences format marker is stored. A stored "1", or the absence of the
     * key, triggers the one-time seeding below.
     */
    private static final String PREFS_VERSION = "PREFS-VERSION-202";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Global.curProfile = new GunProfile();
        Global.curProfile.InitGunProfile();
        Global.editProfile = new GunProfile();
        Global.editProfile.InitGunProfile();
        Global.trackedProfile = new GunProfile();
        Global.trackedProfile.InitGunProfile();
        Global.curGunName = "";
        Global.selProfile = new GunProfile();
        Global.selProfile.InitGunProfile();
        // When the key is absent, the default "1" makes a fresh install take the seeding path.
        String prefsVersion = Global.prefs.getString(PREFS_VERSION, "1");
        if (prefsVersion.equals("1")) {
            SharedPreferences.Editor edit = Global.prefs.edit();

            // The profile slots are seeded by renaming the shared curProfile and saving it into
            // each slot. With MAX_PROFILES of 3, slots 1 to 3 would be saved as "User Gun 1" to
            // "User Gun 3".
            for (int i = 1; i <= Global.MAX_PROFILES; i++) {
                Global.curProfile.pro = "User Gun " + i;
                Global.saveProfile(i);
            }

            // Writing "0" stops this block from running on later launches.
            edit.putString(PREFS_VERSION, "0");
            edit.apply();
            Preferences.saveSettings();
        }
        // Settings must be loaded first, because the next call reads Preferences.curProfileNum to
        // choose which profile to load.
        Preferences.loadSettings();
        Global.loadProfile(Preferences.curProfileNum);
        Global.loadProfile(Global.trackedProfileId, Global.trackedProfile);
        Global.rangefinderName = Global.prefs.getString("ballisticsRangefinderName", null);
        Global.rangefinderAddress = Global.prefs.getString("ballisticsRangefinderAddress", null);
        Global.core = new abm_core();
        Global.core.abm_init_ballistics();
        Global.core.abm_varset = 1;
        // The maximum range is set 25 above zr. For example, zr = 100 gives maxr = 125 before
        // abm_calc_ballistics runs.
        Global.core.maxr = Global.core.zr + 25;
        Global.core.abm_calc_ballistics();
        Intent intent = new Intent(this, Main.class);
        startActivity(intent);
        finish();
    }
}
