/*
 * Shows the app's unit preferences and the connected device's settings as tappable labels, and
 * persists each change. Each tap advances one value, either by incrementing a Preferences field
 * and wrapping it, or by asking the SordDevice from DeviceData.GetDevice() for the next mode. It
 * then calls refreshDisplay, which rewrites every label, shows or hides the device rows, and saves
 * the settings. The tap also raises Global.sync_needed. onResume starts a background poller that
 * watches Global.settings_refresh_needed and posts a redraw to the main thread. onStart and onStop
 * keep the shared count of visible activities.
 */
package com.telradex.ballistics.ab;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telradex.ballistics.ab.BulletLibrary.BulletLibrary;
import com.telradex.ballistics.ab.Model.SordDevice;

public class Settings extends AppCompatActivity {
    /**
     * Bound to the main looper in the static block below, so anything posted through it runs on
     * the UI thread, whichever thread posts.
     */
    public static Handler UIHandler;
    public static Settings thisActivity;  // the screen showing, which the poller redraws
    public static ImageView iv_close;

    static {
        UIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each of these labels shows the current value of one setting and is also the tap target that
     * changes it.
     */
    public TextView range_units;
    public TextView pressure_units;
    public TextView temp_units;
    public TextView bd_units;
    public TextView bw_units;
    public TextView mv_units;
    public TextView alt_units;
    public TextView wind_speed_units;
    public TextView tv_scope_units_value;

    public TextView reticle_mode;
    public TextView brightness_setting;
    public TextView lrf_mode;

    public TextView device_mode;
    public TextView range_mode;

    /**
     * Rows whose visibility refreshDisplay sets on every redraw, from the connection state.
     */
    public LinearLayout ll_lrf;
    public LinearLayout ll_lrf_mode;
    public LinearLayout ll_device_mode;
    public LinearLayout ll_range_mode;
    public LinearLayout ll_brightness;
    public LinearLayout ll_reticle_mode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        thisActivity = this;

        // A ColorDrawable of 0 is fully transparent (alpha 0), so the window shows no background
        // colour of its own behind the layout.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        range_units = findViewById(R.id.tv_pref_101);
        mv_units = findViewById(R.id.tv_pref_102);
        bd_units = findViewById(R.id.tv_pref_103);
        bw_units = findViewById(R.id.tv_pref_104);
        temp_units = findViewById(R.id.tv_pref_105);
        alt_units = findViewById(R.id.tv_pref_106);
        wind_speed_units = findViewById(R.id.tv_pref_107);
        pressure_units = findViewById(R.id.tv_pref_108);
        tv_scope_units_value = findViewById(R.id.tv_scope_units_value);

        device_mode = findViewById(R.id.tv_pref_301);
        lrf_mode = findViewById(R.id.tv_lrfmode_value);
        range_mode = findViewById(R.id.tv_pref_303);
        reticle_mode = findViewById(R.id.tv_pref_304);
        brightness_setting = findViewById(R.id.tv_pref_305);

        ll_lrf = findViewById(R.id.ll_lrf);
        ll_lrf_mode = findViewById(R.id.ll_lrf_mode);
        ll_brightness = findViewById(R.id.ll_brightness);
        ll_device_mode = findViewById(R.id.ll_device_mode);
        ll_range_mode = findViewById(R.id.ll_range_mode);
        ll_reticle_mode = findViewById(R.id.ll_reticle_mode);

        iv_close = findViewById(R.id.iv_close);

        // Range
        range_units.setOnClickListener(view -> {
            // Increment and then wrap: any value past METERS goes back to YARDS. From METERS, a
            // tap gives METERS + 1, which fails the check and becomes YARDS. A value below YARDS
            // is only incremented and is not forced into range.
            Preferences.range_units++;
            if (Preferences.range_units > Preferences.METERS) {
                Preferences.range_units = Preferences.YARDS;
            }
            refreshDisplay();
            // Raised after refreshDisplay, which has already saved the new value through
            // Preferences.saveSettings. The same order is used in every listener below.
            Global.sync_needed = true;
        });
        // MV
        mv_units.setOnClickListener(view -> {
            // Same increment-and-wrap cycle, between MV_FPS and MV_MPS.
            Preferences.mv_units++;
            if (Preferences.mv_units > Preferences.MV_MPS) {
                Preferences.mv_units = Preferences.MV_FPS;
            }
            refreshDisplay();
            Global.sync_needed = true;
        });
        // Bullet diameters
        bd_units.setOnClickListener(view -> {
            Preferences.bd_units++;
            if (Preferences.bd_units > Preferences.BD_CM) {
                Preferences.bd_units = Preferences.BD_IN;
            }
            refreshDisplay();
            Global.sync_needed = true;
        });
        // Bullet weights
        bw_units.setOnClickListener(view -> {
            // Grains and grams cycle the same way; past BW_GM, the value returns to BW_GR.
            Preferences.bw_units++;
            if (Preferences.bw_units > Preferences.BW_GM) {
                Preferences.bw_units = Preferences.BW_GR;
            }
            refreshDisplay();
            Global.sync_needed = true;
        });
        // Temperature
        temp_units.setOnClickListener(view -> {
            Preferences.temp_units++;
            if (Preferences.temp_units > Preferences.TEMP_C) {
                Preferences.temp_units = Preferences.TEMP_F;
            }
            refreshDisplay();
            Global.sync_needed = true;
        });
        // Altitude
        alt_units.setOnClickListener(view -> {
            Preferences.alt_units++;
            if (Preferences.alt_units > Preferences.ALT_M) {
                Preferences.alt_units = Preferences.ALT_FT;
            }
            refreshDisplay();
            Global.sync_needed = true;
        });
        // Wind Speed
        wind_speed_units.setOnClickListener(view -> {
            // This cycle wraps at KPH. Any constants lying between MPH and KPH, such as the MPS
            // case shown by refreshDisplay, are visited in numeric order on the way.
            Preferences.wind_speed_units++;
            if (Preferences.wind_speed_units > Preferences.KPH) {
                Preferences.wind_speed_units = Preferences.MPH;
            }
            refreshDisplay();
            Global.sync_needed = true;
        });
        // Pressure
        pressure_units.setOnClickListener(view -> {
            Preferences.pressure_units++;
            if (Preferences.pressure_units > Preferences.PRES_MBAR) {
                Preferences.pressure_units = Preferences.PRES_INHG;
            }
            refreshDisplay();
            Global.sync_needed = true;
        });
        // MILS or MOAS setting
        tv_scope_units_value.setOnClickListener(view -> {
            // The device object decides the order of scope units. This screen only stores what
            // getNextScopeUnit returns. The result is read from DeviceData when the labels are
            // redrawn.
            SordDevice device = DeviceData.GetDevice();
            int next_unit = device.getNextScopeUnit(DeviceData.scope_units);
            DeviceData.scope_units = next_unit;
            refreshDisplay();
            Global.sync_needed = true;
        });
        // Like the scope units, device mode, LRF mode, range mode, reticle and brightness each
        // take their next value from the device's own getNext method, so the allowed values depend
        // on the device in use.
        device_mode.setOnClickListener(view -> {
            SordDevice device = DeviceData.GetDevice();
            int next_mode = device.getNextDeviceMode(DeviceData.device_mode);
            DeviceData.device_mode = next_mode;
            refreshDisplay();
            Global.sync_needed = true;
        });
        lrf_mode.setOnClickListener(view -> {
            SordDevice device = DeviceData.GetDevice();
            int next_mode = device.getNextLRFMode(DeviceData.lrf_mode);
            DeviceData.lrf_mode = next_mode;
            refreshDisplay();
            Global.sync_needed = true;
        });
        range_mode.setOnClickListener(view -> {
            SordDevice device = DeviceData.GetDevice();
            int next_mode = device.getNextRangeMode(DeviceData.range_mode);
            DeviceData.range_mode = next_mode;
            refreshDisplay();
            Global.sync_needed = true;
        });
        reticle_mode.setOnClickListener(view -> {
            SordDevice device = DeviceData.GetDevice();
            int next_mode = device.getNextReticleMode(DeviceData.reticle_mode);
            DeviceData.reticle_mode = next_mode;
            refreshDisplay();
            Global.sync_needed = true;
        });
        brightness_setting.setOnClickListener(view -> {
            SordDevice device = DeviceData.GetDevice();
            int next_setting = device.getNextBrightness(DeviceData.brightness);
            DeviceData.brightness= next_setting;
            refreshDisplay();
            Global.sync_needed = true;
        });
        iv_close.setOnClickListener(view -> {
            finish();
        });
    }

    // Refresh the UI elements if an event not precipitated by a user interaction results in
    // a change to something we are responsible for displaying.
    public void refreshDisplayExternal() {
        // The null check runs on the main thread when the posted task executes, not when it is
        // posted.
        UIHandler.post(() -> {
            if (thisActivity != null)
                refreshDisplay();
        });
    }

    public void refreshDisplay() {

        // The LRF section shows only when Bluetooth is connected and the LRF data dump has been
        // received. Otherwise the whole section is hidden and invalidated to force a redraw.
        if (Global.btConnected && Global.rx_lrf_data_dump) {
            ll_lrf.setVisibility(View.VISIBLE);
            // Check if we're capable to change brightness.
            SordDevice device = DeviceData.GetDevice();
            if ((device != null)  && (device.brightnessSettings.size() > 1)) {
                ll_brightness.setVisibility(View.VISIBLE);
            } else {
                ll_brightness.setVisibility(View.GONE);
            }
            ll_device_mode.setVisibility(View.VISIBLE);
            ll_lrf_mode.setVisibility(View.GONE);
            ll_reticle_mode.setVisibility(View.GONE);
            ll_brightness.setVisibility(View.GONE);
            ll_range_mode.setVisibility(View.GONE);
        } else {
            ll_lrf.setVisibility(View.GONE);
            ll_lrf.invalidate();
        }

        // Each switch maps a stored constant to a string resource. Any value that matches no case
        // shows the units_error text instead of failing.
        switch (Preferences.range_units) {
            case Preferences.YARDS:
                range_units.setText(getResources().getString(R.string.units_yards));
                break;
            case Preferences.METERS:
                range_units.setText(getResources().getString(R.string.units_meters));
                break;
            default:
                range_units.setText(getResources().getString(R.string.units_error));
                break;
        }
        // The scope units value lives in DeviceData, but it is compared against constants declared
        // in Preferences.
        switch (DeviceData.scope_units) {
            case Preferences.MILS:
                tv_scope_units_value.setText(getResources().getString(R.string.SS_MILS));
                break;
            case Preferences.MOA:
                tv_scope_units_value.setText(getResources().getString(R.string.SS_MOAS));
                break;
            default:
                tv_scope_units_value.setText(getResources().getString(R.string.units_error));
                break;

        }
        switch (Preferences.mv_units) {
            case Preferences.MV_FPS:
                mv_units.setText(getResources().getString(R.string.units_fpsftlb));
                break;
            case Preferences.MV_MPS:
                mv_units.setText(getResources().getString(R.string.units_mpj));
                break;
            default:
                mv_units.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (Preferences.bd_units) {
            case Preferences.BD_IN:
                bd_units.setText(getResources().getString(R.string.units_inches));
                break;
            case Preferences.BD_CM:
                bd_units.setText(getResources().getString(R.string.units_cm));
                break;
            default:
                bd_units.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (Preferences.bw_units) {
            case Preferences.BW_GR:
                bw_units.setText(getResources().getString(R.string.units_grains));
                break;
            case Preferences.BW_GM:
                bw_units.setText(getResources().getString(R.string.units_grams));
                break;
            default:
                bw_units.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (Preferences.temp_units) {
            case Preferences.TEMP_F:
                temp_units.setText(getResources().getString(R.string.units_temp_f));
                break;
            case Preferences.TEMP_C:
                temp_units.setText(getResources().getString(R.string.units_temp_c));
                break;
            default:
                temp_units.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (Preferences.alt_units) {
            case Preferences.ALT_FT:
                alt_units.setText(getResources().getString(R.string.units_feet));
                break;
            case Preferences.ALT_M:
                alt_units.setText(getResources().getString(R.string.units_meters));
                break;
            default:
                alt_units.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (Preferences.wind_speed_units) {
            case Preferences.MPH:
                wind_speed_units.setText(getResources().getString(R.string.units_mph_ou));
                break;
            case Preferences.MPS:
                wind_speed_units.setText(getResources().getString(R.string.units_mps_ou));
                break;
            case Preferences.KPH:
                wind_speed_units.setText(getResources().getString(R.string.units_kph_ou));
                break;

            default:
                wind_speed_units.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (Preferences.pressure_units) {
            case Preferences.PRES_INHG:
                pressure_units.setText(getResources().getString(R.string.units_inhg_ou));
                break;
            case Preferences.PRES_MBAR:
                pressure_units.setText(getResources().getString(R.string.units_mbar_ou));
                break;
            default:
                pressure_units.setText(getResources().getString(R.string.units_error));
                break;
        }
        // Device, LRF, range and reticle modes are read from DeviceData, the same fields that the
        // device-mode tap listeners write.
        switch (DeviceData.device_mode) {
            case Preferences.LRF_REGULAR:
                device_mode.setText(getResources().getString(R.string.units_dm_regular));
                break;
            case Preferences.LRF_AB_EXTERNAL:
                device_mode.setText(getResources().getString(R.string.units_dm_abexternal));
                break;
            case Preferences.LRF_AB_INSIDE:
                device_mode.setText(getResources().getString(R.string.units_dm_abinside));
                break;
            default:
                device_mode.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (DeviceData.lrf_mode) {

            case Preferences.REGULAR_LOS:
                lrf_mode.setText(getResources().getString(R.string.REGULAR_LOS));
                break;
            case Preferences.REGULAR_TANGENT:
                lrf_mode.setText(getResources().getString(R.string.REGULAR_TANGENT));
                break;
            case Preferences.REGULAR_HORIZONTAL:
                lrf_mode.setText(getResources().getString(R.string.REGULAR_HORIZONTAL));
                break;
            case Preferences.REGULAR_VERTICAL:
                lrf_mode.setText(getResources().getString(R.string.REGULAR_VERTICAL));
                break;
            case Preferences.REGULAR_AZIMUTH:
                lrf_mode.setText(getResources().getString(R.string.REGULAR_AZIMUTH));
                break;
            case Preferences.REGULAR_HOLDOVER:
                lrf_mode.setText(getResources().getString(R.string.REGULAR_HOLDOVER));
                break;
            case Preferences.REGULAR_WINDAGE:
                lrf_mode.setText(getResources().getString(R.string.REGULAR_WINDAGE));
                break;
            case Preferences.REGULAR_BALLISTIC:
                lrf_mode.setText(getResources().getString(R.string.REGULAR_BALLISTIC));
                break;
            default:
                lrf_mode.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (DeviceData.range_mode) {
            case Preferences.RM_NORMAL:
                range_mode.setText(getResources().getString(R.string.units_rm_normal));
                break;
            case Preferences.RM_TARGET:
                range_mode.setText(getResources().getString(R.string.units_rm_target));
                break;
            case Preferences.RM_BRUSH:
                range_mode.setText(getResources().getString(R.string.units_rm_brush));
                break;
            default:
                range_mode.setText(getResources().getString(R.string.units_error));
                break;
        }
        switch (DeviceData.reticle_mode) {
            case Preferences.RET_OFF:
                reticle_mode.setText(getResources().getString(R.string.RET_OFF));
                break;
            case Preferences.RET_CIRCLE:
                reticle_mode.setText(getResources().getString(R.string.units_reticlemode_circle));
                break;
            case Preferences.RET_CROSS_SM:
                reticle_mode.setText(getResources().getString(R.string.RET_SMALL_CROSS));
                break;
            case Preferences.RET_CROSS_LG:
                reticle_mode.setText(getResources().getString(R.string.RET_BIG_CROSS));
                break;
            case Preferences.RET_CROSS_SMLG:
                reticle_mode.setText(getResources().getString(R.string.RET_BIG_SMALL_CROSS));
                break;
            case Preferences.RET_CIRC_CROSS_SM:
                reticle_mode.setText(getResources().getString(R.string.RET_CIRCLE_SMALL_CROSS));
                break;
            case Preferences.RET_CIRC_CROSS_LG:
                reticle_mode.setText(getResources().getString(R.string.RET_CIRCLE_BIG_CROSS));
                break;
            case Preferences.RET_CIRC_CROSS_SMLG:
                reticle_mode.setText(getResources().getString(R.string.RET_CIRCLE_BIG_SMALL_CROSS));
                break;
            case Preferences.RET_DOT:
                reticle_mode.setText(getResources().getString(R.string.units_reticlemode_dot));
                break;
            case Preferences.RET_CIRCLE_DOT:
                reticle_mode.setText(getResources().getString(R.string.units_reticlemode_circledot));
                break;
            default:
                reticle_mode.setText(getResources().getString(R.string.units_error));
                break;
        }

        // BRIGHT_NO_SUPPORT falls through to BRIGHT_BLACK, so both show the units_black label. The
        // percentage levels are literal text rather than resources.
        switch (DeviceData.brightness) {
            case Preferences.BRIGHT_NO_SUPPORT:
            case Preferences.BRIGHT_BLACK:
                brightness_setting.setText(getResources().getString(R.string.units_black));
                break;
            case Preferences.BRIGHT_25:
                brightness_setting.setText("25%");
                break;
            case Preferences.BRIGHT_50:
                brightness_setting.setText("50%");
                break;
            case Preferences.BRIGHT_75:
                brightness_setting.setText("75%");
                break;
            case Preferences.BRIGHT_100:
                brightness_setting.setText("100%");
                break;
            default:
                brightness_setting.setText(getResources().getString(R.string.units_error));
                break;
        }
        // Retrieve the app version to show in the settings screen

        int versionCode = 0;
        // If the package lookup throws, versionCode stays 0 and the label shows 0 as the app
        // version.
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // These two views are looked up again on every refresh, not kept in fields. The first
        // shows the bullet library's version and the second shows the app's version code, each
        // through its format string.
        TextView currentId = findViewById(R.id.id_201);
        currentId.setText(String.format(getResources().getString(R.string.settings_bdversion), BulletLibrary.getInstance().getVersion()));

        currentId = findViewById(R.id.id_202);
        currentId.setText(String.format(getResources().getString(R.string.settings_appversion), versionCode));

        // Saving here means every tap, and every redraw from the poller, writes the settings back
        // out.
        Preferences.saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The poller below only acts while ActivityNumber equals SETTINGS_ACTIVITY. Setting it on
        // each resume re-enables redraws when this screen returns to the front.
        Global.ActivityNumber = Global.SETTINGS_ACTIVITY;
        refreshDisplay();   // Do before enabling other thread.
        if (!Global.settings_task_running) {
            // Same poller as in RangeCardSettings, sharing Global.settings_task_running. Whichever
            // settings screen resumes first starts it; it has no exit and posts redraws only to
            // the showing screen of the class that started it.
            new Thread(() -> {
                if (Global.settings_task_running)    // Important: prevent simultaneous execution of this thread
                    return;
                // The flag is set only inside the thread and is not cleared anywhere in this code.
                // Once set, later resumes skip starting another poller.
                Global.settings_task_running = true;
                Looper.prepare();
                while (true) {
                    if (Global.ActivityNumber == Global.SETTINGS_ACTIVITY)
                        if (Global.settings_refresh_needed) {
                            // thisActivity is read on each pass, so the redraw goes to the
                            // Settings instance that most recently ran onCreate. The request flag
                            // is cleared after the post, so one request gives one redraw.
                            thisActivity.refreshDisplayExternal();
                            Global.settings_refresh_needed = false;
                        }
                    // Checked every 500 ms, so a change made outside this screen appears within
                    // about half a second.
                    Global.sleep(500);  // 500 ms
                }
            }).start();
        }
    }

    // Keep track of how many activities are open by the user. When that number goes to 0,
    // then the user has switched to another app.
    @Override
    public void onStart() {
        super.onStart();
        // Android starts a newly opened activity before it stops the one it covers. Moving between
        // this app's screens therefore raises the count before it lowers it.
        Global.runningActivities++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Global.runningActivities--;
        // Because of that order, zero is reached only when no activity in the app is visible. The
        // background handler then runs once for that transition.
        if (Global.runningActivities == 0) {
            Global.handleAppWentToBackground();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request codes are handled here; the result is only passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
