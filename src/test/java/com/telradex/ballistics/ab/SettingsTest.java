package com.telradex.ballistics.ab;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {


    @Test
    public void unitsCycleAndTheDeviceOptionsGoThroughTheDeviceModel() throws Exception {
        Start.host();
        Run.app();
        Global.btConnected = true;
        Global.rx_lrf_data_dump = true;
        DeviceData.device_mode = 4;
        DeviceData.scope_units = 1;
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_lrf).getVisibility());
        assertEquals("AB external", Run.text(settings, R.id.tv_pref_301));

        Run.click(settings, R.id.tv_pref_101);
        assertEquals("Meters", Run.text(settings, R.id.tv_pref_101));
        Run.click(settings, R.id.tv_pref_101);
        assertEquals("Yards", Run.text(settings, R.id.tv_pref_101));
        Run.click(settings, R.id.tv_pref_107);
        Run.click(settings, R.id.tv_pref_107);
        assertEquals("Kilometres per hour", Run.text(settings, R.id.tv_pref_107));
        Run.click(settings, R.id.tv_pref_107);
        assertEquals("Miles per hour", Run.text(settings, R.id.tv_pref_107));

        Run.click(settings, R.id.tv_scope_units_value);
        assertEquals("MOAs", Run.text(settings, R.id.tv_scope_units_value));
        Run.click(settings, R.id.tv_pref_301);
        assertEquals("Regular", Run.text(settings, R.id.tv_pref_301));
        Run.click(settings, R.id.tv_pref_301);
        assertEquals("AB inside", Run.text(settings, R.id.tv_pref_301));

        assertEquals("Bullet library 2026.1", Run.text(settings, R.id.id_201));
        assertEquals("App version 1", Run.text(settings, R.id.id_202));
    }

    @Test
    public void withoutALinkTheDeviceOptionsAreHidden() throws Exception {
        Start.host();
        Run.app();
        Global.btConnected = false;
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.ll_lrf).getVisibility());
    }

    @Test
    public void rangeCardMinimumAndStepCycle() throws Exception {
        Start.host();
        Run.app();
        Preferences.rc_range_min = 300;
        Preferences.rc_range_step = 100;
        ActivityController<RangeCardSettings> controller = Robolectric.buildActivity(RangeCardSettings.class).setup();
        RangeCardSettings screen = controller.get();
        Run.click(screen, R.id.tv_pref_201);
        Run.click(screen, R.id.tv_pref_203);
        assertEquals("20", Run.text(screen, R.id.tv_pref_201));
        assertEquals("5", Run.text(screen, R.id.tv_pref_203));

        Preferences.rc_range_step = 7;
        Run.click(screen, R.id.tv_pref_203);
        assertEquals("Error", Run.text(screen, R.id.tv_pref_203));

        // Turned: the poller redraws the screen now showing.
        RangeCardSettings turned = controller.recreate().get();
        Preferences.rc_range_min = 100;
        Global.settings_refresh_needed = true;
        Run.until(() -> Run.text(turned, R.id.tv_pref_201).equals("100"));
        Run.click(turned, R.id.iv_close);
        Preferences.rc_range_min = 0;
        Preferences.loadSettings();
        assertEquals(100, Preferences.rc_range_min);
    }
}
