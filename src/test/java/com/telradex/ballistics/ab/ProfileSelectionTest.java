/*
 * Drives ProfileSelection on Robolectric after Start.host, checking pages of five profiles, the
 * Active marker, the active profile's velocity and coefficient in the chosen units, the editor a
 * row opens, and which pages solver_level leaves visible.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileSelectionTest {


    @Test
    public void pagesOfFiveSetTheActiveProfileAndOpenTheEditor() throws Exception {
        Start.host();
        Run.app();
        Preferences.solver_level = 4;
        ProfileSelection screen = Robolectric.buildActivity(ProfileSelection.class).setup().get();
        assertEquals("User Gun 1", Run.text(screen, R.id.tv_profile_name_1));
        assertEquals("Active", Run.text(screen, R.id.tv_active_1));

        Run.click(screen, R.id.tv_11_15);
        assertEquals("User Gun 11", Run.text(screen, R.id.tv_profile_name_1));
        assertEquals("User Gun 15", Run.text(screen, R.id.tv_profile_name_5));
        // Profile 1 stays active, so no row on the page of 11 to 15 is marked.
        assertEquals("", Run.text(screen, R.id.tv_active_1));

        // The second row of that page is profile 10 + 2 = 12.
        Run.click(screen, R.id.iv_active2);
        assertEquals(12, Preferences.curProfileNum);
        assertEquals("Active", Run.text(screen, R.id.tv_active_2));
        assertEquals("User Gun 12", Run.text(screen, R.id.tv_active_profile_name));
        assertEquals("2600 fps", Run.text(screen, R.id.tv_active_profile_mv));
        Preferences.mv_units = 2;
        // Clicking the same row again redraws the summary in m/s: 2600 fps × 0.3048 = 792.48,
        // shown as 792.
        Run.click(screen, R.id.iv_active2);
        assertEquals("792 m/s", Run.text(screen, R.id.tv_active_profile_mv));
        assertEquals("0.475 G1", Run.text(screen, R.id.tv_active_profile_bc));

        // The third row opens the editor for profile 13, and Global.editProfile then holds that
        // profile's name.
        assertEquals(GunAndBullet.class.getName(), Run.click(screen, R.id.ll3));
        assertEquals(13, Global.selected_profile);
        assertEquals("User Gun 13", Global.editProfile.pro);
    }

    @Test
    public void lowerLevelsShowFewerPages() throws Exception {
        Start.host();
        Run.app();
        // At level 3 the page of 6 to 10 is offered, the page of 11 to 15 is not, and the upgrade
        // link shows.
        Preferences.solver_level = 3;
        ProfileSelection screen = Robolectric.buildActivity(ProfileSelection.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_6_10).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_11_15).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_upgradeProfiles).getVisibility());

        Preferences.solver_level = 2;
        // After the level drops to 2, a page click hides the 1 to 5 tab, and the upgrade link's
        // result starts with the store address followed by PRODUCT_ULTRALITE.
        Run.click(screen, R.id.tv_1_5);
        assertEquals(View.GONE, screen.findViewById(R.id.tv_1_5).getVisibility());
        assertTrue(Run.click(screen, R.id.tv_upgradeProfiles).startsWith(Global.STORE_URL + Global.PRODUCT_ULTRALITE));
    }
}
