/*
 * Lists the cities stored in the database inside a tabbed parent activity, and lets the user pick
 * one, add one, or, in edit mode, rename or delete one. A string extra naming the activity to
 * return to decides which cities are loaded: the measurement or graphic city filter is applied
 * when that target is the memory or graphic screen, and all cities are loaded otherwise. In
 * selection mode a tap sends the city's id and type back to the parent, which opens that return
 * target. After every create, rename or delete, the cities list, the parallel cityIds array and
 * the list adapter are rebuilt together, so a row position indexes both. Each dialog is kept in a
 * list so that opening a new create, rename or delete dialog first dismisses any that are still
 * showing.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.FilterSingleton;
import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SelectCityActivity extends Activity {

	/**
	 * Every dialog this screen shows is added here so closeDialogs can dismiss the ones still on
	 * screen before the next one opens.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();
	/**
	 * Cities currently shown; entry i is row i of the list view and pairs with cityIds[i].
	 */
	private List<City> cities;
	private ListView listview;
	/**
	 * City ids in the same order as cities, read by the selection-mode tap handler using the row
	 * id.
	 */
	private long[] cityIds;
	/**
	 * Text of the rename field; it starts as the city's old name and is reset to "" when the
	 * rename dialog closes through either button.
	 */
	private String currentNameValue = "";
	/**
	 * Id of the city the open rename or delete dialog acts on; it is set while the dialog is built
	 * and read later by that dialog's OK handler.
	 */
	private int currentCityId = -1;
	/**
	 * Text typed in the create dialog; it is cleared each time a new create dialog opens.
	 */
	private String currentNewCityValue = "";
	/**
	 * Row id of the city tapped in edit mode, kept in a field because the nested menu listener's
	 * own position and id parameters hide the outer ones.
	 */
	private long selectedItem = -1;
	private Typeface tf_normal;
	private Typeface tf_light;
	/**
	 * Set from the return-target extra; these two flags pick which city filter is applied whenever
	 * the list is loaded.
	 */
	private boolean fromMemory = false;
	private boolean fromGraphic = false;

	/**
	 * Goes back to the activity named in the return-target extra, passing tab argument 0 and no
	 * values; if that class cannot be found the stack trace is printed and nothing else happens.
	 */
	@Override
	public void onBackPressed() {
		try {
			((MainActivity) getParent()).updateContent(
					Class.forName(getIntent().getStringExtra(
							"de.nordezo.lovibond.backIntent")), 0, null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);
		// The tab argument is the parent's current tab plus one. If the return-target extra is
		// missing, Class.forName throws, the catch below swallows it, and both flags stay false,
		// so all cities are loaded.
		try {
			((MainActivity) getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), ((MainActivity) this.getParent()).tabHost.getCurrentTab() + 1);
			((MainActivity) this.getParent()).removeAddButton();
			((MainActivity) this.getParent()).updateNavigationTitle(getString(R.string.cities));
			// The extra is compared with full class names, ignoring case; it can equal only one of
			// them, so at most one flag is set.
			if (this.getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MemoryActivity"))
				this.fromMemory = true;
			if (this.getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity"))
				this.fromGraphic = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		listview = (ListView) this.findViewById(R.id.select_city_listview);
		this.tf_normal = Typeface.createFromAsset(getAssets(),
				"fonts/Frutiger-Roman.ttf");
		this.tf_light = Typeface.createFromAsset(getAssets(),
				"fonts/Frutiger-Light.ttf");
		CityDataSource cityData = new CityDataSource(this);
		cityData.open();
		// Exactly one of these three branches runs, because the third one needs both flags to be
		// false, so cities is always assigned before it is used.
		if (fromMemory)
			cities = cityData.getCitiesWithFilter(FilterSingleton.getInstance().getFilterMeasurements().get(Constants.FILTER_CITY));
		if (fromGraphic)
			cities = cityData.getCitiesWithFilter(FilterSingleton.getInstance().getFilterGraphics().get(Constants.FILTER_CITY));
		if(!fromMemory && !fromGraphic)
			cities = cityData.getAllCities();
		// Names and ids are copied in the same order so that row i, values[i] and cityIds[i] all
		// refer to the same city.
		String[] values = new String[cities.size()];
		cityIds = new long[cities.size()];
		int i = 0;
		for (City city : cities) {
			values[i] = city.getName();
			this.cityIds[i] = city.getId();
			i++;
		}
		// The data source is closed only after everything needed has been copied into the arrays.
		cityData.close();
		SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, values);
		listview.setAdapter(adapter);
		listview.setFastScrollEnabled(true);
		((MainActivity) this.getParent()).getAddButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						createNewCityDialog();
					}
				});
		// Selection mode applies when edit mode is off or the parent is on tab 2; the condition
		// further down is the exact negation of this one, so exactly one tap listener is
		// installed.
		if (!isEditModus() || ((MainActivity) this.getParent()).tabHost.getCurrentTab() == 2) {
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					String item = (String) parent.getItemAtPosition(position);
					// Two name/value maps are passed on: filterValue carrying the city id, and
					// filterType carrying TYPE_CITY. They are handed to updateContent together
					// with the current tab plus one.
					List<HashMap<String, Object>> values = new LinkedList<HashMap<String, Object>>();
					HashMap<String, Object> value = new HashMap<String, Object>();
					value.put("name", "filterValue");
					// ArrayAdapter uses the row position as the item id, so for example tapping
					// the third row gives id 2 and reads cityIds[2].
					value.put("value", cityIds[(int) id]);
					HashMap<String, Object> type = new HashMap<String, Object>();
					type.put("name", "filterType");
					type.put("value", Constants.TYPE_CITY);
					values.add(value);
					values.add(type);
					try {
						((MainActivity) SelectCityActivity.this.getParent())
								.updateContent(
										Class.forName(SelectCityActivity.this
												.getIntent().getStringExtra(
														"de.nordezo.lovibond.backIntent")),
										((MainActivity) SelectCityActivity.this
												.getParent()).tabHost
												.getCurrentTab() + 1, values);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
		}

		if (isEditModus() && ((MainActivity) this.getParent()).tabHost.getCurrentTab() != 2) {
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					// In edit mode, a tap opens a small menu dialog with an Edit row and a Delete
					// row, each with a sub-line of explanation.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SelectCityActivity.this);
					ListView menu = new ListView(SelectCityActivity.this);
					String[] vals = { SelectCityActivity.this
							.getString(R.string.edit),
							SelectCityActivity.this
									.getString(R.string.delete) };
					String[] subvals = {
							SelectCityActivity.this
									.getString(R.string.edit_text),
							SelectCityActivity.this
									.getString(R.string.delete_text) };
					selectedItem = id;
					menu.setBackgroundColor(Color.WHITE);
					menu.setAdapter(new SimpleArrayAdapter2(
							SelectCityActivity.this, vals, subvals));
					menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Menu row 0 opens the rename dialog and row 1 opens the delete
							// dialog, both for cities.get(selectedItem), which works because
							// cities and the list rows share one order.
							if (position == 0)
								createEditDialog(cities.get((int) selectedItem));
							if (position == 1)
								createDeleteDialog(cities
										.get((int) selectedItem));

						}
					});
					builder.setView(menu).setTitle(R.string.memory_dialog_title);
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					// The menu dialog is tracked so that the rename or delete dialog it opens
					// dismisses it through closeDialogs.
					dialogs.add(dialog);
					dialog.show();
				}
			});
		}

	}

	/**
	 * Repeats the parent setup from onCreate each time the screen comes to the front. It can only
	 * set the flags to true and does not reload the list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			((MainActivity) getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), ((MainActivity) this.getParent()).tabHost.getCurrentTab() + 1);
			((MainActivity) this.getParent()).removeAddButton();
			((MainActivity) this.getParent()).updateNavigationTitle(getString(R.string.cities));
			if (this.getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MemoryActivity"))
				this.fromMemory = true;
			if (this.getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity"))
				this.fromGraphic = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the intent carries extras and the editMode flag among them is true; a missing
	 * flag reads as false.
	 */
	private boolean isEditModus() {
		return getIntent().getExtras() != null
				&& getIntent().getBooleanExtra("de.nordezo.lovibond.editMode",
						false);
	}

	/**
	 * Renders each city name in its own row with the location icon and the Roman font.
	 */
	private class SimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		/**
		 * This font is loaded by the adapter itself and is separate from the activity's tf_normal
		 * field.
		 */
		Typeface tf_normal;

		public SimpleArrayAdapter(Context context, String[] values) {
			super(context, R.layout.memory_listitem2, values);
			this.context = context;
			this.values = values;
			this.tf_normal = Typeface.createFromAsset(getAssets(),
					"fonts/Frutiger-Roman.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.memory_listitem2, parent,
					false);
			TextView textView = (TextView) rowView
					.findViewById(R.id.memory_listitem_label);
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.icon);
			textView.setText(values[position]);
			imageView.setImageResource(R.drawable.location);
			textView.setTypeface(this.tf_normal);
			return rowView;
		}
	}

	/**
	 * Renders the edit menu rows; values and subvalues are paired by position, and icons are set
	 * only for positions 0 and 1.
	 */
	private class SimpleArrayAdapter2 extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		private final String[] subvalues;
		private Typeface tf_normal;
		private Typeface tf_light;

		public SimpleArrayAdapter2(Context context, String[] values,
				String[] subvalues) {
			super(context, R.layout.memory_listitem, values);
			this.context = context;
			this.values = values;
			this.subvalues = subvalues;
			this.tf_light = Typeface.createFromAsset(getAssets(),
					"fonts/Frutiger-Light.ttf");
			this.tf_normal = Typeface.createFromAsset(getAssets(),
					"fonts/Frutiger-Roman.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.memory_listitem, parent,
					false);
			TextView textView = (TextView) rowView
					.findViewById(R.id.memory_listitem_label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			TextView subTextView = (TextView) rowView
					.findViewById(R.id.memory_listitem_sublabel);
			textView.setText(values[position]);
			if (position == 0)
				imageView.setImageResource(R.drawable.ic_action_edit);
			if (position == 1)
				imageView.setImageResource(R.drawable.ic_action_discard);
			subTextView.setText(subvalues[position]);
			textView.setTypeface(this.tf_normal);
			subTextView.setTypeface(this.tf_light);
			return rowView;
		}
	}

	/**
	 * Opens a dialog with a single name field; on OK, a non-empty name that getCityByName does not
	 * find is stored as a new city, and the list is reloaded.
	 */
	private void createNewCityDialog() {
		// The field starts empty, as the new dialog's name field does.
		currentNewCityValue = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		EditText cityNameInput = new EditText(this);

		cityNameInput.setHint(R.string.cityname);
		cityNameInput.setPadding(28, 28, 28, 28);
		cityNameInput.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Frutiger-Light.ttf"));
		cityNameInput.setLayoutParams(new SlidingPaneLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		cityNameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				currentNewCityValue = arg0.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		layout.addView(cityNameInput);
		builder.setView(layout).setTitle(R.string.createNewCity);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name does nothing, and the dialog still closes because AlertDialog
				// buttons dismiss it by default.
				if (currentNewCityValue.length() > 0) {
					CityDataSource cityData = new CityDataSource(
							SelectCityActivity.this);
					cityData.open();
					// A city is created only when the name lookup returns null; otherwise the
					// "already exists" toast is shown and nothing is written.
					City city = cityData
							.getCityByName(currentNewCityValue);
					if (city == null) {
						cityData.createCity(new City(currentNewCityValue, 1));
						// The list is reloaded with the same filter rule as onCreate, and a fresh
						// adapter is set so that the new row appears and cityIds stays aligned
						// with the rows.
						if (fromMemory)
							cities = cityData.getCitiesWithFilter(FilterSingleton.getInstance().getFilterMeasurements().get(Constants.FILTER_CITY));
						if (fromGraphic)
							cities = cityData.getCitiesWithFilter(FilterSingleton.getInstance().getFilterGraphics().get(Constants.FILTER_CITY));
						if(!fromMemory && !fromGraphic)
							cities = cityData.getAllCities();
						String[] values = new String[cities.size()];
						cityIds = new long[cities.size()];

						int i = 0;
						for (City cityObj : cities) {
							values[i] = cityObj.getName();
							cityIds[i] = cityObj.getId();
							i++;
						}

						SimpleArrayAdapter adapter = new SimpleArrayAdapter(
								SelectCityActivity.this, values);
						listview.setAdapter(adapter);
					} else
						Toast.makeText(SelectCityActivity.this,
								getString(R.string.itemalreadyexists),
								Toast.LENGTH_SHORT).show();
					cityData.close();
				}
			}
		});
		AlertDialog dialog = builder.create();
		// Any dialog still showing, such as the edit menu, is dismissed before the new one is
		// tracked and shown.
		closeDialogs();
		dialogs.add(dialog);
		dialog.show();
	}

	/**
	 * Asks for confirmation and, on OK, deletes the city row and then walks through its customers,
	 * locations and measurements, deleting them one data source at a time, before reloading the
	 * list.
	 */
	private void createDeleteDialog(City city) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView tv = new TextView(this);
		tv.setText(getString(R.string.thisWillDeleteDatabase));
		tv.setPadding(28, 28, 28, 28);
		tv.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Frutiger-Light.ttf"));
		builder.setView(tv).setTitle(R.string.sureToDelete);
		// The id is kept in a field for the OK handler below, since the handler runs later.
		currentCityId = (int) city.getId();
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
				public void onClick(DialogInterface dialog, int which) {
					CityDataSource cityData = new CityDataSource(
							SelectCityActivity.this);
					cityData.open();
					// The city row is deleted first; the loop below then looks up customers by the
					// same id.
					cityData.deleteCity(currentCityId);
					CustomerDataSource customerData = new CustomerDataSource(
							SelectCityActivity.this);
					customerData.open();
					LocationDataSource locationData = new LocationDataSource(
							SelectCityActivity.this);
					locationData.open();
					MeasurementDataSource measurementData = new MeasurementDataSource(
							SelectCityActivity.this);
					measurementData.open();
					// remove everything that belongs to the deleted city
					for (Customer customerTemp : customerData
							.getCustomersByCity(currentCityId)) {
						for (Location locationTemp : locationData
								.getLocationsByCityAndCustomer(currentCityId,
										(int) customerTemp.getId())) {
							locationData.deleteLocation(locationTemp.getId());
							for (Measurement measurementTemp : measurementData
									.getMeasurementsByLocation(locationTemp
											.getId()))
								measurementData
										.deleteMeasurement(measurementTemp
												.getId());
						}
						customerData.deleteCustomer(customerTemp.getId());
					}
					// cityData is left open here because it is still needed to reload the list; it
					// is closed after the arrays are rebuilt.
					customerData.close();
					locationData.close();
					measurementData.close();
					if (fromMemory)
						cities = cityData.getCitiesWithFilter(FilterSingleton.getInstance().getFilterMeasurements().get(Constants.FILTER_CITY));
					if (fromGraphic)
						cities = cityData.getCitiesWithFilter(FilterSingleton.getInstance().getFilterGraphics().get(Constants.FILTER_CITY));
					if(!fromMemory && !fromGraphic)
						cities = cityData.getAllCities();
					String[] values = new String[cities.size()];
					cityIds = new long[cities.size()];

					int i = 0;
					for (City cityObj : cities) {
						values[i] = cityObj.getName();
						cityIds[i] = cityObj.getId();
						i++;
					}
					cityData.close();

					SimpleArrayAdapter adapter = new SimpleArrayAdapter(
							SelectCityActivity.this, values);
					listview.setAdapter(adapter);
					dialog.dismiss();
				}
		});
		AlertDialog dialog = builder.create();
		closeDialogs();
		dialogs.add(dialog);
		dialog.show();
	}

	/**
	 * Opens a rename dialog prefilled with the city's name. On OK it updates the city row,
	 * rewrites each of the city's customers and their locations with their own stored values and
	 * the same city id, and then reloads the list.
	 */
	private void createEditDialog(City city) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The field starts with the old name, so pressing OK without typing looks up that
		// unchanged name; if getCityByName returns a city for it, the rename is refused with the
		// toast.
		currentNameValue = city.getName();
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setPadding(28, 28, 28, 28);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView ma_place_txt = new TextView(this);
		ma_place_txt.setText(getString(R.string.changeCityname));
		// These fonts come from the activity fields set in onCreate, so this dialog relies on
		// onCreate having run first.
		ma_place_txt.setTypeface(this.tf_light);
		EditText ma_place_txt_input = new EditText(this);
		ma_place_txt_input.setHint(getString(R.string.city));
		ma_place_txt_input.setText(city.getName());
		ma_place_txt_input.setEnabled(true);
		// 150 dp converted to pixels, for example 300 px at a display density of 2.0.
		ma_place_txt_input.setHeight(translateDPtoPX(150));
		ma_place_txt_input.setTypeface(this.tf_normal);
		ma_place_txt_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				currentNameValue = arg0.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		layout.addView(ma_place_txt);
		layout.addView(ma_place_txt_input);
		currentCityId = (int) city.getId();
		builder.setView(layout).setTitle(R.string.changeCityname);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				currentNameValue = "";
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// An empty name skips every database step; the dialog has already been dismissed
				// above.
				if (currentNameValue.length() > 0) {
					CityDataSource cityData = new CityDataSource(
							SelectCityActivity.this);
					cityData.open();
					City city = cityData.getCityByName(currentNameValue);
					if (city == null) {
						// The city keeps its id, so customers and locations that refer to
						// currentCityId still point to it after the rename.
						cityData.updateCity(currentNameValue, 1, currentCityId);
						CustomerDataSource customerData = new CustomerDataSource(
								SelectCityActivity.this);
						customerData.open();
						List<Customer> customers = customerData
								.getCustomersByCity(currentCityId);
						LocationDataSource locationData = new LocationDataSource(
								SelectCityActivity.this);
						locationData.open();
						// Each customer is written back with its own name, visibility and the same
						// city id, and each of its locations with its own stored fields; no value
						// other than the city's name changes.
						for (Customer customerObj : customers) {
							customerData.updateCustomer(customerObj.getName(),
									currentCityId, customerObj.getVisible(),
									(int) customerObj.getId());
							List<Location> locations = locationData
									.getLocationsByCityAndCustomer(
											currentCityId,
											(int) customerObj.getId());
							for (Location locationObj : locations)
								locationData
										.updateLocation(
												locationObj.getName(),
												locationObj.getLatitude(),
												locationObj.getLongitude(),
												(int) customerObj.getId(),
												currentCityId,
												locationObj.getVisible(),
												(int) locationObj.getId(),
												locationObj.getCode());
						}
						locationData.close();
						customerData.close();
						if (fromMemory)
							cities = cityData.getCitiesWithFilter(FilterSingleton.getInstance().getFilterMeasurements().get(Constants.FILTER_CITY));
						if (fromGraphic)
							cities = cityData.getCitiesWithFilter(FilterSingleton.getInstance().getFilterGraphics().get(Constants.FILTER_CITY));
						if(!fromMemory && !fromGraphic)
							cities = cityData.getAllCities();
						String[] values = new String[cities.size()];
						cityIds = new long[cities.size()];
						int i = 0;
						for (City cityObj : cities) {
							values[i] = cityObj.getName();
							cityIds[i] = cityObj.getId();
							i++;
						}
						SimpleArrayAdapter adapter = new SimpleArrayAdapter(
								SelectCityActivity.this, values);
						listview.setAdapter(adapter);
					} else
						Toast.makeText(SelectCityActivity.this,
								getString(R.string.itemalreadyexists),
								Toast.LENGTH_SHORT).show();
					cityData.close();
				}
				// Cleared after OK whatever the outcome, just as the Cancel button does.
				currentNameValue = "";
			}
		});
		AlertDialog dialog = builder.create();
		closeDialogs();
		dialogs.add(dialog);
		dialog.show();
	}

	/**
	 * Dismisses only the tracked dialogs that are still showing; the list itself is left as it is.
	 */
	private void closeDialogs() {
		for (AlertDialog dialog : dialogs)
			if (dialog.isShowing())
				dialog.dismiss();
	}

	/**
	 * Multiplies a dp value by the display density and truncates the result, for example 150 dp at
	 * a density of 1.5 gives 225 px.
	 */
	private int translateDPtoPX(int input) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				input, getResources().getDisplayMetrics());
	}

}
