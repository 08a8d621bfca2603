/*
 * Checks licence rules held in Preferences and Global: paid levels lapse thirty days after the
 * last login, each level caps the active profile number, a level sent by the rangefinder raises a
 * licence-changed dialog, and upgrade dialogs open the store page for the level. The helpers set
 * static preference fields, save them, and return the value as the save or reload leaves it. Each
 * test starts the host and app first so the preferences can be saved and loaded.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LicenceRulesTest {

    private static int levelAfterLoginDaysAgo(int level, int days) {
        Preferences.solver_level = level;
        Preferences.date_expired = false;
        // The last login is written as dd/MM/yyyy, in the US locale so the digits are not
        // localised, dated the given number of days before now.
        Preferences.last_login = new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
        Preferences.saveSettings();
        // Reloading applies the expiry rule to the saved date, and the level read afterwards is
        // the result.
        Preferences.loadSettings();
        return Preferences.solver_level;
    }

    @Test
    public void paidLevelsExpireThirtyDaysAfterTheLastLogin() throws Exception {
        Start.host();
        Run.app();
        assertEquals(3, levelAfterLoginDaysAgo(3, 29));
        assertFalse(Preferences.date_expired);
        // 31 days after login a paid level drops to −1 and sets date_expired, while 29 days keeps
        // it; level 1 is unaffected even after 90 days.
        assertEquals(-1, levelAfterLoginDaysAgo(3, 31));
        assertTrue(Preferences.date_expired);
        assertEquals(1, levelAfterLoginDaysAgo(1, 90));
        assertFalse(Preferences.date_expired);
    }

    private static int activeProfileAfterSave(int level, int profile) {
        Preferences.solver_level = level;
        Preferences.curProfileNum = profile;
        Preferences.saveSettings();
        return Preferences.curProfileNum;
    }

    @Test
    public void eachLevelCapsTheActiveProfile() throws Exception {
        Start.host();
        Run.app();
        // Caps seen here: level 1 allows only profile 1, level 2 up to 5, level 3 up to 10, level
        // 4 at least 25; a number over the cap falls back to 1.
        assertEquals(1, activeProfileAfterSave(1, 2));
        assertEquals(5, activeProfileAfterSave(2, 5));
        assertEquals(1, activeProfileAfterSave(2, 6));
        assertEquals(10, activeProfileAfterSave(3, 10));
        assertEquals(1, activeProfileAfterSave(3, 11));
        assertEquals(25, activeProfileAfterSave(4, 25));
    }

    @Test
    public void aNewLevelFromTheRangefinderShowsTheLicenceChangedDialogOnce() throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = 1;
        // The rangefinder message raises the level from 1 to 2 and sets solver_changed for the
        // next screen to act on.
        DeviceData.parseRxData(":SK,2");
        assertEquals(2, Preferences.solver_level);
        assertTrue(Preferences.solver_changed);

        // Building ProfileSelection shows the dialog, clears solver_changed and records 2 as
        // old_solver_level.
        Robolectric.buildActivity(ProfileSelection.class).setup();
        Run.until(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Licence changed", shadowOf(dialog).getTitle().toString());
        assertEquals("Your licence is now Ultralite.", shadowOf(dialog).getMessage().toString());
        assertFalse(Preferences.solver_changed);
        assertEquals(2, Preferences.old_solver_level);
    }

    /** Below the level a control needs, it offers the upgrade; the store page is the level's. */
    @Test
    public void upgradeDialogsLeadToTheStoreProductOfTheLevel() throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = 1;
        GunAndBullet editor = Robolectric.buildActivity(GunAndBullet.class).setup().get();
        // At level 1 the bullet library needs a higher level, so the click shows an upgrade dialog
        // instead.
        Run.click(editor, R.id.iv_bullet_library);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This needs the Ultralite level.", shadowOf(upgrade).getMessage().toString());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.until(() -> true);
        // Confirming opens the store page for PRODUCT_COMM with the device id added as a query
        // parameter.
        assertEquals(Global.STORE_URL + Global.PRODUCT_COMM + "?device-id=" + DeviceData.deviceID,
                shadowOf(editor).getNextStartedActivity().getDataString());

        String[] products = {Global.PRODUCT_ULTRALITE, Global.PRODUCT_SPORTSMAN, Global.PRODUCT_COMM};
        // Levels 2, 3 and 4 map to products[0], products[1] and products[2]; only the part before
        // the query is checked.
        for (int level = 2; level <= 4; level++) {
            Preferences.solver_level = level;
            Global.ShowStore(editor);
            assertTrue(shadowOf(editor).getNextStartedActivity().getDataString().startsWith(Global.STORE_URL + products[level - 2] + "?"));
        }
    }
}
