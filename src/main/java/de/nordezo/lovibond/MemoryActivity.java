/*
 * Lists stored measurements, lets the user narrow the list by city, customer, spot, method or
 * user, and offers assign, share, comment and delete actions per row. Filter values live in
 * FilterSingleton; onResume copies a filter passed in the start intent into it. Every reload runs
 * FetchMeasurementsTask, which queries with the stored filter and then starts InitListViewTask to
 * resolve names and results into row texts. Both tasks share the measurements field and the four
 * row lists, which the adapter, the long-press menu and the share methods read later. The data
 * sources are opened in onCreate and onResume, closed in onStop, and reopened before each query.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.FilterSingleton;
import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.DeviceDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.database.ResultDataSource;
import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.object.User;
import de.nordezo.lovibond.util.FileUtil;
import de.nordezo.lovibond.util.IntentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Runs as a child of MainActivity: several calls cast getParent() to MainActivity, so starting it
 * any other way ends in a ClassCastException or NullPointerException.
 */
public class MemoryActivity extends Activity {

	// ======================================
	// =========== VIEW ELEMENTS ============
	// ======================================
	ProgressBar listProgress;
	ListView listview;
	/**
	 * Both filter buttons are visible only while a measurement filter is active; onCreate sets
	 * them first, and InitListViewTask.onPostExecute sets them again after each reload.
	 */
	Button resetFilterButton;
	Button shareFilterButton;

	// =======================================
	// ============ Datastructure ============
	// =======================================
	HashMap<Integer, Long> idPositionMapping;

	/**
	 * Spot names and ids for the assign dialog's spot spinner, kept as parallel arrays so that
	 * spinner index i maps to idValues[i]. They are refilled when a customer is chosen and reduced
	 * to one entry when a code is resolved.
	 */
	String[] values;
	long[] idValues;

	/**
	 * City names and ids for the city spinner, filled each time the assign dialog opens; index i
	 * in one array matches index i in the other.
	 */
	String[] values_city;
	long[] idValues_city;

	/**
	 * Customers of the chosen city, refilled by the city spinner's listener and read by the
	 * customer spinner's listener by index.
	 */
	String[] values_customer;
	long[] idValues_customer;

	/**
	 * Row texts built by InitListViewTask: date, then method and user, then location, then the
	 * joined results. Each list gets an entry only for a measurement whose user record exists, so
	 * index i in all four lists belongs to the same row.
	 */
	List<String> topValues;
	List<String> middleValues;
	List<String> bottomValues;
	List<String> measValues;
	/**
	 * Result of the last fetch, in query order and including measurements that get no row. The
	 * filtered share writes this list to CSV. If the query throws, the field keeps the previous
	 * result.
	 */
	List<Measurement> measurements;

	// =======================================
	// ====== DIALOG ELEMENTS ASSIGN =========
	// =======================================
	int currentSelectedCity;
	/**
	 * Ids chosen in the assign spinners, narrowed from long. A value of 0 means nothing is
	 * selected, and the OK handler then shows the please-input toast instead of saving.
	 */
	int currentSelectedCustomer;
	int currentSelectedLocation;

	String currentSelectedLocationName;

	/**
	 * Created anew each time the assign dialog opens; prefillEditFields later replaces their
	 * adapters when a code matches.
	 */
	Spinner citySpinner;
	Spinner customerSpinner;
	Spinner spotSpinner;

	// =======================================
	// ============== DATABASE ===============
	// =======================================
	MeasurementDataSource datasource;
	/**
	 * Opened in onCreate and onResume and closed in onStop; FetchMeasurementsTask and
	 * InitListViewTask open them again before their queries.
	 */
	LocationDataSource datasource_location;
	CustomerDataSource datasource_customer;
	CityDataSource datasource_city;
	MethodDataSource datasource_method;
	UserDataSource datasource_user;

	// =======================================
	// ============== HELPER =================
	// =======================================

	long currentItem = -1; // sets position
	/**
	 * Hint text shown while no filter is active and hidden while one is.
	 */
	TextView filterText;

	/**
	 * Loaded once in onCreate and used by the dialogs built here.
	 */
	private Typeface tf_light;
	private Typeface tf_normal;

	/**
	 * Location code accepted in the code dialog. It is cleared each time the assign dialog opens
	 * and, when non-empty, decides the assignment on OK ahead of the spinner choice.
	 */
	String newCode = "";
	/**
	 * Comment text as edited; the comment dialog seeds it with the stored comment before any edit.
	 */
	String newComment = "";
	/**
	 * Raw text of the code field, updated after every edit and read when the code dialog's OK is
	 * pressed.
	 */
	String currentCode;
	String currentMailAddress;

	/**
	 * Dialogs opened by this activity, so closeDialogs can dismiss any still showing before the
	 * assign, comment or delete dialog appears.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();

	/**
	 * Reloads the list when newly synced data is announced; registered in onCreate and released
	 * in onDestroy.
	 */
	private BroadcastReceiver dataReceiver;

	/**
	 * Sets up views, fonts, data sources, the sync receiver and all button listeners. It does not
	 * load the list; onStart and onResume do that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memory);
		System.out.println("Memory on create");

		((MainActivity) getParent()).updateBackIcon(false, null, 0);

		// Both fonts come from the app's assets; createFromAsset throws if a file is absent.
		this.tf_light = Typeface.createFromAsset(this.getAssets(),
				"fonts/Frutiger-Light.ttf");
		this.tf_normal = Typeface.createFromAsset(this.getAssets(),
				"fonts/Frutiger-Roman.ttf");


		// Fetch newly synced data
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(dataReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						refreshListView();
					}
				}, new IntentFilter("de.nordezo.lovibond.datareceivedshown"));

		// The progress bar and the list swap visibility while a reload runs.
		listProgress = (ProgressBar) findViewById(R.id.memory_list_progressbar);
		listview = (ListView) findViewById(R.id.memory_listView);

		datasource = new MeasurementDataSource(this);
		datasource_method = new MethodDataSource(this);
		datasource_user = new UserDataSource(this);
		datasource_customer = new CustomerDataSource(this);
		datasource_city = new CityDataSource(this);
		datasource_location = new LocationDataSource(this);
		// These opens pair with the closes in onStop; onResume opens them again after a stop.
		datasource.open();
		datasource_method.open();
		datasource_user.open();
		datasource_customer.open();
		datasource_city.open();
		datasource_location.open();

		// ======================================
		// ========== FILTER FUNCTIONALITY ======
		// ======================================
		resetFilterButton = (Button) findViewById(R.id.memory_resetFilterButton);
		// Clears the stored filter and reloads. The final visibility of both filter buttons and of
		// filterText is set by InitListViewTask.onPostExecute once the reload ends.
		resetFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Animation a = AnimationUtils.loadAnimation(
						MemoryActivity.this, R.anim.button_click_animation);
				view.startAnimation(a);

				FilterSingleton.getInstance().resetMeasurementFilter();
				FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
				fetchTask.execute();

				// Update View
				if (FilterSingleton.getInstance().isMeasurementFilterActive()) {
					view.setVisibility(View.GONE);
					shareFilterButton.setVisibility(View.GONE);

				}
			}
		});
		shareFilterButton = (Button) findViewById(R.id.memory_shareFilterButton);
		// Shares the list as currently loaded, which is the filtered set while a filter is active.
		shareFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				/* Create filter data as csv | Share filter */
				createShareMultipleDialog();
				if (!FilterSingleton.getInstance().isMeasurementFilterActive()) {
					view.setVisibility(View.GONE);
					resetFilterButton.setVisibility(View.GONE);
				}
			}
		});
		// Shows the filter buttons at once when a filter is still stored from an earlier visit,
		// before the first reload finishes.
		if (FilterSingleton.getInstance().isMeasurementFilterActive()) {
			this.resetFilterButton.setVisibility(View.VISIBLE);
			this.shareFilterButton.setVisibility(View.VISIBLE);
		}

		// Each of the five filter buttons opens a selection screen through
		// MainActivity.updateContent and passes a backIntent entry naming this class. onResume
		// reads the filterType and filterValue extras of the intent this activity was started
		// with.
		Button sortByCity = (Button) findViewById(R.id.memory_sortByCityButton);
		sortByCity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Animation a = AnimationUtils.loadAnimation(
						MemoryActivity.this, R.anim.button_click_animation);
				view.startAnimation(a);
				// Each navigation parameter is a map with a "name" key and a "value" key;
				// updateContent receives the list of these maps.
				List<HashMap<String, Object>> params = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> backIntent = new HashMap<String, Object>();
				backIntent.put("name", "backIntent");
				backIntent.put("value", MemoryActivity.class);
				params.add(backIntent);

				((MainActivity) MemoryActivity.this.getParent()).updateContent(
						SelectCityActivity.class, 1, params);
			}
		});

		Button sortByCustomer = (Button) findViewById(R.id.memory_sortByCustomerButton);
		sortByCustomer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Animation a = AnimationUtils.loadAnimation(
						MemoryActivity.this, R.anim.button_click_animation);
				view.startAnimation(a);
				List<HashMap<String, Object>> params = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> backIntent = new HashMap<String, Object>();
				backIntent.put("name", "backIntent");
				backIntent.put("value", MemoryActivity.class);
				params.add(backIntent);

				((MainActivity) MemoryActivity.this.getParent()).updateContent(
						SelectCustomerActivity.class, 1, params);
			}
		});

		Button sortByLocation = (Button) findViewById(R.id.memory_sortBySpotButton);
		sortByLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Animation a = AnimationUtils.loadAnimation(
						MemoryActivity.this, R.anim.button_click_animation);
				view.startAnimation(a);
				List<HashMap<String, Object>> params = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> backIntent = new HashMap<String, Object>();
				backIntent.put("name", "backIntent");
				backIntent.put("value", MemoryActivity.class);
				params.add(backIntent);

				((MainActivity) MemoryActivity.this.getParent()).updateContent(
						SelectSpotActivity.class, 1, params);
			}
		});

		Button sortByMethod = (Button) findViewById(R.id.memory_sortByMethodButton);
		sortByMethod.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Animation a = AnimationUtils.loadAnimation(
						MemoryActivity.this, R.anim.button_click_animation);
				view.startAnimation(a);
				List<HashMap<String, Object>> params = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> backIntent = new HashMap<String, Object>();
				backIntent.put("name", "backIntent");
				backIntent.put("value", MemoryActivity.class);
				params.add(backIntent);

				((MainActivity) MemoryActivity.this.getParent()).updateContent(
						SelectMethodActivity.class, 1, params);
			}
		});

		Button sortByUser = (Button) findViewById(R.id.memory_sortByUserButton);
		sortByUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Animation a = AnimationUtils.loadAnimation(
						MemoryActivity.this, R.anim.button_click_animation);
				view.startAnimation(a);
				List<HashMap<String, Object>> params = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> backIntent = new HashMap<String, Object>();
				backIntent.put("name", "backIntent");
				backIntent.put("value", MemoryActivity.class);
				params.add(backIntent);

				((MainActivity) MemoryActivity.this.getParent()).updateContent(
						SelectUserActivity.class, 1, params);
			}
		});

		// Starts visible; the list build hides it whenever a filter is active.
		filterText = (TextView) findViewById(R.id.filterText);
		filterText.setTypeface(this.tf_normal);

		filterText.setVisibility(View.VISIBLE);

	}

	/**
	 * A tap on the Memory tab hands on the extra updateList to the MemoryActivity it already
	 * shows; the list then reloads with the stored filter.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getIntExtra("de.nordezo.lovibond.updateList", -1) == 1) {
			FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
			fetchTask.execute();
		}
	}

	/**
	 * Loads the list on every start. onResume runs right after and usually starts a second load.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("on start");

		FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
		fetchTask.execute();
	}

	/**
	 * Closes all six data sources opened in onCreate or onResume; a later onResume reopens them.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		datasource.close();
		datasource_city.close();
		datasource_customer.close();
		datasource_location.close();
		datasource_method.close();
		datasource_user.close();
	}

	/**
	 * Reopens the data sources, then applies any filter carried by the intent. Extras come from
	 * getIntent(), the intent the activity was started with, so the same filter is written again
	 * on each resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			System.out.println("Memory on resume");
			System.out.println("Resume");
			datasource.open();
			datasource_method.open();
			datasource_user.open();
			datasource_customer.open();
			datasource_city.open();
			datasource_location.open();

			// With extras present, only a matching filterType starts a reload here; extras of any
			// other type leave the list to the load begun in onStart.
			if (getIntent().getExtras() != null) {
				// MEASUREMENT FILTER CITY
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType",
						-1) == Constants.TYPE_CITY) {
					// The id arrives as a long extra and is narrowed to int; a missing value gives
					// -1.
					int cityId = (int) getIntent().getLongExtra(
							"de.nordezo.lovibond.filterValue", -1);
					FilterSingleton.getInstance().setMeasurementFilterValue(
							Constants.FILTER_CITY, cityId);
					FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
					fetchTask.execute();
				}

				// MEASUREMENT FILTER CUSTOMER
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType",
						-1) == Constants.TYPE_CUSTOMER) {
					int customerId = (int) getIntent().getLongExtra(
							"de.nordezo.lovibond.filterValue", -1);
					// Choosing a customer also sets the city filter to that customer's city, so
					// the two stored filters agree.
					FilterSingleton.getInstance().setMeasurementFilterValue(
							Constants.FILTER_CUSTOMER, customerId);
					// A separate data source does this lookup. If getCustomerById returns null,
					// the next call throws, and the catch below still reloads with the customer
					// filter already stored.
					CustomerDataSource dss = new CustomerDataSource(this);
					dss.open();
					Customer c = dss.getCustomerById(customerId);
					dss.close();
					FilterSingleton.getInstance().setMeasurementFilterValue(
							Constants.FILTER_CITY, c.getCity_id());
					FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
					fetchTask.execute();
				}

				// MEASUREMENT FILTER LOCATION
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType",
						-1) == Constants.TYPE_SPOT) {
					int locationId = (int) getIntent().getLongExtra(
							"de.nordezo.lovibond.filterValue", -1);
					// Choosing a spot also sets the city and customer filters from the spot's own
					// record.
					FilterSingleton.getInstance().setMeasurementFilterValue(
							Constants.FILTER_LOCATION, locationId);
					LocationDataSource dss = new LocationDataSource(this);
					dss.open();
					Location l = dss.getLocationById(locationId);
					dss.close();
					FilterSingleton.getInstance().setMeasurementFilterValue(
							Constants.FILTER_CITY, l.getCity_id());
					FilterSingleton.getInstance().setMeasurementFilterValue(
							Constants.FILTER_CUSTOMER, l.getCustomer_id());
					FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
					fetchTask.execute();
				}

				// MEASUREMENT FILTER METHOD
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType",
						-1) == Constants.TYPE_METHOD) {
					int methodId = (int) getIntent().getLongExtra(
							"de.nordezo.lovibond.filterValue", -1);
					FilterSingleton.getInstance().setMeasurementFilterValue(
							Constants.FILTER_METHOD, methodId);
					FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
					fetchTask.execute();
				}

				// MEASUREMENT FILTER USER
				if (getIntent().getIntExtra("de.nordezo.lovibond.filterType",
						-1) == Constants.TYPE_USER) {
					int userId = (int) getIntent().getLongExtra(
							"de.nordezo.lovibond.filterValue", -1);
					FilterSingleton.getInstance().setMeasurementFilterValue(
							Constants.FILTER_USER, userId);
					FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
					fetchTask.execute();
				}
			} else {
				FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
				fetchTask.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
			fetchTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the receiver registered in onCreate; it stays registered through stops, so a
		// broadcast can arrive after onStop.
		super.onDestroy();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(dataReceiver);
	}

	/**
	 * The back key is consumed and does nothing, so it never leaves this screen.
	 */
	@Override
	public void onBackPressed() {
		return;
	}


	/**
	 * First of two chained tasks. It runs the filtered query off the UI thread, stores the rows in
	 * the measurements field, and then starts InitListViewTask.
	 */
	private class FetchMeasurementsTask extends
			AsyncTask<String, String, List<Measurement>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the list and shows the progress bar until InitListViewTask.onPostExecute swaps
			// them back.
			listProgress.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			listProgress.animate();
			// Opened again here because a reload can start after onStop closed the sources, for
			// example from the sync broadcast.
			datasource.open();
			datasource_city.open();
			datasource_customer.open();
			datasource_location.open();
			datasource_method.open();
			datasource_user.open();
		}

		@Override
		protected List<Measurement> doInBackground(String... params) {
			try {
				// ======================================
				// ========== FILTER FUNCTIONALITY ======
				// ======================================
				HashMap<String, Long> filterMap = FilterSingleton.getInstance()
						.getFilterMeasurements();
				// Each filter key is looked up and passed on as a Long; a key absent from the map
				// gives null.
				measurements = datasource.getAllMeasurementsWithFilter(
						filterMap.get(Constants.FILTER_CITY), filterMap.get(Constants.FILTER_CUSTOMER),
						filterMap.get(Constants.FILTER_LOCATION), filterMap.get(Constants.FILTER_METHOD),
						filterMap.get(Constants.FILTER_USER));
			} catch (Exception e) {
				// On failure the field keeps the earlier result, so the list is rebuilt from the
				// previous measurements.
				e.printStackTrace();
			}

			return measurements;
		}

		@Override
		protected void onPostExecute(List<Measurement> meas) {
			// The result parameter is not used; InitListViewTask reads the measurements field
			// directly.
			super.onPostExecute(meas);
			InitListViewTask task = new InitListViewTask();
			task.execute();
		}

	}

	/**
	 * Second task: it resolves names and results for each measurement in the background, then
	 * fills the list and wires the click handlers on the UI thread.
	 */
	private class InitListViewTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Starts from an index-to-id map in query order; doInBackground then reassigns entries
			// row by row as rows are built.
			if (measurements != null) {
				// Build up mapping for onclick item (index to measurement id)
				idPositionMapping = new HashMap<Integer, Long>();
				for (int i = 0; i < measurements.size(); i++) {
					idPositionMapping.put(i, measurements.get(i).getId());
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// New lists for each build; the adapter's getView reads bottomValues from the
				// activity, so it sees the latest build.
				topValues = new ArrayList<String>();
				middleValues = new ArrayList<String>();
				bottomValues = new ArrayList<String>();
				measValues = new ArrayList<String>();

				// ADD VALUES

				System.out.println("========1 meas length: "
						+ measurements.size() + ", values length: "
						+ topValues.size());
				// One pass per measurement: five lookups for names, then up to four result lookups
				// through a ResultDataSource opened and closed within the pass.
				for (Measurement meas : measurements) {
					datasource_method.open();
					datasource_user.open();
					datasource_customer.open();
					datasource_city.open();
					datasource_location.open();

					Method method = datasource_method.getMethodById(meas
							.getMethod_id());
					User user = datasource_user.getUserById(meas.getUser_id());
					Customer customer = datasource_customer
							.getCustomerById(meas.getCustomer_id());
					City city = datasource_city.getCityById(meas.getCity_id());
					Location location = datasource_location
							.getLocationById(meas.getLocation_id());

					// The date, method/user, location and results lines are only added when the
					// measurement's user record exists.
					if (user != null) {
						// A measurement left out shifts the rows after it, so each row is mapped
						// to its own measurement here.
						idPositionMapping.put(topValues.size(), meas.getId());
						// MEASUREMENTNAME / DATE
						topValues.add(meas.getDate());
						// METHOD | USER
						middleValues.add(method.getName() + " | "
								+ user.getName());

						// LOCATION
						if (city != null && !city.getName().equalsIgnoreCase("")
								&& customer != null
								&& !customer.getName().equalsIgnoreCase("")
								&& location != null
								&& !location.getName().equalsIgnoreCase("")) {
							// The location text needs all three records with non-empty names. If
							// any one is missing or blank, the row shows the unassigned string,
							// which the adapter and the long-press menu later compare against.
							bottomValues.add(city.getName() + " | "
									+ customer.getName() + " | "
									+ location.getName());
						} else {
							bottomValues.add(getString(R.string.unassigned));
						}
					}

					// MEASUREMENT VALUES
					String combinedMeas = "";

					ResultDataSource rds = new ResultDataSource(
							MemoryActivity.this);
					rds.open();
					de.nordezo.lovibond.object.Result result1 = rds
							.getResultById(meas.getResult_id_1());
					de.nordezo.lovibond.object.Result result2 = rds
							.getResultById(meas.getResult_id_2());
					de.nordezo.lovibond.object.Result result3 = rds
							.getResultById(meas.getResult_id_3());
					de.nordezo.lovibond.object.Result result4 = rds
							.getResultById(meas.getResult_id_4());

					// Results are joined in slot order with " | " and a missing slot is skipped.
					// With slots 1 and 3 present the text is "v1 u1 | v3 u3"; with only slot 2 it
					// starts with " | ".
					if (result1 != null) {
						combinedMeas += result1.getResultValue() + " "
								+ result1.getUnit();
					}
					if (result2 != null) {
						combinedMeas += " | " + result2.getResultValue() + " "
								+ result2.getUnit();
					}
					if (result3 != null) {
						combinedMeas += " | " + result3.getResultValue() + " "
								+ result3.getUnit();
					}
					if (result4 != null) {
						combinedMeas += " | " + result4.getResultValue() + " "
								+ result4.getUnit();
					}
					// Added under the same user check as the other three lists, so all four stay
					// the same length.
					if (user != null) {
						measValues.add(combinedMeas);
					}

					rds.close();
				}

				System.out.println("========2 meas length: "
						+ measurements.size() + ", values length: "
						+ topValues.size());
			} catch (Exception e) {
				// A throw here ends the pass early; the guarded copies in onPostExecute still
				// build the list from what was added.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Copies the lists into arrays, each sized by its own list. The loop runs over
				// topValues and each copy checks both bounds, so a shorter list leaves null
				// entries at the end of its array.
				String[] values = new String[topValues.size()];
				String[] mValues = new String[middleValues.size()];
				String[] subvalues = new String[bottomValues.size()];
				String[] measValues = new String[MemoryActivity.this.measValues
						.size()];

				for (int i = 0; i < topValues.size(); i++) {
					try {
						if (topValues.size() > i && values.length > i)
							values[i] = topValues.get(i);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						if (middleValues.size() > i && mValues.length > i)
							mValues[i] = middleValues.get(i);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						if (bottomValues.size() > i && subvalues.length > i)
							subvalues[i] = bottomValues.get(i);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						if (MemoryActivity.this.measValues.size() > i
								&& measValues.length > i)
							measValues[i] = MemoryActivity.this.measValues
									.get(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The date array is the adapter's item data, so getItemAtPosition returns the date
				// text of the row.
				SimpleArrayAdapter adapter = new SimpleArrayAdapter(
						MemoryActivity.this, values, subvalues, mValues,
						measValues);
				listview.setAdapter(adapter);

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
											final View view, int position, long id) {
						final String item = (String) parent
								.getItemAtPosition(position);

						System.out.println("CLICKED ON ITEM AT POSITION: "
								+ position
								+ " id is: "
								+ idPositionMapping.get(position)
								+ " list length is : "
								+ idPositionMapping.size());

						// Opens the detail screen with the measurement id mapped to the tapped
						// row, plus the backIntent entry naming this class.
						List<HashMap<String, Object>> params = new LinkedList<HashMap<String, Object>>();

						HashMap<String, Object> backIntent = new HashMap<String, Object>();
						backIntent.put("name", "backIntent");
						backIntent.put("value", MemoryActivity.class);
						HashMap<String, Object> measurementIntent = new HashMap<String, Object>();
						measurementIntent.put("name", "measurementId");
						measurementIntent.put("value",
								(idPositionMapping.get(position)));
						params.add(backIntent);
						params.add(measurementIntent);

						((MainActivity) MemoryActivity.this.getParent()).updateContent(
								MeasurementDetailActivity.class, 1, params);

					}

				});

				// A long press opens an action menu for the row; the actions find the measurement
				// through currentItem.
				listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
												   View view, final int position, final long id) {
						// Open Dialog
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								MemoryActivity.this);
						ListView detailList = new ListView(
								MemoryActivity.this);

						// ArrayAdapter item ids equal positions, so id indexes bottomValues just
						// as position does.
						boolean unassigned = bottomValues.get((int) id)
								.equalsIgnoreCase(
										MemoryActivity.this
												.getString(R.string.unassigned));
						System.out.println("Unassigned " + id + ": "
								+ unassigned);

						// The order here fixes the indexes the menu listener switches on: 0
						// assign, 1 share, 2 comment, 3 delete. SimpleArrayAdapter2 picks icons by
						// the same positions.
						String[] dialogList = new String[] {
								getString(R.string.assign),
								getString(R.string.share),
								getString(R.string.comment),
								getString(R.string.delete) };
						String[] dialogListText = new String[] {
								getString(R.string.assign_text),
								getString(R.string.share_text),
								getString(R.string.comment_text),
								getString(R.string.delete_text) };

						detailList.setBackgroundColor(Color.WHITE);

						detailList.setAdapter(new SimpleArrayAdapter2(
								MemoryActivity.this, dialogList, dialogListText));

						// Each action dialog reads currentItem rather than taking the id as a
						// parameter, so it must be set before the menu is shown.
						currentItem = (idPositionMapping.get(position));
						System.out.println("THE POSITION: " + currentItem);

						detailList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									// Share runs with the menu still open; assign, comment and
									// delete call closeDialogs, which dismisses the menu before
									// their own dialog shows.
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										if (position == 0) { // ASSIGN
											createAssignDialog();
										}
										if (position == 1) { // SHARE
											createShareDialog();
										}
										if (position == 2) { // COMMENT
											createCommentDialog();
										}

										if (position == 3) { // DELETE
											createDeleteDialog();
										}
									}
								});

						alertDialog.setView(detailList).setTitle(
								R.string.memory_dialog_title);
						alertDialog.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int id) {
										dialog.dismiss();
									}
								});

						AlertDialog dialog = alertDialog.create();
						// Kept so that closeDialogs can dismiss this menu when an action dialog
						// opens.
						dialogs.add(dialog);

						dialog.show();
						return true;
					}

				});

				// Runs after every reload, so the reset and share buttons, the filter text and the
				// list always match the stored filter once loading ends.
				if (FilterSingleton.getInstance().isMeasurementFilterActive()) {
					filterText.setVisibility(View.GONE);
					resetFilterButton.setVisibility(View.VISIBLE);
					shareFilterButton.setVisibility(View.VISIBLE);
				} else {
					resetFilterButton.setVisibility(View.GONE);
					shareFilterButton.setVisibility(View.GONE);
					filterText.setVisibility(View.VISIBLE);
				}

				listProgress.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Builds a dialog that assigns the selected measurement to a spot, chosen either through three
	 * cascading spinners (city, then its customers, then their spots) or by entering a code in a
	 * second dialog.
	 */
	private void createAssignDialog() {
		// Clearing the code lets the spinner choice decide on OK unless a code is accepted again.
		newCode = "";

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				MemoryActivity.this);

		LinearLayout layout = new LinearLayout(MemoryActivity.this);
		layout.setLayoutParams(new SlidingPaneLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(28, 28, 28, 28);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView assignText = new TextView(MemoryActivity.this);
		assignText.setText(getString(R.string.assign_text));
		assignText.setTypeface(this.tf_light);

		TextView orText = new TextView(MemoryActivity.this);
		orText.setText(getString(R.string.or));
		orText.setTypeface(this.tf_light);

		// ======================================
		// ================ CITY ================
		// ======================================

		citySpinner = new Spinner(MemoryActivity.this);

		// Loads every city; the spinner's first selection then fills the customer spinner through
		// the listener below.
		CityDataSource cityDS = new CityDataSource(MemoryActivity.this);
		cityDS.open();
		List<City> cities = cityDS.getAllCities();
		cityDS.close();

		// Initialize array and id array
		values_city = new String[cities.size()];
		idValues_city = new long[cities.size()];
		int i = 0;
		for (City c : cities) {
			values_city[i] = c.getName();
			idValues_city[i] = c.getId();
			i++;
		}

		ArrayAdapter<String> adapter_city = new ArrayAdapter<String>(
				MemoryActivity.this, android.R.layout.simple_spinner_item,
				values_city);
		adapter_city
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(adapter_city);
		// The city listener refers to customerSpinner and spotSpinner, which are created further
		// down; it only runs once a selection happens, after this method has created all three.
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View arg1,
					int pos, long arg3) {

				// Maps the spinner index to the city id through the parallel array; the long id is
				// narrowed to int.
				currentSelectedCity = (int) idValues_city[pos];

				// UPDATE CUSTOMER SPINNER
				CustomerDataSource dataSource_customer = new CustomerDataSource(
						MemoryActivity.this);
				dataSource_customer.open();
				List<Customer> customers = dataSource_customer
						.getCustomersByCity(currentSelectedCity);
				dataSource_customer.close();

				values_customer = new String[customers.size()];
				idValues_customer = new long[customers.size()];
				int i = 0;
				for (Customer c : customers) {
					values_customer[i] = c.getName();
					idValues_customer[i] = c.getId();
					i++;
				}

				ArrayAdapter<String> adapter_customer = new ArrayAdapter<String>(
						MemoryActivity.this,
						android.R.layout.simple_spinner_item,
						values_customer);
				adapter_customer
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				customerSpinner.setAdapter(adapter_customer);
				// An empty customer list also disables the spot spinner.
				if (customers.size() > 0) {
					customerSpinner.setEnabled(true);
				}
				if (customers.size() == 0) {
					ArrayAdapter<String> adapter_location = new ArrayAdapter<String>(
							MemoryActivity.this,
							android.R.layout.simple_spinner_item,
							new String[0]);
					adapter_location
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spotSpinner.setAdapter(adapter_customer);
					spotSpinner.setEnabled(false);
				}
				System.out.println("currentSelectedCity: "
						+ currentSelectedCity);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				customerSpinner.setEnabled(false);
				currentSelectedCity = 0;

				System.out.println("currentSelectedCity: "
						+ currentSelectedCity);
			}
		});
		// ======================================
		// =========== CUSTOMER =================
		// ======================================

		customerSpinner = new Spinner(MemoryActivity.this);
		// Stays disabled until a chosen city yields at least one customer.
		customerSpinner.setEnabled(false);
		customerSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View arg1, int pos, long arg3) {
						// Maps the index to the customer id, narrowed to int like the city id.
						currentSelectedCustomer = (int) idValues_customer[pos];

						// UPDATE LOCATION SPINNER
						LocationDataSource dataSource_location = new LocationDataSource(
								MemoryActivity.this);
						dataSource_location.open();
						// Spots are looked up by both the chosen city and the chosen customer.
						List<Location> locations = dataSource_location
								.getLocationsByCityAndCustomer(
										currentSelectedCity,
										currentSelectedCustomer);
						dataSource_location.close();

						values = new String[locations.size()];
						idValues = new long[locations.size()];
						int i = 0;
						for (Location l : locations) {
							values[i] = l.getName();
							idValues[i] = l.getId();
							i++;
						}

						ArrayAdapter<String> adapter_location = new ArrayAdapter<String>(
								MemoryActivity.this,
								android.R.layout.simple_spinner_item, values);
						adapter_location
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						spotSpinner.setAdapter(adapter_location);
						if (locations.size() > 0) {
							spotSpinner.setEnabled(true);
						}
						// With no spots, an empty adapter clears the spinner and it is disabled.
						if (locations.size() == 0) {
							ArrayAdapter<String> adapter_location2 = new ArrayAdapter<String>(
									MemoryActivity.this,
									android.R.layout.simple_spinner_item,
									new String[0]);
							spotSpinner.setAdapter(adapter_location2);
							adapter_location2
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

							spotSpinner.setEnabled(false);
						}
						System.out.println("currentSelectedCustomer: "
								+ currentSelectedCustomer);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// With no customer selected, the spot spinner is disabled and emptied.
						spotSpinner.setEnabled(false);
						// Clear the spot spinner (AdapterView does not support removeAllViews)
						spotSpinner.setAdapter(new ArrayAdapter<String>(
								MemoryActivity.this,
								android.R.layout.simple_spinner_item,
								new String[0]));
						currentSelectedCustomer = 0;
						System.out.println("currentSelectedCustomer: "
								+ currentSelectedCustomer);
					}
				});

		spotSpinner = new Spinner(MemoryActivity.this);
		spotSpinner.setEnabled(false);
		spotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View arg1,
					int pos, long arg3) {
				// Index pos selects both the id and the name from the parallel arrays filled by
				// the customer listener or by prefillEditFields.
				currentSelectedLocation = (int) idValues[pos];
				currentSelectedLocationName = values[pos];
				System.out.println("currentSelectedLocation: "
						+ currentSelectedLocation);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

				// Resets the spot id to 0, which the OK handler treats as an incomplete choice.
				currentSelectedLocation = 0;
				System.out.println("currentSelectedLocation: "
						+ currentSelectedLocation);
			}
		});
		// ================ CODE =========================
		Button useCodeButton = new Button(MemoryActivity.this);
		useCodeButton.setText(getString(R.string.byCode));
		useCodeButton.setTypeface(this.tf_normal);
		// Opens the code dialog on top of this one; on a match it fills the three spinners with
		// that spot's city, customer and spot.
		useCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createCodeSelectDialog();
			}

		});

		// The views are stacked in the order city, customer, spot, "or", code button.
		layout.addView(assignText);
		layout.addView(citySpinner);
		layout.addView(customerSpinner);
		layout.addView(spotSpinner);
		layout.addView(orText);
		layout.addView(useCodeButton);

		alertDialog.setView(layout).setTitle(R.string.assign);

		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						// Opened here and closed after either branch below has finished.
						MeasurementDataSource measDS = new MeasurementDataSource(
								MemoryActivity.this);
						measDS.open();

						// A non-empty code wins and updates the measurement through
						// updateLocation. Without a code, any spinner id of 0 shows the
						// please-input toast; for example, no code and spot 0 leads to the toast.
						// Only with all three ids set is the chosen spot written.
						if ((newCode != null && newCode.length() != 0)
								|| (currentSelectedCity == 0
										|| currentSelectedCustomer == 0 || currentSelectedLocation == 0)) {

							if (newCode != null && newCode.length() > 0) {

								measDS.updateLocation(newCode,
										(int) currentItem,
										MemoryActivity.this);
							} else {
								Toast.makeText(
										MemoryActivity.this,
										getString(R.string.pleaseInputData),
										Toast.LENGTH_LONG).show();
							}
						} else {
							if (newCode == null || newCode.length() == 0) {
								LocationDataSource dssss = new LocationDataSource(
										MemoryActivity.this);
								dssss.open();
								Location newLoc = dssss
										.getLocationById(currentSelectedLocation);
								Measurement currentMeas = measDS
										.getMeasurementById(currentItem);
								// Rewrites the whole record: customer, city and location come from
								// the chosen spot, and every other argument is copied from the
								// stored measurement.
								measDS.updateMeasurement(
										currentMeas.getName(),
										currentMeas.getUser_id(),
										newLoc.getCustomer_id(),
										newLoc.getCity_id(),
										(int) newLoc.getId(),
										currentMeas.getMethod_id(),
										currentMeas.getDevice_id(),
										currentMeas.getComment(),
										currentMeas.getVisible(),
										(int) currentMeas.getId());
								dssss.close();

							}
						}

						measDS.close();

						// Reloads so the row shows its new location text.
						refreshListView();
						dialog.dismiss();
					}
				});

		AlertDialog dialog = alertDialog.create();

		// Dismiss any open dialog before showing the new one
		closeDialogs();
		// Registered so that a later assign, comment or delete dialog dismisses this one.
		dialogs.add(dialog);

		dialog.show();

	}

	/**
	 * Hides the soft keyboard when a touch ends outside the EditText that had focus, so tapping
	 * elsewhere in a dialog closes the keyboard.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		View input_field = getCurrentFocus();
		// The event is dispatched first; the focus captured before dispatch decides whether an
		// EditText was involved.
		boolean ret = super.dispatchTouchEvent(event);

		if (input_field instanceof EditText) {
			View use_w = getCurrentFocus();
			int scrcoords[] = new int[2];
			use_w.getLocationOnScreen(scrcoords);
			// Converts screen coordinates into the view's parent coordinates. For a view at screen
			// x 100 with left 20, a touch at raw x 50 gives 50 + 20 - 100 = -30, which is left of
			// 20 and so outside.
			float x = event.getRawX() + use_w.getLeft() - scrcoords[0];
			float y = event.getRawY() + use_w.getTop() - scrcoords[1];

			Log.d("Activity", "Touch event " + event.getRawX() + ","
					+ event.getRawY() + " " + x + "," + y + " rect "
					+ use_w.getLeft() + "," + use_w.getTop() + ","
					+ use_w.getRight() + "," + use_w.getBottom()
					+ " coords " + scrcoords[0] + "," + scrcoords[1]);

			// Acts only on the finger lifting, so a press that moves into the field still counts
			// by where it ended.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < use_w.getLeft() || x >= use_w.getRight()
							|| y < use_w.getTop() || y > use_w.getBottom())) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
		return ret;
	}

	/**
	 * Asks for a location code; on OK it looks up the spot by code, fills the assign dialog's
	 * spinners, and records the code for the assign dialog's OK handler.
	 */
	private void createCodeSelectDialog() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				MemoryActivity.this);

		Typeface tf_light = Typeface.createFromAsset(this.getAssets(),
				"fonts/Frutiger-Light.ttf");
		Typeface tf_normal = Typeface.createFromAsset(this.getAssets(),
				"fonts/Frutiger-Roman.ttf");

		LinearLayout layout = new LinearLayout(MemoryActivity.this);
		layout.setLayoutParams(new SlidingPaneLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(28, 28, 28, 28);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView codeText = new TextView(MemoryActivity.this);
		codeText.setText(getString(R.string.meas_code));
		codeText.setTypeface(tf_light);

		EditText codeEdit = new EditText(MemoryActivity.this);
		codeEdit.setHint("Code");
		codeEdit.setTypeface(tf_normal);
		codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Kept in a field because the OK handler below reads the text after the dialog's
				// views are built.
				currentCode = s.toString();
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

		layout.addView(codeText);
		layout.addView(codeEdit);

		alertDialog.setView(layout).setTitle(R.string.byCode);

		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							LocationDataSource dss = new LocationDataSource(
									MemoryActivity.this);
							dss.open();
							List<Location> locs = dss
									.getLocationsByCode(currentCode);
							dss.close();
							// An empty result makes get(0) throw, and the catch shows the same
							// no-match toast as the null branch.
							Location l = locs.get(0);
							if (l != null) {
								// Spinners are filled before the code is recorded, so a lookup
								// failure in prefillEditFields skips the assignment and shows the
								// no-match toast.
								prefillEditFields(l.getId());
								// Stored only after a match, so a failed code leaves the earlier
								// newCode in place.
								newCode = currentCode;
								currentSelectedLocation = (int) l.getId();
								currentSelectedLocationName = l.getName();
							} else {
								Toast toast = Toast.makeText(
										MemoryActivity.this,
										getString(R.string.noMatchingLocation),
										Toast.LENGTH_SHORT);
								toast.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast toast = Toast
									.makeText(
											MemoryActivity.this,
											getString(R.string.noMatchingLocation),
											Toast.LENGTH_SHORT);
							toast.show();
						}
						dialog.dismiss();
					}
				});
		AlertDialog dialog = alertDialog.create();
		dialogs.add(dialog);
		dialog.show();
	}

	/**
	 * Replaces the adapters of the assign dialog's spinners with single entries for the given
	 * spot, its city and its customer. The parallel arrays are reset to length one, so the spinner
	 * listeners read index 0.
	 */
	private void prefillEditFields(long locationId) {
		// Fill the spinners with the location, its city and its customer

		LocationDataSource locDS = new LocationDataSource(MemoryActivity.this);
		CityDataSource cityDS = new CityDataSource(MemoryActivity.this);
		CustomerDataSource customerDS = new CustomerDataSource(
				MemoryActivity.this);

		cityDS.open();
		customerDS.open();
		locDS.open();

		Location l = locDS.getLocationById(locationId);
		// City and customer come from the spot's own record; a missing spot makes these calls
		// throw, which the code dialog's catch turns into the no-match toast.
		final City c = cityDS.getCityById(l.getCity_id());
		final Customer s = customerDS.getCustomerById(l.getCustomer_id());

		cityDS.close();
		customerDS.close();
		locDS.close();

		values = new String[1];
		idValues = new long[1];
		values[0] = l.getName();
		idValues[0] = l.getId();
		ArrayAdapter<String> adapter_location = new ArrayAdapter<String>(
				MemoryActivity.this, android.R.layout.simple_spinner_item,
				values);
		adapter_location
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spotSpinner.setAdapter(adapter_location);

		values_city = new String[1];
		idValues_city = new long[1];
		values_city[0] = c.getName();
		idValues_city[0] = c.getId();
		ArrayAdapter<String> adapter_city = new ArrayAdapter<String>(
				MemoryActivity.this, android.R.layout.simple_spinner_item,
				values_city);
		adapter_city
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(adapter_city);

		values_customer = new String[1];
		idValues_customer = new long[1];
		values_customer[0] = s.getName();
		idValues_customer[0] = s.getId();
		ArrayAdapter<String> adapter_customer = new ArrayAdapter<String>(
				MemoryActivity.this, android.R.layout.simple_spinner_item,
				values_customer);
		adapter_customer
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		customerSpinner.setAdapter(adapter_customer);
	}

	// ======================================
	// =========== SHARE METHOD =============
	// ======================================

	private void createShareDialog() {
		// Reads the selected measurement, writes it to its default CSV path and shares the file
		// with a plain-text body; any failure is only logged.
		try {
			MeasurementDataSource meas_data_source = new MeasurementDataSource(
					MemoryActivity.this);
			meas_data_source.open();
			Measurement measurementToShare = meas_data_source
					.getMeasurementById(currentItem);
			meas_data_source.close();

			String storagePath = FileUtil
					.getDefaultMeasurementFilePath(measurementToShare);
			FileUtil.writeMeasurementToCsv(measurementToShare, storagePath);

			IntentUtil.shareFile(MemoryActivity.this,
					storagePath, getString(R.string.mailHeader1),
					createPlainTextFromMeas(measurementToShare),
					getString(R.string.sendmail));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the measurements field from the last fetch, so the CSV matches the list on screen; the
	 * mail body lists the filter values that produced it.
	 */
	private void createShareMultipleDialog() {
		try {
			String storagePath = FileUtil.getDefaultFilteredMeasurementFilePath();
			FileUtil.writeMeasurementsToCsv(measurements, storagePath);

			IntentUtil.shareFile(MemoryActivity.this,
					storagePath, getString(R.string.mailHeader1),
					createPlainTextForFilteredMeasurements(),
					getString(R.string.sendmail));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ======================================
	// =========== COMMENT METHOD ===========
	// ======================================

	private void createCommentDialog() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				MemoryActivity.this);

		LinearLayout layout = new LinearLayout(MemoryActivity.this);
		layout.setLayoutParams(new SlidingPaneLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(28, 28, 28, 28);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView changeCommentText = new TextView(MemoryActivity.this);
		changeCommentText.setText(getString(R.string.changeComment));
		changeCommentText.setTypeface(this.tf_light);

		// Loads the stored comment so the field starts with it; newComment starts equal, so OK
		// without edits saves the same text.
		MeasurementDataSource ds = new MeasurementDataSource(
				MemoryActivity.this);
		ds.open();
		Measurement d = ds.getMeasurementById(currentItem);
		ds.close();

		final EditText commentEdit = new EditText(MemoryActivity.this);
		commentEdit.setHint(getString(R.string.comment));
		commentEdit.setSingleLine(false);
		commentEdit.setText(d.getComment());
		newComment = d.getComment();
		commentEdit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// 150 dp converted to pixels for the device; at a density of 2.0 this gives 300 px.
		commentEdit.setHeight(translateDPtoPX(150));
		commentEdit.setTypeface(this.tf_normal);
		commentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				newComment = s.toString();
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

		layout.addView(changeCommentText);
		layout.addView(commentEdit);

		alertDialog.setView(layout).setTitle(R.string.changeentercomment);

		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						MeasurementDataSource dss = new MeasurementDataSource(
								MemoryActivity.this);
						dss.open();

						// The measurement id is narrowed to int for updateComment.
						dss.updateComment(newComment, (int) currentItem,
								MemoryActivity.this);

						dss.close();
						refreshListView();
						dialog.dismiss();
					}
				});

		AlertDialog dialog = alertDialog.create();

		// Dismiss any open dialog before showing the new one
		closeDialogs();
		dialogs.add(dialog);

		dialog.show();
	}

	// ======================================
	// =========== DELETE METHOD ============
	// ======================================

	private void createDeleteDialog() {

		// Asks for confirmation before deleting the measurement held in currentItem.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				MemoryActivity.this);

		TextView deleteTextView = new TextView(MemoryActivity.this);
		deleteTextView.setText(getString(R.string.thisWillDelete));
		deleteTextView.setPadding(28, 28, 28, 28);
		Typeface lightFont = Typeface.createFromAsset(this.getAssets(),
				"fonts/Frutiger-Light.ttf");
		deleteTextView.setTypeface(lightFont);

		MeasurementDataSource mds = new MeasurementDataSource(
				MemoryActivity.this);
		mds.open();
		mds.getMeasurementById(currentItem);
		mds.close();
		String headerTitle = getString(R.string.sureToDelete);

		alertDialog.setView(deleteTextView).setTitle(headerTitle);

		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						MeasurementDataSource dss = new MeasurementDataSource(
								MemoryActivity.this);
						dss.open();
						// Deletes by the id chosen at long press, then reloads the list so the row
						// disappears.
						dss.deleteMeasurement(currentItem);
						dss.close();

						// Update View
						refreshListView();
						dialog.dismiss();
					}
				});

		AlertDialog dialog = alertDialog.create();

		// Dismiss any open dialog before showing the new one
		closeDialogs();
		dialogs.add(dialog);

		dialog.show();
	}

	/**
	 * Row adapter for the main list with four text lines per row; it inflates a new row view on
	 * each getView call and greys the texts of rows whose location is the unassigned string.
	 */
	private class SimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		private final String[] subvalues;
		private final String[] middlevalues;
		private final String[] measValues;
		private Typeface tf_light;
		private Typeface tf_normal;

		public SimpleArrayAdapter(Context context, String[] values,
				String[] subvalues, String[] middlevalues, String[] measValues) {
			super(context, R.layout.memory_listitem5, values);
			this.context = context;
			this.values = values;
			this.subvalues = subvalues;
			this.middlevalues = middlevalues;
			this.measValues = measValues;

			this.tf_light = Typeface.createFromAsset(
					MemoryActivity.this.getAssets(), "fonts/Frutiger-Light.ttf");
			this.tf_normal = Typeface.createFromAsset(
					MemoryActivity.this.getAssets(),
					"fonts/Frutiger-Roman.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.memory_listitem5, parent,
					false);
			try {
				TextView textView = (TextView) rowView
						.findViewById(R.id.memory_listitem_label);
				ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
				TextView textView2 = (TextView) rowView
						.findViewById(R.id.memory_listitem_sublabel);
				TextView textView3 = (TextView) rowView
						.findViewById(R.id.memory_listitem_middlelabel);
				TextView textView4 = (TextView) rowView
						.findViewById(R.id.memory_listitem_values);
				textView.setText(values[position]);

				// Reads the activity's bottomValues list rather than its own subvalues array; in
				// one build both hold the same text for a row.
				if (bottomValues.size() > position
						&& bottomValues.get(position).equalsIgnoreCase(
								MemoryActivity.this
										.getString(R.string.unassigned))) {
					textView.setTextColor(Color.LTGRAY);
				}

				imageView.setImageResource(R.drawable.ic_action_view_as_list_grey);

				textView2.setText(subvalues[position]);
				textView3.setText(middlevalues[position]);
				textView4.setText(measValues[position]);

				if (bottomValues.get(position).equalsIgnoreCase(
						MemoryActivity.this.getString(R.string.unassigned))) {
					textView2.setTextColor(Color.LTGRAY);
					textView3.setTextColor(Color.LTGRAY);
					textView4.setTextColor(Color.LTGRAY);
				}

				textView.setTypeface(this.tf_normal);

				textView2.setTypeface(this.tf_light);
				textView3.setTypeface(this.tf_light);
				textView4.setTypeface(this.tf_light);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rowView;

		}
	}

	/**
	 * Adapter for the long-press action menu: a title and an explanation per row, with an icon
	 * chosen by position.
	 */
	private class SimpleArrayAdapter2 extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		private final String[] subvalues;
		private Typeface tf_light;
		private Typeface tf_normal;

		public SimpleArrayAdapter2(Context context, String[] values,
				String[] subvalues) {
			super(context, R.layout.memory_listitem, values);
			this.context = context;
			this.values = values;
			this.subvalues = subvalues;

			this.tf_light = Typeface.createFromAsset(
					MemoryActivity.this.getAssets(), "fonts/Frutiger-Light.ttf");
			this.tf_normal = Typeface.createFromAsset(
					MemoryActivity.this.getAssets(),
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
			TextView textView2 = (TextView) rowView
					.findViewById(R.id.memory_listitem_sublabel);
			textView.setText(values[position]);

			// The three-entry branch maps share, edit and discard; the four-entry menu built in
			// the long-press handler takes the else branch, where positions 0 to 3 match assign,
			// share, comment and delete.
			if (values.length == 3) {
				if (position == 0) { // SHARE
					imageView.setImageResource(R.drawable.ic_action_share);
				}

				if (position == 1) { // EDIT
					imageView.setImageResource(R.drawable.ic_action_edit);

				}

				if (position == 2) { // DISCARD
					imageView.setImageResource(R.drawable.ic_action_discard);
				}
			} else {
				// ASSIGN
				if (position == 0) {
					imageView
							.setImageResource(R.drawable.ic_action_add_to_queue);
				}

				// SHARE
				if (position == 1) {
					imageView.setImageResource(R.drawable.ic_action_share);
				}

				// COMMENT
				if (position == 2) {
					imageView.setImageResource(R.drawable.ic_action_edit);

				}

				// DISCARD
				if (position == 3) {
					imageView.setImageResource(R.drawable.ic_action_discard);
				}
			}

			textView2.setText(subvalues[position]);

			textView.setTypeface(this.tf_normal);

			textView2.setTypeface(this.tf_light);

			return rowView;
		}
	}

	/**
	 * Dismisses every tracked dialog still showing; dialogs already closed are left in the vector.
	 */
	private void closeDialogs() {
		for (AlertDialog dialog : dialogs) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Converts density-independent pixels to pixels using the current display metrics, truncating
	 * the result to int.
	 */
	private int translateDPtoPX(int height) {
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				height, r.getDisplayMetrics());

		return px;
	}

	/**
	 * Used by the sync receiver and every dialog that changes data: a full filtered fetch followed
	 * by a list rebuild.
	 */
	public void refreshListView() {
		FetchMeasurementsTask fetchTask = new FetchMeasurementsTask();
		fetchTask.execute();
	}

	/**
	 * Builds the mail body for one measurement by looking up its city, customer, location, method,
	 * user, results and device, each through a data source opened and closed here.
	 */
	private String createPlainTextFromMeas(Measurement measDB) {
		CityDataSource cityDS = new CityDataSource(MemoryActivity.this);
		CustomerDataSource customerDS = new CustomerDataSource(
				MemoryActivity.this);
		LocationDataSource locationDS = new LocationDataSource(
				MemoryActivity.this);
		MethodDataSource methodDS = new MethodDataSource(MemoryActivity.this);
		UserDataSource userDS = new UserDataSource(MemoryActivity.this);

		cityDS.open();
		customerDS.open();
		locationDS.open();
		methodDS.open();
		userDS.open();

		City city = cityDS.getCityById(measDB.getCity_id());
		Customer customer = customerDS.getCustomerById(measDB.getCustomer_id());
		Location location = locationDS.getLocationById(measDB.getLocation_id());
		Method method = methodDS.getMethodById(measDB.getMethod_id());
		User user = userDS.getUserById(measDB.getUser_id());

		cityDS.close();
		customerDS.close();
		locationDS.close();
		methodDS.close();
		userDS.close();

		// DATE/MEASNAME
		String plainText = getString(R.string.date) + ": " + measDB.getName()
				+ "\n";

		// Location Name
		if (city != null && customer != null && location != null) {
			// The location line needs all three records; otherwise the unassigned string stands
			// alone on the line.
			plainText += getString(R.string.location) + ": " + city.getName()
					+ " | " + customer.getName() + " | " + location.getName()
					+ "\n";
		} else {
			plainText += getString(R.string.unassigned) + "\n";
		}

		// Method
		plainText += getString(R.string.method) + ": " + method.getNumber()
				+ " | " + method.getName() + " | "
				+ measDB.getRange() + "\n";

		// Blank lines separate the blocks of the mail body.
		plainText += "\n";

		// User
		plainText += getString(R.string.user) + ": " + user.getName();
		plainText += " \n \n";

		// MEASUREMENT VALUES

		ResultDataSource rds = new ResultDataSource(MemoryActivity.this);
		rds.open();
		// Result slots are read in order up to getResult_amount; an amount of 2 prints results 1
		// and 2, and amounts above 4 add nothing more.
		for (int i = 0; i < measDB.getResult_amount(); i++) {
			de.nordezo.lovibond.object.Result res = null;

			if (i == 0) {
				res = rds.getResultById(measDB.getResult_id_1());
				if (res != null) {
					plainText += getString(R.string.meas_result) + " " + (i + 1)
							+ ": " + res.getResultValue() + " " + res.getUnit()
							+ "\n";
				}
			}
			if (i == 1) {
				res = rds.getResultById(measDB.getResult_id_2());
				if (res != null) {
					plainText += getString(R.string.meas_result) + " " + (i + 1)
							+ ": " + res.getResultValue() + " " + res.getUnit()
							+ "\n";
				}
			}
			if (i == 2) {
				res = rds.getResultById(measDB.getResult_id_3());
				if (res != null) {
					plainText += getString(R.string.meas_result) + " " + (i + 1)
							+ ": " + res.getResultValue() + " " + res.getUnit()
							+ "\n";
				}
			}
			if (i == 3) {
				res = rds.getResultById(measDB.getResult_id_4());
				if (res != null) {
					plainText += getString(R.string.meas_result) + " " + (i + 1)
							+ ": " + res.getResultValue() + " " + res.getUnit()
							+ "\n";
				}
			}
		}
		rds.close();
		plainText += "\n";
		// A profi mode value of 1 prints the yes string; any other value prints no.
		plainText += getString(R.string.meas_profimode)
				+ ": "
				+ getString((measDB.getProfi_mode()) == 1 ? R.string.yes
						: R.string.no) + "\n";
		plainText += getString(R.string.meas_usercal) + ": "
				+ measDB.getUser_cal() + "\n";
		plainText += getString(R.string.meas_date) + ": " + measDB.getDate()
				+ "\n";
		plainText += getString(R.string.meas_code) + ": "
				+ measDB.getCode_number() + "\n";

		DeviceDataSource deviceMD = new DeviceDataSource(MemoryActivity.this);
		deviceMD.open();
		Device device = deviceMD.getDeviceById(measDB.getDevice_id());
		// Only the part before the first colon is printed, so a serial "S1:X" appears as "S1".
		if (device.getSerialNumber().contains(":")) {
			plainText += getString(R.string.meas_serial_number) + ": "
					+ device.getSerialNumber().split(":")[0] + "\n";

		} else {
			plainText += getString(R.string.meas_serial_number) + ": "
					+ device.getSerialNumber() + "\n";
		}
		plainText += getString(R.string.meas_firmware_version) + ": "
				+ device.getFirmwareNumber() + "\n";
		deviceMD.close();

		plainText += "\n";
		plainText += getString(R.string.comment) + ": \n"
				+ measDB.getComment();
		plainText += "\n";

		System.out.println(plainText);

		return plainText;
	}

	/**
	 * Builds the mail body for the filtered share: the current time, then one line for each filter
	 * whose record is found.
	 */
	private String createPlainTextForFilteredMeasurements() {
		HashMap<String, Long> filterMap = FilterSingleton.getInstance()
				.getFilterMeasurements();

		CityDataSource cityDS = new CityDataSource(MemoryActivity.this);
		CustomerDataSource customerDS = new CustomerDataSource(
				MemoryActivity.this);
		LocationDataSource locationDS = new LocationDataSource(
				MemoryActivity.this);
		MethodDataSource methodDS = new MethodDataSource(MemoryActivity.this);
		UserDataSource userDS = new UserDataSource(MemoryActivity.this);

		cityDS.open();
		customerDS.open();
		locationDS.open();
		methodDS.open();
		userDS.open();

		City city = cityDS.getCityById(filterMap.get(Constants.FILTER_CITY));
		Customer customer = customerDS.getCustomerById(filterMap
				.get(Constants.FILTER_CUSTOMER));
		Location location = locationDS.getLocationById(filterMap
				.get(Constants.FILTER_LOCATION));
		Method method = methodDS.getMethodById(filterMap.get(Constants.FILTER_METHOD));
		User user = userDS.getUserById(filterMap.get(Constants.FILTER_USER));

		cityDS.close();
		customerDS.close();
		locationDS.close();
		methodDS.close();
		userDS.close();

		// CURRENT DATE
		Date currentDate = new Date();
		// Formats the current time in the default locale's style.
		String curDateString = currentDate.toLocaleString();
		String plainText = getString(R.string.date) + ": " + curDateString
				+ "\n";

		// Filter set
		plainText += getString(R.string.filterSet) + ": \n \n";
		// Each line appears only when its lookup returned a record, so an unset filter leaves no
		// line.
		if (city != null) {
			plainText += getString(R.string.cityname) + ": " + city.getName()
					+ "\n";
		}
		if (customer != null) {
			plainText += getString(R.string.customername) + ": "
					+ customer.getName() + "\n";
		}
		if (location != null) {
			plainText += getString(R.string.locationname) + ": "
					+ location.getName() + "\n";
		}

		// Method
		if (method != null) {
			plainText += getString(R.string.method) + ": " + method.getName()
					+ "\n";
		}

		// User
		if (user != null) {
			plainText += getString(R.string.user) + ": " + user.getName() + "\n";
		}

		plainText += "\n \n";
		System.out.println(plainText);

		return plainText;
	}
}
