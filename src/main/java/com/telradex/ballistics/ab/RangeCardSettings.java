package com.telradex.ballistics.ab;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class RangeCardSettings extends AppCompatActivity {
    public static Handler UIHandler;
    public static RangeCardSettings thisActivity;  // the screen showing, which the poller redraws

    static {
        UIHandler = new Handler(Looper.getMainLooper());
    }

    public ImageView iv_close;
    public TextView distance_min;
    public TextView distance_step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_range_card_settings);

        thisActivity = this;

        // A zero color is fully transparent, so the window draws nothing behind the layout.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        distance_min = findViewById(R.id.tv_pref_201);
        distance_step = findViewById(R.id.tv_pref_203);

        iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(view -> {
            Preferences.saveSettings();
            finish();
        });
        // Minimum distance
        distance_min.setOnClickListener(view -> {
            // Cycles 20, 25, 100, 200, 300, then back to 20. A stored value outside this ring
            // matches no branch and stays as it is, so the label keeps reading "Error".
            if (Preferences.rc_range_min == 20)
                Preferences.rc_range_min = 25;
            else if (Preferences.rc_range_min == 25)
                Preferences.rc_range_min = 100;
            else if (Preferences.rc_range_min == 100)
                Preferences.rc_range_min = 200;
            else if (Preferences.rc_range_min == 200)
                Preferences.rc_range_min = 300;
            else if (Preferences.rc_range_min == 300)
                Preferences.rc_range_min = 20;
            refreshDisplay();
        });
        // Step
        distance_step.setOnClickListener(view -> {
            // Cycles 5, 10, 20, 25, 50, 100, then back to 5; any other stored value is left
            // unchanged.
            if (Preferences.rc_range_step == 5)
                Preferences.rc_range_step = 10;
            else if (Preferences.rc_range_step == 10)
                Preferences.rc_range_step = 20;
            else if (Preferences.rc_range_step == 20)
                Preferences.rc_range_step = 25;
            else if (Preferences.rc_range_step == 25)
                Preferences.rc_range_step = 50;
            else if (Preferences.rc_range_step == 50)
                Preferences.rc_range_step = 100;
            else if (Preferences.rc_range_step == 100)
                Preferences.rc_range_step = 5;
            refreshDisplay();
        });
    }

    // Refresh the UI elements if an event not precipitated by a user interaction results in
    // a change to something we are responsible for displaying.
    public void refreshDisplayExternal() {
        // Views may only be changed on the main thread, so the redraw is posted there.
        UIHandler.post(() -> {
            if (thisActivity != null)
                refreshDisplay();
        });
    }

    public void refreshDisplay() {
        // These cases mirror the tap cycles above; a value added there needs a case here, or it is
        // shown as "Error".
        switch (Preferences.rc_range_min) {
            case 20:
                distance_min.setText("20");
                break;
            case 25:
                distance_min.setText("25");
                break;
            case 100:
                distance_min.setText("100");
                break;
            case 200:
                distance_min.setText("200");
                break;
            case 300:
                distance_min.setText("300");
                break;
            default:
                distance_min.setText("Error");
                break;
        }
        switch (Preferences.rc_range_step) {
            case 5:
                distance_step.setText("5");
                break;
            case 10:
                distance_step.setText("10");
                break;
            case 20:
                distance_step.setText("20");
                break;
            case 25:
                distance_step.setText("25");
                break;
            case 50:
                distance_step.setText("50");
                break;
            case 100:
                distance_step.setText("100");
                break;
            default:
                distance_step.setText("Error");
                break;
        }
        // Saving here persists each tap at once, not only when the screen is closed.
        Preferences.saveSettings();
    }

    @Override
    public void onResume() {
        Global.ActivityNumber = Global.SETTINGS_ACTIVITY;
        super.onResume();
        refreshDisplay(); // Do before enabling other thread.
        if (!Global.settings_task_running) {
            // The poller has no exit, so once started it runs for the life of the process. It
            // holds no instance: each redraw goes to the screen showing, thisActivity.
            new Thread(() -> {
                if (Global.settings_task_running)    // Important: prevent simultaneous execution of this thread
                    return;
                Global.settings_task_running = true;
                Looper.prepare();
                while (true) {
                    // Settings uses the same SETTINGS_ACTIVITY number and the same refresh flag,
                    // so a request raised while another screen is in front waits until one of the
                    // two settings screens resumes.
                    if (Global.ActivityNumber == Global.SETTINGS_ACTIVITY)
                        if (Global.settings_refresh_needed) {
                            thisActivity.refreshDisplayExternal();
                            Global.settings_refresh_needed = false;
                        }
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
        Global.runningActivities++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Global.runningActivities--;
        if (Global.runningActivities == 0) {
            Global.handleAppWentToBackground();
        }
    }
}
