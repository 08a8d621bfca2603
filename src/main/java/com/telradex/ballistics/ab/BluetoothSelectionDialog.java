/*
 * Runs a bottom-sheet dialog that scans for Bluetooth LE rangefinders, lists up to five of them
 * and pairs with one by checking a PIN. createSelectionDialog builds the dialog, clears the shared
 * five-slot name and address arrays and starts a scan. The scan callback fills those slots and
 * posts a redraw. A row tap copies that slot's name and address into the selected fields and shows
 * a progress dialog. A background thread wakes about every two seconds and, while not connected,
 * calls connect on the selected address; once connected it sends provisioning, a data dump and the
 * PIN, then sets promptUserForPin so the next redraw opens the PIN entry dialog. On a matching PIN
 * that dialog saves the rangefinder to preferences and opens PairingComplete. All state is static
 * and shared between the UI thread, the scan callback and that thread.
 */
package com.telradex.ballistics.ab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telradex.ballistics.ab.Service.DeviceService;

/**
 * Silences lint for permission-guarded Bluetooth calls such as getName, startScan and stopScan; no
 * runtime permission check is made anywhere in this class.
 */
@SuppressLint("MissingPermission")
public class BluetoothSelectionDialog {

    /**
     * The one open selection dialog, or null; the close button, the dismiss listener, the
     * background thread and the correct-PIN path all set it back to null.
     */
    public static Dialog dialog;
    /**
     * Mirrors the last scanLeDevice call: true after a start, false after a stop.
     */
    public static boolean scanning = false;
    /**
     * Main-looper handler; the scan callback and the background thread reach the views only
     * through work posted here.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only when the adapter hands out a scanner; scanLeDevice(false) checks it for null before
     * stopping.
     */
    static BluetoothLeScanner bluetoothLeScanner;
    /**
     * One shared callback instance, because stopScan must receive the same object that startScan
     * was given.
     */
    static ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    boolean foundNewRangefinder = false;
                    boolean refreshList = false;
                    BluetoothDevice device = result.getDevice();

                    // Devices that advertise no name give null here and are dropped before any
                    // filtering.
                    String device_name = device.getName();

                    if (device_name == null) return;
                    Log.d("LE-Scan", "Device: " + device_name);

                    // Only names accepted by DeviceService.isValidDevice can reach the list.
                    if (!DeviceService.isValidDevice(device_name)) return;


                    // Duplicate check by substring: a slot holding this name, or a longer name
                    // containing it, counts as already listed. Here refreshList means "already
                    // known, add nothing", despite its name.
                    for (int i = 0; i < 5; i++) {
                        if (rangefinderNames[i].contains(device_name)) {
                            refreshList = true;
                            break;
                        }
                    }

                    // Also stop if this is the preferred rangefinder
                    if (Global.rangefinderName != null && Global.rangefinderName.contains(device_name))
                        refreshList = true;

                    // If the rangefinder is not matched already, add it to the list
                    if (!refreshList) {
                        // Provisionally new; cleared again below if the target slot holds the
                        // saved rangefinder.
                        foundNewRangefinder = true;
                        // rangefinderCount is the next slot to write, not the number of filled
                        // slots.
                        // If the current slot does not hold the preferred rangefinder (an empty
                        // slot holds none)
                        if (rangefinderNames[rangefinderCount].isEmpty() || !rangefinderNames[rangefinderCount].equals(Global.rangefinderName)) {
                            // The address goes to the same index as the name, so a row index later
                            // fetches both from the two arrays.
                            rangefinderAddresses[rangefinderCount] = device.getAddress();
                            rangefinderNames[rangefinderCount] = device_name;
                            // Worked wrap: with rangefinderCount at 4, slot 4 is written and the
                            // count becomes 5, then resets to 0. A sixth new device therefore
                            // overwrites slot 0, the oldest entry.
                            rangefinderCount++;
                            // Wrap around if we're at the end of the list.  Start at 0 again.
                            if (rangefinderCount >= 5)
                                rangefinderCount = 0;

                            Log.d("LE-Scan", "Rangefinder count: " + rangefinderCount);
                        } else {
                            foundNewRangefinder = false;
                        }
                    }
                    if (foundNewRangefinder) {
                        Log.d("LE-Scan", "Found NEW Rangefinder: " + device_name);
                        for (int i = 0; i < 5; i++) {
                            Log.d("LE-Scan", "Devices (" + i + "): " + " " + rangefinderNames[i]);
                        }
                    }

                    // A redraw is posted only for a newly added device, so repeated advertisements
                    // from listed devices post no UI work.
                    if (foundNewRangefinder)
                        refreshDialogExternal();

                }
            };
    /**
     * True while the PIN entry dialog is up; the background thread skips the send-PIN sequence
     * meanwhile, and the PIN dialog's dismiss listener clears it.
     */
    public static boolean pinDialogIsShowing = false;
    /**
     * Activity the dialog belongs to; every posted redraw, toast and PIN prompt checks it for null
     * first.
     */
    public static Activity thisActivity;
    /**
     * Sentinel outside the row range 0 to 4; the background thread attempts a connection only when
     * selectedRowIndex differs from it.
     */
    private static final int NO_SELECTION = -2;
    public static int selectedRowIndex = NO_SELECTION;
    /**
     * Raised by the background thread after the PIN is sent. refreshDialog clears it before
     * opening the PIN dialog, so each send opens only one prompt.
     */
    public static boolean promptUserForPin;
    /**
     * Five slots with "" meaning empty; refreshDialog shows a row only when its name is longer
     * than one character.
     */
    public static String[] rangefinderNames;
    /**
     * Index of the next slot to write (0 to 4), not the number of filled slots.
     */
    public static int rangefinderCount;
    public static String[] rangefinderAddresses;
    /**
     * Copied from the tapped slot, because selectDevice clears the arrays right after; the
     * background thread and the PIN handler read these copies.
     */
    public static String selectedRangefinderName;
    public static String selectedRangefinderAddress;
    /**
     * Spinner shown while connecting; selectDevice shows it, and the PIN prompt or its OK handler
     * dismisses it.
     */
    public static ProgressDialog pinDialog;

    /**
     * Must be called on the UI thread, since it creates and shows views directly; reloadActivity
     * may be null.
     */
    public static void createSelectionDialog(Activity activity, ReloadActivity reloadActivity) {

        // Only one dialog is kept, so an earlier one is torn down before the static is reassigned.
        if(dialog != null) {
            dialog.setOnDismissListener(null);  // its listener would close the new dialog
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }

        thisActivity = activity;
        // The background thread does its polling work only while ActivityNumber equals
        // DEVICE_SELECT.
        Global.ActivityNumber = Global.DEVICE_SELECT;

        dialog = new Dialog(thisActivity, R.style.BottomSheetDialog);
        dialog.setContentView(R.layout.dialog_bluetooth_selection);
        dialog.show();

        // Allocated on the first call only; later calls reuse the arrays, and
        // resetRangefinderDeviceList below clears them each time anyway.
        if (rangefinderNames == null) {
            rangefinderNames = new String[5];
            rangefinderCount = 0;
            rangefinderAddresses = new String[5];
            for (int i = 0; i < 5; i++) {
                rangefinderNames[i] = "";
                rangefinderAddresses[i] = "";
            }
        }

        // Cleared so the background thread may run the send-PIN sequence for this dialog.
        pinDialogIsShowing = false;
        // The redraw is posted, so it runs after this method returns, by which time the list has
        // been reset below.
        refreshDialogExternal();
        pinDialog = new ProgressDialog(thisActivity);

        // Does this device even support BT LE?
        boolean check_btle_hw = thisActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Only warns; setup carries on regardless.
        if (!check_btle_hw) {
            showExternalToast(activity.getResources().getString(R.string.btpair_blenotsupported));
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) thisActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Guarded by the null check below; without an adapter no scan starts and the list stays
        // empty.
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Clears any row chosen in an earlier dialog, so the thread does not reconnect to it.
        selectedRowIndex = NO_SELECTION;

        // Restart the list of rangefinders from scratch.
        resetRangefinderDeviceList();

        // Unset the selected name
        selectedRangefinderName = null;
        selectedRangefinderAddress = null;
        // The thread waits for this to become true before sending the provisioning data and PIN.
        Global.pairing_rangefinder_is_connected = false;

        // Check Blutooth status
        if (mBluetoothAdapter != null) {
            // Make sure Bluetooth is active
            if (!mBluetoothAdapter.isEnabled()) {
                // Only a toast; the code still asks for a scanner, and when none is returned no
                // scan starts.
                showExternalToast(activity.getResources().getString(R.string.btpair_btrestart));
            }

            // Start the scan for the rangefinder dialog.
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Started after bluetoothLeScanner is assigned, because scanLeDevice(true) uses
                // that field without a check.
                scanLeDevice(true);
            }
        }

        // Just in case someone closes the dialog using the HW BACK Button
        dialog.setOnDismissListener(di -> {
            // Fires on any dismiss, including the back button, the close button and the
            // correct-PIN path. It stops the scan, drops the dialog and calls reload, ignoring any
            // exception that reload throws.
            Log.d("DIALOG", "Dismissed");
            scanLeDevice(false);
            if(dialog != null) {
                dialog.dismiss();
            }

            if(dialog != null) {
                dialog.cancel();
            }

            dialog = null;

            if(reloadActivity != null) {
                try {
                    reloadActivity.reload();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });

        // Close button
        ImageView iv_close = dialog.findViewById(R.id.iv_close);
        // Stops the scan before dismissing; the dismiss also triggers the listener above.
        iv_close.setOnClickListener(view -> {
            if (dialog != null) {
                scanLeDevice(false);
                dialog.dismiss();
                dialog.cancel();
                dialog = null;
            }
        });

        // Row (1)
        LinearLayout ll1 = dialog.findViewById(R.id.ll1);
        // Row 1 alone is checked against the saved rangefinder. When the saved name contains slot
        // 0's name and Preferences.solver_level is below 4, the upgrade dialog opens instead of a
        // selection.
        ll1.setOnClickListener(view -> {
            // This is the preferred rangefinder name, so let's make sure they're allowed
            if (Global.rangefinderName != null) {
                if (Global.rangefinderName.contains(rangefinderNames[0])) {
                    if (Preferences.solver_level < 4) {
                        // The use of multiple rangefinders is only available in the professional version
                        Global.ShowUpgradeDialog(thisActivity, 4);
                    }
                } else {
                    selectedRowIndex = 0;
                    selectDevice();
                }
            } else {
                selectedRowIndex = 0;
                selectDevice();
            }
            // A redraw after the tap shows the list that selectDevice has just emptied.
            refreshDialogExternal();
        });

        // Row (2)
        LinearLayout ll2 = dialog.findViewById(R.id.ll2);
        // Rows 2 to 5 select directly, without the saved-name check.
        ll2.setOnClickListener(view -> {
            selectedRowIndex = 1;
            selectDevice();
            refreshDialogExternal();
        });

        // Row (3)
        LinearLayout ll3 = dialog.findViewById(R.id.ll3);
        ll3.setOnClickListener(view -> {
            selectedRowIndex = 2;
            selectDevice();
            refreshDialogExternal();
        });

        // Row (4)
        LinearLayout ll4 = dialog.findViewById(R.id.ll4);
        ll4.setOnClickListener(view -> {
            selectedRowIndex = 3;
            selectDevice();
            refreshDialogExternal();
        });

        // Row (5)
        LinearLayout ll5 = dialog.findViewById(R.id.ll5);
        ll5.setOnClickListener(view -> {
            selectedRowIndex = 4;
            selectDevice();
            refreshDialogExternal();
        });

        // If this is off, then connect our background thread
        if (!Global.pairing_bg_connect_task_running) {
            // Set so that repeated dialogs do not start extra monitor threads; this class sets it
            // but never clears it.
            Global.pairing_bg_connect_task_running = true;

            // Start a new thread to monitor the connection to the rangefinder.
            Thread bg_connect_task = new Thread(() -> {

                // The outer loop restarts polling after any exception (printed, then continue) and
                // is left only through the break after the close sequence.
                while (true) {
                    try {
                        // Runs until Global.app_should_exit_selection_dialog is set, one pass per
                        // roughly two seconds.
                        while (!Global.app_should_exit_selection_dialog) {

                            // Check to see if we're in the selection dialog
                            if (Global.ActivityNumber == Global.DEVICE_SELECT) {

                                // Check to see if the Bluetooth device is connected
                                if (!Global.pairing_rangefinder_is_connected) {
                                    // We're not connected.  Let's see if connection to a new device is set
                                    if (selectedRowIndex != NO_SELECTION) {
                                        Log.d("Pairing", "Attempting a connection to the rangefinder....");
                                        Log.d("Pairing", "Connection address: " + selectedRangefinderAddress + " Rangefinder Name: " + selectedRangefinderName);
                                        // Retried on every pass while no link exists and a row is
                                        // selected; there is no limit on attempts.
                                        Global.mBluetoothLeService.connect(selectedRangefinderAddress);
                                    }
                                } else {
                                    Log.w("Pairing", "SUCCESS - connected to DEVICE - Device Selection Activity Thread");

                                    // pinDialogIsShowing keeps the sequence from being resent
                                    // while the user types. The half-second pauses separate the
                                    // provisioning task, the data dump and the PIN send.
                                    if (Global.pairing_rangefinder_is_connected && !pinDialogIsShowing) {
                                        // Sleep for 500ms
                                        Global.sleep(500);
                                        // Send the provisioning data to it
                                        new DeviceData.ProvisioningTask().execute("");
                                        // Sleep for 500ms
                                        Global.sleep(500);
                                        // Send the data dump command
                                        Global.mBluetoothLeService.sendDataDump(selectedRangefinderName);
                                        // Sleep for 500ms
                                        Global.sleep(500);
                                        // Send the PIN code to the rangefinder
                                        Global.mBluetoothLeService.sendRangefinderPinCode(selectedRangefinderName);
                                        // Set the run commands flag
                                        promptUserForPin = true;
                                        // The posted redraw sees promptUserForPin and opens the
                                        // PIN dialog on the UI thread.
                                        refreshDialogExternal();
                                        // Clearing the selection stops further connect attempts
                                        // from the not-connected branch.
                                        selectedRowIndex = NO_SELECTION;
                                    }
                                }

                                // A redraw on every pass keeps the connected or disconnected line
                                // current.
                                refreshDialogExternal();
                            }
                            // The sleep lies outside the DEVICE_SELECT check, so passes stay paced
                            // while another screen is active.
                            Global.sleep(2000);
                        }
                        // Reset so that a later exit request is seen afresh.
                        Global.app_should_exit_selection_dialog = false;

                        // Make sure the scan is terminated
                        scanLeDevice(false);

                        // The selection fields are cleared before dismiss; if the dialog is
                        // already null, dismiss throws and the catch swallows it.
                        try {
                            // Reset the selection and close the dialog
                            selectedRangefinderName = null;
                            selectedRangefinderAddress = null;
                            Global.pairing_rangefinder_is_connected = false;
                            dialog.dismiss();
                            dialog.cancel();
                            dialog = null;
                        } catch (Exception e) {
                            // Do nothing
                        }
                    } catch (Exception e) {e.printStackTrace(); continue;}

                    // Reached only after a clean exit, which ends the thread.
                    break;
                }
            });

            // Start the new thread
            bg_connect_task.start();
        }
    }

    /**
     * Callable from the scan callback or the background thread, since the redraw itself runs on
     * the main looper.
     */
    public static void refreshDialogExternal() {
        UIHandler.post(() -> {
            if(thisActivity != null) {
                refreshDialog();
            }
        });
    }

    /**
     * Must run on the UI thread. It does nothing without a dialog, and otherwise redraws the
     * status lines and the five rows from the arrays, then opens the PIN dialog if one was
     * requested.
     */
    public static void refreshDialog() {
        if(dialog == null) {
            return;
        }

        TextView tv_active_1 = dialog.findViewById(R.id.tv_active_1);
        TextView tv_active_2 = dialog.findViewById(R.id.tv_active_2);
        TextView tv_active_3 = dialog.findViewById(R.id.tv_active_3);
        TextView tv_active_4 = dialog.findViewById(R.id.tv_active_4);
        TextView tv_active_5 = dialog.findViewById(R.id.tv_active_5);

        TextView tv_device_name_1 = dialog.findViewById(R.id.tv_device_name_1);
        TextView tv_device_name_2 = dialog.findViewById(R.id.tv_device_name_2);
        TextView tv_device_name_3 = dialog.findViewById(R.id.tv_device_name_3);
        TextView tv_device_name_4 = dialog.findViewById(R.id.tv_device_name_4);
        TextView tv_device_name_5 = dialog.findViewById(R.id.tv_device_name_5);

        LinearLayout ll1 = dialog.findViewById(R.id.ll1);
        LinearLayout ll2 = dialog.findViewById(R.id.ll2);
        LinearLayout ll3 = dialog.findViewById(R.id.ll3);
        LinearLayout ll4 = dialog.findViewById(R.id.ll4);
        LinearLayout ll5 = dialog.findViewById(R.id.ll5);

        TextView tv_lrf_name = dialog.findViewById(R.id.tv_lrf_name);
        TextView tv_current_device = dialog.findViewById(R.id.tv_current_device);

        // The heading is reset to the scanning text on every redraw.
        tv_lrf_name.setText(thisActivity.getResources().getString(R.string.btpair_scanning));

        // Global.btConnected chooses the connected format; otherwise the disconnected format is
        // used when a saved name exists, and the line is left blank when none does.
        if (Global.btConnected) {
            String text_to_show = String.format(thisActivity.getResources().getString(R.string.communicator_bt_connected), Global.rangefinderName);
            tv_current_device.setText(text_to_show);
        } else {
            if (Global.rangefinderName != null && !Global.rangefinderName.equals("")) {
                String text_to_show = String.format(thisActivity.getResources().getString(R.string.communicator_bt_disconnected), Global.rangefinderName);
                tv_current_device.setText(text_to_show);
            } else {
                tv_current_device.setText("");
            }
        }

        // Line 1
        if (rangefinderNames[0].length() > 1) {
            tv_device_name_1.setText(rangefinderNames[0]);
            ll1.setVisibility(View.VISIBLE);
        } else {
            tv_device_name_1.setText("");
            ll1.setVisibility(View.GONE);
        }

        // Line 2
        if (rangefinderNames[1].length() > 1) {
            tv_device_name_2.setText(rangefinderNames[1]);
            ll2.setVisibility(View.VISIBLE);
        } else {
            tv_device_name_2.setText("");
            ll2.setVisibility(View.GONE);
        }

        // Line 3
        if (rangefinderNames[2].length() > 1) {
            tv_device_name_3.setText(rangefinderNames[2]);
            ll3.setVisibility(View.VISIBLE);
        } else {
            tv_device_name_3.setText("");
            ll3.setVisibility(View.GONE);
        }

        // Line 4
        if (rangefinderNames[3].length() > 1) {
            tv_device_name_4.setText(rangefinderNames[3]);
            ll4.setVisibility(View.VISIBLE);
        } else {
            tv_device_name_4.setText("");
            ll4.setVisibility(View.GONE);
        }

        // Line 5
        if (rangefinderNames[4].length() > 1) {
            tv_device_name_5.setText(rangefinderNames[4]);
            ll5.setVisibility(View.VISIBLE);
        } else {
            tv_device_name_5.setText("");
            ll5.setVisibility(View.GONE);
        }

        // All active labels are blanked on each redraw; nothing in this class fills them.
        tv_active_1.setText("");
        tv_active_2.setText("");
        tv_active_3.setText("");
        tv_active_4.setText("");
        tv_active_5.setText("");

        // Ask user to enter a pin code?
        if (promptUserForPin) {
            // Cleared before the prompt so that a following redraw cannot open a second PIN
            // dialog.
            promptUserForPin = false;
            ask_user_for_pin_code();
        }
    }

    /**
     * Posts the toast, so it can be called from any thread; nothing shows once thisActivity is
     * null.
     */
    public static void showExternalToast(String message) {
        UIHandler.post(() -> {
            if(thisActivity != null) {
                Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Empties all five slots and restarts writing at slot 0; called for each new dialog, after a
     * selection and after a correct PIN.
     */
    public static void resetRangefinderDeviceList() {
        // Clear out the device lists.
        for (int i = 0; i < 5; i++) {
            rangefinderNames[i] = "";
            rangefinderAddresses[i] = "";
        }
        rangefinderCount = 0;
    }

    /**
     * Reads selectedRowIndex, which the tap handler sets first. A slot whose name is shorter than
     * five characters (an empty slot has length 0) is refused: nothing is copied and no spinner
     * shows.
     */
    public static void selectDevice() {
        if (rangefinderNames[selectedRowIndex].length() < 5) {
            Log.d("PAIRING", "Error in selection");
            return;
        }

        // Copied before the reset below, which empties the very arrays these values come from.
        selectedRangefinderName = rangefinderNames[selectedRowIndex];
        selectedRangefinderAddress = rangefinderAddresses[selectedRowIndex];
        Log.d("PAIRING", "Selected Device: " + selectedRangefinderName + " Selected RowIndex: " + selectedRowIndex);
        resetRangefinderDeviceList();
        refreshDialogExternal();
        // The spinner stays up until the PIN prompt appears or the OK handler closes it.
        show_connecting_for_pin_dialog();
    }

    public static void show_connecting_for_pin_dialog() {
        Log.d("PAIRING", "Showing the connecting dialog...");
        pinDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pinDialog.setMessage("Connecting and sending the pin.\n\nEnsure that the rangefinder is powered ON.\n\nPlease wait...");
        pinDialog.setIndeterminate(true);
        // Touches outside cannot close the spinner while the connection is pending.
        pinDialog.setCanceledOnTouchOutside(false);
        pinDialog.show();
    }

    /**
     * Posts the prompt. It closes the spinner, then offers a single-line numeric field whose OK
     * handler decides the outcome.
     */
    public static void ask_user_for_pin_code() {
        UIHandler.post(() -> {
            if(thisActivity != null) {
                if(pinDialog != null) {
                    pinDialog.dismiss();
                }

                AlertDialog.Builder popDialog = new AlertDialog.Builder(thisActivity);
                popDialog.setTitle("Pin Code Entry");
                popDialog.setMessage("Look through the rangefinder and enter the 2-digit pin code that is displayed.\n\nIf your rangefinder is powered off, look through the rangefinder and press the power button. The pin will be sent when the rangefinder turns on.\n\nIf you do not see a pin, click OK and select the rangefinder again.");

                LinearLayout ll = new LinearLayout(thisActivity);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setGravity(Gravity.CENTER_HORIZONTAL);
                final EditText input = new EditText(thisActivity);
                input.setSingleLine();
                // Only brings up a digit keyboard; an empty field still fails to parse and is
                // handled by the catch below.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Padding is given in raw pixels, not density-scaled units.
                ll.setPadding(80, 0, 80, 0);
                ll.addView(input);
                popDialog.setView(ll);

                // handle the button pressed  for the alert box.
                popDialog.setPositiveButton("OK",
                        (di, which) -> {

                            // Three outcomes: a match, a mismatch, or a parse failure (such as an
                            // empty field). All three drop the link and restart the scan, but only
                            // a match saves the device and leaves. Leading zeros are ignored, so
                            // "07" matches a pin_code of 7.
                            try {
                                // Got the pin code since we can parse it.  Store the device name to preferences and
                                // disconnect from it.
                                int code = Integer.parseInt(input.getText().toString());

                                // Has the user entered the correct pin?
                                if (code == Global.pin_code) {
                                    // Persist the rangefinder name credentials
                                    Global.rangefinderName = selectedRangefinderName;
                                    Global.rangefinderAddress = selectedRangefinderAddress;

                                    // Save the rangefinder name and address
                                    SharedPreferences.Editor editor = Global.prefs.edit();
                                    // Stored under these two keys; apply writes them to disk in
                                    // the background.
                                    editor.putString("ballisticsRangefinderName", String.format("%s", Global.rangefinderName));
                                    editor.putString("ballisticsRangefinderAddress", String.format("%s", Global.rangefinderAddress));

                                    // Push these changes to disk
                                    editor.apply();

                                    // Reset the scanning list
                                    resetRangefinderDeviceList();
                                    refreshDialogExternal();

                                    // Ends editing and hides the soft keyboard before the dialogs
                                    // close.
                                    input.onEditorAction(EditorInfo.IME_ACTION_DONE);
                                    InputMethodManager imm =
                                            (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                    pinDialog.dismiss();
                                    pinDialog.cancel();
                                    // Disconnects and closes the LE service link, so the next
                                    // selection starts from a fresh connection.
                                    Global.mBluetoothLeService.disconnect();
                                    Global.mBluetoothLeService.close();
                                    scanLeDevice(true);

                                    selectedRangefinderAddress = null;
                                    selectedRangefinderName = null;
                                    // Cleared so the background thread stops treating the device
                                    // as connected.
                                    Global.pairing_rangefinder_is_connected = false;
                                    Global.btIsConnecting = false;
                                    pinDialogIsShowing = false;
                                    refreshDialogExternal();

                                    // This dismiss fires the listener from createSelectionDialog,
                                    // which stops the scan started above and calls reload.
                                    dialog.dismiss();
                                    dialog.cancel();
                                    dialog = null;

                                    // Opens PairingComplete from the activity that hosted the
                                    // dialog.
                                    Intent intent = new Intent(thisActivity, PairingComplete.class);
                                    thisActivity.startActivity(intent);
                                } else {
                                    // they entered in the wrong pin.  Make them do it again.
                                    showExternalToast("Incorrect pin code entered.  Please re-select the rangefinder.");

                                    input.onEditorAction(EditorInfo.IME_ACTION_DONE);
                                    InputMethodManager imm =
                                            (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                    // On a mismatch the selection dialog stays open; selectDevice
                                    // emptied the list, so the restarted scan fills it again.
                                    refreshDialogExternal();
                                    pinDialog.dismiss();
                                    pinDialog.cancel();
                                    Global.mBluetoothLeService.disconnect();
                                    Global.mBluetoothLeService.close();

                                    scanLeDevice(true);

                                    selectedRangefinderAddress = null;
                                    selectedRangefinderName = null;
                                    Global.pairing_rangefinder_is_connected = false;
                                    Global.btIsConnecting = false;
                                    pinDialogIsShowing = false;
                                    refreshDialogExternal();
                                }
                            } catch (Exception ex) {
                                // A parse failure gets the same cleanup as a mismatch.
                                showExternalToast("Incorrect pin code entered.  Please re-select the rangefinder.");

                                input.onEditorAction(EditorInfo.IME_ACTION_DONE);
                                InputMethodManager imm =
                                        (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                pinDialog.dismiss();
                                pinDialog.cancel();
                                pinDialogIsShowing = false;
                                Global.mBluetoothLeService.disconnect();
                                Global.mBluetoothLeService.close();

                                scanLeDevice(true);

                                selectedRangefinderAddress = null;
                                selectedRangefinderName = null;
                                Global.pairing_rangefinder_is_connected = false;
                                Global.btIsConnecting = false;
                                refreshDialogExternal();
                            }
                        });

                // Any dismiss of the prompt, including after OK, clears the flag so the thread can
                // resend the PIN.
                popDialog.setOnDismissListener(
                        di -> pinDialogIsShowing = false
                );

                popDialog.create().show();
                // Set after show; the background thread reads it to hold off another send-PIN
                // sequence.
                pinDialogIsShowing = true;
                Global.showKeyboard(thisActivity);
            }
        });
    }

    /**
     * true starts the shared callback on bluetoothLeScanner, which must already be set; false
     * stops it only when both callback and scanner exist.
     */
    public static void scanLeDevice(final boolean enable) {
        if (enable) {
            // Set the scanning flag
            scanning = true;
            bluetoothLeScanner.startScan(mLeScanCallback);
        } else {
            scanning = false;
            if(mLeScanCallback != null && bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }
    }

    /**
     * Optional hook passed to createSelectionDialog and called from the dialog's dismiss listener.
     */
    public interface ReloadActivity {
        void reload();
    }

}
