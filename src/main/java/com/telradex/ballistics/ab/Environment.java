/*
 * Runs the environment screen, which shows and edits weather, altitude, wind, shooting angles,
 * latitude and target speed. All of these live in static Preferences fields in fixed internal
 * units: Fahrenheit, inches of mercury, feet and mph. Typed text goes through
 * setTextFieldListeners and runGetInputForField to one get*Input method, which parses, converts,
 * range-checks and stores the value; leaveField then has refreshDisplay write every field back in
 * display units. GPS, phone sensors and a background weather request fill the same fields when the
 * auto sources are on, and other threads reach the UI through UIHandler and the static
 * thisActivity.
 */
package com.telradex.ballistics.ab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;

import java.util.Locale;

/**
 * The activity is both the screen and the listener for the accelerometer, magnetometer and
 * barometer. It is also the ReloadActivity callback handed to BluetoothSelectionDialog from the
 * user-selections row.
 */
@SuppressWarnings("deprecation")
public class Environment extends AppCompatActivity implements SensorEventListener, BluetoothSelectionDialog.ReloadActivity {

	/**
	 * These are the built-in out-of-range messages. onCreate replaces both with the localized
	 * resource strings, and the input methods show whichever value is current when a limit is hit.
	 */
	private static String MAX_STRING = "ERROR: Value entered is greater than the maximum allowed. Value has been set to the maximum.";
	private static String MIN_STRING = "ERROR: Value entered is less than the minimum allowed. Value has been set to the minimum.";

	public EditText et_temp;
	public EditText et_altitude;
	public EditText et_ws;
	public EditText et_humidity;
	public EditText et_pressure;
	public EditText et_az;
	public EditText et_inc;
	public EditText et_lat;
	public EditText et_ts;

	public TextView iv_phone_measurement;

	public TextView tv_temperature_units;
	public TextView tv_alt_units;
	public TextView tv_ws_units;
	public TextView tv_wd_units;
	public TextView tv_pres_units;
	public TextView tv_td;
	public TextView tv_wd;

	public TextView tv_manual;
	public TextView tv_alt_manual;
	public TextView tv_alt_phone;
	public TextView tv_weather_station;

	public TextView tv_city;
	public TextView tv_weather;
	public TextView tv_lrf_name;
	public TextView tv_profile_label;

	public RelativeLayout iv_tab_solution;
	public RelativeLayout iv_tab_gun_and_bullet;
	public RelativeLayout iv_tab_environment;
	public ImageView iv_settings;
	public TextView tv_gps;
	public TextView tv_title;

	public ImageView iv_weather_toggle;
	public ImageView iv_toggle_altitude;

	public ImageView iv_bt;
	/**
	 * Holds the last EditText that gained focus. onPause clears its focus so the value being typed
	 * is committed before the profile is saved.
	 */
	private EditText activeText;

	public View activityRootView;

	/**
	 * Set in onCreate and read by the static toast helpers and by every runnable posted to
	 * UIHandler. Those skip their work while it is null.
	 */
	static Activity thisActivity;

	/**
	 * Bound to the main looper, so a runnable posted here runs on the UI thread whichever thread
	 * posts it. The weather task, the broadcast receiver and the refresh helpers all rely on this.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private Sensor barometer;
	/**
	 * Hold the latest accelerometer and magnetic readings. An orientation is computed only once
	 * both are non-null.
	 */
	float[] gravity;
	float[] geomagnetic;
	/**
	 * Smoothed phone angles in degrees, updated by onSensorChanged. They reach Preferences only
	 * when the phone-measurement button is tapped.
	 */
	private double inclination = 0.0;
	private double azimuth = 0.0;

	public SwipeRefreshLayout swipe_refresh_layout;
	/**
	 * The clock-face wind picker: touching it sets Preferences.wd, and refreshWindDirection swaps
	 * its image.
	 */
	public static ImageView iv_wind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Replaces the built-in messages with localized strings each time the activity is created.
		MAX_STRING = getResources().getString(R.string.environment_max_string);
		MIN_STRING = getResources().getString(R.string.environment_min_string);
		Environment.thisActivity = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_environment);

		// getDefaultSensor returns null for any sensor the device lacks.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

		activityRootView = findViewById(R.id.environmentView);

		tv_title = findViewById(R.id.tv_title);

		tv_temperature_units = findViewById(R.id.tv_temperature_units);
		tv_alt_units = findViewById(R.id.tv_alt_units);
		tv_ws_units = findViewById(R.id.tv_ws_units);
		tv_wd_units = findViewById(R.id.tv_wd_units);
		tv_pres_units = findViewById(R.id.tv_pres_units);
		tv_td = findViewById(R.id.tv_td);
		tv_wd = findViewById(R.id.tv_wd);

		et_temp = findViewById(R.id.et_temp);
		et_altitude = findViewById(R.id.et_altitude);
		et_ws = findViewById(R.id.et_ws);
		et_humidity = findViewById(R.id.et_hum);
		et_pressure = findViewById(R.id.et_pres);
		et_az = findViewById(R.id.et_az);
		et_inc = findViewById(R.id.et_inc);
		et_lat = findViewById(R.id.et_lat);
		et_ts = findViewById(R.id.et_ts);

		tv_manual = findViewById(R.id.tv_manual);
		tv_alt_manual = findViewById(R.id.tv_alt_manual);
		tv_alt_phone = findViewById(R.id.tv_alt_phone);
		tv_weather_station = findViewById(R.id.tv_weather_station);

		iv_tab_solution = findViewById(R.id.iv_tab_solution);
		iv_tab_gun_and_bullet = findViewById(R.id.iv_tab_gun_and_bullet);
		iv_tab_environment = findViewById(R.id.iv_tab_environment);
		iv_settings = findViewById(R.id.iv_settings);
		iv_phone_measurement = findViewById(R.id.iv_phone_measurement);
		tv_city = findViewById(R.id.tv_city);
		tv_weather = findViewById(R.id.tv_weather_report);
		tv_gps = findViewById(R.id.tv_gps);
		iv_weather_toggle = findViewById(R.id.iv_weather_toggle);
		iv_toggle_altitude = findViewById(R.id.iv_toggle_altitude);
		tv_lrf_name = findViewById(R.id.tv_lrf_name);
		iv_bt = findViewById(R.id.iv_bt);
		tv_profile_label = findViewById(R.id.tv_profile_label);
		swipe_refresh_layout = findViewById(R.id.swipe_to_refresh);
		iv_wind = findViewById(R.id.iv_wind);

		// Both tab handlers start their screen with the no-animation flag plus
		// overridePendingTransition(0, 0), so the switch shows no transition. They save the
		// settings after the new screen is requested.
		iv_tab_solution.setOnClickListener(v -> {
			Intent SolutionsScreenIntent = new Intent(thisActivity, Main.class);
			SolutionsScreenIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			SolutionsScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(SolutionsScreenIntent);
			overridePendingTransition(0, 0);

			// store a copy of the current settings
			Preferences.saveSettings();
		});
		iv_tab_gun_and_bullet.setOnClickListener(v -> {
			Intent GunsAndBulletsScreenIntent = new Intent(thisActivity, ProfileSelection.class);
			GunsAndBulletsScreenIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			GunsAndBulletsScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(GunsAndBulletsScreenIntent);
			overridePendingTransition(0, 0);

			// store a copy of the current settings
			Preferences.saveSettings();
		});

		iv_settings.setOnClickListener(v -> {
			Intent settingsScreenIntent = new Intent(this, Settings.class);
			startActivity(settingsScreenIntent);
		});

		// Copies the current smoothed phone angles into Preferences and, when location is
		// available, the GPS coordinates. A GPS read that throws is ignored and the old
		// coordinates stay. The refresh is posted, so it runs after this handler returns.
		iv_phone_measurement.setOnClickListener(v -> {
			Preferences.azimuth = azimuth;
			Preferences.inclination = inclination;

			GPSTracker gps = new GPSTracker(this);
			// check if GPS enabled
			if (gps.canGetLocation()) {
				try {
					Preferences.longitude = gps.getLongitude();
					Preferences.latitude = gps.getLatitude();
				} catch (Exception e) {
				}
			}
			showExternalToast(getResources().getString(R.string.environment_obtaining_phone));
			refreshDisplayExternal();
		});

		// Turns a touch on the wind picker into a clock position 0 to 11 in Preferences.wd:
		// straight right of the centre gives 3 and straight above gives 0. Only ACTION_DOWN
		// changes the value, but every touch event refreshes the picker and sets
		// Global.sync_needed.
		iv_wind.setOnTouchListener((arg0, event) -> {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				double img_center_x = iv_wind.getWidth() / 2d;
				double img_center_y = iv_wind.getHeight() / 2d;

				double delta_x = event.getX() - img_center_x;
				double delta_y = event.getY() - img_center_y;

				// The angle is measured from the horizontal through the centre, from 0 to 90
				// degrees, and the signs of delta_x and delta_y choose the quadrant. Screen y
				// grows downwards, so delta_y <= 0 means at or above the centre.
				double adj_angle = Math.abs(delta_y);
				double opp_angle = Math.abs(delta_x);
				double angle_rad = Math.atan(adj_angle / opp_angle);
				double angle = Math.toDegrees(angle_rad);

				// Example: a touch 40 px right of and 40 px above the centre gives delta_x 40,
				// delta_y -40 and angle 45, so wd becomes 2. A touch exactly on the centre gives
				// 0/0, a NaN angle that fails every range test, so it falls to this quadrant's
				// final else and gives 0.
				if (delta_x >= 0d && delta_y <= 0d) {
					if (angle >= 0d && angle <= 15d) {
						Preferences.wd = 3d;
					} else if (angle > 15d && angle <= 45d) {
						Preferences.wd = 2d;
					} else if (angle > 45d && angle <= 75d) {
						Preferences.wd = 1d;
					} else {
						Preferences.wd = 0d;
					}
				} else if (delta_x >= 0d && delta_y > 0d) {
					if (angle > 0d && angle <= 15d) {
						Preferences.wd = 3d;
					} else if (angle > 15d && angle <= 45d) {
						Preferences.wd = 4d;
					} else if (angle > 45d && angle <= 75d) {
						Preferences.wd = 5d;
					} else {
						Preferences.wd = 6d;
					}
				} else if (delta_x < 0d && delta_y > 0d) {
					if (angle > 0d && angle <= 15d) {
						Preferences.wd = 9d;
					} else if (angle > 15d && angle <= 45d) {
						Preferences.wd = 8d;
					} else if (angle > 45d && angle <= 75d) {
						Preferences.wd = 7d;
					} else {
						Preferences.wd = 6d;
					}
				} else {
					if (angle >= 0d && angle <= 15d) {
						Preferences.wd = 9d;
					} else if (angle > 15d && angle <= 45d) {
						Preferences.wd = 10d;
					} else if (angle > 45d && angle <= 75d) {
						Preferences.wd = 11d;
					} else {
						Preferences.wd = 0d;
					}
				}
			}
			refreshWindDirection();
			Global.sync_needed = true;
			return true;
		});

		// Target direction is carried by the sign of Preferences.targetSpeed, so negating it
		// reverses the direction. A speed of zero has no sign to flip, so only a toast is shown.
		tv_td.setOnClickListener(v -> {
			// change target direction
			if (Preferences.targetSpeed == 0d) {
				showExternalToast(getResources().getString(R.string.environment_target_speed_zero));
			} else {
				Preferences.targetSpeed *= -1;
				refreshDisplayExternal();
			}
		});

		// Switching to the automatic source starts a weather fetch at once, with progress toasts.
		// The fetched values arrive later through JSONWeatherTask; the refresh below shows the
		// values held before the fetch.
		iv_weather_toggle.setOnClickListener(v -> {
			if (Preferences.weather_source == Preferences.WEATHER_SOURCE_AUTO) {
				Preferences.weather_source = Preferences.WEATHER_SOURCE_MANUAL;
			} else {
				Preferences.weather_source = Preferences.WEATHER_SOURCE_AUTO;
				getTemperature(true);
			}
			Preferences.saveSettings();
			refreshDisplayExternal();
		});

		// Switching to the automatic source reads the GPS altitude once, in metres, and stores it
		// in feet. If location is unavailable or the read throws, the previous altitude is kept.
		iv_toggle_altitude.setOnClickListener(v -> {
			if (Preferences.altitude_source == Preferences.ALTITUDE_SOURCE_AUTO) {
				Preferences.altitude_source = Preferences.ALTITUDE_SOURCE_MANUAL;
			} else {
				Preferences.altitude_source = Preferences.ALTITUDE_SOURCE_AUTO;
				GPSTracker gps = new GPSTracker(this);
				if (gps.canGetLocation()) {
					try {
						Preferences.altitude = Convert.meters2feet(gps.getAltitude());
						refreshDisplayExternal();
					} catch (Exception e) {
					}
				}
			}
			Preferences.saveSettings();
			refreshDisplayExternal();
		});

		LinearLayout ll_user_selections = findViewById(R.id.ll_user_selections);
		// Opens BluetoothSelectionDialog with this activity as the callback, so reload runs when
		// the dialog asks for it.
		ll_user_selections.setOnClickListener(v -> BluetoothSelectionDialog.createSelectionDialog(thisActivity, this));

		// The spinner is stopped straight away because the weather request runs asynchronously and
		// updates the fields itself when it finishes.
		swipe_refresh_layout.setOnRefreshListener(() -> {
			// are we in auto weather mode ?
			if (Preferences.weather_source == Preferences.WEATHER_SOURCE_AUTO) {
				showExternalToast(getResources().getString(R.string.environment_weather_refreshing));
				// refresh the screen with the weather
				getTemperature(false);
			} else {
				showExternalToast(getResources().getString(R.string.environment_weather_manual_warning));
			}
			swipe_refresh_layout.setRefreshing(false);
		});

		// get updates when a soft keyboard opens up in the ui
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			// heightDiff is the height of the root view that lies outside the visible window
			// frame; 100 px or less is taken as no keyboard. Each layout pass in that state clears
			// focus, which commits any field being edited through its focus listener, and then
			// saves the current profile.
			Rect r = new Rect();
			activityRootView.getWindowVisibleDisplayFrame(r);
			int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

			if (heightDiff <= 100) { // keyboard is hidden
				activityRootView.clearFocus();
				Global.saveProfile(Preferences.curProfileNum);
			}
		});

		// Every editable field shares the same focus and Done handling, dispatched by view id in
		// runGetInputForField.
		setTextFieldListeners(et_temp);
		setTextFieldListeners(et_pressure);
		setTextFieldListeners(et_humidity);
		setTextFieldListeners(et_altitude);
		setTextFieldListeners(et_ws);
		setTextFieldListeners(et_az);
		setTextFieldListeners(et_inc);
		setTextFieldListeners(et_lat);
		setTextFieldListeners(et_ts);

		// put an explicit click listener on this element
		et_lat.setOnClickListener(v -> {
			// Below solver level 4, tapping latitude, azimuth or target speed opens the upgrade
			// dialog for level 4. The same check is repeated for the other two fields.
			if (Preferences.solver_level < 4) {
				Global.ShowUpgradeDialog(thisActivity, 4);
			}
		});
		et_az.setOnClickListener(v -> {
			if (Preferences.solver_level < 4) {
				Global.ShowUpgradeDialog(thisActivity, 4);
			}
		});
		et_ts.setOnClickListener(v -> {
			if (Preferences.solver_level < 4) {
				Global.ShowUpgradeDialog(thisActivity, 4);
			}
		});
		View tv_upgrade = findViewById(R.id.tv_upgrade);
		tv_upgrade.setOnClickListener(v -> Global.ShowStore(thisActivity));
	}


	@Override
	public void onResume() {
		// Marked as the current screen before anything else, so the polling thread and other code
		// reading Global.ActivityNumber treat this screen as active.
		Global.ActivityNumber = Global.ENVIRONMENTALS_ACTIVITY;

		super.onResume();
		// All three sensors are registered again on every resume because onPause unregisters them
		// together.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_UI);

		// Auto sources refresh silently, with no toasts, on every resume.
		if (Preferences.weather_source == Preferences.WEATHER_SOURCE_AUTO) {
			getTemperature(false);
		}

		if (Preferences.altitude_source == Preferences.ALTITUDE_SOURCE_AUTO) {
			getAltitude(false);
		}

		refreshDisplay();

		refreshBluetoothAndSyncStatus();

		// run the receiver
		registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_EXPORTED);

		// see if your task is running
		if (!Global.environment_task_running) {
			// start your task
			new Thread(() -> {
				// Once the thread sets Global.environment_task_running, later resumes see it and
				// start no further thread.
				if (Global.environment_task_running) {
					return;
				}
				Global.environment_task_running = true;
				Looper.prepare();

				// Polls Global.ActivityNumber, sleeping 500 ms while another screen is current and
				// 250 ms while this one is.
				while (true) {
					// if we are not on this activity, then sleep for 500ms
					if (Global.ActivityNumber != Global.ENVIRONMENTALS_ACTIVITY) {
						Global.sleep(500);
						continue; // go around the loop again
					}
					Global.sleep(250);

				}
			}).start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clearing focus first fires the field's focus listener, which parses and stores the typed
		// value before the profile and settings are saved below.
		if (activeText != null) {
			activeText.clearFocus();
		}
		// Pairs with the registerReceiver call in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(gattUpdateReceiver);

		sensorManager.unregisterListener(this);

		Global.saveProfile(Preferences.curProfileNum);
		Preferences.saveSettings();// store a copy of the current settings
	}


	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing this activity. The profile
		// and settings are still saved.
		moveTaskToBack(true);
		Global.saveProfile(Preferences.curProfileNum);
		Preferences.saveSettings();// store a copy of the current settings
	}

	@Override
	public void onStart() {
		super.onStart();

		DeviceData.SetContext(this);

		// Global.runningActivities counts started activities across the app. onStop decrements it
		// and treats 0 as the app having gone to the background.
		Global.runningActivities++;
	}

	@Override
	public void onStop() {
		super.onStop();

		DeviceData.ReleaseContext(this);

		Global.runningActivities--;
		if (Global.runningActivities == 0) {
			Global.handleAppWentToBackground();
		}
	}

	// sets the focus and editor listeners of a text field
	private void setTextFieldListeners(final EditText textfield) {
		// Losing focus commits the field with canceled true, so leaveField does not hide the
		// keyboard. Gaining focus records the field so onPause can commit it.
		textfield.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				runGetInputForField(textfield, true);
			} else {
				activeText = textfield; // save the selected text field
			}
		});


		// Done commits with canceled false, which also hides the keyboard. Returning false, for
		// example on unparseable text, leaves the Done action to the editor's default handling.
		textfield.setOnEditorActionListener((textView_v1, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				return runGetInputForField(textfield, false);
			}
			return false;
		});
	}

	/**
	 * Maps a field to its input method by view id and passes the flag through as canceled. An
	 * unknown id returns false.
	 */
	private boolean runGetInputForField(EditText editText, boolean b) {
		switch (editText.getId()) {
			case R.id.et_altitude:
				return getAltInput(b);
			case R.id.et_az:
				return getAzInput(b);
			case R.id.et_hum:
				return getHumInput(b);
			case R.id.et_inc:
				return getIncInput(b);
			case R.id.et_lat:
				return getLatInput(b);
			case R.id.et_pres:
				return getPresInput(b);
			case R.id.et_temp:
				return getTempInput(b);
			case R.id.et_ts:
				return getTsInput(b);
			case R.id.et_ws:
				return getWsInput(b);
			default:
				return false;
		}
	}

	/**
	 * Every input method calls this after storing a value. It hides the keyboard only for a Done
	 * commit, clears focus, then posts a full refresh that rewrites the field in its display unit
	 * and rounding.
	 */
	private void leaveField(boolean canceled) {
		if (!canceled) {
			//Hide the keyboard.
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(activityRootView.getWindowToken(), 0);
		}
		activityRootView.clearFocus();
		refreshDisplayExternal();
	}


	/**
	 * Parses the typed temperature, converts Celsius input to Fahrenheit and keeps the stored
	 * value within -40..150 °F. Empty or non-numeric text makes parseDouble throw, so the method
	 * returns false without touching Preferences or focus.
	 */
	public boolean getTempInput(boolean canceled) {
		double tmp;

		try {
			tmp = Double.parseDouble(et_temp.getText().toString());
		} catch (Exception e) {
			return false;
		}

		if (Preferences.temp_units == Preferences.TEMP_C) {
			Preferences.temperature = Convert.celsius2fahr(tmp);
		} else {
			Preferences.temperature = tmp;
		}

		// The limits apply after conversion. In Celsius, 70 becomes 158 °F, is clamped to 150 °F
		// and is redisplayed as 66 after rounding.
		if (Preferences.temperature > 150d) {
			Preferences.temperature = 150d;
			showExternalToast(MAX_STRING);
		}
		if (Preferences.temperature < -40d) {
			Preferences.temperature = -40d;
			showExternalToast(MIN_STRING);
		}

		leaveField(canceled);
		return true;
	}

	/**
	 * Pressure is stored in inches of mercury. Millibar input is converted first and then clamped
	 * to 13.76..32 inHg, so a typical 1013 mbar stays in range at about 29.9 inHg.
	 */
	public boolean getPresInput(boolean canceled) {

		double tmp;
		try {
			tmp = Double.parseDouble(et_pressure.getText().toString());
		} catch (Exception e) {
			return false;
		}

		if (Preferences.pressure_units == Preferences.PRES_MBAR) {
			tmp = Convert.hpa2inhg(tmp);
		}
		if (tmp > 32d) {
			showExternalToast(MAX_STRING);
			tmp = 32d;
		}
		if (tmp < 13.76d) {
			showExternalToast(MIN_STRING);
			tmp = 13.76d;
		}

		Preferences.pressure = tmp;

		leaveField(canceled);
		return true;
	}

	public boolean getHumInput(boolean canceled) {

		double tmp;
		try {
			tmp = Double.parseDouble(et_humidity.getText().toString());
		} catch (Exception e) {
			return false;
		}

		// Humidity is stored as a percentage with no conversion and clamped to 0..100, with a
		// toast at either limit.
		Preferences.humidity = tmp;

		if (Preferences.humidity > 100d) {
			Preferences.humidity = 100d;
			showExternalToast(MAX_STRING);
		}
		if (Preferences.humidity < 0d) {
			Preferences.humidity = 0d;
			showExternalToast(MIN_STRING);
		}

		leaveField(canceled);
		return true;
	}

	/**
	 * Altitude is stored in feet within -1000..20000. Metre input is converted first, so 7000 m
	 * (about 22966 ft) is clamped to 20000 ft and redisplayed as 6096 m.
	 */
	public boolean getAltInput(boolean canceled) {
		double tmp;
		try {
			tmp = Double.parseDouble(et_altitude.getText().toString());
		} catch (Exception e) {
			return false;
		}

		if (Preferences.alt_units == Preferences.ALT_M) {
			Preferences.altitude = Convert.meters2feet(tmp);
		} else {
			Preferences.altitude = tmp;
		}

		if (Preferences.altitude > 20000d) {
			Preferences.altitude = 20000d;
			showExternalToast(MAX_STRING);
		}
		if (Preferences.altitude < -1000d) {
			Preferences.altitude = -1000d;
			showExternalToast(MIN_STRING);
		}

		leaveField(canceled);
		return true;
	}

	/**
	 * Wind speed is stored in mph and clamped to 0..40 after conversion. For example, 20 m/s is
	 * about 44.7 mph and is stored as 40 mph.
	 */
	public boolean getWsInput(boolean canceled) {
		double tmp;
		try {
			tmp = Double.parseDouble(et_ws.getText().toString());
		} catch (Exception e) {
			return false;
		}

		if (Preferences.wind_speed_units == Preferences.KPH) {
			Preferences.ws = Convert.kmh2mph(tmp);
		} else if (Preferences.wind_speed_units == Preferences.MPS) {
			Preferences.ws = Convert.mps2mph(tmp);
		} else {

			Preferences.ws = tmp;
		}

		if (Preferences.ws > 40d) {
			Preferences.ws = 40d;
			showExternalToast(MAX_STRING);
		}
		if (Preferences.ws < 0d) {
			Preferences.ws = 0d;
			showExternalToast(MIN_STRING);
		}

		leaveField(canceled);
		return true;
	}

	/**
	 * Reads the GPS altitude, stores it in feet, writes it into the altitude field in the display
	 * unit and saves the settings. showToast controls only the progress and error toasts. If the
	 * GPS read throws, the stored altitude is not changed.
	 */
	public void getAltitude(boolean showToast) {
		GPSTracker gps;
		gps = new GPSTracker(this);
		// check if GPS enabled
		if (gps.canGetLocation()) {
			try {
				if (showToast) {
					showExternalToast(getResources().getString(R.string.environment_altitude_obtaining));
				}
				Preferences.altitude = Convert.meters2feet(gps.getAltitude());

				if (Preferences.alt_units == Preferences.ALT_M) {
					Util.setTextHelper(et_altitude, String.format("%.0f", Convert.feet2meters(Preferences.altitude)));
				} else {
					Util.setTextHelper(et_altitude, String.format("%.0f", Preferences.altitude));
				}

				// stop using GPS.
				gps.stopUsingGPS();
				Preferences.saveSettings();
			} catch (Exception e) {
				if (showToast) {
					showExternalToast(getResources().getString(R.string.environment_altitude_error));
				}
				e.printStackTrace();
			}

		} else {
			// location is not available
			if (showToast) {
				showExternalToast(getResources().getString(R.string.environment_altitude_error));
			}
		}
	}

	/**
	 * Starts an asynchronous weather request for the current GPS position;
	 * JSONWeatherTask.onPostExecute applies the results later. This method itself writes no
	 * Preferences fields.
	 */
	public void getTemperature(boolean showToast) {
		GPSTracker gps;
		gps = new GPSTracker(this);
		// check if GPS enabled
		if (gps.canGetLocation()) {
			try {
				double latitude = gps.getLatitude();
				double longitude = gps.getLongitude();

				if (showToast) {
					String out = getResources().getString(R.string.environment_temp_obtaining);
					Toast.makeText(getApplicationContext(), out, Toast.LENGTH_SHORT).show();
				}
				// stop using GPS.
				gps.stopUsingGPS();

				// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
				// %3.3f keeps three decimals, so a latitude of 51.50735 is sent as 51.507.
				String GET = String.format(Locale.ENGLISH, "lat=%3.3f&lon=%3.3f&appid=YOUR_WEATHER_APP_ID", latitude, longitude);
				// A coordinate of exactly 0 on either axis is taken as no fix, so no request is
				// made.
				if (latitude != 0d && longitude != 0d) {
					JSONWeatherTask task = new JSONWeatherTask();
					task.execute(GET);
				} else {
					if (showToast) {
						showExternalToast(getResources().getString(R.string.environment_temp_error));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (showToast) {
				showExternalToast(getResources().getString(R.string.environment_temp_coord_error));
			}
		}
	}

	/**
	 * Azimuth accepts 0..359 degrees. A value outside that range keeps the stored azimuth rather
	 * than clamping, so typing 400 leaves the previous bearing.
	 */
	public boolean getAzInput(boolean canceled) {
		double tmp;
		try {
			tmp = Double.parseDouble(et_az.getText().toString());
		} catch (Exception e) {
			return false;
		}

		if (tmp > 359d) {
			showExternalToast(MAX_STRING);
			tmp = Preferences.azimuth;
		}
		if (tmp < 0d) {
			showExternalToast(MIN_STRING);
			tmp = Preferences.azimuth;
		}
		Preferences.azimuth = tmp;

		leaveField(canceled);
		return true;
	}

	public boolean getIncInput(boolean canceled) {
		double tmp;
		try {
			tmp = Double.parseDouble(et_inc.getText().toString());
		} catch (Exception e) {
			return false;
		}

		// Inclination accepts -90..90 degrees; an out-of-range entry keeps the stored inclination.
		if (tmp > 90d) {
			showExternalToast(MAX_STRING);
			tmp = Preferences.inclination;
		}
		if (tmp < -90d) {
			showExternalToast(MIN_STRING);
			tmp = Preferences.inclination;
		}

		Preferences.inclination = tmp;

		leaveField(canceled);
		return true;
	}

	public boolean getLatInput(boolean canceled) {
		double tmp;
		try {
			tmp = Double.parseDouble(et_lat.getText().toString());
		} catch (Exception e) {
			return false;
		}

		// Latitude accepts -90..90 degrees; an out-of-range entry keeps the stored latitude.
		if (tmp > 90d) {
			showExternalToast(MAX_STRING);
			tmp = Preferences.latitude;
		}
		if (tmp < -90d) {
			showExternalToast(MIN_STRING);
			tmp = Preferences.latitude;
		}

		Preferences.latitude = tmp;

		leaveField(canceled);
		return true;
	}

	public boolean getTsInput(boolean canceled) {
		double tmp;
		try {
			tmp = Double.parseDouble(et_ts.getText().toString());
		} catch (Exception e) {
			return false;
		}

		// Target speed uses the wind-speed unit setting; mph input is used as typed.
		if (Preferences.wind_speed_units == Preferences.KPH) {
			tmp = Convert.kmh2mph(tmp);
		} else if (Preferences.wind_speed_units == Preferences.MPS) {
			tmp = Convert.mps2mph(tmp);
		}

		// Target speed is entered as a magnitude in mph after unit conversion, so the limit is
		// 0..60 mph. Out-of-range input keeps the previous value instead of clamping. The
		// direction stays in the sign of the previous value.
		if (tmp > 60d) {
			showExternalToast(MAX_STRING);
			tmp = Preferences.targetSpeed;
		}
		if (tmp < 0d) {
			showExternalToast(MIN_STRING);
			tmp = Preferences.targetSpeed;
		}

		// Example: stored -10 and typed 15 gives -15; stored 10 and typed 15 gives 15. Typing 0
		// stores 0, which loses the direction.
		Preferences.targetSpeed = Preferences.targetSpeed < 0d && tmp > 0d ? -tmp : tmp;

		leaveField(canceled);
		return true;
	}

	/**
	 * Posts to the UI thread, so the receiver and dialog callbacks can call it from any thread.
	 * The label shows connected, disconnected with the last device name, or no device when the
	 * name is null or empty.
	 */
	public void refreshBluetoothAndSyncStatus() {
		Environment.UIHandler.post(() -> {
			if (Environment.thisActivity != null) {
				// adjust the bluetooth status
				if (Global.btConnected) {
					tv_lrf_name.setText(String.format(getResources().getString(R.string.communicator_bt_connected), Global.rangefinderName));
				} else if (Global.rangefinderName != null && !Global.rangefinderName.equals("")) {
					tv_lrf_name.setText(String.format(getResources().getString(R.string.communicator_bt_disconnected), Global.rangefinderName));
				} else {
					tv_lrf_name.setText(getResources().getString(R.string.communicator_bt_nodevice));
				}

				// Global.curProfile is dereferenced without a check, so a profile must be loaded
				// before this runnable runs.
				tv_profile_label.setText(String.format(getResources().getString(R.string.profile_label), Global.curProfile.pro));
			}
		});
	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a handler runs here on the main thread, so the 10 ms
			// sleep on connect briefly holds the UI before both refreshes are posted. On
			// disconnect both connection flags are cleared first, so the label switches to the
			// disconnected text.
			final String action = intent.getAction();

			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				Global.sleep(10);
				refreshDisplayExternal();
				refreshBluetoothAndSyncStatus();
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				Global.btConnected = false;
				Global.btIsConnecting = false;

				refreshDisplayExternal();
				refreshBluetoothAndSyncStatus();
			} else if (Global.ACTION_SOLVER_CHANGED.equals(action)) {
				Global.ShowLicenseChangedDialog(thisActivity);
			}
		}
	};

	/**
	 * The filter lists exactly the three actions that onReceive handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(Global.ACTION_SOLVER_CHANGED);
		return intentFilter;
	}

	/**
	 * Rewrites every field, unit label and toggle from Preferences, converting internal units back
	 * to the chosen display units. It touches views directly, so other threads go through
	 * refreshDisplayExternal. It ends by saving the settings, so every refresh also persists them.
	 */
	public void refreshDisplay() {
		if (Preferences.solver_level == 4) {
			findViewById(R.id.tv_upgrade).setVisibility(View.GONE);
		}
		TextView licenseText = findViewById(R.id.tv_activelicense);
		String display = Display.getLicense(thisActivity);
		licenseText.setText(display);

		if (Preferences.temp_units == Preferences.TEMP_C) {
			Util.setTextHelper(et_temp, String.format("%.0f", Convert.fahr2celsius(Preferences.temperature)));
		} else {
			Util.setTextHelper(et_temp, String.format("%.0f", Preferences.temperature));
		}

		if (Preferences.alt_units == Preferences.ALT_M) {
			Util.setTextHelper(et_altitude, String.format("%.0f", Convert.feet2meters(Preferences.altitude)));
		} else {
			Util.setTextHelper(et_altitude, String.format("%.0f", Preferences.altitude));
		}

		if (Preferences.wind_speed_units == Preferences.MPS) {
			// The format %.0f.0 rounds to a whole number and appends a literal .0, so 12.6 mph
			// shows as 13.0.
			Util.setTextHelper(et_ws, String.format("%.0f.0", Convert.mph2mps(Preferences.ws)));
		} else if (Preferences.wind_speed_units == Preferences.KPH) {
			Util.setTextHelper(et_ws, String.format("%.0f.0", Convert.mph2kmh(Preferences.ws)));
		} else {
			Util.setTextHelper(et_ws, String.format("%.0f.0", Preferences.ws));
		}

		if (Preferences.temp_units == Preferences.TEMP_C) {
			tv_temperature_units.setText(getResources().getString(R.string.units_temp_c));
		} else {
			tv_temperature_units.setText(getResources().getString(R.string.units_temp_f));
		}

		if (Preferences.alt_units == Preferences.ALT_M) {
			tv_alt_units.setText(getResources().getString(R.string.units_m));
		} else {
			tv_alt_units.setText(getResources().getString(R.string.units_ft));
		}

		if (Preferences.wind_speed_units == Preferences.MPS) {
			tv_ws_units.setText(getResources().getString(R.string.environment_wsheader_mps));
		} else if (Preferences.wind_speed_units == Preferences.KPH) {
			tv_ws_units.setText(getResources().getString(R.string.environment_wsheader_kph));
		} else {
			tv_ws_units.setText(getResources().getString(R.string.environment_wsheader_mph));
		}

		if (Preferences.pressure_units == Preferences.PRES_INHG) {
			tv_pres_units.setText(getResources().getString(R.string.units_inhg));
			Util.setTextHelper(et_pressure, String.format("%.2f", Preferences.pressure));
		} else {
			tv_pres_units.setText(getResources().getString(R.string.units_mbar));
			Util.setTextHelper(et_pressure, String.format("%.0f", Convert.inhg2hpa(Preferences.pressure)));
		}

		et_humidity.setText(String.format("%.0f", Preferences.humidity));
		Util.setTextHelper(et_az, String.format("%.0f", Preferences.azimuth));
		Util.setTextHelper(et_inc, String.format("%.0f", Preferences.inclination));
		// Latitude keeps four decimals, unlike the whole numbers used for the other fields.
		Util.setTextHelper(et_lat, String.format("%4.4f", Preferences.latitude));

		// Target speed shares the wind-speed unit and shows only its magnitude; tv_td shows the
		// direction separately.
		if (Preferences.wind_speed_units == Preferences.MPH) {
			Util.setTextHelper(et_ts, String.format("%.0f", Math.abs(Preferences.targetSpeed)));
			TextView units_view = findViewById(R.id.tv_ts_units);
			units_view.setText(getResources().getString(R.string.units_mph));
		} else if (Preferences.wind_speed_units == Preferences.MPS) {
			Util.setTextHelper(et_ts, String.format("%.0f", Math.abs(Convert.mph2mps(Preferences.targetSpeed))));
			TextView units_view = findViewById(R.id.tv_ts_units);
			units_view.setText(getResources().getString(R.string.units_mps));
		} else {
			Util.setTextHelper(et_ts, String.format("%.0f", Math.abs(Convert.mph2kmh(Preferences.targetSpeed))));
			TextView units_view = findViewById(R.id.tv_ts_units);
			units_view.setText(getResources().getString(R.string.units_kph));
		}

		tv_city.setText(String.format("%s", Preferences.weather_city));
		tv_weather.setText(String.format("%s", Preferences.weather_report));
		tv_gps.setText(String.format("%s", Preferences.weather_gps));

		// Automatic weather greys out and disables the four fields it fills. Manual mode
		// re-enables them, hides the GPS text and blanks the city and report.
		if (Preferences.weather_source == Preferences.WEATHER_SOURCE_AUTO) {
			iv_weather_toggle.setImageResource(R.mipmap.id_toggle_right);

			tv_weather_station.setTextColor(getResources().getColor(R.color.abselectororangehighlight, null));
			tv_manual.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));

			et_temp.setEnabled(false);
			et_temp.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			et_pressure.setEnabled(false);
			et_pressure.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			et_humidity.setEnabled(false);
			et_humidity.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			et_ws.setEnabled(false);
			et_ws.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			tv_gps.setEnabled(false);
			tv_gps.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			tv_gps.setVisibility(View.VISIBLE);

		} else {
			iv_weather_toggle.setImageResource(R.mipmap.id_toggle_left);
			tv_manual.setTextColor(getResources().getColor(R.color.abselectororangehighlight, null));
			tv_weather_station.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));

			et_temp.setEnabled(true);
			et_temp.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
			et_pressure.setEnabled(true);
			et_pressure.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
			et_humidity.setEnabled(true);
			et_humidity.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
			et_ws.setEnabled(true);
			et_ws.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));

			tv_gps.setEnabled(true);
			tv_gps.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			tv_gps.setVisibility(View.GONE);

			tv_city.setText("");
			tv_weather.setText("");
		}

		// The altitude toggle works the same way: automatic disables the altitude field, manual
		// enables it.
		if (Preferences.altitude_source == Preferences.ALTITUDE_SOURCE_AUTO) {
			tv_alt_phone.setTextColor(getResources().getColor(R.color.abselectororangehighlight, null));
			tv_alt_manual.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			iv_toggle_altitude.setImageResource(R.mipmap.id_toggle_right);

			et_altitude.setEnabled(false);
			et_altitude.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
		} else {
			tv_alt_manual.setTextColor(getResources().getColor(R.color.abselectororangehighlight, null));
			tv_alt_phone.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			iv_toggle_altitude.setImageResource(R.mipmap.id_toggle_left);

			et_altitude.setEnabled(true);
			et_altitude.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		}

		// Zero counts as left-to-right.
		if (Preferences.targetSpeed >= 0) {
			tv_td.setText(getResources().getString(R.string.environment_ltor));
		} else {
			tv_td.setText(getResources().getString(R.string.environment_rtol));
		}

		refreshWindDirection();

		// The focusability and colour of latitude, azimuth, target speed and tv_td are reset
		// first. The solver-level blocks below then apply the current level's locks on top.
		EditText editText = findViewById(R.id.et_lat);
		editText.setFocusable(true);
		editText.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		editText.setFocusableInTouchMode(true);

		editText = this.findViewById(R.id.et_az);
		editText.setFocusable(true);
		editText.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		editText.setFocusableInTouchMode(true);

		editText = this.findViewById(R.id.et_ts);
		editText.setFocusable(true);
		editText.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		editText.setFocusableInTouchMode(true);

		TextView textView = this.findViewById(R.id.tv_td);
		textView.setEnabled(true);
		textView.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));

		// Level 2 or lower locks latitude, azimuth, target speed and the direction toggle. Level 3
		// reaches only the next block, which still locks target speed and the toggle while
		// latitude and azimuth stay editable.
		if (Preferences.solver_level <= 2) {
			editText = this.findViewById(R.id.et_lat);
			editText.setFocusable(false);
			editText.setEnabled(false);
			editText.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			editText = this.findViewById(R.id.et_az);
			editText.setFocusable(false);
			editText.setEnabled(false);
			editText.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			editText = this.findViewById(R.id.et_ts);
			editText.setFocusable(false);
			editText.setEnabled(false);
			editText.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			textView = this.findViewById(R.id.tv_td);
			textView.setEnabled(false);
			textView.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
		}

		if (Preferences.solver_level <= 3) {
			editText = this.findViewById(R.id.et_ts);
			editText.setFocusable(false);
			editText.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			textView = this.findViewById(R.id.tv_td);
			textView.setEnabled(false);
			textView.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
		}

		Preferences.saveSettings();

	}

	/**
	 * Rounds Preferences.wd to the nearest whole clock position, so 2.6 becomes 3, and shows the
	 * matching text and clock image. Values 1 to 11 each have their own entry; any other value,
	 * including 0 and 12, uses the twelve-o'clock entry.
	 */
	public void refreshWindDirection() {
		int wd = (int) Math.round(Preferences.wd);
		switch (wd) {
			case 1:
				tv_wd.setText(getResources().getString(R.string.environment_wda_1));
				iv_wind.setImageResource(R.mipmap.id_clock_030);
				break;
			case 2:
				tv_wd.setText(getResources().getString(R.string.environment_wda_2));
				iv_wind.setImageResource(R.mipmap.id_clock_060);
				break;
			case 3:
				tv_wd.setText(getResources().getString(R.string.environment_wda_3));
				iv_wind.setImageResource(R.mipmap.id_clock_090);
				break;
			case 4:
				tv_wd.setText(getResources().getString(R.string.environment_wda_4));
				iv_wind.setImageResource(R.mipmap.id_clock_120);
				break;
			case 5:
				tv_wd.setText(getResources().getString(R.string.environment_wda_5));
				iv_wind.setImageResource(R.mipmap.id_clock_150);
				break;
			case 6:
				tv_wd.setText(getResources().getString(R.string.environment_wda_6));
				iv_wind.setImageResource(R.mipmap.id_clock_180);
				break;
			case 7:
				tv_wd.setText(getResources().getString(R.string.environment_wda_7));
				iv_wind.setImageResource(R.mipmap.id_clock_210);
				break;
			case 8:
				tv_wd.setText(getResources().getString(R.string.environment_wda_8));
				iv_wind.setImageResource(R.mipmap.id_clock_240);
				break;
			case 9:
				tv_wd.setText(getResources().getString(R.string.environment_wda_9));
				iv_wind.setImageResource(R.mipmap.id_clock_270);
				break;
			case 10:
				tv_wd.setText(getResources().getString(R.string.environment_wda_10));
				iv_wind.setImageResource(R.mipmap.id_clock_300);
				break;
			case 11:
				tv_wd.setText(getResources().getString(R.string.environment_wda_11));
				iv_wind.setImageResource(R.mipmap.id_clock_330);
				break;
			default:
				tv_wd.setText(getResources().getString(R.string.environment_wda_12));
				iv_wind.setImageResource(R.mipmap.id_clock_000);
				break;
		}
	}

	/**
	 * Callable from any thread: it posts refreshDisplay to the main looper and skips it while
	 * thisActivity is null.
	 */
	public void refreshDisplayExternal() {
		Environment.UIHandler.post(() -> {
			if (Environment.thisActivity != null) {
				refreshDisplay();
			}
		});
	}

	/**
	 * Shows the toast straight away, so the caller must be on a thread with a looper, normally the
	 * UI thread; showExternalToast is the version that posts.
	 */
	public static void showToast(String message) {
		if (Environment.thisActivity != null) {
			Toast.makeText(Environment.thisActivity, message, Toast.LENGTH_SHORT).show();
		}
	}

	// shows a toast from outside of the UI thread
	public static void showExternalToast(final String message) {
		Environment.UIHandler.post(() -> {
			if (Environment.thisActivity != null) {
				Toast.makeText(Environment.thisActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Called back by BluetoothSelectionDialog. It reloads profile curProfileNum through Global,
	 * posts both refreshes and marks this screen as current again.
	 */
	@Override
	public void reload() {
		Global.loadProfile(Preferences.curProfileNum);
		refreshDisplayExternal();
		refreshBluetoothAndSyncStatus();
		Global.ActivityNumber = Global.ENVIRONMENTALS_ACTIVITY;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// alpha is the low-pass weight: each new reading moves the smoothed angle 10% of the way
		// towards it. Inclination is the negated pitch converted to degrees.
		final double alpha = 0.1;

		// The two sensors report in separate events, so the latest of each is kept and the pair is
		// combined whenever either changes.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravity = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values;
		}

		if (gravity != null && geomagnetic != null) {
			float[] R = new float[9];
			float[] I = new float[9];
			// getRotationMatrix returns false when the readings cannot give a rotation, for
			// example in free fall; the angles then keep their previous values.
			boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
			if (success) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				inclination = -orientation[1] * 180d / Math.PI * alpha + inclination * (1d - alpha);

				// Azimuth from getOrientation lies in -180..180°; adding 360 and taking the
				// remainder maps it to 0..360. The filter moves along the shorter way round, so
				// readings either side of north do not drag the estimate towards south.
				float newazimuth = (float) (Math.toDegrees(orientation[0]) + 360d) % 360F;
				// Example: stored 350, new reading 10. turn = (10 - 350 + 540) % 360 - 180 = 20,
				// so the estimate becomes (350 + 2 + 360) % 360 = 352 instead of swinging back
				// through 180.
				double turn = (newazimuth - azimuth + 540d) % 360d - 180d;
				azimuth = (azimuth + turn * alpha + 360d) % 360d;
			}
		}

		// Barometer readings arrive in hPa and are stored only while the weather source is
		// automatic. Nothing is refreshed here, so the value appears on the next refreshDisplay.
		if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			if (Preferences.weather_source == Preferences.WEATHER_SOURCE_AUTO) {
				Preferences.pressure = Convert.hpa2inhg(event.values[0]);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 only writes a debug log; all results still pass to the base class
		// first.
		if (requestCode == 100) {
			Log.d("SSO", "---> Returned from the SSO upgrade process... do something with this... ENVIRONMENT");
		}
	}

	/**
	 * Fetches and parses the weather on a worker thread, then applies it on the UI thread. As an
	 * inner class it writes this activity's fields directly.
	 */
	public class JSONWeatherTask extends AsyncTask<String, Void, Weather> {

		@Override
		protected Weather doInBackground(String... params) {
			// Starts from an empty Weather, so a parse failure still returns a non-null object. A
			// null response shows an error toast through UIHandler because this code runs on a
			// worker thread.
			Weather weather = new Weather();

			String data;
			WeatherHttpClient myweatherhttpClient = new WeatherHttpClient();
			data = myweatherhttpClient.getWeatherData(params[0]);

			if (data != null) {
				try {
					weather = JSONWeatherParser.getWeather(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Environment.showExternalToast(getResources().getString(R.string.environment_weather_error));
			}

			return weather;
		}

		@Override
		protected void onPostExecute(Weather weather) {
			super.onPostExecute(weather);

			if (weather != null) {
				// convert the Kelvin reading into Fahrenheit
				double tmp = (weather.temperature.getTemp() - 273.15d) * (9d / 5d) + 32d;

				// Example: 293.15 K converts to 20 °C, which is 68 °F. A result outside -40..150
				// °F returns before anything is stored, so the whole update is dropped.
				if (tmp < -40d) {
					return;
				}
				if (tmp > 150d) {
					return;
				}

				// Temperature is stored before the try block. If a NullPointerException occurs
				// later, it and any field assigned before the failure keep their new values, the
				// rest keep their old ones, and no refresh or save happens.
				Preferences.temperature = tmp;

				try {
					if (Preferences.temp_units == Preferences.TEMP_C) {
						Util.setTextHelper(et_temp, String.format("%.0f", Convert.fahr2celsius(Preferences.temperature)));
					} else {
						Util.setTextHelper(et_temp, String.format("%.0f", Preferences.temperature));
					}

					Preferences.weather_report = weather.currentCondition.getCondition();
					Preferences.weather_city = weather.location.getCity();
					// The coordinates that come with the weather replace the stored latitude and
					// longitude, and weather_gps shows them to two decimals.
					Preferences.longitude = weather.location.getLongitude();
					Preferences.latitude = weather.location.getLatitude();
					Preferences.weather_gps = String.format("%.2f, %.2f", Preferences.latitude, Preferences.longitude);
					Preferences.humidity = weather.currentCondition.getHumidity();
					// Wind speed arrives in metres per second and is converted to the internal
					// mph.
					Preferences.ws = Convert.mps2mph(weather.wind.getSpeed());
					Preferences.weather_icon = weather.currentCondition.getIcon();

					refreshDisplayExternal();
					// store a copy of the current settings
					Preferences.saveSettings();

				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
