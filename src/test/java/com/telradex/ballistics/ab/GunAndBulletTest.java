/*
 * Checks the gun-and-bullet editor, which works on Global.editProfile while open. Typed values are
 * converted to imperial units and clamped, the drag-model and twist toggles change stored values,
 * a temperature table drives the muzzle velocity, and edits to a library bullet make it custom.
 * editor() sets level 4 and selects profile 1 before building the activity, so the editor loads
 * that profile. The first test reads the profile back from storage after the back button, showing
 * that leaving writes the edit.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GunAndBulletTest {

    private static GunAndBullet editor() throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = 4;
        Global.selected_profile = 1;
        return Robolectric.buildActivity(GunAndBullet.class).setup().get();
    }

    private static EditText field(GunAndBullet editor, int id) {
        return editor.findViewById(id);
    }

    /** Values are kept in imperial units, clamped to their limits; text that does not parse changes nothing. */
    @Test
    public void fieldsConvertUnitsAndKeepTheirLimitsAndTheEditIsSavedOnLeaving() throws Exception {
        GunAndBullet editor = editor();
        Run.type(field(editor, R.id.et_mv), "2950");
        assertEquals(2950, Global.editProfile.mv, 0);
        Run.type(field(editor, R.id.et_mv), "fast");
        assertEquals(2950, Global.editProfile.mv, 0);
        Run.type(field(editor, R.id.et_mv), "6000");
        // 6000 ft/s is over the 5000 limit, so 5000 is stored and the max toast is shown.
        assertEquals(5000, Global.editProfile.mv, 0);
        assertEquals(editor.getString(R.string.environment_max_string), ShadowToast.getTextOfLatestToast());

        Preferences.mv_units = 2;
        // With mv_units set to 2, 900 is taken as m/s and stored as 900 × 3.28084 ≈ 2952.76 ft/s,
        // while the field shows the typed unit as 900.0.
        Run.type(field(editor, R.id.et_mv), "900");
        assertEquals(2952.76, Global.editProfile.mv, 0.01);
        assertEquals("900.0", field(editor, R.id.et_mv).getText().toString());
        Preferences.mv_units = 1;

        Run.type(field(editor, R.id.et_profile_name), "Long range");
        Run.click(editor, R.id.iv_back);
        // A fresh profile is initialised and then loaded from slot 1, so the asserted name and
        // velocity come from storage, not from the editor's copy.
        GunProfile saved = new GunProfile();
        saved.InitGunProfile();
        Global.loadProfile(1, saved);
        assertEquals("Long range", saved.pro);
        assertEquals(2952.76, saved.mv, 0.01);
    }

    @Test
    public void dragModelAndTwistDirectionToggle() throws Exception {
        GunAndBullet editor = editor();
        Run.type(field(editor, R.id.et_bc), "0.500");
        // Toggling to drag model 1 converts the coefficient: 0.500 becomes 0.256, a factor of
        // 0.512; toggling back restores 0.5.
        Run.click(editor, R.id.iv_dm);
        assertEquals(1, Global.editProfile.dc);
        assertEquals(0.256, Global.editProfile.bc, 1e-9);
        assertEquals("0.256", field(editor, R.id.et_bc).getText().toString());
        Run.click(editor, R.id.iv_dm);
        assertEquals(0, Global.editProfile.dc);
        assertEquals(0.5, Global.editProfile.bc, 1e-9);

        // The twist label click stores the twist as −10 and labels it left; the sign carries the
        // direction.
        Run.click(editor, R.id.tv_tr_dir);
        assertEquals(-10, Global.editProfile.bt, 0);
        assertEquals("Twist (in), left", ((TextView) editor.findViewById(R.id.tv_tr_dir)).getText().toString());
    }

    /** With a temperature table the muzzle velocity comes from it, and the MV field is locked. */
    @Test
    public void theTemperatureTableSetsTheMuzzleVelocity() throws Exception {
        GunAndBullet editor = editor();
        Preferences.curProfileNum = 2;   // the table edited is not the active profile's
        Preferences.temperature = 59;
        Run.type(field(editor, R.id.et_temp_1), "40");
        Run.type(field(editor, R.id.et_mv_1), "2500");
        Run.type(field(editor, R.id.et_temp_2), "80");
        Run.type(field(editor, R.id.et_mv_2), "2700");
        Run.type(field(editor, R.id.et_temp_3), "200");
        // 200 °F is above the 150 limit, so the third temperature is stored clamped to 150.
        assertEquals(150, Global.editProfile.mv_temp[0][2], 0);
        // After the third row is typed, the MV field is disabled and MV is interpolated at the
        // current 59 °F between (40, 2500) and (80, 2700): 2500 + (59 − 40) × 200/40 = 2595.
        Run.type(field(editor, R.id.et_temp_3), "0");
        assertFalse(field(editor, R.id.et_mv).isEnabled());
        assertEquals(2595, Global.editProfile.mv, 1e-9);
    }

    @Test
    public void editingALibraryBulletMakesItCustomAndCalibrationClears() throws Exception {
        GunAndBullet editor = editor();
        Global.editProfile.ammo_id = 1;
        Global.editProfile.bd = 0.308;
        Global.editProfile.bl = 1.24;
        Global.editProfile.bw = 175;
        Global.editProfile.bc = 0.505;
        Global.editProfile.dc = 0;
        // 175.04 differs from the library weight by only 0.04, and the bullet keeps the library id
        // 1.
        Run.type(field(editor, R.id.et_bw), "175.04");
        assertEquals(1, Global.editProfile.ammo_id);
        Global.editProfile.pro_ammo = "Sierra MatchKing";
        // Retyping the same length keeps the library name.
        Run.type(field(editor, R.id.et_bl), "1.24");
        assertEquals("Sierra MatchKing", Global.editProfile.pro_ammo);
        // 176 is a real change of weight, so the bullet becomes custom, its name becomes
        // CUSTOM_BULLET and a toast says so.
        Run.type(field(editor, R.id.et_bw), "176");
        assertEquals(GunProfile.CUSTOM_AMMO, Global.editProfile.ammo_id);
        assertEquals(GunProfile.CUSTOM_BULLET, Global.editProfile.pro_ammo);
        assertEquals(editor.getString(R.string.profile_custom_bullet), ShadowToast.getTextOfLatestToast());

        Global.editProfile.vl[0] = 2500;
        Global.editProfile.dsf[1] = 0.95;
        Global.editProfile.vl[1] = 1800;
        // With calibration data present, the first click starts no activity but resets the data
        // (dsf to 1, vl to 0) and relabels the button; the second click opens Calibration.
        assertEquals(null, Run.click(editor, R.id.iv_calibrate));
        assertEquals(1, Global.editProfile.dsf[1], 0);
        assertEquals(0, Global.editProfile.vl[0], 0);
        assertEquals("Calibrate", ((TextView) editor.findViewById(R.id.iv_calibrate)).getText().toString());
        assertEquals(Calibration.class.getName(), Run.click(editor, R.id.iv_calibrate));
    }
}
