/*
 * Walks the bullet library from the gun and bullet editor down to one bullet, then checks that the
 * editor copies that bullet into the profile it edits. Each list screen is built from the intent
 * the previous click started, as Android would pass it.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BulletLibraryTest {

    /** The row of a library list whose top line starts with the text; clicking it returns the next screen's intent. */
    private static Intent pick(Activity list, String top) {
        // A prefix match lets "0.308" find a caliber row with more text after it. The first match
        // wins, and the click goes to idListClick inside that row.
        LinearLayout rows = list.findViewById(R.id.linearLayoutInsertionPoint);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.textViewTop)).getText().toString().startsWith(top)) {
                rows.getChildAt(i).findViewById(R.id.idListClick).performClick();
                return shadowOf(list).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + top);
    }

    @Test
    public void aLibraryBulletIsCopiedIntoTheEditedProfile() throws Exception {
        Start.host();
        Run.app();
        // These globals are set before the editor exists, so its creation already sees them.
        Preferences.solver_level = 2;
        Global.selected_profile = 1;
        ActivityController<GunAndBullet> editor = Robolectric.buildActivity(GunAndBullet.class).setup();
        assertEquals(AmmoSelectCaliber.class.getName(), Run.click(editor.get(), R.id.iv_bullet_library));

        Activity calibers = Robolectric.buildActivity(AmmoSelectCaliber.class).setup().get();
        LinearLayout rows = calibers.findViewById(R.id.linearLayoutInsertionPoint);
        // These counts come from the shipped CSV: the first size row lists four .308 bullets.
        assertEquals("0.308 (0.30 cal, 7.62mm)", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewTop)).getText().toString());
        assertEquals("4 bullets", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewBot)).getText().toString());
        Intent makers = pick(calibers, "0.308");
        // The size travels as the three-decimal string BulletLibrary groups by, so the makers
        // screen can match it exactly.
        assertEquals("0.308", makers.getStringExtra("type"));

        Activity vendors = Robolectric.buildActivity(AmmoSelectManufacturer.class, makers).setup().get();
        Intent bullets = pick(vendors, "Sierra");
        Activity models = Robolectric.buildActivity(AmmoSelectBullet.class, bullets).setup().get();
        assertEquals(2, ((LinearLayout) models.findViewById(R.id.linearLayoutInsertionPoint)).getChildCount());
        pick(models, "MatchKing HPBT 175 gr");
        // Choosing a bullet answers the editor with RESULT_OK instead of opening another screen,
        // so the intent pick returns is ignored here.
        assertEquals(Activity.RESULT_OK, shadowOf(models).getResultCode());

        // Pausing and resuming lets the editor take up the pick, which then asks for the drag
        // model; item 1 gives dc 1 with bc 0.243.
        editor.pause().resume();
        AlertDialog dragModel = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dragModel).clickOnItem(1);
        assertEquals(1, Global.editProfile.dc);
        assertEquals(0.243, Global.editProfile.bc, 1e-6);
        assertEquals(0.308, Global.editProfile.bd, 1e-6);
        assertEquals(175, Global.editProfile.bw, 1e-6);
        assertEquals(1.24, Global.editProfile.bl, 1e-6);
        assertEquals("Sierra MatchKing HPBT 175 gr", Global.editProfile.pro_ammo);
        assertEquals(1, Global.editProfile.ammo_id);
    }
}
