/*
 * Shows the saved charts that match the graphics filter, inside a parent MainActivity, and lets
 * the user open, edit or delete one. onCreate reads the filter from FilterSingleton, loads the
 * matching charts and wires the four filter buttons to selection screens. onResume reads a filter
 * type and value from this activity's intent extras, stores them in the singleton and reloads.
 * initListView is where list rows are built and where idPositionMapping links each shown row to
 * its chart id, which the click and long-press handlers read. Navigation goes through the parent's
 * updateContent with a list of name/value maps, each holding a backIntent entry that points back
 * to this class.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.FilterSingleton;
import de.nordezo.lovibond.database.ChartDataSource;
import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.object.Chart;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Method;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class GraphicSelectActivity extends Activity {
	/**
	 * Looked up in onCreate before the first initListView call; initListView replaces its adapter
	 * and listeners each time it runs.
	 */
	ListView listview;
	/**
	 * Holds the most recently loaded chart list. onCreate, the reset button, the spot filter in
	 * onResume and a successful delete store their result here; the city, customer and method
	 * paths in onResume hand their result straight to initListView.
	 */
	private List<Chart> charts;
	/**
	 * Row position to chart id. initListView builds a new one on each call, and the item click and
	 * long-click listeners read it by the tapped position.
	 */
	HashMap<Integer, Long> idPositionMapping;
	/**
	 * Chart id of the last long-pressed row. The edit and delete actions both read it, so the
	 * long-click listener sets it before the action dialog opens.
	 */
	long currentId;
	/**
	 * Visible only while no graphics filter is active; the reset button is shown in the opposite
	 * case.
	 */
	TextView filterText;
	Button resetFilterButton;

	/**
	 * Collects the action dialog and each delete confirmation so closeDialogs can dismiss any that
	 * are still showing.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup order: parent header, view lookups and font, initial query, button listeners, then
		// initListView, which needs both listview and resetFilterButton to be assigned.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graphic_select);
		((MainActivity) this.getParent()).updateBackIcon(false, null, 0);
		((MainActivity) this.getParent()).updateNavigationTitle(getString(R.string.tabGraphics));
		((MainActivity) this.getParent()).showAddButton(NewGraphicActivity.class);
		((MainActivity) this.getParent()).getAddButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add button opens NewGraphicActivity. Its only entry is backIntent, so the
				// new screen can return here.
				List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> intentValues = new HashMap<String, Object>();
				intentValues.put("name", "backIntent");
				intentValues.put("value", GraphicSelectActivity.class);
				hashMaps.add(intentValues);

				((MainActivity) GraphicSelectActivity.this.getParent()).updateContent(NewGraphicActivity.class, 3, hashMaps);
			}
		});

		filterText = (TextView) findViewById(R.id.filterText);

		// Must run after filterText is looked up above, because setNordezoFont sets its
		// typeface.
		setNordezoFont();
		ChartDataSource ds = new ChartDataSource(this);
		ds.open();
		charts = new LinkedList<Chart>();

		HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
		// The four filter values are read by key and passed in a fixed order: city, customer,
		// location, method.
		charts = ds.getChartsWithFilter(filter.get(Constants.FILTER_CITY), filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_LOCATION), filter.get(Constants.FILTER_METHOD));
		ds.close();
		// Filled here but rebuilt by the initListView call at the end of onCreate.
		idPositionMapping = new HashMap<Integer, Long>();


		for (int i = 0; i < charts.size(); i++) {
			idPositionMapping.put(i, charts.get(i).getId());
		}

		listview = (ListView) findViewById(R.id.graphic_listView);

		resetFilterButton = (Button) findViewById(R.id.chart_resetFilterButton);
		resetFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset: the filter is cleared in the singleton before querying, so the query
				// reads the cleared values.
				ChartDataSource ds = new ChartDataSource(GraphicSelectActivity.this);
				ds.open();
				FilterSingleton.getInstance().resetGraphicFilter();


				HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
				charts = ds.getChartsWithFilter(filter.get(Constants.FILTER_CITY), filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_LOCATION), filter.get(Constants.FILTER_METHOD));
				initListView(charts);
				ds.close();
				// initListView has already toggled these views from the filter state; this forces
				// the unfiltered look, with the button hidden and the text shown.
				v.setVisibility(View.GONE);
				filterText.setVisibility(View.VISIBLE);
			}
		});
		// Gives the right start state; initListView, called at the end of onCreate, toggles the
		// same two views again.
		if (FilterSingleton.getInstance().isGraphicsFilterActive()) {
			resetFilterButton.setVisibility(View.VISIBLE);
		}

		// Each of the four filter buttons plays the click animation and switches to a selection
		// screen with only a backIntent entry. onResume then reads the filter type and value from
		// this activity's intent extras.
		Button sortBycityButton = (Button) findViewById(R.id.graphic_sortByCityButton);
		sortBycityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(GraphicSelectActivity.this, R.anim.button_click_animation));

				List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> intentValues = new HashMap<String, Object>();
				intentValues.put("name", "backIntent");
				intentValues.put("value", GraphicSelectActivity.class);
				hashMaps.add(intentValues);

				((MainActivity) GraphicSelectActivity.this.getParent()).updateContent(SelectCityActivity.class, 3, hashMaps);
			}
		});

		Button sortByCustomerButton = (Button) findViewById(R.id.graphic_sortByCustomerButton);
		sortByCustomerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(GraphicSelectActivity.this, R.anim.button_click_animation));

				List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> intentValues = new HashMap<String, Object>();
				intentValues.put("name", "backIntent");
				intentValues.put("value", GraphicSelectActivity.class);
				hashMaps.add(intentValues);

				((MainActivity) GraphicSelectActivity.this.getParent()).updateContent(SelectCustomerActivity.class, 3, hashMaps);
			}
		});

		Button sortBySpotButton = (Button) findViewById(R.id.graphic_sortBySpotButton);
		sortBySpotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(GraphicSelectActivity.this, R.anim.button_click_animation));

				List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> intentValues = new HashMap<String, Object>();
				intentValues.put("name", "backIntent");
				intentValues.put("value", GraphicSelectActivity.class);
				hashMaps.add(intentValues);

				((MainActivity) GraphicSelectActivity.this.getParent()).updateContent(SelectSpotActivity.class, 3, hashMaps);
			}
		});

		Button sortByMethodButton = (Button) findViewById(R.id.graphic_sortByMethodButton);
		sortByMethodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(GraphicSelectActivity.this, R.anim.button_click_animation));

				List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> intentValues = new HashMap<String, Object>();
				intentValues.put("name", "backIntent");
				intentValues.put("value", GraphicSelectActivity.class);
				hashMaps.add(intentValues);

				((MainActivity) GraphicSelectActivity.this.getParent()).updateContent(SelectMethodActivity.class, 3, hashMaps);
			}
		});


		// Sets the editFunction flag in the "scanActivity" preferences to false each time this
		// screen is created. Mode 0 is private mode, and commit writes synchronously.
		SharedPreferences sp = getSharedPreferences("scanActivity", 0);
		sp.edit().putBoolean("editFunction", false).commit();

		initListView(charts);
	}


	/**
	 * Left empty, so a back press on this screen does nothing; the default would finish the
	 * activity.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any exception while loading records or charts is printed, and the add-button setup after
		// the catch still runs.
		try {
			ChartDataSource ds = new ChartDataSource(this);
			ds.open();
			// Without extras nothing is reloaded, and the list built in onCreate stays.
			if (getIntent().getExtras() != null) {
				// An absent filter type reads as -1, so no branch runs. The value is read as a
				// long and narrowed to int.
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType", -1) == Constants.TYPE_CITY) {

					int cityId = (int) getIntent().getLongExtra("de.nordezo.lovibond.filterValue", -1);
					FilterSingleton.getInstance().setGraphFilterValue(Constants.FILTER_CITY, cityId);

					HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
					List<Chart> ch = ds.getChartsWithFilter(filter.get(Constants.FILTER_CITY), filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_LOCATION), filter.get(Constants.FILTER_METHOD));

					System.out.println("ID: " + cityId + " length: " + ch.size());
					initListView(ch);


				}
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType", -1) == Constants.TYPE_CUSTOMER) {
					int customerId = (int) getIntent().getLongExtra("de.nordezo.lovibond.filterValue", -1);
					FilterSingleton.getInstance().setGraphFilterValue(Constants.FILTER_CUSTOMER, customerId);

					// The customer is loaded only to copy its city into the filter.
					CustomerDataSource ds2 = new CustomerDataSource(this);
					ds2.open();

					Customer c = ds2.getCustomerById(customerId);

					ds2.close();


					FilterSingleton.getInstance().setGraphFilterValue(Constants.FILTER_CITY, c.getCity_id());

					HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
					initListView(ds.getChartsWithFilter(filter.get(Constants.FILTER_CITY), filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_LOCATION), filter.get(Constants.FILTER_METHOD)));

				}
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType", -1) == Constants.TYPE_SPOT) {
					int locationId = (int) getIntent().getLongExtra("de.nordezo.lovibond.filterValue", -1);
					FilterSingleton.getInstance().setGraphFilterValue(Constants.FILTER_LOCATION, locationId);

					// The location supplies both the city and the customer keys.
					LocationDataSource ds2 = new LocationDataSource(this);
					ds2.open();

					Location l = ds2.getLocationById(locationId);
					ds2.close();

					FilterSingleton.getInstance().setGraphFilterValue(Constants.FILTER_CITY, l.getCity_id());
					FilterSingleton.getInstance().setGraphFilterValue(Constants.FILTER_CUSTOMER, l.getCustomer_id());


					HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
					charts = ds.getChartsWithFilter(filter.get(Constants.FILTER_CITY), filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_LOCATION), filter.get(Constants.FILTER_METHOD));

					initListView(charts);


				}
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType", -1) == Constants.TYPE_METHOD) {
					int methodId = (int) getIntent().getLongExtra("de.nordezo.lovibond.filterValue", -1);
					FilterSingleton.getInstance().setGraphFilterValue(Constants.FILTER_METHOD, methodId);

					HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
					initListView(ds.getChartsWithFilter(filter.get(Constants.FILTER_CITY), filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_LOCATION), filter.get(Constants.FILTER_METHOD)));

				}

			}

			// The chart source stays open across the branches because each branch queries it.
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		((MainActivity) this.getParent()).showAddButton(NewGraphicActivity.class);
		((MainActivity) this.getParent()).getAddButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> intentValues = new HashMap<String, Object>();
				intentValues.put("name", "backIntent");
				intentValues.put("value", GraphicSelectActivity.class);
				hashMaps.add(intentValues);

				((MainActivity) GraphicSelectActivity.this.getParent()).updateContent(NewGraphicActivity.class, 3, hashMaps);
			}
		});

	}

	/**
	 * Loads two faces from the app's assets and applies the regular one to the four filter buttons
	 * and the filter text.
	 */
	private void setNordezoFont() {
		Typeface tf_light = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf");

		Typeface tf_normal = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf");


		Button sortBycityButton = (Button) findViewById(R.id.graphic_sortByCityButton);
		sortBycityButton.setTypeface(tf_normal);

		Button sortByCustomerButton = (Button) findViewById(R.id.graphic_sortByCustomerButton);
		sortByCustomerButton.setTypeface(tf_normal);

		Button sortBySpotButton = (Button) findViewById(R.id.graphic_sortBySpotButton);
		sortBySpotButton.setTypeface(tf_normal);

		Button sortByMethodButton = (Button) findViewById(R.id.graphic_sortByMethodButton);
		sortByMethodButton.setTypeface(tf_normal);


		filterText.setTypeface(tf_normal);

	}

	/**
	 * Builds the delete confirmation for currentId. OK deletes that chart; on success it shows a
	 * toast and reloads the list with the current filter, and on failure it only shows a toast.
	 */
	private void createDeleteDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		TextView t1 = new TextView(this);
		t1.setText(getString(R.string.thisWillDelete));
		// Padding values are in pixels.
		t1.setPadding(28, 28, 28, 28);
		t1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf"));

		ChartDataSource ds = new ChartDataSource(GraphicSelectActivity.this);
		ds.open();
		Chart c = ds.getChartById(currentId);
		ds.close();


		dialogBuilder.setView(t1).setTitle(R.string.sureToDelete);
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed first and then the chart is deleted.
				dialog.dismiss();
				ChartDataSource ds = new ChartDataSource(GraphicSelectActivity.this);
				ds.open();
				if (ds.deleteChart(currentId)) {
					Toast.makeText(GraphicSelectActivity.this, R.string.itemdeleted, Toast.LENGTH_SHORT).show();
					HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
					// The reload reads the filter from the singleton again, so the list keeps the
					// same filter after the delete.
					charts = ds.getChartsWithFilter(filter.get(Constants.FILTER_CITY), filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_LOCATION), filter.get(Constants.FILTER_METHOD));
					initListView(charts);
				} else {
					Toast.makeText(GraphicSelectActivity.this, R.string.itemnotdeleted, Toast.LENGTH_SHORT).show();

				}

				ds.close();
			}
		});

		AlertDialog alertDialog1 = dialogBuilder.create();
		// closeDialogs runs before the new dialog is added, so the confirmation is not dismissed
		// itself; it closes the action dialog that led here.
		closeDialogs();
		dialogs.add(alertDialog1);
		alertDialog1.show();
	}

	/**
	 * Dismisses only dialogs still showing. Dismissed dialogs stay in the vector.
	 */
	private void closeDialogs() {
		for (AlertDialog ad : dialogs) {
			if (ad.isShowing()) {
				ad.dismiss();
			}
		}
	}

	/**
	 * For each chart it resolves the location, then the customer and city through that location,
	 * and the method, and builds title and subtitle arrays for the adapter. Any exception is
	 * printed and the list keeps its previous adapter.
	 */
	private void initListView(List<Chart> charts) {
		try {
			// filterText and the reset button are shown one at a time, according to whether a
			// graphics filter is active.
			if (FilterSingleton.getInstance().isGraphicsFilterActive()) {
				filterText.setVisibility(View.GONE);
				resetFilterButton.setVisibility(View.VISIBLE);
			} else {
				resetFilterButton.setVisibility(View.GONE);
				filterText.setVisibility(View.VISIBLE);
			}
			ChartDataSource ds = new ChartDataSource(this);
			CustomerDataSource cus_ds = new CustomerDataSource(this);
			CityDataSource city_ds = new CityDataSource(this);
			LocationDataSource loc_ds = new LocationDataSource(this);
			MethodDataSource m_ds = new MethodDataSource(this);
			idPositionMapping = new HashMap<>();

			// The key is the chart's index in the given list; the row loop below keys each shown
			// row by its own position.
			for (int i = 0; i < charts.size(); i++) {
				idPositionMapping.put(i, charts.get(i).getId());
			}

			ds.open();
			cus_ds.open();
			city_ds.open();
			loc_ds.open();
			m_ds.open();
			// Both arrays are sized for every chart; only the first counter slots are filled.
			String[] values = new String[charts.size()];
			String[] subvalues = new String[charts.size()];

			int counter = 0;
			for (Chart c : charts) {
				Location l;
				Customer cus;
				City cit;
				Method m = null;


				// Customer and city come from the location, not from the chart. If the location is
				// missing, both are null and the row gets the unassigned subtitle.
				l = loc_ds.getLocationById(c.getLocation_id());
				cus = l == null ? null : cus_ds.getCustomerById(l.getCustomer_id());
				cit = l == null ? null : city_ds.getCityById(l.getCity_id());
				// Charts whose method cannot be loaded are left out of the list
				try {
					m = m_ds.getMethodById(c.getMethod_id());
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				if (m != null) {
					// A chart left out shifts the rows after it, so each row is mapped to its own
					// chart here.
					idPositionMapping.put(counter, c.getId());
					values[counter] = c.getName();

					// Any missing record or empty name gives the unassigned text. Otherwise, with
					// city A, customer B, location C and method D, the subtitle reads "A | B | C |
					// D".
					if (cit == null || cit.getName().equalsIgnoreCase("") || cus == null || cus.getName().equalsIgnoreCase("") || l == null || l.getName().equalsIgnoreCase("") || m == null || m.getName().equalsIgnoreCase("")) {
						subvalues[counter] = getString(R.string.unassigned);
					} else {
						subvalues[counter] = cit.getName() + " | " + cus.getName() + " | " + l.getName() + " | " + m.getName();
					}
					// counter ends as the number of charts whose method loaded, which is the
					// number of rows shown.
					counter++;
				}
			}

			// Every source opened above is closed here.
			city_ds.close();
			cus_ds.close();
			loc_ds.close();
			m_ds.close();
			ds.close();

			// Only the rows that were filled are shown.
			SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, Arrays.copyOf(values, counter), subvalues);
			// ArrayAdapter takes its row count from the trimmed title array, so subtitle slots at
			// or past counter are never read.
			listview.setAdapter(adapter);
			// A tap turns the row position into a chart id through idPositionMapping and opens
			// GraphicsActivity with backIntent and chartId entries.
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					String key = (String) adapterView.getItemAtPosition(i);

					List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

					HashMap<String, Object> intentValues = new HashMap<String, Object>();
					intentValues.put("name", "backIntent");
					intentValues.put("value", GraphicSelectActivity.class);

					HashMap<String, Object> chartValues = new HashMap<String, Object>();
					Log.i("LOVIBOND", "adding chartId: " + idPositionMapping.get(i));
					chartValues.put("name", "chartId");
					chartValues.put("value", idPositionMapping.get(i));

					hashMaps.add(intentValues);
					hashMaps.add(chartValues);

					((MainActivity) GraphicSelectActivity.this.getParent()).updateContent(GraphicsActivity.class, 3, hashMaps);


				}
			});

			// A long press records the chart id and shows an edit/delete action dialog. Returning
			// true consumes the press, so no item click follows.
			listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
					currentId = idPositionMapping.get(i);

					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GraphicSelectActivity.this);

					final ListView modeList = new ListView(GraphicSelectActivity.this);
					String[] stringArray = new String[]{getString(R.string.edit), getString(R.string.delete)};
					String[] substringArray = new String[]{getString(R.string.graphic_edit_text), getString(R.string.graphic_delete_text)};
					modeList.setBackgroundColor(Color.WHITE);

					SimpleArrayAdapter2 modeAdapter = new SimpleArrayAdapter2(GraphicSelectActivity.this, stringArray, substringArray);
					modeList.setAdapter(modeAdapter);

					modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

							// Edit opens NewGraphicActivity with editFunction set to 1 and
							// graphToEdit set to currentId. Open dialogs are closed first.
							if (i == 0) {
								try {

									List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

									HashMap<String, Object> intentValues = new HashMap<String, Object>();
									intentValues.put("name", "backIntent");
									intentValues.put("value", GraphicSelectActivity.class);

									HashMap<String, Object> editFunction = new HashMap<String, Object>();
									editFunction.put("name", "editFunction");
									editFunction.put("value", 1);

									HashMap<String, Object> graphId = new HashMap<String, Object>();
									graphId.put("name", "graphToEdit");
									graphId.put("value", currentId);

									hashMaps.add(intentValues);
									hashMaps.add(editFunction);
									hashMaps.add(graphId);

									System.out.println("Added values to intent");

									closeDialogs();

									((MainActivity) GraphicSelectActivity.this.getParent()).updateContent(NewGraphicActivity.class, 3, hashMaps);


								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							// Delete opens the confirmation, and createDeleteDialog closes this
							// action dialog before showing it.
							if (i == 1) {
								createDeleteDialog();
							}

						}
					});

					dialogBuilder.setView(modeList).setTitle(R.string.memory_dialog_title);
					dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});

					AlertDialog alertDialog1 = dialogBuilder.create();
					// Added to the vector so closeDialogs can dismiss it from either action.
					dialogs.add(alertDialog1);
					alertDialog1.show();

					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a list row with the chart name, a grey chart icon and the assignment subtitle. Each
	 * call inflates a fresh row view.
	 */
	private class SimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		private final String[] subvalues;
		private Typeface tf_light, tf_normal;

		public SimpleArrayAdapter(Context context, String[] values, String[] subvalues) {
			// The titles go to the superclass, so getItemAtPosition returns a chart name and the
			// count matches the titles.
			super(context, R.layout.memory_listitem, values);
			this.context = context;
			this.values = values;
			this.subvalues = subvalues;

			// getAssets resolves to the enclosing activity because this is an inner class. The
			// faces are loaded once for each adapter.
			tf_light = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf");
			tf_normal = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf");


		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.memory_listitem, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.memory_listitem_label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			TextView subname = (TextView) rowView.findViewById(R.id.memory_listitem_sublabel);
			textView.setText(values[position]);
			imageView.setImageResource(R.drawable.chart_grey);
			subname.setText(subvalues[position]);

			textView.setTypeface(tf_normal);
			subname.setTypeface(tf_light);


			return rowView;
		}
	}

	/**
	 * Uses the same row layout for the two-entry action dialog, with the same two typefaces as the
	 * chart list.
	 */
	private class SimpleArrayAdapter2 extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		private final String[] subvalues;
		private Typeface tf_light, tf_normal;

		public SimpleArrayAdapter2(Context context, String[] values, String[] subvalues) {
			super(context, R.layout.memory_listitem, values);
			this.context = context;
			this.values = values;
			this.subvalues = subvalues;

			tf_light = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf");
			tf_normal = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf");


		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.memory_listitem, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.memory_listitem_label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			TextView subname = (TextView) rowView.findViewById(R.id.memory_listitem_sublabel);
			textView.setText(values[position]);
			// Position 0 gets the edit icon and position 1 the discard icon; other positions keep
			// whatever icon the layout sets.
			if (position == 0) {
				imageView.setImageResource(R.drawable.ic_action_edit);
			}
			if (position == 1) {
				imageView.setImageResource(R.drawable.ic_action_discard);
			}
			subname.setText(subvalues[position]);

			textView.setTypeface(tf_normal);
			subname.setTypeface(tf_light);


			return rowView;
		}
	}

}
