package com.telradex.ballistics.ab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.Rangefinder;

/** Runs the app as a user starts it, and waits on the app's own threads. */
final class Run {
    /** SplashScreen on a new install, then the Main it opens, with the service bound. */
    static ActivityController<Main> app() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        until(() -> Global.mBluetoothLeService != null);
        return main;
    }

    /** The rangefinder stand-in was paired at an earlier run of the app. */
    static void pairedEarlier() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ballisticsRangefinderName", Rangefinder.NAME)
                .putString("ballisticsRangefinderAddress", Rangefinder.ADDRESS).commit();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types into a field and presses Done, as the keyboard does. */
    static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> true);
    }

    /** Clicks a view of the activity; returns the class name of the screen it opened (for a page, its address), if any. */
    static String click(Activity activity, int id) {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        until(() -> true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void until(BooleanSupplier condition) {
        await(condition, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the app's own threads without running the main looper, which the licence
     * screen's check loop floods: Robolectric's SystemClock.sleep does not wait.
     */
    static void awaitThreads(BooleanSupplier condition) {
        await(condition, false);
    }

    private static void await(BooleanSupplier condition, boolean runLooper) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (runLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Global.sleep(20);
        }
    }
}
