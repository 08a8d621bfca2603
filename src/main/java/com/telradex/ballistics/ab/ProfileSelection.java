/*
 * Shows the profile picker: twenty-five gun profiles split into five pages of five rows. Tapping a
 * row opens that profile for editing in GunAndBullet, and tapping its status icon makes it the
 * active profile. Every profile number comes from the page and the row as (page - 1) * 5 + row,
 * and the page is kept in a static field. refreshDisplay redraws the screen from Global and
 * Preferences state after each change, on resume, and when the receiver registered in onResume
 * reports a Bluetooth connect or disconnect. onStart and onStop keep the shared count of running
 * activities, which tells Global when the app has gone to the background.
 */
package com.telradex.ballistics.ab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ProfileSelection extends AppCompatActivity implements BluetoothSelectionDialog.ReloadActivity {

	/**
	 * Page of the profile list being shown, from 1 to 5. It is static, so the last page viewed
	 * carries over to later instances of this activity until onCreate sets it again.
	 */
	private static int profile_list_selected = 1;
	public RelativeLayout iv_tab_solution;
	public RelativeLayout iv_tab_gun_and_bullet;
	public RelativeLayout iv_tab_environment;

	public TextView iv_phone_measurement;
	public ImageView iv_toggle_altitude;
	public ImageView iv_settings;
	public ImageView iv_bt;

	public TextView tv_title;
	public TextView tv_gps;
	public TextView tv_alt_phone;
	
	public TextView tv_lrf_name;
	public TextView tv_weather_station;
	public TextView tv_wd;
	public TextView tv_td;
	public TextView tv_temperature_units;
	public TextView tv_profileUpgrade;
	public TextView tv_profile_label;

	public SwipeRefreshLayout swipe_refresh_layout;
	
	/**
	 * Posts work onto the main thread, the only thread that may touch these views.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	public LinearLayout profileRow1;
	public LinearLayout profileRow2;
	public LinearLayout profileRow3;
	public LinearLayout profileRow4;
	public LinearLayout profileRow5;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_profile_selection);

		// Marks this screen as current in shared state; onResume later overwrites it with
		// ENVIRONMENTALS_ACTIVITY.
		Global.ActivityNumber =Global.DEVICE_SELECT;

		// Opens on the page that holds the active profile: for example, profile 12 falls in
		// 11..15, so page 3. A number outside 1..25 matches no range and leaves the page from the
		// previous visit.
		if (Preferences.curProfileNum >= 1 && Preferences.curProfileNum <= 5)
		{
			profile_list_selected = 1;
		}
		if (Preferences.curProfileNum >= 6 && Preferences.curProfileNum <= 10)
		{
			profile_list_selected = 2;
		}
		if (Preferences.curProfileNum >= 11 && Preferences.curProfileNum <= 15)
		{
			profile_list_selected = 3;
		}
		if (Preferences.curProfileNum >= 16 && Preferences.curProfileNum <= 20)
		{
			profile_list_selected = 4;
		}
		if (Preferences.curProfileNum >= 21 && Preferences.curProfileNum <= 25)
		{
			profile_list_selected = 5;
		}



		iv_tab_solution = findViewById(R.id.iv_tab_solution);

		iv_tab_gun_and_bullet = findViewById(R.id.iv_tab_gun_and_bullet);
		iv_tab_environment = findViewById(R.id.iv_tab_environment);
		iv_settings = findViewById(R.id.iv_settings);
		tv_profileUpgrade = findViewById(R.id.tv_upgradeProfiles);
		tv_lrf_name = findViewById(R.id.tv_lrf_name);
		tv_profile_label = findViewById(R.id.tv_profile_label);
		// The user-selections area opens the Bluetooth device chooser and passes this activity as
		// the ReloadActivity, which the dialog calls back through reload().
		findViewById(R.id.ll_user_selections).setOnClickListener(v -> BluetoothSelectionDialog.createSelectionDialog(ProfileSelection.this, ProfileSelection.this));

		// Switches tab without animation: overridePendingTransition(0, 0) right after
		// startActivity cancels the transition, and settings are saved on each switch.
		iv_tab_environment.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileSelection.this, Environment.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

            overridePendingTransition(0, 0);
            Preferences.saveSettings();
        });

		iv_tab_solution.setOnClickListener(v -> {
                    Intent intent = new Intent(ProfileSelection.this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    overridePendingTransition(0, 0);
                    Preferences.saveSettings();
            });


            iv_settings.setOnClickListener(v -> {
                    Intent intent = new Intent(ProfileSelection.this, Settings.class);
                    startActivity(intent);
                });

		// Looks up the same view again by id, so this listener replaces the one set just above;
		// both open Settings.
		ImageView iv_settings = findViewById(R.id.iv_settings);

		iv_settings.setOnClickListener(v -> {
                    Intent intent = new Intent(ProfileSelection.this, Settings.class);
                    startActivity(intent);
            });

			// Each row opens its slot's profile for editing, and SetSelectedProfile turns the row
			// number into a profile number using the current page.
			profileRow1 = findViewById(R.id.ll1);
			profileRow1.setOnClickListener(v -> SetSelectedProfile(1));

			profileRow2 = findViewById(R.id.ll2);
			profileRow2.setOnClickListener(v -> SetSelectedProfile(2));

			profileRow3 = findViewById(R.id.ll3);
			profileRow3.setOnClickListener(v -> SetSelectedProfile(3));

			profileRow4 = findViewById(R.id.ll4);
			profileRow4.setOnClickListener(v -> SetSelectedProfile(4));

			profileRow5 = findViewById(R.id.ll5);
			profileRow5.setOnClickListener(v -> SetSelectedProfile(5));

			// The status icon beside each row makes that slot the active profile instead of
			// opening it.
			ImageView iv_active1 = findViewById(R.id.iv_active1);

			iv_active1.setOnClickListener(v -> SetActiveProfile(1));

			ImageView iv_active2 = findViewById(R.id.iv_active2);

			iv_active2.setOnClickListener(v -> SetActiveProfile(2));

			ImageView iv_active3 = findViewById(R.id.iv_active3);

			iv_active3.setOnClickListener(v -> SetActiveProfile(3));

			ImageView iv_active4 = findViewById(R.id.iv_active4);

			iv_active4.setOnClickListener(v -> SetActiveProfile(4));

			ImageView iv_active5 = findViewById(R.id.iv_active5);

			iv_active5.setOnClickListener(v -> SetActiveProfile(5));


			// Page tabs only change the static page and redraw; they do not change the active
			// profile.
			TextView tv_1_5 = findViewById(R.id.tv_1_5);

			tv_1_5.setOnClickListener(v -> {
                profile_list_selected = 1;
                refreshDisplay();
            });


            TextView tv_6_10 = findViewById(R.id.tv_6_10);

            tv_6_10.setOnClickListener(v -> {
                profile_list_selected = 2;
                refreshDisplay();
            });

            TextView tv_11_15 = findViewById(R.id.tv_11_15);

            tv_11_15.setOnClickListener(v -> {
                profile_list_selected = 3;
                refreshDisplay();
            });

            TextView tv_16_20 = findViewById(R.id.tv_16_20);

            tv_16_20.setOnClickListener(v -> {
                profile_list_selected = 4;
                refreshDisplay();
            });

            TextView tv_21_25 = findViewById(R.id.tv_21_25);

            tv_21_25.setOnClickListener(v -> {
                profile_list_selected = 5;
                refreshDisplay();
            });


            // Both upgrade links open the store screen through Global.
            findViewById(R.id.tv_upgrade).setOnClickListener(v -> Global.ShowStore(this));
            tv_profileUpgrade.setOnClickListener(v -> Global.ShowStore(this));
	}

	/**
	 * Makes the tapped slot the active profile: page 3, row 2 gives (3 - 1) * 5 + 2 = 12. The
	 * number is saved to settings first, then loaded into Global and Global.sync_needed is set,
	 * and the redraw then marks the row.
	 */
	private void SetActiveProfile(int whichProfile)
	{
			int profileNumber = (((profile_list_selected - 1) * 5) + whichProfile);

			Preferences.curProfileNum = profileNumber;
			Preferences.saveSettings();

			Global.loadProfile(profileNumber);
			Global.sync_needed = true;
			refreshDisplay();
	}

	/**
	 * Opens a slot for editing without making it active. The number is computed as in
	 * SetActiveProfile and goes into Global.selected_profile and loadEditProfile before
	 * GunAndBullet starts; Preferences.curProfileNum is left unchanged.
	 */
	private void SetSelectedProfile(int whichProfile)
	{
		int profileNumber = (((profile_list_selected - 1) * 5) + whichProfile);

		Global.selected_profile = profileNumber;

		Global.loadEditProfile(profileNumber);

		Intent intent = new Intent(ProfileSelection.this, GunAndBullet.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);

		overridePendingTransition(0, 0);
		Preferences.saveSettings();
	}

        @Override
		public void onResume()
		{
			Global.ActivityNumber = Global.ENVIRONMENTALS_ACTIVITY;
			super.onResume();
			refreshDisplay();

			// Registered on every resume and removed in onPause, so the two calls must stay
			// paired; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		}

		/**
		 * Reacts to Bluetooth connect and disconnect and to solver changes while this screen is
		 * resumed. The three actions it hears are the ones listed by makeGattUpdateIntentFilter.
		 */
		private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{

				final String action = intent.getAction();
				if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action))
				{
					Global.sleep(10);
					refreshBluetoothAndSyncStatus();
					refreshDisplayExternal();
				} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action))
				{

					// Clears both flags before redrawing, so the label switches to the
					// disconnected or no-device text.
					Global.btConnected = false;
					Global.btIsConnecting = false;
					refreshBluetoothAndSyncStatus();
					refreshDisplayExternal();
				} else if (Global.ACTION_SOLVER_CHANGED.equals(action))
				{
					Global.ShowLicenseChangedDialog(ProfileSelection.this);
				}
			}
		};

		private static IntentFilter makeGattUpdateIntentFilter()
		{
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
			intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
			intentFilter.addAction(Global.ACTION_SOLVER_CHANGED);
			return intentFilter;
		}

		@Override
		public void onPause()
		{
			super.onPause();

			// Pairs with the registration in onResume; unregistering a receiver that is not
			// registered throws IllegalArgumentException.
			unregisterReceiver(mGattUpdateReceiver);

            // save current values
            Global.saveProfile(Preferences.curProfileNum);
            Preferences.saveSettings();
        }

        @Override
		public void onBackPressed()
		{
				// Sends the whole task to the background instead of finishing. Because super is
				// not called, this activity stays alive, and the active profile and settings are
				// saved as in onPause.
				moveTaskToBack(true);

				Global.saveProfile(Preferences.curProfileNum);

				Preferences.saveSettings();
		}

		@Override
		public void onStart()
		{
			super.onStart();
			// DeviceData holds this activity as its context while it is started; onStop releases
			// it.
			DeviceData.SetContext(this);
			// Shared count of started activities. onStop lowers it and, at zero, tells Global that
			// the app went to the background, so each increment needs its matching onStop.
			Global.runningActivities++;
		}

		@Override
		public void onStop()
		{
			super.onStop();
			DeviceData.ReleaseContext(this);
			Global.runningActivities--;

			if (Global.runningActivities == 0)
			{
				Global.handleAppWentToBackground();
			}
		}

		/**
		 * Rebuilds the screen from shared state: the connection label, the active profile's
		 * details, the five rows of the current page, the tabs the solver level allows, and the
		 * tab highlight, then saves settings. It must run on the main thread;
		 * refreshDisplayExternal posts it there.
		 */
		public void refreshDisplay()
		{
 			if (Preferences.solver_changed)
			{
				Global.ShowLicenseChangedDialog(this);
			}

			// Level 4 hides the upgrade link; levels 2 and 3 limit the page tabs further down.
			if (Preferences.solver_level == 4)
			{
				findViewById(R.id.tv_upgrade).setVisibility(View.GONE);
			}
			// The connected text wins first, then a known device name shown as disconnected, else
			// the no-device text; refreshBluetoothAndSyncStatus makes the same choice.
			if (Global.btConnected)
			{
				tv_lrf_name.setText(String.format(getResources().getString(R.string.communicator_bt_connected), Global.rangefinderName));
			} else if (Global.rangefinderName != null && !Global.rangefinderName.equals(""))
			{
				tv_lrf_name.setText(String.format(getResources().getString(R.string.communicator_bt_disconnected), Global.rangefinderName));
			} else
			{
				tv_lrf_name.setText(getResources().getString(R.string.communicator_bt_nodevice));
			}

			tv_profile_label.setText(String.format(getResources().getString(R.string.profile_label), Global.curProfile.pro));
			((TextView) findViewById(R.id.tv_activelicense)).setText(Display.getLicense(this));
			TextView tv_active_1 = findViewById(R.id.tv_active_1);
			TextView tv_active_2 = findViewById(R.id.tv_active_2);
			TextView tv_active_3 = findViewById(R.id.tv_active_3);
			TextView tv_active_4 = findViewById(R.id.tv_active_4);
			TextView tv_active_5 = findViewById(R.id.tv_active_5);

			ImageView iv_active1 = findViewById(R.id.iv_active1);
			ImageView iv_active2 = findViewById(R.id.iv_active2);
			ImageView iv_active3 = findViewById(R.id.iv_active3);
			ImageView iv_active4 = findViewById(R.id.iv_active4);
			ImageView iv_active5 = findViewById(R.id.iv_active5);

			TextView tv_profile_name_1 = findViewById(R.id.tv_profile_name_1);
			TextView tv_profile_name_2 = findViewById(R.id.tv_profile_name_2);
			TextView tv_profile_name_3 = findViewById(R.id.tv_profile_name_3);
			TextView tv_profile_name_4 = findViewById(R.id.tv_profile_name_4);
			TextView tv_profile_name_5 = findViewById(R.id.tv_profile_name_5);

			TextView tv_1_5 = findViewById(R.id.tv_1_5);
			TextView tv_6_10 = findViewById(R.id.tv_6_10);
			TextView tv_11_15 = findViewById(R.id.tv_11_15);
			TextView tv_16_20 = findViewById(R.id.tv_16_20);
			TextView tv_21_25 = findViewById(R.id.tv_21_25);

			Global.loadProfile(Preferences.curProfileNum);
			
			String sActiveProfileName = Global.curProfile.pro;
			((TextView) findViewById(R.id.tv_active_profile_name)).setText(sActiveProfileName);
			((TextView)findViewById(R.id.tv_active_profile_mv)).setText(Display.getActiveMV(this));
			((TextView)findViewById(R.id.tv_active_profile_bc)).setText(Display.getActiveBC(this));
			((TextView)findViewById(R.id.tv_active_profile_bd)).setText(Display.getActiveBD(this));
			((TextView)findViewById(R.id.tv_active_profile_bw)).setText(Display.getActiveBW(this));

			// Reads the name of every profile into one reused GunProfile, slot i + 1 into index i.
			// The array needs at least 25 entries, since page 5 reads indices 20 to 24.
			String[] profileNames = new String[Global.MAX_PROFILES];
			GunProfile gp = new GunProfile();
			gp.InitGunProfile();
			for (int i = 0; i < Global.MAX_PROFILES; i++)
			{
				Global.loadProfile(i + 1, gp);
				profileNames[i] = gp.pro;
			}

			Global.loadProfile(Preferences.curProfileNum);

			// tabs ...
			tv_1_5.setVisibility(View.VISIBLE);
			tv_6_10.setVisibility(View.VISIBLE);
			tv_11_15.setVisibility(View.VISIBLE);
			tv_16_20.setVisibility(View.VISIBLE);
			tv_21_25.setVisibility(View.VISIBLE);

			tv_profileUpgrade.setVisibility(View.GONE);

			// Level 2 hides every page tab and shows the upgrade text, and level 3 keeps only
			// pages 1 and 2. The page field is not reset here, so a hidden page can still be the
			// one drawn below.
			if (Preferences.solver_level == 2)
			{
				tv_1_5.setVisibility(View.GONE);
				tv_6_10.setVisibility(View.GONE);
				tv_11_15.setVisibility(View.GONE);
				tv_16_20.setVisibility(View.GONE);
				tv_21_25.setVisibility(View.GONE);
				tv_profileUpgrade.setVisibility(View.VISIBLE);
			}
			if (Preferences.solver_level == 3)
			{
				tv_11_15.setVisibility(View.GONE);
				tv_16_20.setVisibility(View.GONE);
				tv_21_25.setVisibility(View.GONE);
				tv_profileUpgrade.setVisibility(View.VISIBLE);
			}


 			// Clears every row's active mark first, so no marker is left over from the previous
 			// page or profile.
 			tv_active_1.setText("");
			tv_active_2.setText("");
			tv_active_3.setText("");
			tv_active_4.setText("");
			tv_active_5.setText("");

			iv_active1.setImageResource(R.mipmap.ic_inactive);
			iv_active2.setImageResource(R.mipmap.ic_inactive);
			iv_active3.setImageResource(R.mipmap.ic_inactive);
			iv_active4.setImageResource(R.mipmap.ic_inactive);
			iv_active5.setImageResource(R.mipmap.ic_inactive);

			// First array index on the page: page 2 gives (2-1)*5 = 5, so rows show indices
			// 5..9 (profiles 6-10).
			int profileIndex = (profile_list_selected - 1) * 5;

			tv_profile_name_1.setText(profileNames[profileIndex++]);
			tv_profile_name_2.setText(profileNames[profileIndex++]);
			tv_profile_name_3.setText(profileNames[profileIndex++]);
			tv_profile_name_4.setText(profileNames[profileIndex++]);
			tv_profile_name_5.setText(profileNames[profileIndex++]);

			// Finds the active profile's row on this page: profile 12 on page 3 gives 12 - 10 = 2.
			// If the profile is on another page the result falls outside 1..5 (12 on page 1 gives
			// 11), and no row is marked.
			int activeProfile = Preferences.curProfileNum - (((profile_list_selected - 1) * 5));

			switch (activeProfile)
			{
				case 1:
					iv_active1.setImageResource(R.mipmap.ic_active);
					tv_active_1.setText(getResources().getString(R.string.profile_activeprofile));
					break;
				case 2:
					iv_active2.setImageResource(R.mipmap.ic_active);
					tv_active_2.setText(getResources().getString(R.string.profile_activeprofile));
					break;
				case 3:
					iv_active3.setImageResource(R.mipmap.ic_active);
					tv_active_3.setText(getResources().getString(R.string.profile_activeprofile));
					break;
				case 4:
					iv_active4.setImageResource(R.mipmap.ic_active);
					tv_active_4.setText(getResources().getString(R.string.profile_activeprofile));
					break;
				case 5:
					iv_active5.setImageResource(R.mipmap.ic_active);
					tv_active_5.setText(getResources().getString(R.string.profile_activeprofile));
					break;
			}

			// Resets all tabs to the plain style before the current page's tab is underlined, so
			// only one tab stays highlighted.
			tv_1_5.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			tv_6_10.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			tv_11_15.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			tv_16_20.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			tv_21_25.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			tv_1_5.setBackgroundResource(R.drawable.underline_none);
			tv_6_10.setBackgroundResource(R.drawable.underline_none);
			tv_11_15.setBackgroundResource(R.drawable.underline_none);
			tv_16_20.setBackgroundResource(R.drawable.underline_none);
			tv_21_25.setBackgroundResource(R.drawable.underline_none);

			switch (profile_list_selected)
			{
				case 1:
					tv_1_5.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
					tv_1_5.setBackgroundResource(R.drawable.underline_orange);
					break;

				case 2:
					tv_6_10.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
					tv_6_10.setBackgroundResource(R.drawable.underline_orange);
					break;

				case 3:
					tv_11_15.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
					tv_11_15.setBackgroundResource(R.drawable.underline_orange);
					break;

				case 4:
					tv_16_20.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
					tv_16_20.setBackgroundResource(R.drawable.underline_orange);
					break;

				case 5:
					tv_21_25.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
					tv_21_25.setBackgroundResource(R.drawable.underline_orange);
					break;
			}
			// Settings are saved on every redraw.
			Preferences.saveSettings();
		}

		/**
		 * Updates only the device and profile labels. The work is posted to the main thread, so
		 * this may be called from any thread.
		 */
		public void refreshBluetoothAndSyncStatus()
		{

			UIHandler.post(() -> {
                if (Global.btConnected)
                {
                    tv_lrf_name.setText(String.format(getResources().getString(R.string.communicator_bt_connected), Global.rangefinderName));
                } else if (Global.rangefinderName != null && !Global.rangefinderName.equals(""))
                {
                    tv_lrf_name.setText(String.format(getResources().getString(R.string.communicator_bt_disconnected), Global.rangefinderName));
                } else
                {
                    tv_lrf_name.setText(getResources().getString(R.string.communicator_bt_nodevice));
                }

                tv_profile_label.setText(String.format(getResources().getString(R.string.profile_label), Global.curProfile.pro));
			});
		}

		public void refreshDisplayExternal()
		{

			// Lets callers off the main thread ask for a full redraw.
			UIHandler.post(this::refreshDisplay);
		}

		public void showToast(String message)
		{
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void reload()
		{
			// Called back by the Bluetooth selection dialog: reloads the active profile and queues
			// a redraw on the main thread.
			Global.loadProfile(Preferences.curProfileNum);

			refreshDisplayExternal();

			Global.ActivityNumber = Global.ENVIRONMENTALS_ACTIVITY;

		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 100 is only logged; no other result is handled.
		if (requestCode == 100) {
			Log.d("SSO", "---> Returned from the SSO upgrade process... do something with this... PROFILES");
		}
	}

	}
