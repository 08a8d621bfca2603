/*
 * Builds display strings for the current profile's muzzle velocity, bullet weight, diameter and
 * ballistic coefficient, converting from the stored fps, grains and inches when the preferences
 * select metric units. It also maps a solver level to its license label.
 */
package com.telradex.ballistics.ab;

import android.content.Context;

public class Display {
    public static String getActiveMV(Context context) {
        if(Preferences.mv_units == Preferences.MV_FPS) {
            // Whole numbers only, so 2950.6 fps shows as 2951.
            return String.format("%.0f %s", Global.curProfile.mv, context.getResources().getString(R.string.units_fps));
        }
        // The stored value is treated as fps. For example, 3000 becomes 914.4 and is shown as
        // "914" followed by the m/s unit.
        return(String.format("%.0f %s", Convert.feet2meters(Global.curProfile.mv), context.getResources().getString(R.string.units_mps)));
    }
    public static String getActiveBW(Context context) {
        if(Preferences.bw_units == Preferences.BW_GR) {
            return String.format("%.0f %s", Global.curProfile.bw, context.getResources().getString(R.string.units_gr));
        }
        // The stored value is in grains. For example, 150 gr becomes 9.71984 g and is shown as
        // "10".
        return(String.format("%.0f %s", Convert.gr2gm(Global.curProfile.bw), context.getResources().getString(R.string.units_grm)));
    }

    public static String getActiveBD(Context context) {
        if(Preferences.bd_units == Preferences.BD_CM) {
            // The stored value is in inches. For example, 0.308 becomes 0.78232 cm and is shown as
            // "0.782".
            return(String.format("%1.3f %s", Convert.in2cm(Global.curProfile.bd), context.getResources().getString(R.string.units_cm)));
        }
        return String.format("%1.3f %s", Global.curProfile.bd, context.getResources().getString(R.string.units_inchessymbol));
    }

    public static String getActiveBC(Context context) {
        String display = "";
        display = String.format("%.3f", Global.curProfile.bc) + " ";
        // Drag codes 0, 1 and 10 get a model label. Any other code leaves just the number and a
        // trailing space.
        if(Global.curProfile.dc == 0) {
            display += context.getResources().getString(R.string.display_G1);
        } else if(Global.curProfile.dc == 1) {
            display += context.getResources().getString(R.string.display_G7);
        } else if(Global.curProfile.dc == 10) {
            display += context.getResources().getString(R.string.display_CC);
        }
        return display;
    }

    public static String getLicense(Context context) {
        return getLicense(context, Preferences.solver_level);
    }

    public static String getLicense(Context context, int solverLevel) {
        // Levels 1 to 4 have labels. Any other value, such as -1 before a level is known, shows
        // the checking-license text.
        switch (solverLevel) {
            case 1:
                return context.getResources().getString(R.string.display_abcomm);
            case 2:
                return context.getResources().getString(R.string.display_abu);
            case 3:
                return context.getResources().getString(R.string.display_sport);
            case 4:
                return context.getResources().getString(R.string.display_elite);
            default:
                return context.getResources().getString(R.string.display_checkinglicense);
        }
    }
}
