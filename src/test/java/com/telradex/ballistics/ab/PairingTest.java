/*
 * Pairs with the Rangefinder returned by Start.host, through Launch and the selection dialog. The
 * scan list item is picked and the PIN prompt answered: a wrong PIN is refused, and the right one
 * saves the address and leads to PairingComplete. pinDialog is kept between picks so that each
 * wait can tell a new PIN prompt from the one answered before.
 */
package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Rangefinder;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * The last PIN prompt seen; null before the first pick.
     */
    private AlertDialog pinDialog;

    @Test
    public void aWrongPinIsRefusedAndTheRightOnePairs() throws Exception {
        Rangefinder rangefinder = Start.host();
        // A rangefinder name saved empty, with no address: the scan still lists the rangefinder.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ballisticsRangefinderName", "").commit();
        Run.app();
        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        launch.findViewById(R.id.btn_pair_device).performClick();

        selectTheRangefinder();
        // One more than the PIN the rangefinder shows is always wrong, so the refusal toast
        // appears and no address is saved.
        enterPin(rangefinder.shownPin() + 1);
        assertEquals("Incorrect pin code entered.  Please re-select the rangefinder.", ShadowToast.getTextOfLatestToast());
        assertNull(Global.prefs.getString("ballisticsRangefinderAddress", null));

        selectTheRangefinder();
        enterPin(rangefinder.shownPin());
        // The right PIN saves the rangefinder's address under ballisticsRangefinderAddress, and
        // Launch starts the next screen with the intent that PairingComplete is built from.
        assertEquals(Rangefinder.ADDRESS, Global.prefs.getString("ballisticsRangefinderAddress", null));
        Intent next = shadowOf(launch).getNextStartedActivity();
        PairingComplete complete = Robolectric.buildActivity(PairingComplete.class, next).setup().get();
        assertEquals(Rangefinder.NAME, ((TextView) complete.findViewById(R.id.tv_lrf_name)).getText().toString());
    }

    /** Picks the rangefinder from the scan list and waits for the PIN prompt. */
    private void selectTheRangefinder() {
        // Waits for the scan to list the rangefinder as a visible row before clicking it.
        Run.until(() -> BluetoothSelectionDialog.dialog.findViewById(R.id.ll1).getVisibility() == View.VISIBLE);
        BluetoothSelectionDialog.dialog.findViewById(R.id.ll1).performClick();
        AlertDialog previous = pinDialog;
        Run.until(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog counts only if it is newer than the last prompt, is showing and holds an
            // entry field, so a leftover prompt or a dialog without a field is not taken.
            return latest != previous && latest.isShowing() && input(latest) != null;
        });
        pinDialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    private void enterPin(int pin) {
        input(pinDialog).setText(String.valueOf(pin));
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.until(() -> true);
    }

    /** The PIN prompt's entry field; other dialogs have none. */
    private static EditText input(AlertDialog dialog) {
        // The prompt's view must be a group whose first child is the entry field; anything else
        // gives null.
        View view = shadowOf(dialog).getView();
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof EditText) {
            return (EditText) ((ViewGroup) view).getChildAt(0);
        }
        return null;
    }
}
