/*
 * Shows the settings screen inside the tabbed host and handles three jobs: renaming the logged-in
 * user, deleting that user with all of their measurements, and opening the city, customer and spot
 * editors. The logged-in name is read from the "lovilog" shared preferences at creation and kept
 * in current_username. The rename dialog's text field feeds current_nameValue, which the OK
 * handler writes to the database and then back to the preference. Each dialog passes through
 * closeDialogs before it is shown. All navigation goes through the parent, which must be a
 * MainActivity because getParent is cast to it throughout.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.User;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SettingsActivity extends Activity {

	/**
	 * Name of the logged-in user as stored under "loggedUser"; both dialogs use it to look the
	 * user up, and it is replaced after a successful rename.
	 */
	String current_username;
	/**
	 * Latest text of the rename field, set only by its afterTextChanged callback. It starts as an
	 * empty string and is reset to one after a successful rename, so pressing OK without editing
	 * the field leaves it empty and shows the "enter a different or valid username" toast.
	 */
	String current_nameValue;
	TextView currentNameTV;
	TextView allUserTV;
	/**
	 * Every dialog this activity creates is appended here and never removed, so closeDialogs can
	 * dismiss any that is still on screen.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();

	Typeface tf_light;
	Typeface tf_normal;

	public SettingsActivity() {
		current_nameValue = "";
	}

	/**
	 * Returns to the screen named by the "backIntent" extra, loaded by class name; without that
	 * extra it goes to MemoryActivity on tab 1. The target tab is the host's current tab plus one,
	 * so with tab 2 selected the content is shown at 3. A class that cannot be loaded, or a parent
	 * that is not a MainActivity, is caught and only printed.
	 */
	public void onBackPressed() {
		try {
			int this_index_of_tab = ((MainActivity) this.getParent())
					.getTabHost().getCurrentTab() + 1;
			if (getIntent().getStringExtra("de.nordezo.lovibond.backIntent") == null) {
				((MainActivity) this.getParent()).updateContent(
						Class.forName("de.nordezo.lovibond.MemoryActivity"), 1, null);
			} else {
				((MainActivity) this.getParent()).updateContent(Class
						.forName(getIntent().getStringExtra(
								"de.nordezo.lovibond.backIntent")), this_index_of_tab,
						null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		((MainActivity) this.getParent())
				.updateNavigationTitle(getString(R.string.tabSettings));
		// Sets the host's back icon with the same target and tab rule as onBackPressed, so the
		// icon and the Back key lead to the same screen.
		try {
			int this_index_of_tab = ((MainActivity) this.getParent())
					.getTabHost().getCurrentTab() + 1;
			if (getIntent().getStringExtra("de.nordezo.lovibond.backIntent") == null) {
				((MainActivity) this.getParent()).updateBackIcon(true,
						Class.forName("de.nordezo.lovibond.MemoryActivity"), 1);
			} else {
				((MainActivity) this.getParent()).updateBackIcon(true,
						Class.forName(getIntent().getStringExtra(
								"de.nordezo.lovibond.backIntent")), this_index_of_tab);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		tf_light = Typeface.createFromAsset(getAssets(),
				"fonts/Frutiger-Light.ttf");
		tf_normal = Typeface.createFromAsset(getAssets(),
				"fonts/Frutiger-Roman.ttf");

		// get active user
		SharedPreferences sp_global = getApplicationContext()
				.getSharedPreferences("lovilog", Context.MODE_PRIVATE);
		// Null when no user is stored, in which case the text view below shows nothing.
		current_username = sp_global.getString("loggedUser", null);

		currentNameTV = (TextView) findViewById(R.id.settings_currentUsername);
		currentNameTV.setText(current_username);
		currentNameTV.setBackgroundResource(R.drawable.border);
		currentNameTV.setPadding(15, 15, 15, 15);

		TextView versiontext = (TextView) findViewById(R.id.versionstext);
		versiontext.setTypeface(tf_light);

		// Must run after the two typefaces above are loaded, since it applies tf_light and
		// tf_normal.
		setNordezoFont();

		Button changeUserNameBtn = (Button) findViewById(R.id.settings_changeMailBtn);
		changeUserNameBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(
						SettingsActivity.this, R.anim.button_click_animation));
				createUsernameDialog();
			}
		});

		Button deleteUserBtn = (Button) findViewById(R.id.settings_deleteUserBtn);
		deleteUserBtn.setBackgroundResource(R.drawable.rounded_corner_generic);
		deleteUserBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(
						SettingsActivity.this, R.anim.button_click_animation));
				createDeleteDialog();
			}
		});

		// The three editor buttons share one pattern: a name/value list whose "backIntent" entry
		// points back to this activity and whose "editMode" entry is true, handed to the host's
		// updateContent with tab index 4 and the editor's class.
		Button editCitiesBtn = (Button) findViewById(R.id.settings_editCitiesBtn);
		editCitiesBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(
						SettingsActivity.this, R.anim.button_click_animation));

				//param for going back to settings activity on backpressed
				List<HashMap<String, Object>> intentParameters = new LinkedList<HashMap<String, Object>>();
				HashMap<String, Object> backParam = new HashMap<String, Object>();
				backParam.put("name", "backIntent");
				backParam.put("value", SettingsActivity.class);
				intentParameters.add(backParam);
				//param for indicating of editing cities
				HashMap<String, Object> editModeParam = new HashMap<String, Object>();
				editModeParam.put("name", "editMode");
				editModeParam.put("value", true);
				intentParameters.add(editModeParam);
				
				((MainActivity) SettingsActivity.this.getParent())
						.updateContent(SelectCityActivity.class,
								4, intentParameters);
			}
		});

		Button editCustomersBtn = (Button) findViewById(R.id.settings_editCustomersBtn);
		editCustomersBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(
						SettingsActivity.this, R.anim.button_click_animation));

				//param for going back to settings activity on backpressed
				List<HashMap<String, Object>> intentParameters = new LinkedList<HashMap<String, Object>>();
				HashMap<String, Object> backParam = new HashMap<String, Object>();
				backParam.put("name", "backIntent");
				backParam.put("value", SettingsActivity.class);
				intentParameters.add(backParam);
				//param for indicating of editing customers
				HashMap<String, Object> editModeParam = new HashMap<String, Object>();
				editModeParam.put("name", "editMode");
				editModeParam.put("value", true);
				intentParameters.add(editModeParam);
				
				((MainActivity) SettingsActivity.this.getParent())
						.updateContent(SelectCustomerActivity.class,
								4, intentParameters);
			}
		});

		Button editLocationsBtn = (Button) findViewById(R.id.settings_editLocationsBtn);
		editLocationsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(
						SettingsActivity.this, R.anim.button_click_animation));

				//param for going back to settings activity on backpressed
				List<HashMap<String, Object>> intentParameters = new LinkedList<HashMap<String, Object>>();
				HashMap<String, Object> backParam = new HashMap<String, Object>();
				backParam.put("name", "backIntent");
				backParam.put("value", SettingsActivity.class);
				intentParameters.add(backParam);
				//param for indicating of editing locations
				HashMap<String, Object> editModeParam = new HashMap<String, Object>();
				editModeParam.put("name", "editMode");
				editModeParam.put("value", true);
				intentParameters.add(editModeParam);
				
				((MainActivity) SettingsActivity.this.getParent())
						.updateContent(SelectSpotActivity.class,
								4, intentParameters);
			}
		});
	}

	/**
	 * Repeats the back icon setup from onCreate so the icon is set again each time this activity
	 * comes to the front.
	 */
	protected void onResume() {
		super.onResume();
		
		try {
			int this_index_of_tab = ((MainActivity) this.getParent())
					.getTabHost().getCurrentTab() + 1;
			if (getIntent().getStringExtra("de.nordezo.lovibond.backIntent") == null) {
				((MainActivity) this.getParent()).updateBackIcon(true,
						Class.forName("de.nordezo.lovibond.MemoryActivity"), 1);
			} else {
				((MainActivity) this.getParent()).updateBackIcon(true,
						Class.forName(getIntent().getStringExtra(
								"de.nordezo.lovibond.backIntent")), this_index_of_tab);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Method to set font for Settings View */
	private void setNordezoFont() {
		// Applies the light face to the two labels and the regular face to the two buttons; the
		// change-name and delete buttons were already looked up in onCreate and are fetched again
		// here by the same ids.
		TextView uname = (TextView) findViewById(R.id.settings_username);
		TextView deleteUser = (TextView) findViewById(R.id.settings_deleteuser);
		Button udateMailBtn = (Button) findViewById(R.id.settings_changeMailBtn);
		Button deleteUserBtn = (Button) findViewById(R.id.settings_deleteUserBtn);

		uname.setTypeface(tf_light);
		deleteUser.setTypeface(tf_light);
		udateMailBtn.setTypeface(tf_normal);
		deleteUserBtn.setTypeface(tf_normal);

	}

	/**
	 * Builds a confirmation dialog; on OK it deletes the logged-in user and everything recorded
	 * under them, then opens the login screen.
	 */
	private void createDeleteDialog() {

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

		TextView displayDesc = new TextView(this);
		displayDesc.setPadding(28, 28, 28, 28);
		displayDesc.setText(getString(R.string.thisWillDeleteUser));
		displayDesc.setTypeface(tf_light);
		dialog_builder.setView(displayDesc).setTitle(
				R.string.sureToDeleteUser);

		dialog_builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		dialog_builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// delete user
						UserDataSource dbUser = new UserDataSource(
								SettingsActivity.this);
						dbUser.open();
						// The user row is fetched by name to get the id that keys both the
						// measurement lookup and the user delete.
						User user_temp = dbUser
								.getUserByName(current_username);

						// get all measurements of user
						MeasurementDataSource dbMeasurement = new MeasurementDataSource(
								SettingsActivity.this);
						dbMeasurement.open();
						List<Measurement> measurements = dbMeasurement
								.getMeasurementsByUser(user_temp.getId());

						System.out.println("Delete measurements from user: "
								+ user_temp.getName() + ", amount: "
								+ measurements.size());
						// delete all assigned measurements
						for (Measurement m : measurements) {
							System.out.println("Delete measurement: "
									+ m.getName());
							dbMeasurement.deleteMeasurement(m.getId());
						}
						dbMeasurement.close();

						dbUser.deleteUser(user_temp.getId());
						dbUser.close();

						Intent intent = new Intent(SettingsActivity.this,
								LoginActivity.class);
						startActivity(intent);
						// The main screen hosting this tab closes, so Back on the login
						// screen does not return to it.
						getParent().finish();
					}
				});

		// closeDialogs runs before the new dialog is added, so only earlier dialogs that are still
		// showing get dismissed, not the one just built.
		AlertDialog alert = dialog_builder.create();
		this.closeDialogs();
		dialogs.add(alert);
		alert.show();
	}

	/**
	 * Builds the rename dialog, a vertical layout holding a label and a text field prefilled with
	 * the current name.
	 */
	private void createUsernameDialog() {
		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new SlidingPaneLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setPadding(28, 28, 28, 28);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView displayDesc = new TextView(this);
		displayDesc.setText(getString(R.string.settings_username));
		displayDesc.setTypeface(tf_light);

		final EditText username_input = new EditText(this);
		username_input.setHint("username");
		username_input.setText(current_username);
		// The e-mail address variation only chooses the keyboard layout; the entry is not checked
		// for address format anywhere here.
		username_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		username_input.setTypeface(tf_normal);

		username_input.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
			}

			// Only this callback stores the field's text, so current_nameValue holds the field as
			// it was after the last edit.
			public void afterTextChanged(Editable s) {
				SettingsActivity.this.current_nameValue = s
						.toString();
			}
		});

		ll.addView(displayDesc);
		ll.addView(username_input);

		dialog_builder.setView(ll).setTitle(R.string.changeUsername);

		dialog_builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		dialog_builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// Null or empty input is rejected with a toast, and nothing is written.
						if (current_nameValue == null
								|| current_nameValue.length() <= 0) {
							Toast.makeText(
									SettingsActivity.this,
									getString(R.string.pleaseEnterADifferentOrValidUsername),
									Toast.LENGTH_SHORT).show();
						} else {
							UserDataSource dbUser = new UserDataSource(
									SettingsActivity.this);
							dbUser.open();
							User user_temp = dbUser
									.getUserByName(current_username);
							// Reuses the stored password hash and visibility flag so only the name
							// changes; the id is narrowed to int for updateUser.
							boolean success = dbUser.updateUser(
									current_nameValue,
									user_temp.getPasswordHash(),
									user_temp.getVisible(),
									(int) user_temp.getId());
							dbUser.close();
							
							// On success the new name goes to three places so they stay in step:
							// the text view, the "loggedUser" preference, and current_username,
							// which the next dialog uses for its lookup. For example, renaming "a"
							// to "b" makes all three hold "b" and clears current_nameValue.
							if (success) {
								currentNameTV.setText(current_nameValue);

								SharedPreferences sp = getApplicationContext()
										.getSharedPreferences(
												"lovilog", Context.MODE_PRIVATE);
								// commit writes the preference synchronously before the handler
								// returns.
								sp.edit()
										.putString("loggedUser",
												current_nameValue).commit();

								current_username = current_nameValue;
								current_nameValue = "";
							} else {
								Toast.makeText(
										SettingsActivity.this,
										getString(R.string.usernameNotChanged),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		// As in the delete dialog, earlier dialogs still on screen are closed before this one is
		// tracked and shown.
		AlertDialog alert = dialog_builder.create();
		this.closeDialogs();
		dialogs.add(alert);
		alert.show();
	}

	/**
	 * Dismisses only dialogs that are still showing; dismissed ones stay in the list.
	 */
	private void closeDialogs() {
		for (AlertDialog dialog : dialogs) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
