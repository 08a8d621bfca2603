/*
 * Holds app-wide static state shared between activities: gun profiles, the preferences handle,
 * Bluetooth connection flags and task-running flags, plus helpers that use this state. Profiles
 * are stored as JSON strings in SharedPreferences under keys "profile<N>". saveProfile writes one,
 * raises sync_needed when the text changed, and then reloads curProfile. The dialog helpers post
 * to a main-looper Handler so they can be called off the UI thread. The upgrade dialog leads to
 * ShowStore, which builds a store link from the solver level and the device ID.
 */
package com.telradex.ballistics.ab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Global extends Activity {

    public static final boolean DEBUG = false;
    public static final String DEBUG_DEVICE_NAME = "LRF-005404";

    public static final String EULA_VERSION = "1";
    public static final String PREF_EULA_ACCEPT_DEF = "EULA-ACCEPT-2";

    public static abm_core core;

    public static final String ACTION_SOLVER_CHANGED = "com.telradex.broadcast.SOLVER_CHANGED";
    public static final String PRODUCT_COMM = "applied-ballistics-communicator-upgrade-for-henrich";
    public static final String PRODUCT_ULTRALITE = "applied-ballistics-ultralite-upgrade-for-henrich";
    public static final String PRODUCT_SPORTSMAN = "applied-ballistics-sportsman-upgrade-for-henrich";
    public static final String STORE_URL = "https://store.example/products/";
    public static final int DEBUG_SOLVER_LEVEL = 2;

    // Global Program Data Shared between Activities...............................................
    public static GunProfile curProfile;
    /**
     * These are separate profile slots. loadEditProfile fills editProfile, while saveProfile(int)
     * and loadProfile(int) work on curProfile.
     */
    public static GunProfile selProfile;
    public static GunProfile trackedProfile;
    public static GunProfile editProfile;

    /**
     * Null until it is assigned elsewhere. Every profile save or load calls prefs.edit() or
     * prefs.getString(), so it must be set first.
     */
    public static SharedPreferences prefs = null;

    public static int selected_profile = 1; // the currently loaded profile number from user preferences
    public static int ammoID;
    public static boolean ammoSelected = false;
    public static int pin_code = 0;

    public static String user_email = "";
    public static String androidId = "";

    // Global Variables
    public static boolean settings_refresh_needed = false;
    public static int trackedProfileId = 99;        //default profile is specified here

    public static String curGunName;

    // -----------------------------------------------------------------------------------

    public static final int BLE_PACKET_SIZE = 20;

    /**
     * Holds one of the activity codes below. Launch sets HOME_ACTIVITY each time it resumes.
     */
    public static int ActivityNumber = 0;

    public static int HOME_ACTIVITY = 0;
    public static int DEVICE_SELECT = 1;
    public static int SETTINGS_ACTIVITY = 2;
    public static int GUN_PROFILE_ACTIVITY = 3;
    public static int ENVIRONMENTALS_ACTIVITY = 4;
    public static int CALIBRATE_ACTIVITY = 7;

    public static int MAX_PROFILES = 25;
    public static boolean sync_needed = false;
    public static boolean app_should_exit_selection_dialog = false;

    public static int no_ack_counter;

    public static String rangefinderName = "";
    public static String rangefinderAddress = "";

    public static boolean rangefinder_is_unlocked = false;
    public static boolean btConnected = false;
    public static boolean rx_lrf_data_dump = false;
    public static boolean btIsConnecting = false;

    public static BluetoothLeService mBluetoothLeService;
    /**
     * Raised in each onStart and lowered in each onStop. When it drops to zero the app is treated
     * as backgrounded and the BLE link is dropped.
     */
    public static int runningActivities = 0;
    public static boolean refresh_reticle = false;

    /**
     * Bound to the main looper, so the dialog helpers below can be called from any thread and
     * still build their AlertDialogs on the UI thread.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    public static String last_setting_string = "";
    /**
     * Last JSON text written by saveProfile. Each new save is compared against it to decide
     * whether sync_needed must be raised.
     */
    public static String saved_profile_string = "";

    // ----------------------------------------------------
    // Pairing Activity Functions
    public static boolean pairing_screen_open = false;
    public static boolean pairing_rangefinder_is_connected = false;
    public static boolean pairing_bg_connect_task_running = false;

    // Main Screen
    public static boolean main_task_running = false;
    public static boolean rangefinder_connect_thread_running = false;
    public static boolean settings_task_running = false;
    public static boolean environment_task_running = false;
    public static boolean gun_and_bullet_task_running = false;

    public static boolean saveProfile(int profileNum) {
        return saveProfile(profileNum, curProfile);
    }

    /**
     * Serializes p to JSON and stores it under "profile" + profileNum; for example, slot 3 goes to
     * key "profile3". apply() writes to disk asynchronously, but the in-memory preferences change
     * at once, so the reload below already sees the new text.
     */
    public static boolean saveProfile(int profileNum, GunProfile p) {
        SharedPreferences.Editor editor = prefs.edit();

        String ps = p.ProfileToJson();
        editor.putString("profile" + profileNum, ps);
        editor.apply();
        // Only a change in the text raises sync_needed. Saving an identical profile twice leaves
        // the flag as it was, and nothing here clears it.
        if (!saved_profile_string.equals(ps)) {
            sync_needed = true;
        }

        saved_profile_string = ps;

        // Reloads curProfile from slot Preferences.curProfileNum, not from profileNum. Saving some
        // other slot with an explicit profile therefore still refreshes the current profile from
        // storage.
        loadProfile(Preferences.curProfileNum);
        return true;
    }

    // --------------------------------------------------------------------
    // Load profile
    public static void loadProfile(int profileNum, GunProfile p) {
        // A missing key comes back as the sentinel "0". In that case p is left untouched and keeps
        // what it held, such as its InitGunProfile defaults.
        String ps = prefs.getString("profile" + profileNum, "0");

        if (!ps.equals("0")) {
            // p must already have its arrays allocated by InitGunProfile, because JSONToProfile
            // writes into them element by element.
            p.JSONToProfile(ps);
        }
    }

    // Load profile
    public static void loadProfile(int profileNum) {
        loadProfile(profileNum, curProfile);
    }

    public static void loadEditProfile(int profileNum) {
        loadProfile(profileNum, editProfile);
    }

    // Internet status
    public static boolean hasInternet(Context context) {
        // Returns false when the service is unavailable or no network is active. A network that is
        // still connecting counts as online.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        }
    }

    public static void handleAppWentToBackground() {
        // disconnect from the BLE device when the app goes to the background
        try {
            app_should_exit_selection_dialog = true;
            pairing_bg_connect_task_running = false;
            android.util.Log.d("Utilities", "----->  App went to background <-----");
            // Any exception here, for example when mBluetoothLeService was never set, is swallowed
            // so that the flags after the try still get reset.
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        } catch(Exception e) { }
        // Reset outside the try, so the connection reads as down even if disconnect or close
        // threw.
        btConnected = false;
        rangefinder_is_unlocked = false;
    }

    public static void showKeyboard(Activity a) {
        try {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = a.getCurrentFocus();
            // With no focused view, getWindowToken throws, and the empty catch turns that into a
            // silent no-op.
            imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) { }
    }

    public static void ShowLicenseChangedDialog(Context c) {
        ShowAlertDialog(c, c.getResources().getString(R.string.global_licensechanged),
                String.format(c.getResources().getString(R.string.global_licensechangedtext), Display.getLicense(c, Preferences.solver_level)));

        // These run at once, before the posted dialog appears, so the license change is marked as
        // handled as soon as the dialog is queued.
        Preferences.solver_changed = false;
        Preferences.old_solver_level = Preferences.solver_level;
    }

    public static void ShowUpgradeDialog(Context c, int solver_level) {
        // Fills the upgrade text with the display name of the required solver level, then defers
        // to the String overload.
        ShowUpgradeDialog(c, String.format(c.getResources().getString(R.string.global_upgraderequired), Display.getLicense(c, solver_level)));
    }

    public static void ShowUpgradeDialog(Context c, String message) {

        // Posted to the main looper so background callers can show the dialog. c must be able to
        // host a dialog, such as an Activity.
        UIHandler.post(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(c.getResources().getString(R.string.global_upgraderequiredtitle));
            builder.setMessage(message);
            // The upgrade button opens the store page through ShowStore; cancel only dismisses the
            // dialog.
            builder.setPositiveButton(c.getResources().getString(R.string.global_upgrade), (dialog, which) -> ShowStore(c));
            builder.setNegativeButton(Resources.getSystem().getString(android.R.string.cancel), (dialog, which) -> { });

            AlertDialog alert1 = builder.create();
            alert1.show();
        });
    }

    public static void ShowAlertDialog(Context c, String title, String message) {

        UIHandler.post(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(Resources.getSystem().getString(android.R.string.ok), (dialog, which) -> { });

            AlertDialog alert1 = builder.create();
            alert1.show();
        });
    }

    /**
     * Maps Preferences.solver_level to a store product. Level 2 gives the ultralite upgrade and
     * level 3 the sportsman upgrade. Any other value falls back to the communicator upgrade.
     */
    private static String GetStoreProduct() {
        String product = PRODUCT_COMM;

        switch (Preferences.solver_level) {
            case 2:
                product = PRODUCT_ULTRALITE;
                break;

            case 3:
                product = PRODUCT_SPORTSMAN;
                break;
        }

        return product;
    }

    public static void ShowStore(Context c) {
        String product = GetStoreProduct();
        // Example: solver level 2 yields STORE_URL + PRODUCT_ULTRALITE + "?device-id=" + the
        // device ID, opened with ACTION_VIEW in whatever app handles the link.
        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + product + "?device-id=" + DeviceData.deviceID)));
    }

    /**
     * Returns the manifest versionCode, or 0 if the package lookup fails.
     */
    public static int GetApplicationVersion(Context c) {
        int version = 0;

        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(),0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Blocks the calling thread. An interrupt ends the sleep early and is only printed.
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
