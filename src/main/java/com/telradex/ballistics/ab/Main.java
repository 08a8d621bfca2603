package com.telradex.ballistics.ab;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The Solution tab: the firing solution the rangefinder last reported, the tab bar, settings, the
 * range card settings and emailing the range card. For its whole life it holds the rangefinder
 * link: it binds BluetoothLeService, enables the rangefinder's notifications once its services
 * are discovered, and its poller connects the saved rangefinder and syncs it.
 */
public class Main extends AppCompatActivity {
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	static Main thisActivity;  // the Main on screen, which the poller redraws

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Global.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Global.mBluetoothLeService.initialize();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Global.mBluetoothLeService = null;
		}
	};

	/**
	 * Services discovered: the RX characteristic's notifications carry everything the
	 * rangefinder sends, and the link counts as up for pairing. Disconnected: the poller may
	 * connect again.
	 */
	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
				Global.btConnected = false;
				Global.btIsConnecting = false;
				return;
			}
			List<BluetoothGattService> services = Global.mBluetoothLeService == null ? null : Global.mBluetoothLeService.getSupportedGattServices();
			if (services == null)
				return;
			for (BluetoothGattService service : services) {
				if (GattAttributes.UUID_CHAR_RT_SER.equals(service.getUuid())) {
					Global.mBluetoothLeService.setCharacteristicNotification(service.getCharacteristic(GattAttributes.UUID_CHAR_RX_BUF), true);
					Global.pairing_rangefinder_is_connected = true;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		thisActivity = this;

		findViewById(R.id.iv_tab_gun_and_bullet).setOnClickListener(v -> openTab(ProfileSelection.class));
		findViewById(R.id.iv_tab_environment).setOnClickListener(v -> openTab(Environment.class));
		findViewById(R.id.iv_settings).setOnClickListener(v -> startActivity(new Intent(this, Settings.class)));
		findViewById(R.id.tv_rangecard_settings).setOnClickListener(v -> startActivity(new Intent(this, RangeCardSettings.class)));
		findViewById(R.id.tv_email_rangecard).setOnClickListener(v -> askForEmail());

		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		registerReceiver(gattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(gattUpdateReceiver);
		unbindService(serviceConnection);
	}

	private void openTab(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(0, 0);

		// store a copy of the current settings
		Preferences.saveSettings();
	}

	/**
	 * Asks for the address the range card goes to, keeps it in Global.user_email and sends the
	 * card.
	 */
	private void askForEmail() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setText(Global.user_email);
		new AlertDialog.Builder(this)
				.setTitle("Email range card")
				.setView(input)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					Global.user_email = input.getText().toString().trim();
					new EmailTask().execute();
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
				.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Global.ActivityNumber = Global.HOME_ACTIVITY;

		// Until a rangefinder is paired the pairing screen is shown, then the licence screen
		// while the level is Communicator or unknown; each finishes itself once that is done.
		if (Global.rangefinderAddress == null) {
			startActivity(new Intent(this, Launch.class));
		} else if (Preferences.solver_level <= 1) {
			startActivity(new Intent(this, Communicator.class));
		}

		refreshDisplay();

		if (!Global.main_task_running) {
			new Thread(() -> {
				if (Global.main_task_running)    // prevent simultaneous execution of this thread
					return;
				Global.main_task_running = true;
				Looper.prepare();
				while (true) {
					if (Global.refresh_reticle) {
						Global.refresh_reticle = false;
						thisActivity.refreshDisplayExternal();
					}
					// The saved rangefinder is connected while no pairing is under way.
					if (Global.mBluetoothLeService != null && Global.rangefinderAddress != null && !Global.btConnected
							&& !Global.btIsConnecting && Global.ActivityNumber != Global.DEVICE_SELECT) {
						Global.btIsConnecting = true;
						Global.mBluetoothLeService.connect(Global.rangefinderAddress);
					}
					if (Global.sync_needed && Global.btConnected) {
						Global.sync_needed = false;
						Global.mBluetoothLeService.syncApplicationData();
					}
					Global.sleep(250);
				}
			}).start();
		}
	}

	public void refreshDisplayExternal() {
		UIHandler.post(this::refreshDisplay);
	}

	public void refreshDisplay() {
		String range = getResources().getString(Preferences.range_units == Preferences.METERS ? R.string.units_m : R.string.units_y);
		String hold = getResources().getString(DeviceData.scope_units == Preferences.MOA ? R.string.units_moa : R.string.units_mil);
		((TextView) findViewById(R.id.tv_solution_range)).setText(String.format("Range %.0f %s", DeviceData.lrf_range, range));
		((TextView) findViewById(R.id.tv_solution_elevation)).setText(String.format("Elevation %.2f %s", DeviceData.lrf_elevation, hold));
		((TextView) findViewById(R.id.tv_solution_windage)).setText(String.format("Windage %.2f %s", DeviceData.lrf_windage, hold));
		((TextView) findViewById(R.id.tv_solution_tof)).setText(String.format("Time of flight %.2f s", DeviceData.lrf_tof));
		((TextView) findViewById(R.id.tv_solution_velocity)).setText(String.format("Velocity %.0f %s", DeviceData.lrf_velocity, getResources().getString(R.string.units_fps)));
		((TextView) findViewById(R.id.tv_solution_reme)).setText(String.format("Energy %.0f", DeviceData.lrf_reme));
	}

	public static double abmInterpolateMv() {
		return abmInterpolateMv(Global.curProfile);
	}

	/**
	 * The profile's muzzle velocity at Preferences.temperature, from its mv_temp table (row 0
	 * temperatures in F, row 1 velocities in fps; a slot whose two entries are 0 is empty):
	 * interpolated between the two nearest temperatures, extended along the end pair outside the
	 * table. One entry gives its velocity; an empty table gives the profile's mv.
	 */
	public static double abmInterpolateMv(GunProfile profile) {
		double[][] table = profile.mv_temp;
		List<double[]> points = new ArrayList<>();
		for (int i = 0; i < table[0].length; i++) {
			if (table[0][i] != 0 || table[1][i] != 0) {
				points.add(new double[]{table[0][i], table[1][i]});
			}
		}
		if (points.isEmpty()) {
			return profile.mv;
		}
		if (points.size() == 1) {
			return points.get(0)[1];
		}
		points.sort((a, b) -> Double.compare(a[0], b[0]));
		double t = Preferences.temperature;
		int i = 1;
		while (i < points.size() - 1 && t > points.get(i)[0]) {
			i++;
		}
		double[] lo = points.get(i - 1);
		double[] hi = points.get(i);
		if (hi[0] == lo[0]) {
			return lo[1];
		}
		return lo[1] + (t - lo[0]) * (hi[1] - lo[1]) / (hi[0] - lo[0]);
	}

	@Override
	public void onPause() {
		super.onPause();
		Global.saveProfile(Preferences.curProfileNum);
		Preferences.saveSettings();
	}

	@Override
	public void onStart() {
		super.onStart();
		DeviceData.SetContext(this);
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
}
