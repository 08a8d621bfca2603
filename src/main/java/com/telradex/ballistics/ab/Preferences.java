/*
 * Keeps the app's settings as static fields with defaults and persists them as one JSON array
 * string under a single SharedPreferences key. saveSettings clamps the current profile number to
 * what the solver level allows, writes each field at a fixed array index, stores the string
 * through Global.prefs and raises Global.sync_needed when it differs from the last string saved.
 * loadSettings reads the same indices back into the fields, or saves the current defaults when
 * nothing is stored yet, then drops a paid solver level whose last login is 30 or more days old.
 * Global.prefs must be set before either method runs, and the index order in the two methods must
 * match.
 */
package com.telradex.ballistics.ab;

import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class Preferences {
    /**
     * Written at index 0 on save and overwritten by the stored value on load.
     */
    public static int version = 101;

    /**
     * Key for the stored JSON string; changing it hides previously saved settings, so loadSettings
     * finds nothing and saves the defaults instead.
     */
    private static final String PREFS_STRING = "PREFS-101";
    /**
     * Last string written by saveSettings in this process, used only to detect changes. It starts
     * empty and loadSettings does not set it, so the first non-empty save in a process always
     * raises the sync flag.
     */
    private static String saved_str = "";

    // Default Profile Parameters
    public static double temperature = 59;     // standard temperature (fahrenheit)
    public static double pressure = 29.92;     // standard sea level (mb=1013.2)
    public static double humidity = 0.0;
    public static double latitude = 40.0;
    static double azimuth = 0.0;        // due north degrees
    static double inclination = 0.0;
    public static double altitude = 0.0;
    static double longitude = 0.0;
    static int altitude_source = Preferences.ALTITUDE_SOURCE_AUTO;
    /**
     * Starts at -1, the same value as SOLVER_UNKNOWN. Levels above SOLVER_COMM (1) are the ones
     * that expire on load.
     */
    public static int solver_level = -1;
    public static boolean solver_changed = false;
    public static int old_solver_level = -1;
    static int pressure_units = Preferences.PRES_INHG;
    static int range_units = Preferences.YARDS;
    static int bd_units = Preferences.BD_IN;
    static int temp_units = Preferences.TEMP_F;
    private static int bypass_startup = 0;

    static final int ALTITUDE_SOURCE_AUTO = 1;
    static final int ALTITUDE_SOURCE_MANUAL = 2;

    static int alt_units = Preferences.ALT_FT;
    static int mv_units = Preferences.MV_FPS;
    static int bw_units = Preferences.BW_GR;
    static int rc_range_min = 100;
    static int rc_range_max = 800;
    static int rc_range_step = 50;

    /**
     * Reset to 1 when it exceeds what the solver level allows: above 1 at SOLVER_COMM or below,
     * above INC1 (5) at SOLVER_ABU, above INC2 (10) at SOLVER_SPORT. No limit is applied at
     * SOLVER_ELITE.
     */
    static int curProfileNum = 1;

    // wind parameters
    static double wd = 0.0;
    static double ws = 5.0;
    static double targetSpeed = 0.0;

    static int solution_view = 1;
    static int wind_speed_units = Preferences.MPH;

    public static double tc_range_1 = 100.0;
    public static double tc_range_2 = 200.0;
    public static double tc_range_3 = 300.0;
    public static double tc_range_4 = 400.0;
    public static double tc_range_5 = 500.0;

    // weather declarations
    static int weather_source = Preferences.WEATHER_SOURCE_AUTO;
    static String weather_report = "---";
    static String weather_city = "Pull Down to Refresh";
    static String weather_gps = "---";
    static String weather_icon = "";

    // global solution view options
    static final int MAIN_RETICLE = 1;
    static final int MAIN_RC = 2;
    static final int MAIN_TARGETS = 3;

    // units options
    static final int YARDS = 1;
    static final int METERS = 2;
    static final int KPH = 3;
    /**
     * INC1 and INC2 also act as the profile-number limits in saveSettings and loadSettings.
     */
    static final int INC1 = 5;
    static final int INC2 = 10;
    static final int INC3 = 20;
    static final int INC4 = 25;
    static final int INC5 = 50;
    static final int INC6 = 100;
    static final int MIN1 = 20;
    static final int MIN2 = 25;
    static final int MIN3 = 100;
    static final int MIN4 = 200;
    static final int MIN5 = 300;
    private static final int MAX6 = 800;
    static final int BW_GR = 1;
    static final int BW_GM = 2;
    static final int BD_IN = 1;
    static final int BD_CM = 2;
    static final int MV_MPS = 2;
    static final int MV_FPS = 1;
    static final int ALT_FT = 1;
    static final int ALT_M = 2;
    static final int MPH = 1;
    static final int MPS = 2;
    static final int PRES_INHG = 1;
    static final int PRES_MBAR = 2;
    static final int TEMP_F = 1;
    static final int TEMP_C = 2;
    static final int WEATHER_SOURCE_MANUAL = 2;
    static final int MILS = 1;
    static final int MOA = 2;
    // solver levels
    static final int SOLVER_UNKNOWN = -1;
    static final int SOLVER_COMM = 1;
    static final int SOLVER_ABU = 2;
    static final int SOLVER_SPORT = 3;
    static final int SOLVER_ELITE = 4;
    static final int RM_NORMAL = 1;
    static final int RM_TARGET = 2;
    static final int RM_BRUSH = 3;
    // reticle type options
    static final int RET_OFF = 1;
    static final int RET_CIRCLE = 2;
    static final int RET_CROSS_SM = 3;
    static final int RET_CROSS_LG = 4;
    static final int RET_CROSS_SMLG = 5;
    static final int RET_CIRC_CROSS_SM = 6;
    static final int RET_CIRC_CROSS_LG = 7;
    static final int RET_CIRC_CROSS_SMLG = 8;
    static final int RET_DOT = 9;
    static final int RET_CIRCLE_DOT = 10;
    // screen brightness
    static final int BRIGHT_NO_SUPPORT = 0;
    static final int BRIGHT_BLACK = 1;
    static final int BRIGHT_25 = 2;
    static final int BRIGHT_50 = 3;
    static final int BRIGHT_75 = 4;
    static final int BRIGHT_100 = 5;
    // main ranging RC modes
    static final int REGULAR_LOS = 1;
    static final int REGULAR_TANGENT = 2;
    static final int REGULAR_HORIZONTAL = 3;
    static final int REGULAR_VERTICAL = 4;
    static final int REGULAR_AZIMUTH = 5;
    static final int REGULAR_HOLDOVER = 6;
    static final int REGULAR_WINDAGE = 7;
    static final int REGULAR_BALLISTIC = 8;
    // LRF sources
    static final int LRF_REGULAR = 1;
    static final int LRF_EHR = 2;
    static final int LRF_AB_INSIDE = 3;
    static final int LRF_AB_EXTERNAL = 4;
    // constants
    static final int WEATHER_SOURCE_AUTO = 1;

    /**
     * Age in whole days at which loadSettings drops a paid solver level.
     */
    private static final int MAX_DAYS = 30;
    private static boolean skip_login = false;
    /**
     * Stored as dd/MM/yyyy. An empty or one-character value is replaced with today's date on load.
     */
    static String last_login = "";
    /**
     * Set true on load when a paid level expires. It is persisted, and nothing in this class
     * clears it.
     */
    static boolean date_expired = false;
    static String deviceID = "";
    private static String access_token = "";
    private static String refresh_token = "";
    static boolean show_sfp_warning = true;

    // store all the preferences into a single, local string for local storage and sync
    public static void saveSettings() {
        // if we don't have Advanced User (i.e. E-Training)
        // and they lazily haven't given us a valid profile to work with
        if (Preferences.solver_level <= Preferences.SOLVER_COMM && Preferences.curProfileNum > 1) {
            Preferences.curProfileNum = 1;
        }

        // If we have AB Advanced User
        // and they lazily haven't given us a valid profile to work with
        if (Preferences.solver_level == Preferences.SOLVER_ABU && Preferences.curProfileNum > Preferences.INC1) {
            Preferences.curProfileNum = 1;
        }

        // If we have Sport
        // and they lazily haven't given us a valid profile to work with
        if (Preferences.solver_level == Preferences.SOLVER_SPORT && Preferences.curProfileNum > Preferences.INC2) {
            Preferences.curProfileNum = 1;
        }

        // If any put throws, prefs stays empty and the empty string is stored. The next
        // loadSettings then treats it as missing and saves the current values again.
        String prefs = "";
        JSONArray list = new JSONArray();

        try {
            // Each index is fixed: loadSettings reads the same index with the matching getter. New
            // fields must go at index 46 onward and be added to both methods, or every later read
            // shifts.
            list.put(0, version);
            list.put(1, curProfileNum);
            list.put(2, temperature);
            list.put(3, pressure);
            list.put(4, humidity);
            list.put(5, azimuth);
            list.put(6, inclination);
            list.put(7, altitude);
            list.put(8, wd);
            list.put(9, ws);
            list.put(10, targetSpeed);
            list.put(11, latitude);
            list.put(12, range_units);
            list.put(13, mv_units);
            list.put(14, bd_units);
            list.put(15, bw_units);
            list.put(16, temp_units);
            list.put(17, alt_units);
            list.put(18, wind_speed_units);
            list.put(19, solution_view);
            list.put(20, rc_range_min);
            list.put(21, rc_range_max);
            list.put(22, rc_range_step);
            list.put(23, tc_range_1);
            list.put(24, tc_range_2);
            list.put(25, tc_range_3);
            list.put(26, tc_range_4);
            list.put(27, tc_range_5);
            list.put(28, bypass_startup);
            list.put(29, weather_source);
            list.put(30, weather_report);
            list.put(31, weather_city);
            list.put(32, weather_gps);
            list.put(33, altitude_source);
            list.put(34, longitude);
            list.put(35, pressure_units);
            list.put(36, weather_icon);
            list.put(37, Preferences.solver_level);
            // Booleans are stored as JSON booleans, so they must be read back with getBoolean.
            list.put(38,skip_login);
            list.put(39, last_login);
            list.put(40, date_expired);
            list.put(41, deviceID);
            list.put(42, access_token);
            list.put(43, refresh_token);
            list.put(44, show_sfp_warning);
            // scope_units belongs to DeviceData but is persisted in the same array.
            list.put(45, DeviceData.scope_units);

            prefs = list.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = Global.prefs.edit();
        editor.putString(PREFS_STRING, prefs);
        // apply writes to disk asynchronously, but the in-memory SharedPreferences sees the new
        // string at once.
        editor.apply();
        // The flag is only ever set here, never cleared, so clearing it after a sync is left to
        // the caller.
        if (!saved_str.equals(prefs)) {
            Global.sync_needed = true; // only sync if something has changed!
        }
        saved_str = prefs;
    }

    static void loadSettings() {
        // The empty default makes a missing key and an empty stored value take the same first-run
        // branch.
        String saved_string = Global.prefs.getString(PREFS_STRING, "");

        if ("".equals(saved_string)) {
            // On first run this persists the defaults, after the profile clamp, so later loads
            // find a value.
            saveSettings();
        } else {
            JSONArray arr;

            try {
                // A malformed or short array throws here or at a later get. Fields read before the
                // failing index keep their loaded values and the rest keep their previous ones.
                // The expiry check and profile clamps are then skipped.
                arr = new JSONArray(saved_string);

                version = arr.getInt(0);
                curProfileNum = arr.getInt(1);
                temperature = arr.getDouble(2);
                pressure = arr.getDouble(3);
                humidity = arr.getDouble(4);
                azimuth = arr.getDouble(5);
                inclination = arr.getDouble(6);
                altitude = arr.getDouble(7);
                wd = arr.getDouble(8);
                ws = arr.getDouble(9);
                targetSpeed = arr.getDouble(10);
                latitude = arr.getDouble(11);
                range_units = arr.getInt(12);
                mv_units = arr.getInt(13);
                bd_units = arr.getInt(14);
                bw_units = arr.getInt(15);
                temp_units = arr.getInt(16);
                alt_units = arr.getInt(17);
                wind_speed_units = arr.getInt(18);
                solution_view = arr.getInt(19);

                rc_range_min = arr.getInt(20);
                rc_range_max = arr.getInt(21);
                rc_range_step = arr.getInt(22);

                tc_range_1 = arr.getDouble(23);
                tc_range_2 = arr.getDouble(24);
                tc_range_3 = arr.getDouble(25);
                tc_range_4 = arr.getDouble(26);
                tc_range_5 = arr.getDouble(27);

                bypass_startup = arr.getInt(28);
                weather_source = arr.getInt(29);
                weather_report = arr.getString(30);
                weather_city = arr.getString(31);
                weather_gps = arr.getString(32);
                altitude_source = arr.getInt(33);

                longitude = arr.getDouble(34);
                pressure_units = arr.getInt(35);

                weather_icon = arr.getString(36);
                solver_level = arr.getInt(37);

                skip_login=arr.getBoolean(38);
                last_login=arr.getString(39);
                date_expired=arr.getBoolean(40);
                deviceID=arr.getString(41);
                access_token=arr.getString(42);
                refresh_token=arr.getString(43);
                show_sfp_warning=arr.getBoolean(44);
                DeviceData.scope_units=arr.getInt(45);

                // A freshly filled value gives getDateDiff a parsable date and a difference of 0,
                // so nothing expires on that load.
                if(last_login == null || last_login.length() <= 1) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    Date date = new Date();
                    String s = formatter.format(date);
                    last_login=s;
                }

                // Today is formatted to day precision and parsed back, so the difference counts
                // whole calendar days rather than hours since midnight.
                SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                Date date = new Date();
                String current_date = formatter.format(date);

                // For example, a last login 30 days before today gives 30, which meets MAX_DAYS
                // and triggers expiry. 29 days leaves the level unchanged.
                long difference = getDateDiff(myFormat,last_login, current_date);

                // paid solver levels expire when the last login is too old
                if (difference >= MAX_DAYS){
                    // Only levels 2 to 4 are dropped. For example, SOLVER_SPORT becomes
                    // SOLVER_UNKNOWN. last_login itself is not updated here.
                    if(solver_level > SOLVER_COMM) {
                        solver_level = SOLVER_UNKNOWN;
                        date_expired=true;
                    }
                }

                // If we have AB Advanced User and
                // they lazily haven't given us a valid profile to work with
                if (Preferences.solver_level == Preferences.SOLVER_ABU && Preferences.curProfileNum > Preferences.INC1) {
                    Preferences.curProfileNum = 1;
                }

                // If we have Sport and
                // they lazily haven't given us a valid profile to work with
                if (Preferences.solver_level == Preferences.SOLVER_SPORT && Preferences.curProfileNum > Preferences.INC2) {
                    Preferences.curProfileNum = 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses both strings with the given format and subtracts oldDate's milliseconds from
     * newDate's. TimeUnit.DAYS.convert truncates the result to whole days toward zero, so an
     * oldDate later than newDate yields a negative count.
     */
    private static long getDateDiff(SimpleDateFormat simpleDateFormat, String oldDate, String newDate) {
        try {
            return TimeUnit.DAYS.convert(Objects.requireNonNull(simpleDateFormat.parse(newDate)).getTime() - Objects.requireNonNull(simpleDateFormat.parse(oldDate)).getTime(), TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only after a ParseException, so an unparsable last_login counts as 0 days and
        // never triggers expiry.
        return 0;
    }


}
