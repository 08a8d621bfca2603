/*
 * Runs the truing screen, which corrects a profile's muzzle velocity and its drag scale factor
 * (DSF) from a range and drop the shooter observed. onResume clears earlier results, then
 * calcBallistics loads the current profile and Preferences into the shared Global.core solver,
 * runs it and fetches the valid truing ranges. populateWidgets then shows those ranges and
 * pre-fills the range fields. The Calc button parses the fields, trues MV with calcMV, re-runs the
 * solver and trues DSF with calcDSF. The two Set buttons write those results into
 * Global.curProfile and save it. State passes between steps through static fields and Global.core,
 * so calcBallistics must run before any truing bound is read.
 */
package com.telradex.ballistics.ab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Calibration extends AppCompatActivity {

    /**
     * Set to 1 once onCreate has run; nothing in this class reads it.
     */
    public static int created = 0;

    /**
     * Static reference to the live screen, so that the static showToast and the upgrade dialog can
     * reach a Context.
     */
    static Activity thisActivity;

    /**
     * Velocity saved as vl[0] when a DSF result is set; each Calc press overwrites it with the
     * solver's velocitym.
     */
    public static double mv_true_vel = 1.2;
    /**
     * Calc results and parsed user entries; calced_mv is in the fps units the core uses, and
     * onResume sets it to 0 to mean that no MV truing has run yet.
     */
    public static double calced_mv, user_mv_rng, user_mv_drop, calced_vel;
    public static double calced_dsf=1, user_dsf_rng, user_dsf_drop;
    /**
     * Placeholder shown in empty drop fields; onCreate replaces the default with a string
     * resource.
     */
    public static String unset_text = "- - - -";

    public static TextView tv_mv_rng;
    public static TextView tv_dsf_rng;
    public static TextView tv_rngu;
    public static TextView tv_hold;
    public static TextView tv_cur_mv;
    public static TextView tv_new_mv;
    public static TextView tv_new_dsf;
    public static TextView tv_set_mv;
    public static TextView tv_set_dsf;
    public static TextView tv_calc;
    public static TextView tv_cal_unit;

    public static EditText et_mv_rng;
    public static EditText et_mv_drop;
    public static EditText et_dsf_rng;
    public static EditText et_dsf_drop;

    public ImageView iv_back;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        thisActivity = this;
        // Must be loaded before any focus listener or populateWidgets compares field text against
        // the placeholder.
        unset_text = getResources().getString(R.string.calibration_unset);

        created = 1;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);

        tv_mv_rng = findViewById(R.id.tv_mv_rng);
        tv_dsf_rng = findViewById(R.id.tv_dsf_rng);
        tv_rngu = findViewById(R.id.tv_rngu);
        tv_hold = findViewById(R.id.tv_hold);
        tv_cur_mv = findViewById(R.id.tv_cur_mv);
        tv_new_mv = findViewById(R.id.tv_new_mv);
        tv_new_dsf = findViewById(R.id.tv_new_dsf);
        tv_set_mv = findViewById(R.id.tv_set_mv);
        tv_set_dsf = findViewById(R.id.tv_set_dsf);
        tv_calc = findViewById(R.id.tv_calc);
        tv_cal_unit = findViewById(R.id.tv_cal_unit);

        et_mv_rng = findViewById(R.id.et_mv_rng);
        et_mv_drop = findViewById(R.id.et_mv_drop);
        et_dsf_rng = findViewById(R.id.et_dsf_rng);
        et_dsf_drop = findViewById(R.id.et_dsf_drop);

        iv_back = findViewById(R.id.iv_back);

        // The unit label only changes the display; MV values stay in fps and are converted with
        // feet2meters when shown in metric.
        if (Preferences.mv_units == Preferences.MV_FPS) {
            tv_cal_unit.setText(getResources().getString(R.string.units_fps));
        } else {
            tv_cal_unit.setText(getResources().getString(R.string.units_mps));
        }

        et_dsf_drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dsf truing needs the full solver
                if (Preferences.solver_level < 3) {
                    Global.ShowUpgradeDialog(thisActivity, 3);
                }

            }
        });


        et_dsf_drop.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clearing the placeholder on focus lets the user type a number without deleting
                // it first; on blur an empty field gets the placeholder back.
                if (hasFocus) {
                    String value = et_dsf_drop.getText().toString();
                    if (value.equals(unset_text))
                        et_dsf_drop.setText("");
                }
                else {
                    if (TextUtils.isEmpty(et_dsf_drop.getText())) {
                        et_dsf_drop.setText(unset_text);
                    }

                }
            }
        });


        tv_set_mv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MV can only be set directly when both temperature-table heads are zero;
                // otherwise calcBallistics takes MV from Main.abmInterpolateMv, so a stored mv
                // would be bypassed and a toast is shown instead.
                if (Global.curProfile.mv_temp[0][0] == 0 && Global.curProfile.mv_temp[1][0] == 0) {
                    Global.curProfile.mv = calced_mv;
                    Global.saveProfile(Preferences.curProfileNum);
                    showToast(getResources().getString(R.string.calibration_setmv_confirmation));

                    Log.d("CAL", "Calced MV: " + calced_mv);
                } else {
                    showToast(getResources().getString(R.string.calibration_setmv_temptable));
                }
            }
        });


        tv_set_dsf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Text containing a dash counts as no DSF computed yet, because a failed Calc
                // writes the placeholder into this field and the default placeholder is made of
                // dashes.
                if (tv_new_dsf.getText().toString().contains("-"))
                    showToast(getResources().getString(R.string.calibration_setdsf_norange));
                else
                {
                    // reset other table entries
                    for (int i=0; i<GunProfile.DSFS; i++) {
                        Global.core.dsf[i] = 1.0;
                        Global.core.vl[i] = 1.0;
                        Global.curProfile.dsf[i] = 1.0;
                        Global.curProfile.vl[i] = 0.0;
                    }
                    // The saved table has three points: DSF 1.0 at the velocity from the Calc run,
                    // the trued DSF at true_vel, and DSF 1.0 with vl 0.0 in index 2.
                    Global.curProfile.dsf[0] = 1.0;
                    Global.curProfile.dsf[1] = calced_dsf;
                    Global.curProfile.dsf[2] = 1.0;
                    Global.curProfile.vl[0] = mv_true_vel;
                    Global.curProfile.vl[1] = calced_vel;
                    Global.curProfile.vl[2] = 0.0;

                    showToast(getResources().getString(R.string.calibration_setdsf_confirmation));

                    Global.saveProfile(Preferences.curProfileNum);
                }
            }
        });


        tv_calc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Reloading the core from the saved profile means truing starts from stored
                // values, not from an earlier Calc press.
                calcBallistics();
                // The truing bounds are in yards; a range in meters is held against them in meters.
                double bound_unit = Preferences.range_units == Preferences.METERS ? Convert.yards2meters(1) : 1;

                // truing mv
                try {

                    // handled range unit semantics similarly to other widgets -- ie internally work in meters; data storage in yards
                    user_mv_rng = Double.parseDouble(et_mv_rng.getText().toString());
                    user_mv_drop = Double.parseDouble(et_mv_drop.getText().toString());

                    // The core is set to hold output in mils (ou = 1), so a drop entered in MOA is
                    // scaled into the same unit before truing.
                    if (DeviceData.scope_units == Preferences.MOA)
                    {
                        user_mv_drop /= 3.43775; // moa to mil
                    }

                    // An out-of-bounds range only raises a warning; the calculation still runs.
                    if (user_mv_rng < Global.core.slbtr * bound_unit || user_mv_rng > Global.core.subtr * bound_unit)
                    {
                        showToast(getResources().getString(R.string.calibration_range));
                    }


                    calcMV();

                    tv_set_mv.setEnabled(true);
                    tv_set_mv.setBackgroundResource(R.drawable.fill_orange);

                } catch (final NumberFormatException e) { // catch parsing exception due to invalid user input

                    // A field that will not parse (the placeholder or an empty string) falls back
                    // to the current core MV, so the display and later steps still have a value,
                    // but Set MV is disabled.
                    calced_mv = Global.core.mv;
                    tv_set_mv.setEnabled(false);
                    tv_set_mv.setBackgroundResource(R.drawable.ab_button_inactive);
                }
                if (Preferences.mv_units == Preferences.MV_FPS) {
                    tv_new_mv.setText(String.format("%4.0f", calced_mv));
                } else {
                    tv_new_mv.setText(String.format("%4.0f", Convert.feet2meters(calced_mv)));
                }

                // set global mv
                Global.core.mv = calced_mv;
                // This takes velocitym from the solver run at the top of this handler, before the
                // new MV is applied.
                mv_true_vel = Global.core.velocitym;

                // true dsf
                try {

                    // This run reloads mv from the profile, so calcDSF puts calced_mv back into
                    // the core before truing DSF.
                    calcBallistics(); // have to recalc with new mv, etc

                    // handled range unit semantics similarly to other widgets -- ie internally work in meters; data storage in yards
                    user_dsf_rng = Double.parseDouble(et_dsf_rng.getText().toString());
                    user_dsf_drop = Double.parseDouble(et_dsf_drop.getText().toString());

                    // Only a lower limit is checked for DSF truing; a shorter range warns but is
                    // still used.
                    if (user_dsf_rng < Global.core.subbr * bound_unit) {
                        showToast(getResources().getString(R.string.calibration_range_dsf));
                    }

                    calcDSF();

                    // have calced_dsf and calced_vel

                    tv_new_dsf.setText(String.format(getResources().getString(R.string.calibration_result), calced_dsf, calced_vel));
                    tv_set_dsf.setEnabled(true);
                    tv_set_dsf.setBackgroundResource(R.drawable.fill_orange);

                } catch (final NumberFormatException e) { // catch parsing exception due to invalid user input

                    // The placeholder here also keeps Set DSF's dash check rejecting a press.
                    tv_new_dsf.setText(unset_text);
                    tv_set_dsf.setEnabled(false);
                    tv_set_dsf.setBackgroundResource(R.drawable.ab_button_inactive);
                }

            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Each key press decides whether Calc is usable; an unparseable drop also disables both
        // Set buttons, so stale results cannot be saved. Returning false lets the EditText still
        // handle the key.
        et_mv_drop.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                try {
                    Double.parseDouble(et_mv_drop.getText().toString());
                    tv_calc.setBackgroundResource(R.drawable.fill_orange);
                    tv_calc.setEnabled(true);
                }
                catch (final NumberFormatException e) // catch parsing exception due to invalid user input
                {
                    tv_calc.setBackgroundResource(R.drawable.ab_button_inactive);
                    tv_calc.setEnabled(false);
                    tv_set_dsf.setEnabled(false);
                    tv_set_dsf.setBackgroundResource(R.drawable.ab_button_inactive);
                    tv_set_mv.setEnabled(false);
                    tv_set_mv.setBackgroundResource(R.drawable.ab_button_inactive);
                }

                return false;
            }
        });

        et_mv_drop.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String value = et_mv_drop.getText().toString();
                    if (value.equals(unset_text))
                        et_mv_drop.setText("");
                }
                else {
                    if (TextUtils.isEmpty(et_mv_drop.getText())) {
                        et_mv_drop.setText(unset_text);
                    }

                    // This runs on blur after the placeholder may have been restored, so an empty
                    // field disables Calc; any other unparseable text is replaced with the
                    // placeholder.
                    try {
                        Double.parseDouble(et_mv_drop.getText().toString());
                        tv_calc.setBackgroundResource(R.drawable.fill_orange);
                        tv_calc.setEnabled(true);
                    }
                    catch (final NumberFormatException e) // catch parsing exception due to invalid user input
                    {
                        tv_calc.setBackgroundResource(R.drawable.ab_button_inactive);
                        tv_calc.setEnabled(false);
                        tv_set_dsf.setEnabled(false);
                        tv_set_dsf.setBackgroundResource(R.drawable.ab_button_inactive);
                        tv_set_mv.setEnabled(false);
                        tv_set_mv.setBackgroundResource(R.drawable.ab_button_inactive);
                        et_mv_drop.setText(unset_text);
                    }
                }
            }
        });


    } // end onCreate( )


    @Override
    public void onResume() {

        Global.ActivityNumber = Global.CALIBRATE_ACTIVITY;

        // Zeroing the results makes calcDSF treat this visit as having no MV truing until Calc
        // computes one.
        calced_dsf = 0;
        calced_mv = 0;
        calced_vel = 0;

        calcBallistics();
        populateWidgets();

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    public static void showToast(String message)
    {
        // Does nothing until onCreate has stored an activity.
        if (thisActivity != null)
            Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
    }



    @Override
    public void onStart ()
    {
        super.onStart();
        // Pairs with the decrement in onStop so that the shared count tracks how many screens are
        // visible.
        Global.runningActivities++;
    }

    @Override
    public void onStop ()
    {
        super.onStop();
        Global.runningActivities--;
        // Reaching zero means no counted screen is in the foreground.
        if (Global.runningActivities == 0)
            Global.handleAppWentToBackground();
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, final Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

    }


    private void calcBallistics( )
    {
        // Projectile, rifle and zero data come from the saved profile, and atmosphere, wind and
        // geometry come from Preferences, so every run reflects the current saved state.
        Global.core.bd = Global.curProfile.bd;
        Global.core.bw = Global.curProfile.bw;
        Global.core.bc = Global.curProfile.bc;
        Global.core.dc = Global.curProfile.dc;
        Global.core.mv = Global.curProfile.mv;
        Global.core.bt = Global.curProfile.bt;
        Global.core.bl = Global.curProfile.bl;
        Global.core.zr = Global.curProfile.zr;
        Global.core.shi = Global.curProfile.shi;
        Global.core.az = Preferences.azimuth;
        Global.core.lat = Preferences.latitude;
        Global.core.lang = Preferences.inclination;
        Global.core.ts = Preferences.targetSpeed;
        Global.core.temp = Preferences.temperature;
        Global.core.pres = Preferences.pressure;
        Global.core.hum = Preferences.humidity;
        // Altitude is fixed at 0 here.
        Global.core.alt = 0;           // m
        Global.core.ws = Preferences.ws;
        Global.core.wd = Preferences.wd * 30.0 ;          // clock position * 30 deg

        // Zero-condition fields are cleared and the profile's zh is passed in negated.
        Global.core.zFAR = 0;      // zero again on the next run
        Global.core.zh = -Global.curProfile.zh;
        Global.core.zo = Global.curProfile.zo;
        Global.core.zHum = 0;
        Global.core.zPres = 0;
        Global.core.zTemp = 0;

        Global.core.ssfV = Global.curProfile.ssfV;
        Global.core.ssfH = Global.curProfile.ssfH;

        Global.core.ou = 1;		 // holds in mils

        // apply dsf/vl arrays
        for (int i = 0; i< GunProfile.DSFS; i++) {
            // Copying the profile's DSF table means truing runs against whatever table was saved
            // last.
            Global.core.dsf[i] = Global.curProfile.dsf[i];
            Global.core.vl[i]  = Global.curProfile.vl[i];
        }

        // if temp truing, calc adjusted mv
        if (Global.curProfile.mv_temp[0][0] != 0 || Global.curProfile.mv_temp[1][0] != 0)
            Global.core.mv = Main.abmInterpolateMv();

        // setup adj DC[] array
        for (int i=0; i<GunProfile.DCPTS; i++)
        {
            Global.core.DC[i][0] = Global.curProfile.DC[i][0];
            // The profile's drag curve is scaled point by point by the core's INV factors before
            // solving.
            Global.core.DC[i][1] = Global.curProfile.DC[i][1] * Global.core.INV[i];
        }

        // iteration stepsize
        abm_core.H=0.0025;

        Global.core.ws2 = Preferences.ws;

        // on unless disabled by if-statement below
        Global.core.adj_on = true;
        Global.core.spin_on = true;

        // Solver tiers: level 3 or below disables adj and ssf scaling and target speed; level 2 or
        // below also coarsens the step, turns off spin, zeroes az and lat, fixes shi and resets
        // the DSF/velocity tables to 1.0.
        if (Preferences.solver_level<=3)
        {
            Global.core.adj_on = false;
            Global.core.ssfH = 1.0;
            Global.core.ssfV = 1.0;
            Global.core.ts = 0.0;
        }

        if (Preferences.solver_level<=2)
        {
            abm_core.H=.01;	   		 // ab solver stepsize
            Global.core.spin_on = false;
            Global.core.az=0.0;
            Global.core.lat=0.0;
            Global.core.ts=0.0;
            Global.core.shi=2;		   // 2in
            for (int i=0; i<GunProfile.DSFS; i++) {
                Global.core.dsf[i] = 1.0;
                Global.core.vl[i] = 1.0;
            }
        }

        // At level 1 the trajectory is not solved; the values printed below are whatever the core
        // already holds.
        if (Preferences.solver_level > 1)
            Global.core.abm_calc_ballistics( );	 // do the ballistics calculations


        System.out.println("Elevation: "+ Global.core.elevation);
        System.out.println("Windage:   "+ Global.core.windage);
        System.out.println("TOF:       "+ Global.core.tof);
        System.out.println("Vel - M:   "+ Global.core.velocitym);

        // Truing bounds are fetched after every run, because populateWidgets and the Calc handler
        // read slbtr, subtr and subbr from the core.
        Global.core.abm_get_mv_truing_bounds( );
        Global.core.abm_get_drag_truing_bounds( );
        System.out.println("slbtr:     "+ Global.core.slbtr);
        System.out.println("subtr:     "+ Global.core.subtr);
        System.out.println("subbr:     "+ Global.core.subbr);
        System.out.println("slbbr:     "+ Global.core.slbbr);

    } // end of calcBallistics( )

    // this is where we do the mv calculation based on entered range/drop data
    public void calcMV() {

        // The core takes ranges in yards, so metric entries are converted first; the drop is
        // already in mils here.
        double range_calc = user_mv_rng;
        if (Preferences.range_units == Preferences.METERS)
            range_calc = Convert.meters2yards(user_mv_rng);
        calced_mv = Global.core.abm_get_trued_mv(range_calc, user_mv_drop);

        Log.d("CAL", "Calced MV: " + calced_mv);

    } // end of calcMV

    // this is where we do the dsf calculation based on entered range/drop data
    private void calcDSF()
    {
        // Same yards conversion as in calcMV.
        double range_calc = user_dsf_rng;
        if (Preferences.range_units == Preferences.METERS)
            range_calc = Convert.meters2yards(user_dsf_rng);

        // set mv in core
        if (calced_mv != 0) // we did a mv cal first
            Global.core.mv = calced_mv; // else stick with current global

        Global.core.abm_get_trued_dsf(range_calc, user_dsf_drop);
        // The core returns both results in fields rather than as a return value, so they must be
        // read right after the call.
        calced_dsf = Global.core.true_dsf;
        calced_vel = Global.core.true_vel;

    } // end of calcDSF


    // set up the labels and EditText based on range units
    private void populateWidgets()
    {
        if (Preferences.range_units == Preferences.METERS)
        {
            // The label shows the MV truing window and the field is pre-filled with its midpoint:
            // for example, bounds of 300 and 500 give 400.
            tv_mv_rng.setText(String.format("%3.0f - %3.0f %s", Convert.yards2meters(Global.core.slbtr), Convert.yards2meters(Global.core.subtr), getResources().getString(R.string.units_m)));
            et_mv_rng.setText(String.format("%3.0f", (Convert.yards2meters(Global.core.slbtr)+Convert.yards2meters(Global.core.subtr))/2));
            // The DSF range defaults to the lower bound, matching the "greater than" label and the
            // check in the Calc handler.
            tv_dsf_rng.setText(String.format("> %3.0f", Convert.yards2meters(Global.core.subbr)));
            et_dsf_rng.setText(String.format("%3.0f", Convert.yards2meters(Global.core.subbr)));
            tv_rngu.setText(getResources().getString(R.string.units_m));
        } else
        {
            tv_mv_rng.setText(String.format("%3.0f - %3.0f %s", Global.core.slbtr, Global.core.subtr, getResources().getString(R.string.units_y)));
            et_mv_rng.setText(String.format("%3.0f", (Global.core.slbtr+Global.core.subtr)/2));
            tv_dsf_rng.setText(String.format("> %3.0f", Global.core.subbr));
            et_dsf_rng.setText(String.format("%3.0f", Global.core.subbr));
            tv_rngu.setText(getResources().getString(R.string.units_y));
        }

        if (Preferences.mv_units == Preferences.MV_FPS)
            tv_cur_mv.setText(String.format(getResources().getString(R.string.calibration_mv_current), Global.core.mv));
        else
            tv_cur_mv.setText(String.format(getResources().getString(R.string.calibration_mv_current), Convert.feet2meters(Global.core.mv)));

        if (DeviceData.scope_units == Preferences.MILS)
            tv_hold.setText(getResources().getString(R.string.units_mil));
        else
            tv_hold.setText(getResources().getString(R.string.units_moa));

        // Both drop fields start as the placeholder, so a calculation needs fresh drops from the
        // user.
        et_mv_drop.setText(unset_text);
        et_dsf_drop.setText(unset_text);

        // The DSF inputs are shown dimmed and made non-focusable, because level 2 or below resets
        // the DSF tables in calcBallistics anyway.
        if (Preferences.solver_level <= 2) // dsf truing unavailable
        {
            tv_dsf_rng.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
            tv_new_dsf.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
            et_dsf_rng.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
            et_dsf_rng.setFocusable(false);
            et_dsf_drop.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
            et_dsf_drop.setFocusable(false);
            tv_set_dsf.setBackgroundResource(R.drawable.ab_button_inactive);
            tv_set_dsf.setEnabled(false);

        } else // dsf truing available
        {
            tv_dsf_rng.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
            tv_new_dsf.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
            et_dsf_rng.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
            et_dsf_rng.setEnabled(true);
            et_dsf_rng.setFocusable(true);
            et_dsf_drop.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
            et_dsf_drop.setEnabled(true);
            et_dsf_drop.setFocusable(true);
            // Set DSF is enabled here, but the parse check below can disable it again straight
            // away.
            tv_set_dsf.setBackgroundResource(R.drawable.fill_orange);
            tv_set_dsf.setEnabled(true);
        }

        // Because the drop field was just set to the placeholder, Calc stays enabled only if that
        // placeholder text parses as a number.
        try {
            Double.parseDouble(et_mv_drop.getText().toString());
            tv_calc.setBackgroundResource(R.drawable.fill_orange);
            tv_calc.setEnabled(true);
        }
        catch (final NumberFormatException e) // catch parsing exception due to invalid user input
        {
            tv_calc.setBackgroundResource(R.drawable.ab_button_inactive);
            tv_calc.setEnabled(false);
            tv_set_dsf.setEnabled(false);
            tv_set_dsf.setBackgroundResource(R.drawable.ab_button_inactive);
            tv_set_mv.setEnabled(false);
            tv_set_mv.setBackgroundResource(R.drawable.ab_button_inactive);
        }

    } // end of populateWidgets()


} // end of Calibration class definition
