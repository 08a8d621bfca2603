/*
 * Holds the app-wide state last reported by the rangefinder device and the provisioning server in
 * static fields. parseRxData splits each received line on commas and spaces and dispatches on the
 * first token. Checksummed messages are validated by verifyChecksum before their fields are copied
 * into these fields, Global or Preferences. A :GK reply and ProvisioningTask.CheckLicense compare
 * the device's solver level with the stored or server level. When they differ, they flag the
 * change and broadcast it through the context registered with SetContext.
 */
package com.telradex.ballistics.ab;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telradex.ballistics.ab.Model.SordDevice;
import com.telradex.ballistics.ab.Service.DeviceService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class DeviceData {
    /**
     * A value made only of dashes means no :GI reply has arrived yet. Callers test for "---" to
     * detect this.
     */
    public static final String DEFAULT_DEVICE_ID = "---------";
    public static int device_key;
    public static int online_key;
    public static int lrf_mode;
    public static int device_mode;
    public static int reticle_mode;
    public static int range_mode;

    public static int range_units;
    public static int scope_units = 1;
    public static double ballisticDisplayInc;


    public static int curHoldSetting;       // Ranging Solutions
    public static double rng = 20.0;
    public static double el;
    public static double wd1;
    public static double wd2;
    public static double ws1;
    public static double ws2;
    public static double wd;
    public static double energy;
    public static double velocity;

    public static double lrf_range;         // these are the readings from the RangeFinder ONLY ($SL messages)
    public static double lrf_reme;
    public static double lrf_elevation;
    public static double lrf_windage;
    public static double lrf_tof;
    public static double lrf_velocity;

    public static int brightness;
    public static int gun_option_replacement;
    public static int device_type;
    public static int device_ab_version;
    public static int device_sw_version;

    public static boolean device_ack_received;
    public static boolean ack_received;

    public static double wind_az;

    /**
     * Replaced by the first token after ":GI" and mirrored into Preferences.deviceID.
     */
    public static String deviceID = DEFAULT_DEVICE_ID;

    public static int device_solver_level;                // After we query BLE, this is the solver level on the actual device.
    public static int online_solver_level;                // Solver level received from the provisioning server

    public static double inc;

    /**
     * The broadcasts for a changed solver level are sent through this context and skipped while it
     * is null.
     */
    private static Context activeContext;
    public static void SetContext(Context context) {
        activeContext = context;
    }
    /**
     * Clears only if the caller is the registered context. A later SetContext from another screen
     * is therefore not undone by an older screen's release.
     */
    public static void ReleaseContext(Context context) {
        if(activeContext == context) {
            activeContext = null;
        }
    }
    public static SordDevice GetDevice() {

        return DeviceService.getDeviceByType(0);
    }

    static public void parseRxData(String input) {
        Log.d("BLE", "RX: " + input);
        // Both comma and space act as delimiters, so ":AB, 1, 2.5" yields the tokens ":AB", "1"
        // and "2.5". An empty input throws NoSuchElementException here.
        StringTokenizer st = new StringTokenizer(input, ", ");
        String token = st.nextToken();
        // This branch is not part of the else-if chain below, so the later token checks still run
        // after it, though none of them match ":AB".
        if(token.equals(":AB")) { // Solution request
            if(!verifyChecksum(input)) {
                return;
            }
            try {
                curHoldSetting = Integer.parseInt(st.nextToken());
                el = Double.parseDouble(st.nextToken());        // elevation
                wd1 = Double.parseDouble(st.nextToken());       // windage option 1
                wd2 = Double.parseDouble(st.nextToken());       // windage option 2
                rng = Double.parseDouble(st.nextToken());       // range
                ws1 = Double.parseDouble(st.nextToken());       // wind speed 1
                ws2 = Double.parseDouble(st.nextToken());       // wind speed 2
                // The raw value is divided by 30, so 90 is stored as 3.0.
                wd =  Double.parseDouble(st.nextToken()) / 30.0; // wind direction
                energy =  Double.parseDouble(st.nextToken());
                velocity =  Double.parseDouble(st.nextToken());
                ballisticDisplayInc = Double.parseDouble(st.nextToken());
            } catch(NumberFormatException exc) {
                // keep whatever values were parsed before the malformed field
            }
        }// End Solution Request
        // Resets the missed-acknowledgement counter and marks both ack flags.
        if(token.equals(":AK")) {
            Global.no_ack_counter = 0;
            ack_received = true;
            device_ack_received = true;
        }
        // App has been disconnected on the AB
        if(token.equals(":RA")) {
            Global.mBluetoothLeService.disconnect();
        }
        // From here on, one else-if chain handles the remaining message types. A missing field in
        // any of them throws NoSuchElementException, and a non-numeric field throws
        // NumberFormatException, out of this method.
        if(token.equals(":NA")) {
            device_ack_received = false;
        } else if (token.equals(":BS")) {
            if(!verifyChecksum(input)) {
                return;
            }

            // Six integers are read in fixed order. Receiving this status also marks the link as
            // connected and requests a settings and reticle refresh.
            device_type = Integer.parseInt(st.nextToken());
            range_mode = Integer.parseInt(st.nextToken());
            device_mode = Integer.parseInt(st.nextToken());
            range_units = Integer.parseInt(st.nextToken());
            scope_units = Integer.parseInt(st.nextToken());
            reticle_mode = Integer.parseInt(st.nextToken());
            Global.rx_lrf_data_dump = true;
            Preferences.range_units = range_units;
            Global.btConnected = true;  // now we KNOW we're connected
            ack_received = true;
            Global.no_ack_counter = 0;
            Global.settings_refresh_needed = true;
            Global.refresh_reticle = true;
        } else if (token.equals(":SL")) {
            if(!verifyChecksum(input)) {
                return;
            }

            double new_lrf_range = Double.parseDouble(st.nextToken());     // true range received by LRF
            // The old range is copied into rng before lrf_range is overwritten, and only when the
            // value changed. Swapping these two lines would copy the new value instead.
            if(new_lrf_range != DeviceData.lrf_range) {
                DeviceData.rng = DeviceData.lrf_range;  // Save the old distance in case we want to use it
            }
            DeviceData.lrf_range = new_lrf_range;
            // The second field is read and discarded.
            st.nextToken();
            DeviceData.lrf_elevation = Double.parseDouble(st.nextToken());
            DeviceData.lrf_windage = Double.parseDouble(st.nextToken());
            DeviceData.lrf_tof = Double.parseDouble(st.nextToken());
            DeviceData.lrf_reme = Double.parseDouble(st.nextToken());
            DeviceData.lrf_velocity = Double.parseDouble(st.nextToken());

            Global.refresh_reticle = true;

        } else if (token.equals(":GK")) {
            if(!verifyChecksum(input)) {
                return;
            }
            device_key = Integer.parseInt(st.nextToken());
            device_solver_level = Integer.parseInt(st.nextToken());
            // Store the date of the last login

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String currentDateandTime = sdf.format(new Date());
            Preferences.last_login = currentDateandTime;
            // A stored level of -1 means no level is known yet, so the first :GK after that only
            // stores the level without flagging a change. For example, a stored 1 and a device 3
            // sets solver_changed and broadcasts.
            if(Preferences.solver_level != -1 && Preferences.solver_level != device_solver_level) {
                Preferences.solver_changed = true;
                // Broadcast the new solver level
                if(activeContext != null) {
                    Intent tmp_intent = new Intent();
                    tmp_intent.setAction("com.telradex.broadcast.SOLVER_CHANGED");
                    activeContext.sendBroadcast(tmp_intent);
                }
            } // solver_level on App already set and solver level changed
            // Stored and saved even when unchanged, so Preferences always ends up holding the
            // device's level.
            Preferences.solver_level = device_solver_level;
            Preferences.saveSettings();

            // A new ProvisioningTask starts when deviceID has no "---" or does not contain the
            // stored Preferences.deviceID.
            if (!deviceID.contains("---") || !deviceID.contains(Preferences.deviceID)) {
                // fetch fresh license data from the provisioning server
               new ProvisioningTask().execute("");
            }

            Global.refresh_reticle = true;
        }
        else if(token.equals(":SK")) {
            // Like :GK but without a key, a date or a broadcast; it only flags the change and
            // stores the level.
            device_solver_level = Integer.parseInt(st.nextToken());
            if(Preferences.solver_level != -1 && Preferences.solver_level != device_solver_level) {
                Preferences.solver_changed = true;
            }
            Preferences.solver_level = device_solver_level;
            Preferences.saveSettings();
            Global.refresh_reticle = true;
        }
        else if(token.equals(":GI")) {
            deviceID = st.nextToken();
            Preferences.deviceID = deviceID;
            Preferences.saveSettings();
        }
        else if(token.equals(":VR")) {
            device_sw_version = Integer.parseInt(st.nextToken());
            device_ab_version = Integer.parseInt(st.nextToken());
            Global.sync_needed = true;
        } else if (token.equals(":A+")) {
            // If no :BS status has been received yet, the device is asked for a data dump.
            // Otherwise a sync is flagged.
            if(!Global.rx_lrf_data_dump) {
                Global.mBluetoothLeService.sendDataDump();
            } else {
                Global.sync_needed = true;
            }
        }

    }

    /**
     * The checksum XORs every character except the last three, then XORs in '\r' and 0xAB. The
     * result is formatted as two upper-case hex digits plus '\r', and the message passes if its
     * final two characters occur in that text. For example, "AB*A5" gives 0x41^0x42 = 0x03, then
     * ^0x0D = 0x0E, then ^0xAB = 0xA5, and "A5" matches. Messages shorter than two characters
     * throw StringIndexOutOfBoundsException.
     */
    static public boolean verifyChecksum(String nmeaMessage) {
        int cksm = 0;
        int i;
        String chksTemp;

        for (i = 0; i < nmeaMessage.length() - 3; i++)
        {
            cksm = cksm ^ nmeaMessage.charAt(i);
        }

        cksm = cksm ^ '\r';
        cksm = cksm ^ 0xAB;

        chksTemp = String.format("%02X\r", cksm);
        char readCksm0 = nmeaMessage.charAt(nmeaMessage.length()-2);
        char readCksm1 = nmeaMessage.charAt(nmeaMessage.length()-1);

        if (!chksTemp.contains(String.format("%c%c", readCksm0, readCksm1)))
        {
            android.util.Log.v("RxData", "Checksum error");
            return false;

        }
        return true;
    }

    static public class ProvisioningTask extends AsyncTask<String, Void, String> {

        @Override protected String doInBackground(String... params) {
            return CheckLicense();
        }

        /**
         * Runs the HTTP request on the calling thread. It is used both by ProvisioningTask and
         * directly inside Communicator's LicenseTask loop, so it must not be called on the main
         * thread. It returns "" in every case, and a null server result leaves all state
         * unchanged.
         */
        static public String CheckLicense() {
            ProvisioningHttpClient http = new ProvisioningHttpClient();
            String result = http.getProvisioningData();
            if(result != null) {
                try {
                    Log.d("PROVISIONING", "----> SERVER RESPONDED: " + result);
                    // The server reply is split on commas and line breaks. The first field is the
                    // numeric key and the second is a level name.
                    StringTokenizer st = new StringTokenizer(result, ",\r\n");
                    DeviceData.online_key = Integer.parseInt(st.nextToken());
                    String level = st.nextToken();

                    // Check this particular device's level first... which is all we really care about
                    if(level.contains("Ultra")) {
                        DeviceData.online_solver_level = 2;
                    } else if(level.contains("Sports")) {
                        DeviceData.online_solver_level = 3;
                    } else if(level.contains("Elite")) {
                        DeviceData.online_solver_level = 4;
                    } else if(level.contains("ABCOMMS")) {
                        DeviceData.online_solver_level = 1;
                    } else {
                        DeviceData.online_solver_level = 1;
                    }
                    // When the server level differs from the device's, the key is sent to the
                    // device and a device-ID request follows. The change is then flagged and
                    // broadcast.
                    if (DeviceData.online_solver_level != DeviceData.device_solver_level) {
                        Global.mBluetoothLeService.sendLicenseKey(DeviceData.online_key);
                        Global.mBluetoothLeService.requestDeviceId();  // canned call to Ack the $SK with this
                        Preferences.solver_changed = true;
                        // Broadcast the new solver level
                        if(activeContext != null) {
                            Intent tmp_intent = new Intent();
                            tmp_intent.setAction("com.telradex.broadcast.SOLVER_CHANGED");
                            activeContext.sendBroadcast(tmp_intent);
                        }
                    } // online solver level differs from the device
                } catch(Exception exc) {
                    exc.printStackTrace();
                }
            }
            return "";
        }
    }
}
