/*
 * Drives the Calibration screen with drops that the solver itself computes, so the right answers
 * are known in advance. A drop made at 2700 fps must true the muzzle velocity back to about 2700.
 * A far drop 10% over the prediction must give a drag scale factor near 1.1.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /**
     * scope_units 1 is the MIL code in DeviceService's table, which matches the mil drops that
     * dropAt returns.
     */
    private static Calibration screen(int level) throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = level;
        DeviceData.scope_units = 1;
        Preferences.range_units = Preferences.YARDS;
        return Robolectric.buildActivity(Calibration.class).setup().get();
    }

    /** Types into a field and leaves it, as a user moving on to the next one. */
    private static void enter(Calibration screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    private static String text(Calibration screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    /** The drop the solver gives at a range for a muzzle velocity, in mil. */
    private static double dropAt(double range, double mv) {
        // This overwrites mv and maxr on the shared solver; taking the absolute value makes the
        // result independent of the elevation's sign.
        Global.core.mv = mv;
        Global.core.maxr = range;
        Global.core.abm_calc_ballistics();
        return Math.abs(Global.core.elevation);
    }

    /** Opened from the editor, which takes up the trued profile when it shows again. */
    @Test
    public void aMeasuredDropTruesTheMuzzleVelocity() throws Exception {
        Calibration screen = screen(2);
        ActivityController<GunAndBullet> editor = Robolectric.buildActivity(GunAndBullet.class).setup().pause();
        // Calc stays disabled until a usable drop has been typed.
        assertFalse(screen.findViewById(R.id.tv_calc).isEnabled());
        double range = Double.parseDouble(text(screen, R.id.et_mv_rng));
        // The range shown by default lies between the solver's slbtr and subtr bounds.
        assertTrue(range >= Global.core.slbtr && range <= Global.core.subtr);

        enter(screen, R.id.et_mv_drop, String.format(Locale.US, "%.3f", dropAt(range, 2700)));
        assertTrue(screen.findViewById(R.id.tv_calc).isEnabled());
        Run.click(screen, R.id.tv_calc);
        // Solving back a drop made at 2700 fps must give 2700 again, within 10 fps.
        assertEquals(2700, Double.parseDouble(text(screen, R.id.tv_new_mv)), 10);
        Run.click(screen, R.id.tv_set_mv);
        assertEquals(2700, Global.curProfile.mv, 10);
        assertEquals("Muzzle velocity set.", ShadowToast.getTextOfLatestToast());
        double trued = Global.curProfile.mv;
        editor.resume();
        assertEquals(trued, Global.curProfile.mv, 0);
        assertEquals(trued, Global.editProfile.mv, 0);

        // Text that is not a number disables both calc and set.
        enter(screen, R.id.et_mv_drop, "x");
        assertFalse(screen.findViewById(R.id.tv_calc).isEnabled());
        assertFalse(screen.findViewById(R.id.tv_set_mv).isEnabled());

        double mv = Global.curProfile.mv;
        // One non-empty slot makes the temperature table the source of velocity (abmInterpolateMv
        // then returns 2500), so setting mv is refused and mv is kept.
        Global.curProfile.mv_temp[0][0] = 40;
        Global.curProfile.mv_temp[1][0] = 2500;
        Run.click(screen, R.id.tv_set_mv);
        assertEquals(mv, Global.curProfile.mv, 0);
        assertEquals(screen.getString(R.string.calibration_setmv_temptable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMeasuredDropFarOutTruesTheDragScaleFactor() throws Exception {
        Calibration screen = screen(3);
        double range = Double.parseDouble(text(screen, R.id.et_dsf_rng));
        assertEquals(Global.core.subbr, range, 1);
        // The drop is 10% over the prediction at the current mv, while the near drop below matches
        // exactly, so drag is left as the only thing to true.
        double drop = dropAt(range, Global.curProfile.mv) * 1.1;
        enter(screen, R.id.et_mv_drop, String.format(Locale.US, "%.3f", dropAt(Double.parseDouble(text(screen, R.id.et_mv_rng)), Global.curProfile.mv)));
        enter(screen, R.id.et_dsf_drop, String.format(Locale.US, "%.3f", drop));
        Run.click(screen, R.id.tv_calc);
        assertTrue(text(screen, R.id.tv_new_dsf).matches("DSF 1\\.1\\d\\d at Mach \\d\\.\\d\\d"));
        Run.click(screen, R.id.tv_set_dsf);
        // Only the second slot is trued: slot 0 keeps its factor of 1, and vl[1] is filled.
        assertEquals(1.1, Global.curProfile.dsf[1], 0.01);
        assertTrue(Global.curProfile.vl[1] > 0);
        assertEquals(1.0, Global.curProfile.dsf[0], 0);

        // In meters a range past the bound, shown in meters, is taken without a warning.
        Preferences.range_units = Preferences.METERS;
        enter(screen, R.id.et_dsf_rng, String.format(Locale.US, "%.0f", Convert.yards2meters(Global.core.subbr) + 5));
        // Clears earlier toasts so the check below sees only this calculation's toasts.
        ShadowToast.reset();
        Run.click(screen, R.id.tv_calc);
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.calibration_range_dsf)));
    }
}
