package com.telradex.ballistics.ab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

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

        // Another message sent while the profile's chunks are going out does not cut into them.
        BluetoothGatt gatt = Global.mBluetoothLeService.bluetoothGatt;
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (new String(c.getValue()).startsWith(":BP")) {
                    Global.mBluetoothLeService.requestDeviceId();
                }
                link.onCharacteristicWrite(g, c, status);
            }
        });

        ActivityController<GunAndBullet> editor = Robolectric.buildActivity(GunAndBullet.class).setup();
        EditText mv = editor.get().findViewById(R.id.et_mv);
        mv.setText("2950");
        mv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editor.pause().stop();
        Run.until(() -> rangefinder.lastProfile().contains(",02950,"));
        shadowOf(gatt).setGattCallback(link);

        assertTrue(rangefinder.isConnected());
        main.pause().stop();
        assertFalse(rangefinder.isConnected());
        assertFalse(Global.btConnected);
    }
}
