/*
 * Runs the scan tab, hosted inside MainActivity, where the user reads measurements from an
 * instrument over Bluetooth LE or NFC. In NFC mode the Start button sets nfcActive, and reader
 * mode (on between onResume and onPause) passes each tag to onTagDiscovered. That method sends
 * local broadcasts on the main thread and hands each parsed NDEF record to saveNFCDataInDatabase,
 * which writes Result, Method, Device and Measurement rows. The "lovilog" preferences supply the
 * current city, customer, location, user and comment for every row. In Bluetooth mode the screen
 * shows a BLE device list and marks rows connected or disconnected from GATT broadcasts.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.nordezo.lovibond.bluetooth.BluetoothLeService;
import de.nordezo.lovibond.bluetooth.DeviceScanner;
import de.nordezo.lovibond.bluetooth.DeviceSingleton;
import de.nordezo.lovibond.constants.Utility;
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
import de.nordezo.lovibond.object.NfcMeasurement;
import de.nordezo.lovibond.object.NfcMethod;
import de.nordezo.lovibond.object.NfcPayload;
import de.nordezo.lovibond.object.Result;
import de.nordezo.lovibond.object.User;
import de.nordezo.lovibond.util.NfcPayloadParser;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScanActivity extends Activity implements NfcAdapter.ReaderCallback {
	private Context cxt;
	Button updateButton, setCurrentLocationBtn, startDataTransferBtn;
	View containerBluetoothResults;
	RadioGroup modeSelector;
	ListView listview;
	DeviceScanner scanner;
	/**
	 * Gates NFC reading: tags are ignored unless this is true. The Start button and the dismissal
	 * of the NFC dialogs set it; each read and each change of mode clear it.
	 */
	private boolean nfcActive = false;
	boolean connected2Bluetooth = false;

	LinearLayout progressLayout;
	AlertDialog dialog;
	TextView currentLocationTV;
	SharedPreferences prefs;
	boolean deviceStillAvailable = false;
	boolean deviceAvailableThreadRunning = false;
	int lastClickedItem = 0;
    private TestMethodController testMethodController;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it listens for the
	 * activity's whole lifetime, not only while it is resumed.
	 */
	private BroadcastReceiver mGattUpdateReceiver;

	Typeface tf_light, tf_normal;

	@Override
	protected void onResume() {
		// initNfc runs on every resume and pauseNfc on every pause, so reader mode is on only
		// while this screen is in the foreground.
		super.onResume();
		initNfc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseNfc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("===on Destroy===");
		// Android refuses this once the activity is no longer resumed, as at destroy.
		try {
			if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// Matches the two registrations in onCreate; one unregister call removes the receiver for
		// both filters.
		LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onBackPressed() {
		// disable back button in scan view
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("===on Stop===");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("===on Create===");
		setContentView(R.layout.activity_scan);

        testMethodController = new TestMethodController(this);
		cxt = this.getApplicationContext();
		// The latitude and longitude stored with NFC measurements are read back from
		// BluetoothLeService when each measurement is saved.
		BluetoothLeService.requestLocationUpdate(this);

		((MainActivity) this.getParent()).updateBackIcon(false, null, 0);
		((MainActivity) this.getParent()).updateNavigationTitle(getString(R.string.tabScan));

		startDataTransferBtn = (Button) findViewById(R.id.scan_new_startBtn);
		setCurrentLocationBtn = (Button) findViewById(R.id.scan_selectLocation_Btn);
		setCurrentLocationBtn.setBackgroundResource(R.drawable.rounded_corner_generic_grey);
		startDataTransferBtn.setBackgroundResource(R.drawable.rounded_corner_generic);
		currentLocationTV = (TextView) findViewById(R.id.scan_currentLocation);
		modeSelector = (RadioGroup) findViewById(R.id.modeSelector);
		containerBluetoothResults = findViewById(R.id.containerBluetoothResults);

		// The keys read from this file are useCode, currentCity, currentCustomer, currentLocation,
		// loggedUser and commentForNextData; ids default to -1 when unset.
		prefs = this.getApplicationContext().getSharedPreferences("lovilog", MODE_PRIVATE);
		initCurrentLocationTV();

		setCurrentLocationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// After the click animation, the host activity replaces this tab's content with
				// StartNewScanActivity.
				view.startAnimation(AnimationUtils.loadAnimation(ScanActivity.this, R.anim.button_click_animation));

				((MainActivity) ScanActivity.this.getParent()).updateContent(StartNewScanActivity.class,
						4, null);

			}
		});

		startDataTransferBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// NFC mode sets the flag at once, so a tag can be read while the dialog is still
				// open. Dismissing the dialog sets it again, which re-arms reading after a tag has
				// already cleared it.
				if (modeSelector.getCheckedRadioButtonId() == R.id.rbNfc) {
					new AlertDialog.Builder(ScanActivity.this)
							.setMessage(getString(R.string.nfc_ready_to_scan))
							.setOnDismissListener(dg -> nfcActive = true)
							.setPositiveButton(R.string.ok, null)
							.show();
					nfcActive = true;
				} else {
					// Bluetooth mode only shows a waiting dialog; nothing in this class receives
					// the BLE data.
					createWaitForDataDialog();
				}
			}
		});

		listview = (ListView) findViewById(R.id.scan_reachableDevices_listview);

		tf_light = Typeface.createFromAsset(this.getAssets(), "fonts/Frutiger-Light.ttf");
		tf_normal = Typeface.createFromAsset(this.getAssets(), "fonts/Frutiger-Roman.ttf");

		currentLocationTV.setTypeface(tf_normal);

		updateButton = (Button) findViewById(R.id.scan_updateButton);
		updateButton.setTypeface(tf_normal);
		updateButton.setBackgroundResource(R.drawable.rounded_corner_generic_grey);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(ScanActivity.this, R.anim.button_click_animation));
				doScan();
			}
		});

		// Updates the list row that DeviceSingleton holds as the last clicked item. With no such
		// row, broadcasts are ignored. Both handled actions hide the row's progress bar and show
		// an icon for the new state.
		mGattUpdateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (DeviceSingleton.getInstance().getLastClickedItem() != null) {

					TextView hintText = ((TextView) DeviceSingleton.getInstance().getLastClickedItem()
							.findViewById(R.id.memory_listitem_sublabel));
					ImageView hintIcon = ((ImageView) DeviceSingleton.getInstance().getLastClickedItem()
							.findViewById(R.id.icon));
					ProgressBar progressBar = ((ProgressBar) DeviceSingleton.getInstance().getLastClickedItem()
							.findViewById(R.id.memory_progressbar));

					final String action = intent.getAction();
					if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
						progressBar.setVisibility(View.GONE);
						hintText.setText(getText(R.string.connected));
						hintIcon.setImageResource(R.drawable.ic_action_accept);
						hintIcon.setVisibility(View.VISIBLE);
					} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
						hintText.setText(getText(R.string.not_connected));
						hintIcon.setImageResource(R.drawable.ic_action_bluetooth_searching);
						progressBar.setVisibility(View.GONE);
						hintIcon.setVisibility(View.VISIBLE);
					}

				}
			}
		};

		// The same receiver is registered once per action; onReceive tells the two apart by the
		// intent action.
		LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mGattUpdateReceiver,
				new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED));
		LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mGattUpdateReceiver,
				new IntentFilter(BluetoothLeService.ACTION_GATT_DISCONNECTED));

		TextView tv = (TextView) findViewById(R.id.scan_currentDevices);

		tv.setTypeface(tf_normal);

		// The first BLE scan starts as soon as the screen is created, without a tap on the update
		// button.
		doScan();

		// The device list is shown only for the Bluetooth button. Any mode change disarms NFC, so
		// Start must be pressed again before a tag is read.
		modeSelector.setOnCheckedChangeListener((group, checkedId) -> {
			containerBluetoothResults.setVisibility(
					checkedId == R.id.rbBluetooth ? View.VISIBLE : View.GONE);
			nfcActive = false;
		});

		// Fetched at the end of onCreate, which runs before the first onResume, so initNfc sees
		// it. It is null on devices without NFC, and every NFC method checks for that.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

	}

	private NfcAdapter nfcAdapter;

	private void initNfc() {
		if (nfcAdapter != null && nfcAdapter.isEnabled()) {
			Bundle options = new Bundle();
			// The platform checks every 1000 ms whether the tag is still in range.
			options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

			// Enable ReaderMode for NfcV type cards only and disable platform sounds
			int readerModeFlags = NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

			// This activity is the callback, so discovered tags arrive in onTagDiscovered.
			nfcAdapter.enableReaderMode(this, this, readerModeFlags, options);
		}
	}

	private void pauseNfc() {
		if (nfcAdapter == null) return;
		nfcAdapter.disableReaderMode(this);
	}

	@Override
	public void onTagDiscovered(Tag tag) {
		// Reader mode stays on while the flag is false, so such tags are taken by this screen but
		// not read.
		if (!nfcActive) return;

		// The "datareceived" broadcast is queued before the read starts. "datareceivedfinished" is
		// sent after the read, even when it found no records; a failed read sends
		// "datareceivedfinishederror" instead.
		postOnMainHandler(() -> {
			Intent dataReceivedIntent = new Intent();
			dataReceivedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			dataReceivedIntent.setAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
			LocalBroadcastManager.getInstance(cxt).sendBroadcast(dataReceivedIntent);
		});

		// The read and the database save run on the callback thread before the flag is cleared.
		// One press of Start therefore yields one tag; a second tag is ignored until Start is
		// pressed again or a dialog is dismissed.
		readNdefTagData(tag);
		nfcActive = false;
	}

	/**
	 * A new Handler on the main looper per call lets code on the reader thread send broadcasts and
	 * show dialogs on the UI thread.
	 */
	private void postOnMainHandler(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private void readNdefTagData(Tag tag) {
		// Ndef.get returns null for a tag without NDEF support; then only the start broadcast has
		// been sent, with no finished or error broadcast after it.
		Ndef ndef = Ndef.get(tag);

		if (ndef != null) {
			ArrayList<NfcPayload> nfcData = new ArrayList<>();
			boolean readFailed = false;

			try {
				ndef.connect();
				NdefMessage message = ndef.getNdefMessage();
				// An empty tag has no message, which counts as a failed read.
				if (message == null) throw new FormatException("no NDEF message");

				NdefRecord[] record = message.getRecords();
				for (NdefRecord ndefRecord : record) {
					// Each record becomes one payload. If the parse fails on one record, the loop
					// stops, but payloads already added stay in the list and are still saved. With
					// three records and a failing second one, the first is saved and the error
					// broadcast is sent.
					nfcData.add(NfcPayloadParser.parse(ndefRecord.getPayload()));
				}
			} catch (IOException e) {
				e.printStackTrace();
				readFailed = true;
			} catch (FormatException | BufferUnderflowException e) {
				// A record too short for the photometer's layout (another app's tag) fails the
				// parse.
				e.printStackTrace();
				readFailed = true;
			} finally {
				try {
					// Closing in finally releases the tag connection whether the read succeeded or
					// threw.
					ndef.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// This is sent before the database save, so listeners are told the read has finished
			// while the measurements may not be stored yet. A failed read ends with the error
			// broadcast instead.
			final String finishedAction = readFailed ? BluetoothLeService.ACTION_DATA_AVAILABLE_FINISHED_ERROR
					: BluetoothLeService.ACTION_DATA_AVAILABLE_FINISHED;
			postOnMainHandler(() -> {
				Intent dataReceivedIntent = new Intent();
				dataReceivedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				dataReceivedIntent.setAction(finishedAction);
				LocalBroadcastManager.getInstance(cxt).sendBroadcast(dataReceivedIntent);
			});

			// Null payloads from the parser are skipped inside saveNFCDataInDatabase.
			if (!nfcData.isEmpty()) {
				for (NfcPayload payload : nfcData)
					saveNFCDataInDatabase(payload);
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Refreshes the location label again when the window attaches, in addition to the call in
		// onCreate.
		initCurrentLocationTV();
	}

	/**
	 * Builds the join key between the tag's method list and its measurements: method "10" with
	 * citation form "A" gives "10-A". A null part becomes the text "null", and both sides use this
	 * method, so such keys still match each other.
	 */
	private String getMethodMapKey(String methodNumber, String citationForm) {
		return methodNumber + "-" + citationForm;
	}

	/**
	 * Opens the eight data sources and builds one Device from the payload. The payload's methods
	 * are indexed by key, and then each measurement is stored. An exception outside the
	 * per-measurement try shows an error dialog that re-arms NFC when dismissed; all sources are
	 * closed in finally.
	 */
	private void saveNFCDataInDatabase(NfcPayload nfcData) {
		if (nfcData == null) return;

		ResultDataSource resultDataSource = new ResultDataSource(cxt);
		CityDataSource cityDataSource = new CityDataSource(cxt);
		CustomerDataSource customerDataSource = new CustomerDataSource(cxt);
		LocationDataSource locationDataSource = new LocationDataSource(cxt);
		MeasurementDataSource measurementDatasource = new MeasurementDataSource(cxt);
		MethodDataSource methodDatasource = new MethodDataSource(cxt);
		DeviceDataSource deviceDatasource = new DeviceDataSource(cxt);
		UserDataSource userDataSource = new UserDataSource(cxt);

		try {
			resultDataSource.open();
			cityDataSource.open();
			customerDataSource.open();
			locationDataSource.open();
			userDataSource.open();
			measurementDatasource.open();
			methodDatasource.open();
			deviceDatasource.open();

			// The same Device object is passed to createDevice again for every measurement below.
			Device device = new Device();
			device.setSerialNumber(nfcData.instrumentSerial);
			device.setFirmwareNumber(nfcData.instrumentFirmwareVersion);
			device.setName("");

			HashMap<String, NfcMethod> methodMap = new HashMap<>();

			// When two methods share a number and citation form, the later one replaces the
			// earlier in the map.
			for (NfcMethod nfcMethod : nfcData.methods) {
				methodMap.put(getMethodMapKey(nfcMethod.methodNo, nfcMethod.citationForm), nfcMethod);
			}

			for (NfcMeasurement measurement : nfcData.measurements) {
				// a failing measurement is skipped, the remaining ones are still saved
				try {
					System.out.println("====" + measurement.methodNumber + "-" + measurement.citationForm);
	                String methodName = "";
	                String method_no = "";
	                String citationForm = "";
					String range = "";
					double citationFactor = 0;
					String unit = "";

	                // The controller's entry, looked up by number and version, takes precedence
	                // for name, number and citation form. Range, citation factor and unit always
	                // come from the tag's method.
	                TestMethodController.TestMethod testMethod = testMethodController.getTestMethod(measurement.methodNumber, measurement.methodVersion);
					NfcMethod nfcMethod = methodMap.get(getMethodMapKey(measurement.methodNumber, measurement.citationForm));

					// Without a matching tag method, a placeholder is used, so the field reads
					// below never hit null.
					if (nfcMethod == null) {
						nfcMethod = new NfcMethod(
								"Protocol",
								"Protocol",
								"",
								0,
								"",
								""
						);
					}

	                if (testMethod != null) {
	                    // priorize the repository over nfc data
	                    methodName = testMethod.methodName;
	                } else {
	                    methodName = nfcMethod.methodName;
	                }
	                method_no = (testMethod != null ? testMethod.methodNumber : nfcMethod.methodNo);
	                citationForm = (testMethod != null ? testMethod.citationForm : nfcMethod.citationForm);
					range = nfcMethod.methodRange;
					citationFactor = nfcMethod.citationFactor;
					unit = nfcMethod.unit;

					Method method = new Method();
					method.setName(methodName);
					method.setNumber(method_no);
					method.setVisible(1);
					method.setDescription(methodName + "-" + method_no);

					Measurement measurementToSave = new Measurement();

					measurementToSave.setRange(range);
					// The instrument's result id is stored as text in major_id.
					measurementToSave.setMajor_id(String.valueOf(measurement.resultId));

					// Bit 0 of flags gives profi mode as 0 or 1, and bit 1 gives user_cal as "1"
					// or "0". Flags 3 give 1 and "1"; flags 2 give 0 and "1".
					measurementToSave.setProfi_mode(measurement.flags & 1);
					measurementToSave.setUser_cal((measurement.flags & 2) != 0 ? "1" : "0");

					// The tag timestamp is in seconds and Date needs milliseconds; the long
					// literal keeps the product in long arithmetic, so 60 becomes 60000.
					Date date = new Date(measurement.timestamp * 1000L);
					measurementToSave.setDate(Utility.dateTimeFormat.format(date));
					measurementToSave.setTest_number(0);
					measurementToSave.setCode_number(0);
					// The cast drops the fraction, so a factor of 2.7 is stored as 2.
					measurementToSave.setCitation_code((int) citationFactor);
					measurementToSave.setResult_amount(1);
					measurementToSave.setLatitude(BluetoothLeService.getCurrentLatitude());
					measurementToSave.setLongitude(BluetoothLeService.getCurrentLongitude());
					measurementToSave.setComment(prefs.getString("commentForNextData", ""));
					measurementToSave.setIsNFC(1);

					ArrayList<Measurement> additionalMeasurementList = new ArrayList<>();

					Result resultToSave = new Result();

					resultToSave.setDiffCode(0);

					// A zero result with a citation form from the tag stores that form's text
					// instead of a formatted number.
					if (measurement.result == 0 && measurement.citationForm != null) {
						resultToSave.setResultValue(measurement.citationForm);
					} else {
						resultToSave.setResultValue(Utility.decimalFormat.format(measurement.result));
					}

					resultToSave.setStatusCode(measurement.resultStatusCode);
					// The unit becomes the tag unit, a space, and the citation form chosen above.
					resultToSave.setUnit(unit + " " + citationForm);
					resultToSave.setVisible(1);

					// The result row is written first, because the measurement refers to it by its
					// id.
					long resultId1 = resultDataSource.createResult(resultToSave);
					measurementToSave.setResult_id_1((int) resultId1);

					long cityId = prefs.getLong("currentCity", -1);
					long customerId = prefs.getLong("currentCustomer", -1);
					long locationId = prefs.getLong("currentLocation", -1);

					// Stored ids are looked up only when all three are positive. Otherwise the
					// preference values, -1 when unset, go into the measurement unchanged.
					if (cityId > 0 && customerId > 0 && locationId > 0) {
						City city = cityDataSource.getCityById(cityId);
						Customer customer = customerDataSource.getCustomerById(customerId);
						Location location = locationDataSource.getLocationById(locationId);

						if (location != null && customer != null && city != null) {
							cityId = city.getId();
							customerId = customer.getId();
							locationId = location.getId();
						}

					}

					measurementToSave.setCity_id((int) cityId);
					measurementToSave.setCustomer_id((int) customerId);
					measurementToSave.setLocation_id((int) locationId);

					// Without a stored user name match, the first user of getAllUser is used. An
					// empty list throws, so the measurement is skipped by the inner catch after
					// its result row was already written.
					String user = prefs.getString("loggedUser", "");
					User loggedUser = userDataSource.getUserByName(user);

					if (loggedUser != null) {
						measurementToSave.setUser_id((int) loggedUser.getId());
					} else {
						List<User> allUsers = userDataSource.getAllUser();
						measurementToSave.setUser_id((int) allUsers.get(0).getId());
					}

					// The name is the phone's current time in locale format, not the instrument
					// timestamp.
					measurementToSave.setName(new Date().toLocaleString());

					// A method row and a device row are created for every measurement, and their
					// returned ids link the measurement to them.
					long methodId = methodDatasource.createMethod(method);
					measurementToSave.setMethod_id((int) methodId);

					long deviceId = deviceDatasource.createDevice(device);
					measurementToSave.setDevice_id((int) deviceId);

					// The CSV text is built from the completed measurement, so this must follow
					// every setter and id above.
					measurementToSave.setCsvValue(Utility.getCSVByNFCMeasurement(measurementToSave, device, method, resultToSave));

					// The data source returns -1 when it does not insert, which is logged as a
					// duplicate.
					long createdId = measurementDatasource.createMeasurement(measurementToSave);

					if (createdId == -1) Log.d("ScanActivity", "duplicate entry: " + measurement);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The save runs on the NFC reader thread; the dialog is shown on the main thread.
			postOnMainHandler(() -> new AlertDialog.Builder(this)
					.setMessage(getString(R.string.nfc_error_transfer))
					.setOnDismissListener(dg -> nfcActive = true)
					.setPositiveButton(R.string.ok, null)
					.show());
		} finally {
			// Closing in finally also runs after the error dialog is posted.
			resultDataSource.close();
			cityDataSource.close();
			customerDataSource.close();
			locationDataSource.close();
			userDataSource.close();
			measurementDatasource.close();
			deviceDatasource.close();
			methodDatasource.close();
		}
	}

	/**
	 * With useCode set, the label shows the by-code text and nothing is loaded. Otherwise the
	 * three names are fetched before the -1 check. Any exception, including getName on a null
	 * lookup, makes the label show noCurrentLocation instead of notset.
	 */
	public void initCurrentLocationTV() {
		if (prefs.getBoolean("useCode", false)) {
			currentLocationTV.setText(getString(R.string.tabCurrentLocation) + "\n" + getString(R.string.byCodeTwo));
		} else {
			try {
				long currentCity = prefs.getLong("currentCity", -1);
				long currentCustomer = prefs.getLong("currentCustomer", -1);
				long currentLocation = prefs.getLong("currentLocation", -1);

				String cityName = "";
				String customerName = "";
				String locationName = "";

				CityDataSource cityDataSource = new CityDataSource(this);
				CustomerDataSource customerDataSource = new CustomerDataSource(this);
				LocationDataSource locationDataSource = new LocationDataSource(this);

				cityDataSource.open();
				customerDataSource.open();
				locationDataSource.open();

				City city = cityDataSource.getCityById(currentCity);
				cityName = city.getName();

				Customer customer = customerDataSource.getCustomerById(currentCustomer);
				customerName = customer.getName();

				Location location = locationDataSource.getLocationById(currentLocation);
				locationName = location.getName();

				if (currentCity != -1 && currentCustomer != -1 && currentLocation != -1) {
					currentLocationTV.setText(getString(R.string.tabCurrentLocation) + "\n" + cityName + " | "
							+ customerName + " | " + locationName);
				} else {
					currentLocationTV.setText(getString(R.string.tabCurrentLocation) + "\n" + getString(R.string.notset));
				}

				cityDataSource.close();
				customerDataSource.close();
				locationDataSource.close();
			} catch (Exception e) {
				currentLocationTV.setText(getString(R.string.noCurrentLocation));
			}
		}
	}

	/**
	 * Shows a titled dialog with a single text line and an OK button that only dismisses it; the
	 * dialog is kept in the dialog field.
	 */
	public void createWaitForDataDialog() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		LinearLayout rowLayout = new LinearLayout(this);
		rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		rowLayout.setPadding(28, 28, 28, 28);
		rowLayout.setOrientation(LinearLayout.VERTICAL);

		TextView tv_titleTwo = new TextView(this);
		tv_titleTwo.setText(getString(R.string.pleaseInputData));
		tv_titleTwo.setTypeface(tf_light);

		ProgressBar pb = new ProgressBar(this);
		pb.animate();

		pb.setPadding(28, 28, 28, 28);

		rowLayout.addView(tv_titleTwo);

		dialogBuilder.setView(rowLayout).setTitle(R.string.dataTransfer);

		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog = dialogBuilder.create();
		dialog.show();
	}


	/**
	 * Shows the currently connected instrument and starts a BLE scan
	 * for reachable instruments.
	 */
	private void doScan() {

		// The default adapter is null on devices without Bluetooth, which leads to the same toast
		// as a disabled adapter.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

			String deviceName = getString(R.string.nodevice);

			if (DeviceSingleton.getInstance().getDeviceName() != null
					&& DeviceSingleton.getInstance().getDeviceName().length() > 0)
				deviceName = DeviceSingleton.getInstance().getDeviceName();

			Toast.makeText(ScanActivity.this,
					getString(R.string.currentlyConnectedTo) + " " + deviceName,
					Toast.LENGTH_SHORT).show();

			// The update button and the list are hidden and the progress layout shown; these three
			// views are handed to DeviceScanner when it is created.
			updateButton = (Button) findViewById(R.id.scan_updateButton);
			updateButton.setVisibility(View.GONE);
			listview.setVisibility(View.GONE);

			progressLayout = (LinearLayout) findViewById(R.id.scan_searchingForDevices);
			progressLayout.setVisibility(View.VISIBLE);

			if (scanner == null) {
				//Init device scanner
				scanner = new DeviceScanner(progressLayout, listview, updateButton, this);
			}

		} else {

			Toast.makeText(this, getString(R.string.pleaseActivateBluetooth), Toast.LENGTH_LONG).show();
		}

		// The scanner is created only while Bluetooth is on. Once it exists it is reused and
		// started on every call, even when the adapter has been switched off since.
		if (scanner != null) {
			scanner.scanLeDevice(true);
		}

	}
}
