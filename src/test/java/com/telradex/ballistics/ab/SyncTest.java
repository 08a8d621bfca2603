package com.telradex.ballistics.ab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Rangefinder;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** An edited profile goes to the rangefinder as :BP; leaving the app drops the link. */
    @Test
    public void anEditedProfileIsSentAndTheBackgroundDisconnects() throws Exception {
        Rangefinder rangefinder = Start.host();
        Run.pairedEarlier();
        ActivityController<Main> main = Run.app();
        Run.until(() -> rangefinder.lastProfile() != null);
        assertTrue(rangefinder.lastProfile().contains(",02600,"));

        ActivityController<GunAndBullet> editor = Robolectric.buildActivity(GunAndBullet.class).setup();
        EditText mv = editor.get().findViewById(R.id.et_mv);
        mv.setText("2950");
        mv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editor.pause().stop();
        Run.until(() -> rangefinder.lastProfile().contains(",02950,"));

        assertTrue(rangefinder.isConnected());
        main.pause().stop();
        assertFalse(rangefinder.isConnected());
        assertFalse(Global.btConnected);
    }
}
