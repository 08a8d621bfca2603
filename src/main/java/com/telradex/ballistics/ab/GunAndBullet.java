/*
 * Edits one gun-and-bullet profile held in Global.editProfile. onCreate loads the selected
 * profile, or the current one when none is selected, and wires every field and button;
 * refreshDisplay then pushes the profile back into the widgets. A numeric field commits when it
 * loses focus or gets the Done action: runGetInputForField routes it to a get_*_input method that
 * parses, converts to the stored unit, clamps and toasts, and hasChangedBullet then marks the
 * profile custom if it no longer matches its library bullet. The profile and settings are saved on
 * refresh, navigation, pause and back. Preferences.solver_level gates several fields and buttons
 * behind upgrade dialogs, and a receiver registered while the screen is resumed updates the
 * rangefinder status.
 */
package com.telradex.ballistics.ab;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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

import com.telradex.ballistics.ab.BulletLibrary.Bullet;
import com.telradex.ballistics.ab.BulletLibrary.BulletLibrary;

/**
 * Implements ReloadActivity so the Bluetooth selection dialog opened from ll_user_selections can
 * call reload on this screen once the dialog is done.
 */
public class GunAndBullet extends AppCompatActivity implements BluetoothSelectionDialog.ReloadActivity {
	/**
	 * Static handler bound to the main looper. Every *External method posts through it, so widget
	 * updates and toasts are queued to run after the current callback instead of inline, and they
	 * reach the UI thread whichever thread posts them.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Unit labels beside the fields; load_profile_data_into_widgets rewrites them on every refresh
	 * to match the current unit preferences.
	 */
	public TextView tv_title;
	public TextView tv_mv_units;
	public TextView tv_zr_units;
	public TextView tv_bd_units;
	public TextView tv_bw_units;
	public TextView tv_bc_units;
	public TextView tv_sh_units;
	public TextView tv_tr_units;
	/**
	 * Shows the twist direction (the right label when bt is positive, the left label otherwise)
	 * and flips the sign of bt when tapped.
	 */
	public TextView tv_tr_dir;
	public TextView tv_zh_units;
	public TextView tv_zo_units;
	public TextView tv_mv_temp_units_1;
	public TextView tv_mv_temp_units_2;
	public TextView tv_bl_units;
	public TextView tv_g1;
	public TextView tv_g7;
	public TextView tv_lrf_name;
	
	/**
	 * Input fields. Each one is committed through runGetInputForField, which picks its parser by
	 * view id, not by this reference.
	 */
	public EditText et_mv;
	public EditText et_zr;
	public EditText et_bd;
	public EditText et_bw;
	public EditText et_bc;
	public EditText et_zh;
	public EditText et_zo;
	public EditText et_ssfV;
	public EditText et_ssfH;
	public EditText et_sh;
	public EditText et_tr;
	public EditText et_bl;
	/**
	 * Four-slot velocity table: et_temp_n writes mv_temp[0][n-1] and et_mv_n writes
	 * mv_temp[1][n-1]; their listeners carry the slot number n as the index.
	 */
	public EditText et_temp_1;
	public EditText et_temp_2;
	public EditText et_temp_3;
	public EditText et_temp_4;
	public EditText et_mv_1;
	public EditText et_mv_2;
	public EditText et_mv_3;
	public EditText et_mv_4;	
	public EditText et_profile_name;   //profile name
	
	public TextView iv_bullet_library;
	public TextView iv_calibrate;
	public ImageView iv_settings;
	
	/**
	 * Drag model toggle between G1 (dc 0) and G7 (dc 1); it is disabled while dc is 10.
	 */
	public ImageView iv_dm;
	
	public RelativeLayout iv_tab_solution;
	public RelativeLayout iv_tab_gun_and_bullet;
	public RelativeLayout iv_tab_environment;
	
	public ImageView iv_back;
	
	/**
	 * Shown in a temperature slot, in Celsius mode only, when both the temperature and the
	 * velocity of that slot are zero.
	 */
	public static int defaultT1, defaultT2, defaultT3, defaultT4;
	/**
	 * Index and view of the field that last gained focus; the back button uses them to commit an
	 * edit that is still sitting in that field.
	 */
	public int lastFieldIndex = 0;
	public EditText lastEditText = null;
	
	/**
	 * Fallback clamp messages. onCreate replaces both with localized resources before any listener
	 * exists, and because they are static the replacement also holds for later instances.
	 */
	static private String MAX_STRING = "ERROR: Value entered is greater than the maximum allowed. Value has been set to the maximum.";
	static private String MIN_STRING = "ERROR: Value entered is less than the minimum allowed. Value has been set to the minimum.";
	
	public TextView tv_profile_label;
	
	public View activityRootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Resources can be read before super.onCreate, so the clamp messages are already localized
		// when the first field commits.
		MAX_STRING = getResources().getString(R.string.environment_max_string);
		MIN_STRING = getResources().getString(R.string.environment_min_string);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gun_and_bullet);
		
		if(Global.selected_profile==0)   //if no profile is selected, use the current profile
			Global.selected_profile=Preferences.curProfileNum;
		
		// Every get_*_input writes into this loaded copy; nothing reaches storage until
		// Global.saveProfile runs.
		Global.loadEditProfile(Global.selected_profile);  //load profileNumber into edit profile
		
		// Root view used for the keyboard height check, for clearing focus, and as the window
		// token when hiding the keyboard.
		activityRootView = findViewById(R.id.gunAndBulletView);
		
		
		/*
		 * Information Views
		 */
		tv_title   = findViewById(R.id.tv_title);
		tv_mv_units = findViewById(R.id.tv_mv_units);
		tv_zr_units = findViewById(R.id.tv_zr_units);
		tv_bd_units = findViewById(R.id.tv_bd_units);
		tv_bw_units = findViewById(R.id.tv_bw_units);
		tv_bc_units = findViewById(R.id.tv_bc_units);
		tv_sh_units = findViewById(R.id.tv_sh_units);
		tv_tr_units = findViewById(R.id.tv_tr_units);
		tv_tr_dir   = findViewById(R.id.tv_tr_dir);
		tv_zh_units = findViewById(R.id.tv_zh_units);
		tv_zo_units = findViewById(R.id.tv_zo_units);
		tv_bl_units = findViewById(R.id.tv_bl_units);
		tv_mv_temp_units_1 = findViewById(R.id.tv_mv_temp_units_1);
		tv_mv_temp_units_2 = findViewById(R.id.tv_mv_temp_units_2);
		tv_g1 = findViewById(R.id.tv_g1);
		tv_g7 = findViewById(R.id.tv_g7);
		
		/*
		 * EditText Views
		 */
		et_mv = findViewById(R.id.et_mv);
		et_zr = findViewById(R.id.et_zr);
		et_bd = findViewById(R.id.et_bd);
		et_bw = findViewById(R.id.et_bw);
		et_bc = findViewById(R.id.et_bc);
		et_zh = findViewById(R.id.et_zh);
		et_zo = findViewById(R.id.et_zo);
		et_sh = findViewById(R.id.et_sh);
		et_ssfV = findViewById(R.id.et_ssfV);
		et_ssfH = findViewById(R.id.et_ssfH);
		et_tr = findViewById(R.id.et_tr);
		et_bl = findViewById(R.id.et_bl);
		et_temp_1 = findViewById(R.id.et_temp_1);
		et_temp_2 = findViewById(R.id.et_temp_2);
		et_temp_3 = findViewById(R.id.et_temp_3);
		et_temp_4 = findViewById(R.id.et_temp_4);
		et_mv_1 = findViewById(R.id.et_mv_1);
		et_mv_2 = findViewById(R.id.et_mv_2);
		et_mv_3 = findViewById(R.id.et_mv_3);
		et_mv_4 = findViewById(R.id.et_mv_4);
		
		tv_profile_label = findViewById(R.id.tv_profile_label);
		iv_bullet_library = findViewById(R.id.iv_bullet_library);
		iv_settings = findViewById(R.id.iv_settings);
		tv_lrf_name = findViewById(R.id.tv_lrf_name);
		iv_dm=findViewById(R.id.iv_dm);
		iv_calibrate = findViewById(R.id.iv_calibrate);
		
		et_profile_name = findViewById(R.id.et_profile_name);  //profile name
		
		iv_tab_solution = findViewById(R.id.iv_tab_solution);
		iv_tab_gun_and_bullet = findViewById(R.id.iv_tab_gun_and_bullet);
		iv_tab_environment = findViewById(R.id.iv_tab_environment);
		iv_back = findViewById(R.id.iv_back);
		
		// Each tab starts its screen with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an instance
		// already in the task forward instead of stacking a new one, turns off the transition,
		// then saves the edit profile and settings.
		iv_tab_solution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GunAndBullet.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);						
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);

				Global.saveProfile(Global.selected_profile, Global.editProfile);   //set when leaving
				Preferences.saveSettings();

			}
		});
		
		// The gun-and-bullet tab leads to the profile list rather than staying on this screen.
		iv_tab_gun_and_bullet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GunAndBullet.this, ProfileSelection.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);						
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);

				Global.saveProfile(Global.selected_profile, Global.editProfile);   //set when leaving
				Preferences.saveSettings();

			}
		});
		
		// Back first commits the field that last had focus, so text typed but not yet committed is
		// parsed and clamped before the profile is saved and the activity finishes.
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (lastEditText != null) {
					runGetInputForField(lastEditText, true, lastFieldIndex);
				}

				Global.saveProfile(Global.selected_profile, Global.editProfile);   //set when leaving
				Preferences.saveSettings();

				finish();
			}
		});
		
		iv_tab_environment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GunAndBullet.this, Environment.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);						
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);

				Global.saveProfile(Global.selected_profile, Global.editProfile);   //set when leaving
				Preferences.saveSettings();
			}
		});
		
		
		findViewById(R.id.tv_upgrade).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.ShowStore(GunAndBullet.this);
			}
		});
		
		// Twist direction is stored as the sign of bt. Below solver level 3 a tap only offers the
		// upgrade. Example: bt 10 becomes -10, and the refresh switches the label to the left-hand
		// text while et_tr still shows 10.00.
		tv_tr_dir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Preferences.solver_level <= 2) {
					Global.ShowUpgradeDialog(GunAndBullet.this, 3);
				} else {
					Global.editProfile.bt = Global.editProfile.bt * -1.0;
					refreshDisplayExternal();
				}
			}
		});
		
		findViewById(R.id.iv_settings)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GunAndBullet.this, Settings.class));
			}
		});
		
		// The calibrate button toggles. With vl[0] zero it opens Calibration. Otherwise it resets
		// all DSFS entries (dsf to 1, vl to 0), saves, and the refreshed label offers calibration
		// again because vl[0] is now zero.
		iv_calibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (Preferences.solver_level <= 1) {
					Global.ShowUpgradeDialog(GunAndBullet.this, 2);
				} else {
					if(Global.editProfile.vl[0] == 0 ) {
						//Calibrate MV
						startActivity(new Intent(GunAndBullet.this, Calibration.class));
					} else {
						for (int i = 0; i < GunProfile.DSFS; i++) {
							Global.editProfile.dsf[i] = 1.0;
							Global.editProfile.vl[i] = 0.0;
						}

						Global.saveProfile(Global.selected_profile, Global.editProfile); //Save our changes to our file
						refreshDisplayExternal();
					}
				}
			}
		});

		// The bullet library needs solver level 2 or more. The result of request code 2 is not
		// read in onActivityResult; onResume checks Global.ammoSelected instead.
		iv_bullet_library.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (Preferences.solver_level <= 1) {
					Global.ShowUpgradeDialog(GunAndBullet.this, 2);
					
				} else {
					startActivityForResult(new Intent(GunAndBullet.this, AmmoSelectCaliber.class), 2);
				}
			}
		});
		
		// Reads the coefficient as typed, even when it is not yet committed, then scales it by
		// 0.512 while flipping dc. Example: 0.500 under G1 becomes 0.256 under G7, and toggling
		// back divides to give 0.500 again. Text that does not parse throws before anything is
		// stored, so bc and dc stay as they were.
		iv_dm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					double bc = Double.parseDouble(et_bc.getText().toString());
					
					Global.editProfile.bc = bc;
					
					if (Global.editProfile.dc == 0) {
						Global.editProfile.bc = bc * 0.512;
						Global.editProfile.dc = 1;
						
					} else {
						Global.editProfile.bc = bc / 0.512;
						Global.editProfile.dc = 0;
					}

					// The posted refresh shows the converted value and the new toggle image, and
					// it also saves the profile.
					refreshDisplayExternal();
				} catch (Exception e) {
					return;
				}
			}
		});
		
		// Tapping the user selection row opens the Bluetooth device dialog, passing this activity
		// both as the context and as the ReloadActivity callback.
		LinearLayout ll_user_selections = findViewById(R.id.ll_user_selections);

		ll_user_selections.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BluetoothSelectionDialog.createSelectionDialog(GunAndBullet.this, GunAndBullet.this);
			}
		});

		// Runs on every layout pass. keypadHeight is the root view height minus the visible frame
		// height. A difference of 100 or less is taken to mean the keyboard is closed, so focus is
		// cleared and the profile saved. Example: a root of 2000 with a visible frame of 1950
		// gives 50, which triggers the save. Because layouts happen often, this save can repeat
		// many times while no keyboard is shown.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			Rect r = new Rect();
			activityRootView.getWindowVisibleDisplayFrame(r);
			int screenHeight = activityRootView.getRootView().getHeight();
			int keypadHeight = screenHeight - (r.bottom - r.top);

			if (keypadHeight <= 100) {
				activityRootView.clearFocus();
				
				Global.saveProfile(Global.selected_profile, Global.editProfile);  //Save our changes to our file
			}
		});
		
		
		// Fields outside the velocity table get index 0, which their getters ignore.
		setTextFieldListeners(et_profile_name);  //profile name
		setTextFieldListeners(et_mv);
		setTextFieldListeners(et_zr);
		setTextFieldListeners(et_bd);
		setTextFieldListeners(et_bw);
		setTextFieldListeners(et_bc);
		setTextFieldListeners(et_zh);
		setTextFieldListeners(et_zo);
		setTextFieldListeners(et_ssfV);
		setTextFieldListeners(et_ssfH);
		setTextFieldListeners(et_bl);
		setTextFieldListeners(et_tr);
		setTextFieldListeners(et_sh);

		// Table fields pass slot numbers 1 to 4, which get_temp_input and get_mvs_input use to
		// pick both the view and the mv_temp column.
		setTextFieldListeners(et_temp_1, 1);
		setTextFieldListeners(et_temp_2, 2);
		setTextFieldListeners(et_temp_3, 3);
		setTextFieldListeners(et_temp_4, 4);
		setTextFieldListeners(et_mv_1, 1);
		setTextFieldListeners(et_mv_2, 2);
		setTextFieldListeners(et_mv_3, 3);
		setTextFieldListeners(et_mv_4, 4);

		// refreshDisplay makes these fields non-focusable below solver level 3, so a tap lands
		// here and offers the upgrade. At level 3 or above the click adds nothing, and focus
		// handles editing.
		et_zh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferences.solver_level < 3)
					Global.ShowUpgradeDialog(GunAndBullet.this, 3);
			}
		});
		
		et_zo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferences.solver_level < 3)
					Global.ShowUpgradeDialog(GunAndBullet.this, 3);
			}
		});
		
		et_tr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferences.solver_level < 3)
					Global.ShowUpgradeDialog(GunAndBullet.this, 3);
			}
		});
		
		et_sh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferences.solver_level < 3)
					Global.ShowUpgradeDialog(GunAndBullet.this, 3);
			}
		});
		
		et_bl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferences.solver_level < 3)
					Global.ShowUpgradeDialog(GunAndBullet.this, 3);
			}
		});
		
		et_ssfV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferences.solver_level < 3)
					Global.ShowUpgradeDialog(GunAndBullet.this, 3);
			}
		});
		
		et_ssfH.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferences.solver_level < 3)
					Global.ShowUpgradeDialog(GunAndBullet.this, 3);
			}
		});
	}
	
	/**
	 * Overload for fields outside the velocity table; it passes index 0.
	 */
	private void setTextFieldListeners(EditText field) {
		setTextFieldListeners(field, 0);
	}
	
	/**
	 * Focus loss commits with focusLost true, which leaves the keyboard alone. Gaining focus
	 * records the field for the back button. The Done action commits with focusLost false, which
	 * also hides the keyboard, and the getter's result tells the editor whether the action was
	 * consumed.
	 */
	private void setTextFieldListeners(EditText field, final int index) {
		
		field.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus == false) {
				runGetInputForField(field, true, index);
			} else {
				lastFieldIndex = index;
				lastEditText = field;
			}
		});
		
		field.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				return runGetInputForField(field, false, index);
			}
			
			// Other editor actions are not consumed, so the editor's default handling applies.
			return false;
		});
	}
	
	/**
	 * Runs after every commit, even a failed parse. An ammo_id unknown to the library makes the
	 * profile custom. For a library bullet, bd and bl are rounded to 3 places and bw to 1 before
	 * being compared with the library floats, and bc is compared with g1 or g7 according to dc.
	 * Any difference makes the profile custom and shows a toast. Example: bd 0.3084 rounds to
	 * 0.308 and matches a library value of 0.308.
	 */
	private void hasChangedBullet() {  //even if not 'entered'
		
		// Already custom: only the displayed ammo name is reset to the custom label.
		if (Global.editProfile.ammo_id == GunProfile.CUSTOM_AMMO) {  //if custom, leave alone
			Global.editProfile.pro_ammo = GunProfile.CUSTOM_BULLET;
			
		} else {  //if not custom, compare values to values in db that match abId...if different, then assume it is custom
			Bullet b = BulletLibrary.getInstance().getBulletByID(Global.editProfile.ammo_id);  //get db bullet values
			if (b == null) { //unknown bullet, treat as custom
				Global.editProfile.ammo_id = GunProfile.CUSTOM_AMMO;
				Global.editProfile.pro_ammo = GunProfile.CUSTOM_BULLET;
				
			} else {
				//round() the profile from our preferred precision
				if (
						Float.compare(b.bd, (float) Convert.roundDouble(Global.editProfile.bd, 3)) != 0
								|| Float.compare(b.bl, (float) Convert.roundDouble(Global.editProfile.bl, 3)) != 0
								|| Float.compare(b.bw, (float) Convert.roundDouble(Global.editProfile.bw, 1)) != 0
								|| (Global.editProfile.dc == 0 && Float.compare(b.g1, (float) Convert.roundDouble(Global.editProfile.bc, 3)) != 0)
								|| (Global.editProfile.dc == 1 && Float.compare(b.g7, (float) Convert.roundDouble(Global.editProfile.bc, 3)) != 0)
						) {
					String str = getResources().getString(R.string.profile_custom_bullet);
					// With dc 10 neither bc test applies, so a mismatch here came from bd, bl or
					// bw. In that case the profile leaves the custom curve for G7 with bc 0.474
					// and shows the custom-curve message instead.
					if (Global.editProfile.dc == 10) {
						Global.editProfile.dc = 1;
						Global.editProfile.bc = .474;
						str = getResources().getString(R.string.profile_edit_cdc_bullet);
					}
					Global.editProfile.ammo_id = GunProfile.CUSTOM_AMMO;
					Global.editProfile.pro_ammo = GunProfile.CUSTOM_BULLET;
					
					showExternalToast(str);
				}
			}
		}
	}
	
	/**
	 * Receives Bluetooth connection and solver change broadcasts
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Registered only between onResume and onPause, so broadcasts that arrive while this
			// screen is paused are not handled here.
			final String action = intent.getAction();

			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

				// Connected: Global.sleep(10) pauses before both refreshes are posted to the UI
				// handler.
				Global.sleep(10);

				refreshDisplayExternal();
				refreshBluetoothAndSyncStatus();

			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// Disconnected: both connection flags are cleared before refreshing, so the status
				// line shows the disconnected or no-device text.
				Global.btConnected  = false;
				Global.btIsConnecting  = false;

				refreshDisplayExternal();
				refreshBluetoothAndSyncStatus();
			} else if (Global.ACTION_SOLVER_CHANGED.equals(action)) {
				// A solver change shows the license dialog right away; refreshDisplay shows it
				// again while Preferences.solver_changed is set.
				Global.ShowLicenseChangedDialog(GunAndBullet.this);
			}
		}
	};
	
	/**
	 * Dispatches on the view id, so each field maps to exactly one getter, and the four table
	 * fields of each row share one getter through index. The finally block runs hasChangedBullet
	 * after every dispatch, including the profile name and ids that match no case, which fall
	 * through to return false.
	 */
	private boolean runGetInputForField(EditText field, boolean focusLost, int index) {
		try {
			switch (field.getId()) {
				case R.id.et_bc:
					return get_bc_input(focusLost);
				case R.id.et_bd:
					return get_bd_input(focusLost);
				case R.id.et_bl:
					return get_bl_input(focusLost);
				case R.id.et_bw:
					return get_bw_input(focusLost);
				case R.id.et_mv:
					return get_mv_input(focusLost);
				case R.id.et_mv_1:
				case R.id.et_mv_2:
				case R.id.et_mv_3:
				case R.id.et_mv_4:
					return get_mvs_input(index, focusLost);
				case R.id.et_profile_name:
					return get_profile_name_input(focusLost);
				case R.id.et_sh:
					return get_sh_input(focusLost);
				case R.id.et_ssfH:
					return get_ssfH_input(focusLost);
				case R.id.et_ssfV:
					return get_ssfV_input(focusLost);
				case R.id.et_temp_1:
				case R.id.et_temp_2:
				case R.id.et_temp_3:
				case R.id.et_temp_4:
					return get_temp_input(index, focusLost);
				case R.id.et_tr:
					return get_tr_input(focusLost);
				case R.id.et_zh:
					return get_zh_input(focusLost);
				case R.id.et_zo:
					return get_zo_input(focusLost);
				case R.id.et_zr:
					return get_zr_input(focusLost);
			}
		} finally {
			hasChangedBullet();
		}
		return false;
	}
	
	/**
	 * Shared tail of every successful getter. With focusLost false (the Done action) it hides the
	 * keyboard. In every case it clears focus and posts a refresh that rewrites all widgets in
	 * display units and saves the profile.
	 */
	private void leaveField(boolean focusLost) {
		if (!focusLost) {
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activityRootView.getWindowToken(), 0);
		}
		activityRootView.clearFocus();
		refreshDisplayExternal();
	}

	/**
	 * The name is stored as typed, with no check, so an empty name is accepted.
	 */
	public boolean get_profile_name_input(boolean focusLost) {
		try {
			Global.editProfile.pro = et_profile_name.getText().toString();
			leaveField(focusLost);
			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Converts to the stored unit before clamping, so the 300 to 4000 limits apply to the stored
	 * value. Zero is kept because a zero slot counts as empty. Example: 250 becomes 300 with the
	 * minimum toast, and 4500 becomes 4000 with the maximum toast. Empty or non-numeric text
	 * throws, returns false and leaves the slot unchanged.
	 */
	public boolean get_mvs_input(int index, boolean focusLost) {
		try {
			double res = 0;

			if (index == 1)
				res = Double.parseDouble(et_mv_1.getText().toString());
			else if (index == 2)
				res = Double.parseDouble(et_mv_2.getText().toString());
			else if (index == 3)
				res = Double.parseDouble(et_mv_3.getText().toString());
			else if (index == 4)
				res = Double.parseDouble(et_mv_4.getText().toString());

			if (Preferences.mv_units == Preferences.MV_MPS)
				res = Convert.meters2feet(res);
			if (res > 4000) {
				res = 4000;
				showExternalToast(MAX_STRING);
			}
			if (res < 300 && res != 0) {
				res = 300;
				showExternalToast(MIN_STRING);
			}

			if (index == 1) {
				Global.editProfile.mv_temp[1][0] = res;
			} else if (index == 2) {
				Global.editProfile.mv_temp[1][1] = res;
			} else if (index == 3) {
				Global.editProfile.mv_temp[1][2] = res;
			} else if (index == 4) {
				Global.editProfile.mv_temp[1][3] = res;
			}

			leaveField(focusLost);
			return true;
			
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Limits are 300 to 5000 in the stored unit, with no exception for zero, so 0 becomes 300.
	 * Example: a stored 6000 is cut to 5000 with the maximum toast. When the velocity table is not
	 * empty, et_mv is disabled and refreshDisplay overwrites mv by interpolation.
	 */
	public boolean get_mv_input(boolean focusLost) {
		try {
			double res = Double.parseDouble(et_mv.getText().toString());
			if (Preferences.mv_units == Preferences.MV_MPS) {
				Global.editProfile.mv = Convert.meters2feet(res);
			} else {
				Global.editProfile.mv = res;
			}
			
			if (Global.editProfile.mv > 5000) {
				Global.editProfile.mv = 5000;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.mv < 300) {
				Global.editProfile.mv = 300;
				showExternalToast(MIN_STRING);
			}
			
			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * In METERS mode the typed value is converted first, so the 0 to 4000 limits apply after
	 * conversion. A parse failure returns false and leaves zr as it was.
	 */
	public boolean get_zr_input(boolean focusLost) {
		try {
			double res = Double.parseDouble(et_zr.getText().toString());

			if (Preferences.range_units == Preferences.METERS) {
				Global.editProfile.zr = Convert.meters2yards(res);
			} else {
				Global.editProfile.zr = res;
			}

			if (Global.editProfile.zr > 4000) {
				Global.editProfile.zr = 4000;
				showExternalToast(MAX_STRING);
			}

			if (Global.editProfile.zr < 0) {
				Global.editProfile.zr = 0;
				showExternalToast(MIN_STRING);
			}

			leaveField(focusLost);
			return true;

		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Limits are 0.1 to 1 in the stored unit; for example 1.2 becomes 1. Editing the diameter
	 * while the custom curve is active (dc 10) reverts to G1 with bc 0.475 and a toast, and this
	 * happens before hasChangedBullet runs.
	 */
	public boolean get_bd_input(boolean focusLost) {
		try {
			double res = Double.parseDouble(et_bd.getText().toString());
			if (Preferences.bd_units == Preferences.BD_CM) {
				Global.editProfile.bd = Convert.cm2in(res);
			} else {
				Global.editProfile.bd = res;
			}
			
			if (Global.editProfile.bd > 1 ) {
				Global.editProfile.bd = 1;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.bd < 0.1) {
				Global.editProfile.bd = 0.1;
				showExternalToast(MIN_STRING);
			}

			if (Global.editProfile.dc == 10) {
				showExternalToast(getResources().getString(R.string.gun_editcustomcurve));
				Global.editProfile.dc = 0;
				Global.editProfile.bc = 0.475;
			}

			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Limits are 10 to 1500 in the stored unit, applied after the grams conversion. As with
	 * diameter, an edit under the custom curve reverts to G1 with bc 0.475.
	 */
	public boolean get_bw_input(boolean focusLost) {
		try {
			double res = Double.parseDouble(et_bw.getText().toString());
			
			if (Preferences.bw_units == Preferences.BW_GM) {
				Global.editProfile.bw = Convert.gm2gr(res);
			} else {
				Global.editProfile.bw = res;
			}
			
			if (Global.editProfile.bw > 1500) {
				Global.editProfile.bw = 1500;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.bw < 10) {
				Global.editProfile.bw = 10;
				showExternalToast(MIN_STRING);
			}

			if (Global.editProfile.dc == 10) {
				showExternalToast(getResources().getString(R.string.gun_editcustomcurve));
				Global.editProfile.dc = 0;
				Global.editProfile.bc = 0.475;
			}

			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * No unit conversion. The 0.05 to 2 limits apply to whichever model dc selects; for example
	 * 2.5 becomes 2. The field is disabled while dc is 10.
	 */
	public boolean get_bc_input(boolean focusLost) {
		try {
			Global.editProfile.bc = Double.parseDouble(et_bc.getText().toString());
			
			if (Global.editProfile.bc > 2) {
				Global.editProfile.bc = 2;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.bc < 0.05) {
				Global.editProfile.bc = 0.05;
				showExternalToast(MIN_STRING);
			}
			
			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Converted under bd_units, the same preference as diameter. Limits are -50 to 50 in the
	 * stored unit.
	 */
	public boolean get_zh_input(boolean focusLost) {
		
		try {
			double res = Double.parseDouble(et_zh.getText().toString());
			if (Preferences.bd_units == Preferences.BD_CM) {
				Global.editProfile.zh = Convert.cm2in(res);
			} else {
				Global.editProfile.zh = res;
			}
			
			if (Global.editProfile.zh > 50) {
				Global.editProfile.zh = 50;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.zh < -50) {
				Global.editProfile.zh = -50;
				showExternalToast(MIN_STRING);
			}
			
			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The raw value is stored first and replaced by the converted value only in centimetre mode.
	 * The ±50 limits are the same as for zh.
	 */
	public boolean get_zo_input(boolean focusLost) {
		
		try {
			double res = Double.parseDouble(et_zo.getText().toString());
			Global.editProfile.zo = res;
			
			if (Preferences.bd_units == Preferences.BD_CM) {
				Global.editProfile.zo = Convert.cm2in(res);
			}
			
			if (Global.editProfile.zo > 50) {
				Global.editProfile.zo = 50;
				showExternalToast(MAX_STRING);
			}
			if (Global.editProfile.zo < -50) {
				Global.editProfile.zo = -50;
				showExternalToast(MIN_STRING);
			}
			
			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Unitless factor limited to 0.5 to 1.5; for example 0.3 becomes 0.5 with the minimum toast.
	 */
	public boolean get_ssfV_input(boolean focusLost) {
		
		try {
			Global.editProfile.ssfV = Double.parseDouble(et_ssfV.getText().toString());
			
			if (Global.editProfile.ssfV > 1.5) {
				Global.editProfile.ssfV = 1.5;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.ssfV < 0.5) {
				Global.editProfile.ssfV = 0.5;
				showExternalToast(MIN_STRING);
			}
			
			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same unitless limits as ssfV, 0.5 to 1.5.
	 */
	public boolean get_ssfH_input(boolean focusLost) {
		try {
			Global.editProfile.ssfH = Double.parseDouble(et_ssfH.getText().toString());
			
			if (Global.editProfile.ssfH > 1.5) {
				Global.editProfile.ssfH = 1.5;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.ssfH < 0.5) {
				Global.editProfile.ssfH = 0.5;
				showExternalToast(MIN_STRING);
			}
			
			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Limits are 0.05 to 10 in the stored unit. An edit under the custom curve reverts to G1, here
	 * with bc 0.5.
	 */
	public boolean get_bl_input(boolean focusLost) {
		try {
			double res = Double.parseDouble(et_bl.getText().toString());
			if (Preferences.bd_units == Preferences.BD_CM) {
				Global.editProfile.bl = Convert.cm2in(res);
			} else {
				Global.editProfile.bl = res;
			}
			
			if (Global.editProfile.bl > 10) {
				Global.editProfile.bl = 10;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.bl < 0.05) {
				Global.editProfile.bl = 0.05;
				showExternalToast(MIN_STRING);
			}

			if (Global.editProfile.dc == 10) {
				showExternalToast(getResources().getString(R.string.gun_editcustomcurve));
				Global.editProfile.dc = 0;
				Global.editProfile.bc = 0.5;
			}

			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean get_tr_input(boolean focusLost) {     //input is unsigned; the sign keeps the current twist direction
		
		try {
			double res = Double.parseDouble(et_tr.getText().toString());
			
			// Example: with bt -10, typing 12 stores -12. A value typed as negative keeps its sign
			// whatever bt was, and typing 0 stores 0.
			if (Global.editProfile.bt < 0 && res > 0.0) {
				res *= -1.0;
			}
			if (Preferences.bd_units == Preferences.BD_CM) {
				Global.editProfile.bt = Convert.cm2in(res);
			} else {
				Global.editProfile.bt = res;
			}
			
			// The limits apply to the signed value, so -35 becomes -30 with the minimum toast.
			if (Global.editProfile.bt > 30) {
				Global.editProfile.bt = 30;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.bt < -30) {
				Global.editProfile.bt = -30;
				showExternalToast(MIN_STRING);
			}
			
			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Limits are 0 to 30 in the stored unit, converted under bd_units.
	 */
	public boolean get_sh_input(boolean focusLost) {
		
		try {
			double res = Double.parseDouble(et_sh.getText().toString());
			
			if (Preferences.bd_units == Preferences.BD_CM) {
				Global.editProfile.shi = Convert.cm2in(res);
			} else {
				Global.editProfile.shi = res;
			}
			
			if (Global.editProfile.shi > 30) {
				Global.editProfile.shi = 30;
				showExternalToast(MAX_STRING);
			}
			
			if (Global.editProfile.shi < 0) {
				Global.editProfile.shi = 0;
				showExternalToast(MIN_STRING);
			}
			
			leaveField(focusLost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Stored in Fahrenheit, and the -40 to 150 limits apply after conversion. Example: 200 typed
	 * in Fahrenheit becomes 150 with the maximum toast. An index outside 1 to 4 parses nothing and
	 * stores nothing.
	 */
	public boolean get_temp_input(int index, boolean focusLost) {
		try {
			double res = 0;
			if (index == 1) {
				res = Double.parseDouble(et_temp_1.getText().toString());
			} else if (index == 2) {
				res = Double.parseDouble(et_temp_2.getText().toString());
			} else if (index == 3) {
				res = Double.parseDouble(et_temp_3.getText().toString());
			} else if (index == 4) {
				res = Double.parseDouble(et_temp_4.getText().toString());
			}
			
			if (Preferences.temp_units == Preferences.TEMP_C) {//input is celsius, store fahrenheit
				res = Convert.celsius2fahr(res);
				// A Celsius entry that converts to exactly 0 on focus loss is stored as 0.1. A
				// slot whose two entries are both zero is shown as the default placeholder, and
				// slot 0 in that state makes refreshDisplay treat the table as empty.
				if (res == 0 && focusLost == true) {
					res = 0.1;
				}
			}

			if (res > 150) {
				res = 150;
				showExternalToast(MAX_STRING);
			}
			if (res < -40) {
				res = -40;
				showExternalToast(MIN_STRING);
			}

			if (index == 1) {
				Global.editProfile.mv_temp[0][0] = res;
			} else if (index == 2) {
				Global.editProfile.mv_temp[0][1] = res;
			} else if (index == 3) {
				Global.editProfile.mv_temp[0][2] = res;
			} else if (index == 4) {
				Global.editProfile.mv_temp[0][3] = res;
			}

			leaveField(focusLost);
			return true;

		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * When slot 0 of both the temperature and velocity tables is zero, the table counts as empty
	 * and mv is typed by hand. Otherwise mv is interpolated from the edited profile's table and the field is
	 * greyed out. Every refresh also saves the profile and the settings.
	 */
	public void refreshDisplay() {

		// Level 4 hides the upgrade link.
		if (Preferences.solver_level == 4)
			findViewById(R.id.tv_upgrade).setVisibility(View.GONE);
		
		if (Preferences.solver_changed)
			Global.ShowLicenseChangedDialog(GunAndBullet.this);
		

		TextView tv_ammo_name = findViewById(R.id.tv_ammo_name);
		tv_ammo_name.setText(Global.editProfile.pro_ammo);

		// The interpolation runs before load_profile_data_into_widgets, so the disabled et_mv
		// shows the interpolated value.
		if (Global.editProfile.mv_temp[0][0] == 0 && Global.editProfile.mv_temp[1][0] == 0) {
			EditText et_mv = findViewById(R.id.et_mv);
			et_mv.setEnabled(true);
			et_mv.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		} else {
			EditText et_mv = findViewById(R.id.et_mv);
			et_mv.setEnabled(false);
			et_mv.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			Global.editProfile.mv = Main.abmInterpolateMv(Global.editProfile);
		}
		
		load_profile_data_into_widgets();
		Global.saveProfile(Global.selected_profile, Global.editProfile);
		refreshBluetoothAndSyncStatus();
		
		TextView tv_activelicense = findViewById(R.id.tv_activelicense);
		tv_activelicense.setText(Display.getLicense(this));
		
		// Every gated field is first made focusable again with the primary colour, and the
		// solver-level blocks below then lock some of them. Without this reset, a field locked
		// before an upgrade would stay locked after it.
		EditText et_zh = findViewById(R.id.et_zh);
		et_zh.setFocusable(true);
		et_zh.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		et_zh.setFocusableInTouchMode(true);
		
		EditText et_zo = findViewById(R.id.et_zo);
		et_zo.setFocusable(true);
		et_zo.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		et_zo.setFocusableInTouchMode(true);
		
		EditText et_tr = findViewById(R.id.et_tr);
		et_tr.setFocusable(true);
		et_tr.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		et_tr.setFocusableInTouchMode(true);
		
		EditText et_sh = findViewById(R.id.et_sh);
		et_sh.setFocusable(true);
		et_sh.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		et_sh.setFocusableInTouchMode(true);
		
		EditText et_bl = findViewById(R.id.et_bl);
		et_bl.setFocusable(true);
		et_bl.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		et_bl.setFocusableInTouchMode(true);
		
		EditText et_ssfV = findViewById(R.id.et_ssfV);
		et_ssfV.setFocusable(true);
		et_ssfV.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		et_ssfV.setFocusableInTouchMode(true);
		
		EditText et_ssfH = findViewById(R.id.et_ssfH);
		et_ssfH.setFocusable(true);
		et_ssfH.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		et_ssfH.setFocusableInTouchMode(true);
		
		//Background for active/inactive options
		TextView tv_tr_dir = findViewById(R.id.tv_tr_dir);
		tv_tr_dir.setBackgroundResource(R.drawable.ab_solutionselector_active);
		
		
		// Below level 3 seven fields lock and the twist direction looks inactive.
		// setFocusable(false) also clears focusable-in-touch-mode, so a tap reaches the click
		// listeners that offer the upgrade.
		if (Preferences.solver_level <= 2) {
			et_zh = findViewById(R.id.et_zh);
			et_zh.setFocusable(false);
			et_zh.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			et_zo = findViewById(R.id.et_zo);
			et_zo.setFocusable(false);
			et_zo.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			et_tr = findViewById(R.id.et_tr);
			et_tr.setFocusable(false);
			et_tr.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			et_sh = findViewById(R.id.et_sh);
			et_sh.setFocusable(false);
			et_sh.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			et_bl = findViewById(R.id.et_bl);
			et_bl.setFocusable(false);
			et_bl.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			et_ssfV = findViewById(R.id.et_ssfV);
			et_ssfV.setFocusable(false);
			et_ssfV.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			et_ssfH = findViewById(R.id.et_ssfH);
			et_ssfH.setFocusable(false);
			et_ssfH.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			
			
			tv_tr_dir = findViewById(R.id.tv_tr_dir);
			tv_tr_dir.setBackgroundResource(R.drawable.ab_solutionselector_inactive);
		}
		// Level 3 still locks both ssf fields, so they can be edited only at level 4.
		if (Preferences.solver_level <= 3) {
			et_ssfV = findViewById(R.id.et_ssfV);
			et_ssfV.setFocusable(false);
			et_ssfV.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));

			et_ssfH = findViewById(R.id.et_ssfH);
			et_ssfH.setFocusable(false);
			et_ssfH.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
		}

		Preferences.saveSettings();
	}
	
	/**
	 * Writes every profile value into the widgets in the user's display units; the stored values
	 * stay in the base units the getters convert into.
	 */
	public void load_profile_data_into_widgets() {
		
		if (Preferences.bd_units == Preferences.BD_IN) {
			Util.setTextHelper(findViewById(R.id.et_sh), String.format("%1.2f",Global.editProfile.shi));
			Util.setTextHelper(findViewById(R.id.et_zh), String.format("%1.2f",Global.editProfile.zh));
			Util.setTextHelper(findViewById(R.id.et_zo), String.format("%1.2f",Global.editProfile.zo));
			// Twist shows only its magnitude; the direction goes in tv_tr_dir, where a bt of 0
			// reads as left.
			Util.setTextHelper(findViewById(R.id.et_tr), String.format("%2.2f", Math.abs(Global.editProfile.bt)));
			Util.setTextHelper(findViewById(R.id.et_bd), String.format("%1.3f", Global.editProfile.bd));
			Util.setTextHelper(findViewById(R.id.et_bl), String.format("%1.3f", Global.editProfile.bl));
			tv_bd_units.setText(getResources().getString(R.string.gun_bd_in));
			tv_sh_units.setText(getResources().getString(R.string.gun_sh_in));
			tv_zh_units.setText(getResources().getString(R.string.gun_zh_in));
			tv_zo_units.setText(getResources().getString(R.string.gun_zo_in));
			tv_bl_units.setText(getResources().getString(R.string.gun_bl_in));

			if(Global.editProfile.bt>0)
				tv_tr_dir.setText(getResources().getString(R.string.gun_twistrate_in_r));
			else
				tv_tr_dir.setText(getResources().getString(R.string.gun_twistrate_in_l));
			
		} else {
			Util.setTextHelper(findViewById(R.id.et_sh), String.format("%1.2f",Convert.in2cm(Global.editProfile.shi)));
			Util.setTextHelper(findViewById(R.id.et_zh), String.format("%1.2f",Convert.in2cm(Global.editProfile.zh)));
			Util.setTextHelper(findViewById(R.id.et_zo), String.format("%1.2f",Convert.in2cm(Global.editProfile.zo)));
			Util.setTextHelper(findViewById(R.id.et_tr), String.format("%2.2f", Math.abs(Convert.in2cm(Global.editProfile.bt))));
			Util.setTextHelper(findViewById(R.id.et_bd), String.format("%1.3f", Convert.in2cm(Global.editProfile.bd)));
			Util.setTextHelper(findViewById(R.id.et_bl), String.format("%1.3f", Convert.in2cm(Global.editProfile.bl)));
			tv_bd_units.setText(getResources().getString(R.string.gun_bd_cm));
			tv_sh_units.setText(getResources().getString(R.string.gun_sh_cm));
			tv_zh_units.setText(getResources().getString(R.string.gun_zh_cm));
			tv_zo_units.setText(getResources().getString(R.string.gun_zo_cm));
			tv_bl_units.setText(getResources().getString(R.string.gun_bl_cm));
			if(Global.editProfile.bt>0)
				tv_tr_dir.setText(getResources().getString(R.string.gun_twistrate_cm_r));
			else
				tv_tr_dir.setText(getResources().getString(R.string.gun_twistrate_cm_l));
		}
		
		// Velocities show whole numbers in feet per second but one decimal in metres per second;
		// empty table slots show 0.
		if (Preferences.mv_units == Preferences.MV_FPS) {
			Util.setTextHelper(findViewById(R.id.et_mv), String.format("%.0f",Global.editProfile.mv));
			Util.setTextHelper(findViewById(R.id.et_mv_1), String.format("%.0f",Global.editProfile.mv_temp[1][0]));
			Util.setTextHelper(findViewById(R.id.et_mv_2), String.format("%.0f",Global.editProfile.mv_temp[1][1]));
			Util.setTextHelper(findViewById(R.id.et_mv_3), String.format("%.0f",Global.editProfile.mv_temp[1][2]));
			Util.setTextHelper(findViewById(R.id.et_mv_4), String.format("%.0f",Global.editProfile.mv_temp[1][3]));
			tv_mv_units.setText(getResources().getString(R.string.gun_mv_fps));
			tv_mv_temp_units_2.setText(getResources().getString(R.string.gun_fps));
		} else {
			Util.setTextHelper(findViewById(R.id.et_mv), String.format("%.1f",Convert.feet2meters(Global.editProfile.mv)));
			Util.setTextHelper(findViewById(R.id.et_mv_1), String.format("%.1f",Convert.feet2meters(Global.editProfile.mv_temp[1][0])));
			Util.setTextHelper(findViewById(R.id.et_mv_2), String.format("%.1f",Convert.feet2meters(Global.editProfile.mv_temp[1][1])));
			Util.setTextHelper(findViewById(R.id.et_mv_3), String.format("%.1f",Convert.feet2meters(Global.editProfile.mv_temp[1][2])));
			Util.setTextHelper(findViewById(R.id.et_mv_4), String.format("%.1f",Convert.feet2meters(Global.editProfile.mv_temp[1][3])));
			tv_mv_units.setText(getResources().getString(R.string.gun_mv_mps));
			tv_mv_temp_units_2.setText(getResources().getString(R.string.gun_mps));
		}
		
		// Unlike the temperatures below, this text is not trimmed, so a range under 100 keeps the
		// leading space from the width of 3.
		if (Preferences.range_units == Preferences.METERS) {
			Util.setTextHelper(findViewById(R.id.et_zr), String.format("%3.0f", Convert.yards2meters(Global.editProfile.zr)));
			tv_zr_units.setText(getResources().getString(R.string.gun_zr_m));
		} else {
			Util.setTextHelper(findViewById(R.id.et_zr), String.format("%3.0f", Global.editProfile.zr));
			tv_zr_units.setText(getResources().getString(R.string.gun_zr_y));
		}
		
		// Fahrenheit shows the stored values directly, including 0 for an empty slot.
		if (Preferences.temp_units == Preferences.TEMP_F) {
			Util.setTextHelper(findViewById(R.id.et_temp_1), String.format("%3.0f", Global.editProfile.mv_temp[0][0]).trim());
			Util.setTextHelper(findViewById(R.id.et_temp_2), String.format("%3.0f", Global.editProfile.mv_temp[0][1]).trim());
			Util.setTextHelper(findViewById(R.id.et_temp_3), String.format("%3.0f", Global.editProfile.mv_temp[0][2]).trim());
			Util.setTextHelper(findViewById(R.id.et_temp_4), String.format("%3.0f", Global.editProfile.mv_temp[0][3]).trim());
			tv_mv_temp_units_1.setText(getResources().getString(R.string.gun_temp_f));
		} else { // celsius
			// Celsius mode shows the converted temperature only when the slot has a temperature or
			// a velocity; a slot with both entries zero shows its defaultT value instead of the
			// converted zero.
			if ((Global.editProfile.mv_temp[1][0] != 0) || (Global.editProfile.mv_temp[0][0] != 0))
				Util.setTextHelper(findViewById(R.id.et_temp_1),String.format("%3.0f", Convert.fahr2celsius(Global.editProfile.mv_temp[0][0])).trim());
			else
				Util.setTextHelper(findViewById(R.id.et_temp_1),Integer.toString(defaultT1));
			if ((Global.editProfile.mv_temp[1][1] != 0) || (Global.editProfile.mv_temp[0][1] != 0))
				Util.setTextHelper(findViewById(R.id.et_temp_2), String.format("%3.0f", Convert.fahr2celsius(Global.editProfile.mv_temp[0][1])).trim());
			else
				Util.setTextHelper(findViewById(R.id.et_temp_2),Integer.toString(defaultT2));
			if ((Global.editProfile.mv_temp[1][2] != 0) || (Global.editProfile.mv_temp[0][2] != 0))
				Util.setTextHelper(findViewById(R.id.et_temp_3), String.format("%3.0f", Convert.fahr2celsius(Global.editProfile.mv_temp[0][2])).trim());
			else
				Util.setTextHelper(findViewById(R.id.et_temp_3),Integer.toString(defaultT3));
			if ((Global.editProfile.mv_temp[1][3] != 0) || (Global.editProfile.mv_temp[0][3] != 0))
				Util.setTextHelper(findViewById(R.id.et_temp_4), String.format("%3.0f", Convert.fahr2celsius(Global.editProfile.mv_temp[0][3])).trim());
			else
				Util.setTextHelper(findViewById(R.id.et_temp_4),Integer.toString(defaultT4));
			tv_mv_temp_units_1.setText(getResources().getString(R.string.gun_temp_c));
		}
		
		// Weight shows one decimal in grains and two in grams.
		if (Preferences.bw_units == Preferences.BW_GR) {
			Util.setTextHelper(findViewById(R.id.et_bw), String.format("%.1f",Global.editProfile.bw));
			tv_bw_units.setText(getResources().getString(R.string.gun_weight_grains));
		} else {
			Util.setTextHelper(findViewById(R.id.et_bw), String.format("%.2f",Convert.gr2gm(Global.editProfile.bw)));
			tv_bw_units.setText(getResources().getString(R.string.gun_weight_grams));
		}
		
		EditText tempText = findViewById(R.id.et_profile_name);     //profile name
		Util.setTextHelper(tempText, Global.editProfile.pro);
		// Forces the name field to redraw after its text is set.
		tempText.invalidate();

		// bc shows three decimals, for example 0.308. Under dc 10 the branch below replaces it
		// with a label.
		Util.setTextHelper(findViewById(R.id.et_bc), String.format("%1.3f",Global.editProfile.bc));
		Util.setTextHelper(findViewById(R.id.et_ssfV), String.format("%.3f", Global.editProfile.ssfV));
		Util.setTextHelper(findViewById(R.id.et_ssfH), String.format("%.3f", Global.editProfile.ssfH));
		tv_bc_units.setText(getResources().getString(R.string.gun_ballistic_coefficient));
		
		// dc selects one of three states: 0 highlights G1 with the left toggle image, 1 highlights
		// G7 with the right one, and 10 disables both bc and the toggle. For any other dc these
		// widgets keep their previous state.
		if (Global.editProfile.dc == 0) {
			et_bc.setEnabled(true);
			iv_dm.setEnabled(true);
			iv_dm.setImageResource(R.mipmap.id_toggle_left);
			
			tv_g1.setTextColor(getResources().getColor(R.color.abselectororangehighlight, null));
			tv_g7.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			et_bc.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		} else if (Global.editProfile.dc == 1) {
			et_bc.setEnabled(true);
			iv_dm.setEnabled(true);
			iv_dm.setImageResource(R.mipmap.id_toggle_right);
			
			tv_g7.setTextColor(getResources().getColor(R.color.abselectororangehighlight, null));
			tv_g1.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			et_bc.setTextColor(getResources().getColor(R.color.abprimaryforeground, null));
		} else if (Global.editProfile.dc == 10) {
			iv_dm.setEnabled(false);
			et_bc.setEnabled(false);
			iv_dm.setImageResource(R.mipmap.id_toggle_left);
			et_bc.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			tv_g1.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			tv_g7.setTextColor(getResources().getColor(R.color.absecondaryforeground, null));
			// Set directly rather than through setTextHelper; the field is disabled, so this label
			// is never committed as a coefficient.
			et_bc.setText(getResources().getString(R.string.gun_bc_abcustom));
		}
		// The button label follows vl[0], matching the toggle in the iv_calibrate listener.
		if(Global.editProfile.vl[0] == 0) { //velocity level is 0
			iv_calibrate.setText(getResources().getString(R.string.gun_performcalibration));
		} else {
			iv_calibrate.setText(getResources().getString(R.string.gun_clearcalibration));
		}
	}
	
	/**
	 * Posted so it can be called from dialog and broadcast callbacks; the refresh runs after the
	 * caller returns.
	 */
	public void refreshDisplayExternal() {
		UIHandler.post(() -> refreshDisplay());
	}
	
	@Override
	public void onResume() {
		Global.ActivityNumber = Global.GUN_PROFILE_ACTIVITY;
		
		super.onResume();
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		
		// onPause saved the edits, so the stored profile is taken up again with what Calibration set.
		Global.loadEditProfile(Global.selected_profile);
		// A pending ammo choice opens the drag model dialog, and the flag is cleared right after
		// so the dialog opens only once. The choice is written later by the dialog's click
		// handler, after the refresh below has already run.
		if (Global.ammoSelected) {
			drag_curve_select();  //handles custom and pick profile
		}
		
		Global.ammoSelected = false;
		
		refreshDisplay();
		refreshBluetoothAndSyncStatus();
	}
	
	/**
	 * Posted to the UI handler. The rangefinder line has three states: connected, disconnected
	 * with a known name, or no device when the name is null or empty.
	 */
	public void refreshBluetoothAndSyncStatus() {
		UIHandler.post(() -> {
			if (Global.btConnected) {
				tv_lrf_name.setText(String.format(getResources().getString(R.string.communicator_bt_connected), Global.rangefinderName));
				
			} else {
				if (Global.rangefinderName != null && !Global.rangefinderName.equals("")) {
					tv_lrf_name.setText(String.format(getResources().getString(R.string.communicator_bt_disconnected), Global.rangefinderName));
					
				} else {
					tv_lrf_name.setText(getResources().getString(R.string.communicator_bt_nodevice));
				}
			}

			// Uses Global.curProfile, the active profile, not the one being edited here.
			tv_profile_label.setText(String.format(getResources().getString(R.string.profile_label), Global.curProfile.pro));
		});
	}
	
	/**
	 * Matches the three actions handled in mGattUpdateReceiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(Global.ACTION_SOLVER_CHANGED);
		return intentFilter;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so each resume registers the receiver once; the
		// edit profile is then saved.
		unregisterReceiver(mGattUpdateReceiver);
		Global.saveProfile(Global.selected_profile, Global.editProfile);
		Preferences.saveSettings();
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing, so this screen keeps its
		// state, then saves.
		moveTaskToBack(true);
		Global.saveProfile(Global.selected_profile, Global.editProfile);
		Preferences.saveSettings();
	}
	
	@Override
	public void onStart() {
		// Counts started activities across the app, and DeviceData holds this activity as its
		// context while it is started.
		super.onStart();
		DeviceData.SetContext(this);
		Global.runningActivities++;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		DeviceData.ReleaseContext(this);
		Global.runningActivities--;
		
		// A count of zero means no activity of the app is started, so the app-wide background
		// handler runs.
		if (Global.runningActivities == 0) {
			Global.handleAppWentToBackground();
		}
	}
	
	//this is called to select the drag model, including the custom curve
	public void drag_curve_select() {
		// Lists the custom curve only at level 4, so which can be 2 only there. A click runs
		// handleDragModelSelection and then a posted refresh.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = {"G1", "G7", "AB Custom Curve"};
		CharSequence[] items1 = {"G1", "G7"};
		CharSequence[] usedItems = (Preferences.solver_level == 4) ? items: items1;
		
		builder.setTitle(getResources().getString(R.string.gun_selectdragmodel)).setItems(usedItems, (dialog, which) -> {
			handleDragModelSelection(which);
			refreshDisplayExternal();
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Copies the chosen library bullet into the edit profile; which is 0 for G1, 1 for G7, 2 for
	 * the custom curve. The G7 coefficient is read from Global.selProfile.bt. bullet is dereferenced
	 * on every path, so Global.ammoID must name a bullet in the library.
	 */
	static void handleDragModelSelection(int which) {
		// Looked up once, for the ammo name and, on the custom path, for the curve points.
		Bullet bullet = BulletLibrary.getInstance().getBulletByID(Global.ammoID);
		if (which == 0) {
			Global.editProfile.bc = Global.selProfile.bc;
			Global.editProfile.dc = 0;
		}
		else if (which == 1) {
			Global.editProfile.bc = Global.selProfile.bt;
			Global.editProfile.dc = 1;
		} else {
			// bc 1 is a placeholder while dc is 10: the display shows a label instead, and
			// hasChangedBullet does not compare bc.
			Global.editProfile.bc = 1;
			Global.editProfile.dc = 10;

			// Copy the bullet's custom drag curve into the profile
			for (int i = 0; i < GunProfile.DCPTS; i++) {
				Global.editProfile.DC[i][0] = bullet.mach[i];
				Global.editProfile.DC[i][1] = bullet.cd[i];
			}
		}
		// Diameter, weight and length come from selProfile on every path.
		Global.editProfile.bd = Global.selProfile.bd;
		Global.editProfile.bw = Global.selProfile.bw;
		Global.editProfile.bl = Global.selProfile.bl;
		Global.editProfile.pro_ammo = bullet.brand + " " + bullet.model;

		// Recording the id lets hasChangedBullet compare later edits against this library bullet.
		Global.editProfile.ammo_id = Global.ammoID;


	}

	public void showExternalToast(final String str) {
		// Posted so getters can toast from within focus and editor callbacks; LENGTH_LONG keeps
		// the clamp messages readable.
		UIHandler.post(() -> Toast.makeText(GunAndBullet.this, str, Toast.LENGTH_LONG).show());
	}
	
	@Override
	public void reload() {
		// Callback from the selection dialog: reloads the edit copy from the stored profile, posts
		// a refresh, and takes back the activity number.
		Global.loadEditProfile(Global.selected_profile);
		refreshDisplayExternal();
		refreshBluetoothAndSyncStatus();

		Global.ActivityNumber = Global.GUN_PROFILE_ACTIVITY;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 100 is recognised, and it is only logged; other codes, including 2
		// from the bullet library, fall through.
		if (requestCode == 100) {
			Log.d("SSO","---> Returned from the SSO upgrade process... do something with this... GUN AND BULLET");
		}
	}
}
