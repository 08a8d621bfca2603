/*
 * Serves as the pairing screen: a button opens the Bluetooth selection dialog, and the screen
 * shows the app build version. While resumed it listens for GATT connect and disconnect
 * broadcasts. On disconnect it clears the shared connection flags, and in both cases it redraws.
 * onPause unregisters the listener and saves the current profile and settings. onStart and onStop
 * keep Global.runningActivities counted, so the last stop drops the BLE link.
 */
package com.telradex.ballistics.ab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Launch extends AppCompatActivity implements BluetoothSelectionDialog.ReloadActivity {

    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts arrive only while this
     * screen is in the foreground.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Global.sleep(10);
                refreshDisplayExternal();
            }
            else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Global.btConnected = false;
                Global.btIsConnecting = false;
                refreshDisplayExternal();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        Button btn_pair_device = findViewById(R.id.btn_pair_device);
        btn_pair_device.setOnClickListener((View v) -> BluetoothSelectionDialog.createSelectionDialog(Launch.this, Launch.this));
    }

    @Override
    public void onStart() {
        super.onStart();
        Global.pairing_screen_open = true;
        // Paired with the decrement in onStop; each started activity adds one.
        ++Global.runningActivities;
    }

    @Override
    public void onStop() {
        super.onStop();
        --Global.runningActivities;
        // Zero means no counted activity is visible, so Global treats the app as backgrounded and
        // closes the BLE connection.
        if(Global.runningActivities == 0)
            Global.handleAppWentToBackground();
        Global.pairing_screen_open = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish() does not return from onResume. The receiver below is still registered, and
        // onPause still runs to unregister it.
        if(Global.rangefinderAddress != null) {
            finish();
        }

        Global.ActivityNumber = Global.HOME_ACTIVITY;

        refreshDisplayExternal();

        // initialize bluetooth
        InitBluetooth();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == 100) {
            android.util.Log.d("SSO", "---> Returned from the SSO upgrade process... do something with this... MAIN");
        }
    }

    /**
     * Each call is matched by the unregisterReceiver in onPause. That call throws if the receiver
     * is not currently registered.
     */
    private void InitBluetooth() {

        // BroadcastReceiver handles actions sent from the BluetoothLeService
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_EXPORTED);
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        return intentFilter;
    }

    @Override
    public void reload() {
    }

    public void refreshDisplayExternal() {
        // Posts to the main looper, so broadcast or background callers can trigger the view
        // update.
        UIHandler.post(this::refreshDisplay);
    }

    public void refreshDisplay() {
        TextView tv_buildversion = findViewById(R.id.tv_buildversion);
        // Shows the manifest versionCode, or 0 if it cannot be read.
        tv_buildversion.setText(String.format(getResources().getString(R.string.app_build_version), Global.GetApplicationVersion(Launch.this)));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        // Saves curProfile into slot Preferences.curProfileNum, which also reloads it from
        // storage.
        Global.saveProfile(Preferences.curProfileNum);
        Preferences.saveSettings();
    }
}
