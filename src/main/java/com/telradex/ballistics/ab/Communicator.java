/*
 * Runs the home screen that shows the paired rangefinder's Bluetooth status, the current license
 * level and an upgrade button. onResume sets LICENSE_MONITOR_RUNNING, registers
 * mGattUpdateReceiver and starts a LicenseTask. That task asks the provisioning server about the
 * license every five seconds on a background thread. The receiver and the task both repaint
 * through refreshDisplayExternal, which posts onto UIHandler so the views are only touched on the
 * main thread. onPause and onStop clear the flag that ends the polling loop. onPause also
 * unregisters the receiver, and onStop keeps the shared count of running activities.
 */
package com.telradex.ballistics.ab;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class Communicator extends AppCompatActivity implements BluetoothSelectionDialog.ReloadActivity {

    /**
     * Set true by LicenseTask while a server check is in progress. While it is true,
     * refreshDisplay shows the "checking" text instead of the license name. It starts true so the
     * first repaint shows the checking text.
     */
    public static boolean CHECKING_LICENSE = true;
    /**
     * This is the loop condition of LicenseTask. It is set true in onResume and cleared in onPause
     * and onStop, or by the task itself once the solver level goes above 1.
     */
    public static boolean LICENSE_MONITOR_RUNNING = false;
    /**
     * Refresh runnables test it for null before touching views, and it is also what the button
     * listeners pass as the Activity.
     */
    static Activity thisActivity;  // This is used for UI update purposes

    /**
     * Bound to the main looper, so runnables posted from the license thread or the broadcast
     * receiver run on the UI thread, where views may be changed.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else so that the listeners and refresh runnables created below
        // already see this instance.
        thisActivity = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communicator);

        Button pairButton = findViewById(R.id.btn_pairdevice);
        // Passes this activity as the ReloadActivity callback; its reload() does nothing here.
        pairButton.setOnClickListener(v -> BluetoothSelectionDialog.createSelectionDialog(thisActivity, Communicator.this));

        Button btnUpgrade = findViewById(R.id.btn_upgrade);
        btnUpgrade.setOnClickListener(v -> {
            Global.ShowStore(thisActivity);
        });
        // Update BT Communication Status
        TextView bluetoothstatus = findViewById(R.id.tv_lrf_name);
        // Three cases decide the status text. If connected, it shows the name with the connected
        // text. If a non-empty name is known but not connected, it shows the name with the
        // disconnected text. If the name is null or empty, it shows the no-device text. For
        // example, rangefinderName "X" with btConnected false gives the disconnected form for "X".
        if(Global.btConnected) {
            bluetoothstatus.setText(String.format(getResources().getString(R.string.communicator_bt_connected), Global.rangefinderName));
        } else if(Global.rangefinderName != null && !Global.rangefinderName.equals("")) {
            bluetoothstatus.setText(String.format(getResources().getString(R.string.communicator_bt_disconnected), Global.rangefinderName));
        } else {
            bluetoothstatus.setText(getResources().getString(R.string.communicator_bt_nodevice));
        }

        // Make sure we have the permissions
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
            (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED )) {
            // All four permissions in INITIAL_PERMS are requested when either fine location or
            // Bluetooth connect is missing; the answer comes back tagged with INITIAL_REQUEST.
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        }

    }// end onCreate

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so Global.runningActivities counts screens that are
        // currently started.
        Global.pairing_screen_open = true;
        Global.runningActivities++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Global.runningActivities--;

        // A count of zero means no counted activity is visible, and that is treated as the app
        // going to the background.
        if (Global.runningActivities == 0) {
            Global.handleAppWentToBackground();
        }
        LICENSE_MONITOR_RUNNING = false;
        Global.pairing_screen_open = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the solver level is above 1, this screen closes itself. finish() does not return
        // early, so the rest of onResume still runs.
        if (Preferences.solver_level > 1) {
            Preferences.solver_changed = false;
            finish();
        }

        Global.ActivityNumber = Global.HOME_ACTIVITY;

        // The flag must be true before the task starts; otherwise the while loop in doInBackground
        // would exit at once.
        LICENSE_MONITOR_RUNNING = true;
        refreshDisplayExternal();
        // Registration here is matched by unregisterReceiver in onPause; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        InitBluetooth();
        new LicenseTask().execute("");
        TextView license_message = findViewById(R.id.tv_message);
        if(Preferences.date_expired) {
            license_message.setText(getResources().getString(R.string.communicator_expired));
        }
    }//end onResume

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is only logged; no state changes on return.
        if (requestCode == 100) {
            Log.d("SSO", "---> Returned from the SSO upgrade process... do something with this... MAIN");
        }
    }//end onActivityResult

    //region Bluetooth Scanning
    //---------------------------
    private static final int INITIAL_REQUEST = 1337;
    /**
     * Requested together in onCreate; the array order has no effect on the result handling shown
     * here.
     */
    private static final String[] INITIAL_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    private void InitBluetooth() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }

    public void refreshBluetoothAndSyncStatus() {
        // Posted so that callers on any thread may use it; the view lookup and setText then happen
        // on the main thread.
        UIHandler.post(() -> {
            if(thisActivity != null) {
                TextView bluetoothstatus = findViewById(R.id.tv_lrf_name);
                if(Global.btConnected) {
                    bluetoothstatus.setText(String.format(getResources().getString(R.string.communicator_bt_connected), Global.rangefinderName));
                } else if(Global.rangefinderName != null && !Global.rangefinderName.equals("")) {
                    bluetoothstatus.setText(String.format(getResources().getString(R.string.communicator_bt_disconnected), Global.rangefinderName));
                } else {
                    bluetoothstatus.setText(getResources().getString(R.string.communicator_bt_nodevice));
                }
            }
        });
    }

    /**
     * The three actions match the three branches of mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(Global.ACTION_SOLVER_CHANGED);
        return intentFilter;
    }


    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // SOLVER_CHANGED: the solver level has changed.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On connect it waits 10 ms before repainting. Any exception, including an interrupt
            // of the sleep, is ignored.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

                try {
                    Thread.sleep(10);
                    refreshDisplayExternal();
                    refreshBluetoothAndSyncStatus();
                } catch(Exception e){

                }

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Both flags are cleared before repainting so the status line falls through to the
                // disconnected or no-device text.
                Global.btConnected = false;
                Global.btIsConnecting = false;
                refreshDisplayExternal();
                refreshBluetoothAndSyncStatus();

            } else if (Global.ACTION_SOLVER_CHANGED.equals(action)) {
                refreshDisplayExternal();
            }
        }
    }; /// - GattUpdateReceiver

    public void refreshDisplayExternal() {
        // Callable from background threads; the null check skips repaint if no instance has been
        // created yet.
        UIHandler.post(() -> {
            if(thisActivity != null) {
                refreshDisplay();
            }
        });
    }

    public void refreshDisplay() {
        // Same close check as onResume. The remaining view updates still run on the finishing
        // activity, because finish() does not return early.
        if (Preferences.solver_level > 1) {
            Preferences.solver_changed = false;
            finish();
        }

        TextView solver = findViewById(R.id.tv_license_status);
        // Chooses between the checking text and the license name for Preferences.solver_level from
        // Display.getLicense.
        if (CHECKING_LICENSE) {
            solver.setText(getResources().getString(R.string.communicator_checking));
        } else {
            solver.setText(Display.getLicense(thisActivity));
        }

        Button btnUpgrade = findViewById(R.id.btn_upgrade);
        // An expired date hides the button. A deviceID still containing "---" (as
        // DEFAULT_DEVICE_ID does until a :GI reply) disables it with the wait text. Otherwise it
        // is enabled, visible and labelled upgrade. The last branch also undoes the earlier hidden
        // or disabled states.
        if(Preferences.date_expired) {
            btnUpgrade.setVisibility(View.GONE);
        } else if(DeviceData.deviceID.contains("---")) {
            // We need to wait for a Device ID from the AB Device because it is used for the search
            btnUpgrade.setEnabled(false);
            btnUpgrade.setText(getResources().getString(R.string.communicator_wait));
        } else {
            btnUpgrade.setEnabled(true);
            btnUpgrade.setVisibility(View.VISIBLE);
            btnUpgrade.setText(getResources().getString(R.string.communicator_upgrade));
        }

        TextView build_number = findViewById(R.id.tv_buildversion);
        build_number.setText(String.format(getResources().getString(R.string.app_build_version), Global.GetApplicationVersion(thisActivity)));

        // Update BT Communication Status
        TextView bluetoothstatus = findViewById(R.id.tv_lrf_name);
        if(Global.btConnected) {
            bluetoothstatus.setText(String.format("%s Connected", Global.rangefinderName));
        } else if(Global.rangefinderName != null && !Global.rangefinderName.equals("")) {
            bluetoothstatus.setText(String.format("%s Disconnected", Global.rangefinderName));
        } else {
            bluetoothstatus.setText("No Device Selected");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);

        Global.saveProfile(Preferences.curProfileNum);
        Preferences.saveSettings();
        LICENSE_MONITOR_RUNNING = false;
    }

    public class LicenseTask extends AsyncTask<String, Void, String> {
        @Override protected String doInBackground(String... params) {
            // Each pass marks the check as running and repaints, then calls CheckLicense
            // synchronously on this worker thread. It then clears the mark and repaints again.
            while(LICENSE_MONITOR_RUNNING) {
                CHECKING_LICENSE = true;
                refreshDisplayExternal();
                DeviceData.ProvisioningTask.CheckLicense();
                if (Preferences.solver_level > 1) {
                    // Ends the loop after this pass once the license level is above 1, which is
                    // also when the screen closes itself.
                    LICENSE_MONITOR_RUNNING = false;
                }
                CHECKING_LICENSE = false;
                refreshDisplayExternal();
                // The flag is only re-read after the 5000 ms sleep, so a cleared flag can take up
                // to five seconds to stop the loop.
                SystemClock.sleep(5000);
            }
            return "";
        }//end doInBackground
    }

    //endregion

    @Override public void reload() {

    }
}//end Communicator
