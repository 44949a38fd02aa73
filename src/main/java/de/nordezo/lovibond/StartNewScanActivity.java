/*
 * Lets the user pick a city, a customer of that city and a location of that customer from three
 * chained spinners, or create a new city, customer and location from autocomplete fields. The
 * choice is kept in the "lovilog" shared preferences under currentCity, currentCustomer and
 * currentLocation, which are set to -1 when the "useCode" checkbox is on. Opening the select tab
 * reloads the spinners from those stored ids through prefillWithLastLocation. After that, choosing
 * a city reloads the customers, choosing a customer reloads the locations, and choosing a location
 * writes the ids back through setDataForMeasurement. The justCreatedLocation flag stops the city
 * and customer listeners from reloading while the code sets selections itself. A local broadcast
 * closes any open dialogs, and the start button asks the host MainActivity to show ScanActivity.
 */
package de.nordezo.lovibond;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.nordezo.lovibond.bluetooth.BluetoothLeService;
import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Location;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StartNewScanActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Tabs
    LinearLayout createTab;
    LinearLayout selectTab;
    Button createTabBtn;
    Button selectTabBtn;

    // Spinner
    Spinner citySpinner;
    Spinner customerSpinner;
    Spinner spotSpinner;
    /**
     * These underscore-named spinners are the ones looked up from the layout in createView;
     * initSpinner copies them into the camel-case fields above, which all later spinner code uses.
     */
    Spinner city_spinner;
    Spinner customer_spinner;
    Spinner spot_spinner;

    // Autocompletes
    AutoCompleteTextView cityAutoComplete;
    AutoCompleteTextView customerAutoComplete;
    AutoCompleteTextView locationAutoComplete;

    // Names and ids shown in the spinners
    String[] values_city;
    String[] values_customer;
    /**
     * values and idValues back the location spinner, as values_city/idValues_city back the city
     * spinner and values_customer/idValues_customer back the customer spinner; each pair is
     * rebuilt together by its init method.
     */
    String[] values;
    /**
     * Each id array holds, at the same index, the database id of the name shown at that spinner
     * position, so a selection listener turns a position into an id by indexing it, e.g. position
     * 2 gives idValues_city[2].
     */
    long[] idValues_city;
    long[] idValues_customer;
    long[] idValues;

    /**
     * While true, selecting in the city or customer spinner does not reload the spinners below it;
     * it is set before programmatic prefills and after a location is created, and the first
     * location selection clears it again.
     */
    boolean justCreatedLocation = false;
    boolean firstStart = true;

    LinearLayout manualArea;

    /**
     * Mirrors the code field; insertNewLocation pads it to six digits when it is not empty.
     */
    String currentCode = "";

    /**
     * These four mirror the text of the city, customer and location autocompletes and the comment
     * field through their text watchers, and stay null until the field is first edited.
     */
    String currentCityName;
    String currentCustomerName;
    String currentLocationName;
    String currentComment;

    ScrollView scrollView;

    /**
     * Database ids of the spinner selections, with -1 meaning nothing is selected;
     * setDataForMeasurement writes only values that are zero or greater.
     */
    int currentSelectedCity;
    int currentSelectedCustomer;
    int currentSelectedLocation;
    String currentSelectedLocationName;

    Typeface tf_normal;
    Typeface tf_light;

    EditText prompt;

    /**
     * closeAllDialogs dismisses each of these three dialogs only when it is non-null and showing.
     */
    AlertDialog dialog;
    AlertDialog dialog2;
    AlertDialog progressDialog;
    /**
     * Opened from the "lovilog" file; it carries the useCode flag, the three current ids,
     * transferStarted and commentForNextData between this screen and the rest of the app.
     */
    SharedPreferences prefs;

    EditText codeEdit;

    AnimatorSet set;

    /**
     * Registered in onCreate, unregistered in onDestroy
     */
    BroadcastReceiver dataShownReceiver;

    /**
     * createView does all the view wiring, spinner loading and prefill, so it has to run before
     * anything reads the spinner arrays; the code field watcher is attached afterwards and only
     * matters for later button clicks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startnewscan);
        System.out.println("ON CREATE");

        // Asks BluetoothLeService for a location update each time this screen is created.
        BluetoothLeService.requestLocationUpdate(this);

        // Preferences
        prefs = getApplicationContext().getSharedPreferences("lovilog", MODE_PRIVATE);

        // LOCAL BROADCAST
        LocalBroadcastManager.getInstance(
                getApplicationContext()).registerReceiver(
                dataShownReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        closeAllDialogs();
                    }
                }, new IntentFilter("de.nordezo.lovibond.datareceivedshown"));

        createView();

        // Avoid scrolling down
        scrollView = (ScrollView) findViewById(R.id.tab4ScrollView);
        // Forces the scroll view back to its top after createView filled and focused its fields.
        scrollView.scrollTo(0, 0);

        codeEdit = (EditText) findViewById(R.id.editCode);
        // Keeps currentCode equal to the code field so insertNewLocation can read it without
        // touching the view.
        codeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remember the entered code
                currentCode = s.toString();
            }
        });

        firstStart = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the instance stored in onCreate; without this the receiver would outlive the
        // activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dataShownReceiver);
    }

    /**
     * Touches that no child view consumes reach here and hide the soft keyboard of whichever view
     * has focus; returning true marks the event as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }

    /**
     * Narrows one autocomplete to names linked to the other field: tab 0 refreshes city
     * suggestions from currentCustomerName, any other value refreshes customer suggestions from
     * currentCityName. The name it reads must already be non-null, since its length is checked
     * directly.
     */
    public void updateAdapterForAutoCompletion(int tab) {

        if (tab == 0) {

            // Fill cities
            CityDataSource datasource = new CityDataSource(this);
            CustomerDataSource customerSource = new CustomerDataSource(this);

            datasource.open();
            customerSource.open();

            List<City> allCities = null;

            // With a customer name typed, suggestions shrink to that customer's one city, e.g. a
            // customer whose city id is 3 gives only city 3's name; an unknown customer gives an
            // empty list rather than all cities.
            if (currentCustomerName.length() > 0) {
                allCities = new LinkedList<City>();
                Customer customer = customerSource.getCustomerByName(currentCustomerName);

                if (customer != null) {
                    City city = datasource.getCityById(customer.getCity_id());
                    if (city != null) {
                        allCities.add(city);
                    }
                }

            } else {
                allCities = datasource.getAllCities();
            }

            // This local array shadows the field values, so the location spinner's names are not
            // touched here.
            String[] values = new String[allCities.size()];

            int i = 0;
            for (City city : allCities) {
                values[i] = city.getName();
                i++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                    values);

            // Both sources are closed only after the names are copied into the array handed to the
            // adapter.
            datasource.close();
            customerSource.close();

            cityAutoComplete.setAdapter(adapter);

        } else {

            // Fill customers
            CityDataSource cityDataSource = new CityDataSource(this);
            CustomerDataSource datasource = new CustomerDataSource(this);

            cityDataSource.open();
            datasource.open();

            List<Customer> allCustomers = null;

            // An unknown city name yields an empty suggestion list, while an empty name yields
            // every customer.
            if (currentCityName.length() > 0) {
                allCustomers = new LinkedList<Customer>();
                City city = cityDataSource.getCityByName(currentCityName);

                if (city != null) {
                    List<Customer> customers = datasource.getCustomersByCity((int) city.getId());

                    for (Customer customer : customers) {
                        allCustomers.add(customer);
                    }

                }

            } else {
                allCustomers = datasource.getAllCustomer();
            }

            String[] values = new String[allCustomers.size()];

            int i = 0;
            for (Customer customer : allCustomers) {
                values[i] = customer.getName();
                i++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                    values);

            datasource.close();
            cityDataSource.close();

            customerAutoComplete.setAdapter(adapter);
        }
    }

    /**
     * Rebuilds the three suggestion lists from every city, customer and location name in the
     * database and attaches the focus, click and text listeners; it runs from createView and again
     * each time the create tab is opened, so names inserted since then appear.
     */
    public void createAutoCompleteFields() {
        cityAutoComplete = (AutoCompleteTextView) findViewById(R.id.autocompleteCity);
        customerAutoComplete = (AutoCompleteTextView) findViewById(R.id.autocompleteCustomer);
        locationAutoComplete = (AutoCompleteTextView) findViewById(R.id.autocompleteLocation);

        // Showing the dropdown on focus lets the user browse all names before typing anything.
        cityAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                System.out.println("City completion focused");
                if (hasFocus) {
                    ((AutoCompleteTextView) v).showDropDown();
                } else {
                    ((AutoCompleteTextView) v).dismissDropDown();
                }
            }
        });

        // The focus listener fires only when focus changes, so a click on a field that is already
        // focused reopens a dropdown that was dismissed.
        cityAutoComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("City completion clicked");
                AutoCompleteTextView view = (AutoCompleteTextView) v;
                if (view.isFocused()) {
                    view.showDropDown();
                } else {
                    view.dismissDropDown();
                }
            }
        });

        customerAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((AutoCompleteTextView) v).showDropDown();
                } else {
                    ((AutoCompleteTextView) v).dismissDropDown();
                }
            }
        });

        locationAutoComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AutoCompleteTextView view = (AutoCompleteTextView) v;
                if (view.isFocused()) {
                    view.showDropDown();
                } else {
                    view.dismissDropDown();
                }
            }
        });

        locationAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((AutoCompleteTextView) v).showDropDown();
                } else {
                    ((AutoCompleteTextView) v).dismissDropDown();
                }
            }
        });

        customerAutoComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AutoCompleteTextView view = (AutoCompleteTextView) v;
                if (view.isFocused()) {
                    view.showDropDown();
                } else {
                    view.dismissDropDown();
                }
            }
        });

        // The text watchers copy each field into currentCityName, currentCustomerName and
        // currentLocationName, which insertNewLocation validates and looks up.
        cityAutoComplete.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                currentCityName = s.toString();
            }
        });

        customerAutoComplete.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                currentCustomerName = s.toString();
            }
        });

        locationAutoComplete.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                currentLocationName = s.toString();
            }
        });

        // City
        CityDataSource datasourceCity = new CityDataSource(this);
        CustomerDataSource datasourceCustomer = new CustomerDataSource(this);
        LocationDataSource datasourceLocation = new LocationDataSource(this);

        datasourceCity.open();
        datasourceCustomer.open();
        datasourceLocation.open();

        // Load the cities
        List<String> cityList = datasourceCity.getCityNames();
        List<String> customerList = datasourceCustomer.getCustomerNames();
        List<String> locationList = datasourceLocation.getLocationNames();

        // All
        String[] city = new String[cityList.size()];
        String[] customer = new String[customerList.size()];
        String[] location = new String[locationList.size()];

        // Each list is copied into a fixed-size array of the same length, since the adapters are
        // built from arrays here.
        int i = 0;
        for (String name : cityList) {
            city[i] = name;
            i++;
        }

        // City
        ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                city);

        i = 0;
        for (String name : customerList) {
            customer[i] = name;
            i++;
        }

        // Customer
        ArrayAdapter<String> adapterCustomer = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                customer);

        i = 0;
        for (String name : locationList) {
            location[i] = name;
            i++;
        }

        // Location
        ArrayAdapter<String> adapterLocation = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                location);

        // All three sources are closed once their names are in the adapters.
        datasourceCity.close();
        datasourceCustomer.close();
        datasourceLocation.close();

        System.out.println("Adding cities to dropdown list: " + cityList.size());
        cityAutoComplete.setAdapter(adapterCity);
        customerAutoComplete.setAdapter(adapterCustomer);
        locationAutoComplete.setAdapter(adapterLocation);
    }

    /**
     * Resolves or creates the city, then the customer within that city, then creates the location
     * under both ids. On success it stores the three ids as current, clears the form and switches
     * to the select tab, which preselects the new location. Every failure path ends with a toast,
     * and the three data sources are closed at the end on every path.
     */
    public void insertNewLocation() {
        // Insert the new location
        CityDataSource datasourceCity = new CityDataSource(this);
        CustomerDataSource datasourceCustomer = new CustomerDataSource(this);
        LocationDataSource datasourceLocation = new LocationDataSource(this);

        datasourceCity.open();
        datasourceCustomer.open();
        datasourceLocation.open();

        // Check if all values are set
        if (currentCityName == null || currentCityName.length() == 0
                || currentCustomerName == null || currentCustomerName.length() == 0
                || currentLocationName == null || currentLocationName.length() == 0) {
            Toast.makeText(StartNewScanActivity.this, getString(R.string.allNeccessaryValues), Toast.LENGTH_LONG)
                    .show();
        } else {

            // Load the city, and the customer of that name in that city
            City city = datasourceCity.getCityByName(currentCityName);
            Customer customer = null;
            if (city != null)
                for (Customer cust : datasourceCustomer.getCustomersByCity((int) city.getId()))
                    if (cust.getName().equalsIgnoreCase(currentCustomerName)) customer = cust;
            boolean cityReady = false;
            long cityId = -1;
            long customerId = -1;

            // City already exists
            if (city != null) {
                cityId = city.getId();
                cityReady = true;
            } else {
                // City needs to be created
                City newCity = new City(currentCityName, 1);
                boolean success = datasourceCity.createCity(newCity);
                if (success) {
                    cityId = datasourceCity.getCityByName(currentCityName).getId();
                    cityReady = true;
                } else {
                    Toast.makeText(StartNewScanActivity.this, getString(R.string.cityCouldntBeCreated), Toast.LENGTH_LONG)
                            .show();
                }
            }

            // Customer already exists
            if (customer != null && city != null && customer.getCity_id() == city.getId()) {
                customerId = customer.getId();
            } else {
                // Customer needs to be created
                if (cityReady || city != null) {
                    Customer newCustomer = new Customer(currentCustomerName, (int) cityId, 1);
                    boolean success = datasourceCustomer.createCustomer(newCustomer);
                    if (success) {
                        List<Customer> customers = datasourceCustomer.getCustomersByCity((int) cityId);
                        for (Customer cust : customers) {
                            if (cust.getName().equalsIgnoreCase(currentCustomerName)) {
                                customerId = cust.getId();
                            }
                        }
                    } else {
                        Toast.makeText(StartNewScanActivity.this, getString(R.string.customerCouldntBeCreated),
                                Toast.LENGTH_LONG).show();
                    }

                }
            }

            // Values are OK, we can create the location and refresh the dropdowns
            if (currentLocationName != null && currentLocationName.length() > 0 && cityId != -1 && customerId != -1) {

                boolean exists = false;
                // Check if location exists in current city and customer
                List<Location> allLocations = datasourceLocation.getLocationsByCityAndCustomer((int)cityId, (int)customerId);

                for (Location loc : allLocations) {
                    if (loc.getName().equalsIgnoreCase(currentLocationName)) {
                        exists = true;
                    }
                }

                if (!exists) {
                    Location newLocation = new Location(currentLocationName, "", "", (int) cityId, (int) customerId, "", 1);
                    // A code is attached only when one was entered, and it is padded or cut to six
                    // characters first.
                    if (currentCode != null && currentCode.length() > 0) {
                        newLocation.setCode(upgradeToSixDigits(currentCode));
                    }
                    boolean success = datasourceLocation.createLocation(newLocation);
                    if (success) {
                        // On success the new location is found by its name under its city and
                        // customer, and its id is what gets stored below.
                        Toast.makeText(StartNewScanActivity.this, getString(R.string.createdNewLocation), Toast.LENGTH_LONG)
                                .show();

                        // Load the location
                        Location loc = null;
                        for (Location l : datasourceLocation.getLocationsByCityAndCustomer((int) cityId, (int) customerId))
                            if (l.getName().equalsIgnoreCase(currentLocationName)) loc = l;

                        // reset values
                        cityAutoComplete.setText("");
                        customerAutoComplete.setText("");
                        locationAutoComplete.setText("");
                        codeEdit.setText("");
                        hideSoftKeyboard(this);

                        // Set the last created location as current for the spinner. This location might not be in the spinner at the moment
                        // but it will be there after opening the select tab
                        // Set the last created position as current position
                        System.out.println("Set last created Location to current selected location...");
                        System.out.println("New LocatioN: " + cityId + " , " + customerId + " , " + loc.getId());
                        // These stored ids are what prefillWithLastLocation reads when
                        // showSelectTab runs below, and that is how the new location becomes the
                        // visible selection.
                        prefs.edit().putLong("currentCity", cityId).commit();
                        prefs.edit().putLong("currentCustomer", customerId).commit();
                        prefs.edit().putLong("currentLocation", loc.getId()).commit();

                        // Keeps the city and customer listeners from reloading their spinners
                        // while the select tab sets the stored selection.
                        justCreatedLocation = true;

                        // Open the select tab
                        showSelectTab();

                    } else {
                        Toast.makeText(StartNewScanActivity.this, getString(R.string.locationCouldntBeCreated),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(StartNewScanActivity.this, getString(R.string.locationExists), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(StartNewScanActivity.this, getString(R.string.locationCouldntBeCreated), Toast.LENGTH_LONG)
                        .show();
            }
        }

        datasourceCity.close();
        datasourceCustomer.close();
        datasourceLocation.close();
    }

    /**
     * Makes a code exactly six characters: shorter codes get leading zeros and longer ones keep
     * their first six characters. For example, "42" becomes "000042" and "1234567" becomes
     * "123456".
     */
    private String upgradeToSixDigits(String code) {
        System.out.println("upgradeToSixDigits");
        if (code.length() < 6) {

            String newCode = "";
            boolean used = false;
            // The loop counts i down from 6 and adds a "0" while the code is shorter than i. For
            // "42", i = 6, 5, 4, 3 add four zeros, then i = 2 appends the code and sets used, so
            // later passes add nothing.
            for (int i = 6; i >= 1; i--) {
                if (!used) {
                    if (code.length() < i) {
                        newCode += "0";
                    } else {
                        newCode += code;
                        used = true;
                    }
                }
            }

            return newCode;
        } else {
            // Codes of exactly six characters come back unchanged from this substring.
            return code.substring(0, 6);
        }

    }

    /**
     * Builds the whole screen: it updates the host's navigation bar, fills the autocompletes, sets
     * fonts, wires both tab buttons, the create button, the code checkbox, the comment field and
     * the start button, loads the spinners and preselects the stored location. It must run before
     * any tab or spinner method, because those use the views and arrays set up here.
     */
    public void createView() {

        // Create title text for navigation bar
        ((MainActivity) getParent()).updateBackIcon(false, null, 3);
        ((MainActivity) getParent()).updateNavigationTitle(getString(R.string.newScan));

        // Create the autocomplete fields
        createAutoCompleteFields();

        // Both typefaces are loaded from the app's assets and reused for every label and button
        // below and in the wait dialog.
        tf_normal = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf");
        tf_light = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf");

        // Set the listeners for the tab buttons
        createTab = (LinearLayout) findViewById(R.id.createLocationTab);
        selectTab = (LinearLayout) findViewById(R.id.selectLocationTab);

        createTabBtn = (Button) findViewById(R.id.createTabBtn);
        selectTabBtn = (Button) findViewById(R.id.selectTabBtn);

        createTabBtn.setTypeface(tf_normal);
        selectTabBtn.setTypeface(tf_normal);

        // Refreshing the autocompletes before showing the create tab picks up names added since
        // the screen was built.
        createTabBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createAutoCompleteFields();
                showCreateTab();
            }
        });

        selectTabBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectTab();
            }
        });

        // Create location button
        Button createThisLocationBtn = (Button) findViewById(R.id.createThisLocationBtn);
        createThisLocationBtn.setBackgroundResource(R.drawable.rounded_corner_generic);
        createThisLocationBtn.setTypeface(tf_normal);

        // All validation and writing happens inside insertNewLocation; the button only triggers
        // it.
        createThisLocationBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                insertNewLocation();
            }
        });

        // The labels
        TextView city = (TextView) findViewById(R.id.lbl_city);
        TextView customer = (TextView) findViewById(R.id.lbl_customer);
        TextView location = (TextView) findViewById(R.id.lbl_location);
        TextView createLocationdesc = (TextView) findViewById(R.id.createLocation_desc);
        TextView code = (TextView) findViewById(R.id.lbl_code);

        city.setTypeface(tf_light);
        customer.setTypeface(tf_light);
        location.setTypeface(tf_light);
        createLocationdesc.setTypeface(tf_light);
        code.setTypeface(tf_light);

        // Get Spinners
        TextView scannewdesc = (TextView) findViewById(R.id.scan_new_desc);

        city_spinner = (Spinner) findViewById(R.id.scan_new_city_spinner);
        customer_spinner = (Spinner) findViewById(R.id.scan_new_customer_spinner);
        spot_spinner = (Spinner) findViewById(R.id.scan_new_spot_spinner);

        // Checkbox
        TextView selectByCodeText = (TextView) findViewById(R.id.scan_new_selectByCodeText);
        final EditText comment = (EditText) findViewById(R.id.scan_new_comment);

        // Textviews
        scannewdesc.setTypeface(tf_light);
        selectByCodeText.setTypeface(tf_normal);

        Button start = (Button) findViewById(R.id.scan_new_startBtn);

        start.setTypeface(tf_normal);
        comment.setTypeface(tf_normal);

        // Get the manual area of the page
        manualArea = (LinearLayout) findViewById(R.id.scan_new_manual);

        // Checking the box means the location is chosen by code: the manual spinner area
        // collapses, useCode is stored, and setDataForMeasurement then writes -1 for the three
        // current ids.
        final CheckBox checkbox = (CheckBox) findViewById(R.id.scan_new_checkbox);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Manual stuff
                if (isChecked) {
                    // Collapse view
                    collapse(manualArea);
                    prefs.edit().putBoolean("useCode", true).commit();
                } else {
                    // Expand view
                    expand(manualArea);
                    prefs.edit().putBoolean("useCode", false).commit();
                    justCreatedLocation = false;
                }
                setDataForMeasurement();
            }
        });

        // Load the the "useCode" setting into the checkbox
        if (prefs.getBoolean("useCode", false)) {
            checkbox.setChecked(true);
        }

        // Every edit stores the comment and calls setDataForMeasurement, which saves it as
        // commentForNextData once a full selection exists.
        comment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                currentComment = s.toString();
                setDataForMeasurement();
            }
        });

        // The flag is cleared first so initSpinner starts from a normal state;
        // prefillWithLastLocation then selects the stored city, customer and location.
        justCreatedLocation = false;
        initSpinner();
        prefillWithLastLocation();

        start.setBackgroundResource(R.drawable.rounded_corner_generic);
        // The click plays a short animation and then asks the host MainActivity to show
        // ScanActivity.
        start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open the scan activity
                v.startAnimation(AnimationUtils.loadAnimation(StartNewScanActivity.this,
                        R.anim.button_click_animation));
                ((MainActivity) getParent()).updateContent(ScanActivity.class, 2, null);
            }
        });

    }

    /**
     * The select tab is shown, and so prefilled from preferences, every time the window is
     * attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        System.out.println("ON ATTACHED TO WINDOW");
        showSelectTab();
    }

    /**
     * The active tab button is drawn white with blue text and the inactive one the other way
     * round.
     */
    private void showCreateTab() {
        // Show create tab
        selectTab.setVisibility(LinearLayout.GONE);
        createTab.setVisibility(LinearLayout.VISIBLE);

        selectTabBtn.setBackgroundColor(Constants.NORDEZO_BLUE);
        selectTabBtn.setTextColor(Color.WHITE);

        createTabBtn.setBackgroundColor(Color.WHITE);
        createTabBtn.setTextColor(Constants.NORDEZO_BLUE);
    }

    /**
     * Shows the select tab and reloads the spinners so they match the ids stored in preferences.
     */
    private void showSelectTab() {
        // Select now tab
        createTab.setVisibility(LinearLayout.GONE);
        selectTab.setVisibility(LinearLayout.VISIBLE);

        createTabBtn.setBackgroundColor(Constants.NORDEZO_BLUE);
        createTabBtn.setTextColor(Color.WHITE);

        selectTabBtn.setBackgroundColor(Color.WHITE);
        selectTabBtn.setTextColor(Constants.NORDEZO_BLUE);

        // Prefill
        justCreatedLocation = true;
        StartNewScanActivity.this.prefillWithLastLocation();
    }

    /**
     * Aliases the layout spinners, loads the cities and installs the three selection listeners
     * that chain city to customer to location, then prefills from preferences. It relies on
     * createView having looked up the spinners.
     */
    public void initSpinner() {

        // Spinners
        this.citySpinner = this.city_spinner;
        this.customerSpinner = this.customer_spinner;
        this.spotSpinner = this.spot_spinner;

        // Initialise the city spinner first
        initCitySpinner();

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Check if this is a page change or a manual selection
                if (!justCreatedLocation) {
                    currentSelectedCity = (int) idValues_city[position];
                    initCustomerSpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no city, the customer spinner is disabled and the city id becomes -1.
                customerSpinner.setEnabled(false);
                currentSelectedCity = -1;
                System.out.println("currentSelectedCity nothing selected: " + currentSelectedCity);
            }
        });

        customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same scheme one level down: a customer selection loads that customer's locations
                // for the current city.
                if (!justCreatedLocation) {
                    currentSelectedCustomer = (int) idValues_customer[position];
                    initLocationSpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no customer, the location spinner is emptied and disabled, and the customer
                // and location selection is cleared to -1 and "".
                spotSpinner.setEnabled(false);
                spotSpinner.setAdapter(new ArrayAdapter<String>(StartNewScanActivity.this,
                        android.R.layout.simple_spinner_item, new String[0]));
                currentSelectedCustomer = -1;
                currentSelectedLocation = -1;
                currentSelectedLocationName = "";
                System.out.println("currentSelectedCustomer nothing selected: " + currentSelectedCustomer);
            }
        });

        spotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A location selection maps the position to its id and name, writes them through
                // setDataForMeasurement, and then clears the flag so later manual city or customer
                // changes reload again.
                currentSelectedLocation = (int) idValues[position];
                currentSelectedLocationName = values[position];
                System.out.println("currentSelectedLocation: " + currentSelectedLocation);
                // Set values
                setDataForMeasurement();
                justCreatedLocation = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no location, the location id becomes -1 and the name an empty string, which
                // setDataForMeasurement treats as nothing to store.
                currentSelectedLocation = -1;
                currentSelectedLocationName = "";
                System.out.println("currentSelectedLocation nothing selected: " + currentSelectedLocation);
            }
        });

        // Applies the stored selection right after the listeners are installed.
        prefillWithLastLocation();
    }

    /**
     * Reloads the three spinners and selects the city, customer and location stored in
     * preferences, or falls back to the first city when any stored id is missing. Each level is
     * reloaded before its spinner is selected, so the id arrays it searches match what is shown.
     * Any exception resets the stored ids to -1 and retries once in the fallback branch.
     */
    public void prefillWithLastLocation() {

        try {
            System.out.println("prefill with last location...");
            // Check which is currently selected and prefill the spinners with that
            long currentCity_id = prefs.getLong("currentCity", -1);
            long currentCustomer_id = prefs.getLong("currentCustomer", -1);
            long currentLocation_id = prefs.getLong("currentLocation", -1);

            System.out.println("last location is: " + currentCity_id + " , " + currentCustomer_id
                    + " , " + currentLocation_id);
            // Update the city list
            initCitySpinner();

            // Prefill the location fields, when there is a current city chosen
            if (currentCity_id > 0 && currentCustomer_id > 0 && currentLocation_id > 0) {
                // Put City ids into one list
                ArrayList<Long> idsOfCities = new ArrayList<Long>();
                for (long id : idValues_city) {
                    idsOfCities.add(id);
                    System.out.println("City in List: " + id);
                }

                // Get the right id and set it
                System.out.println("Dropddown Id city: " + idsOfCities.indexOf(currentCity_id));
                // The spinner position is the index of the stored id in idValues_city, and indexOf
                // gives -1 when the id is not among the loaded cities.
                citySpinner.setSelection(idsOfCities.indexOf(currentCity_id));
                // The id is assigned directly instead of through the listener, so
                // initCustomerSpinner can load that city's customers at once.
                currentSelectedCity = (int) currentCity_id;

                // Update the customer conent
                initCustomerSpinner();
                // Now select right customer
                ArrayList<Long> idsOfCustomers = new ArrayList<Long>();
                for (long id : idValues_customer) {
                    idsOfCustomers.add(id);
                    System.out.println("Customer in List: " + id);
                }

                // Selecting customer
                System.out.println("Dropddown Id customer: " + idsOfCustomers.indexOf(currentCustomer_id));
                customerSpinner.setSelection(idsOfCustomers.indexOf(currentCustomer_id));
                currentSelectedCustomer = (int) currentCustomer_id;

                // Update location list
                initLocationSpinner();

                // Select the right location
                ArrayList<Long> idsOfLocations = new ArrayList<Long>();
                for (long id : idValues) {
                    idsOfLocations.add(id);
                    System.out.println("Location in List: " + id);
                }

                // Selecting location
                spotSpinner.setSelection(idsOfLocations.indexOf(currentLocation_id));
                currentSelectedLocation = (int) currentLocation_id;
                // The location name is taken from the location autocomplete's text, not from the
                // spinner.
                currentSelectedLocationName = currentLocationName;

                System.out.println("Dropddown Id loc: " + idsOfLocations.indexOf(currentLocation_id));

                System.out.println("Werte gesetzt");
            } else {
                // Fill with default
                justCreatedLocation = false;

                // Put City ids into one list
                ArrayList<Long> idsOfCities = new ArrayList<Long>();
                for (long id : idValues_city) {
                    idsOfCities.add(id);
                    System.out.println("City in List: " + id);
                }

                // Get the right id and set it
                System.out.println("Dropddown Id city: " + idsOfCities.indexOf(currentCity_id));
                // The first city is selected by position rather than by a stored id.
                citySpinner.setSelection(0);

                System.out.println("=== current city: " + currentSelectedCity);
                // Update the customer conent
                initCustomerSpinner();
                // Now select right customer
                ArrayList<Long> idsOfCustomers = new ArrayList<Long>();
                for (long id : idValues_customer) {
                    idsOfCustomers.add(id);
                    System.out.println("Customer in List: " + id);
                }

                // Selecting customer
                System.out.println("Dropddown Id customer: " + idsOfCustomers.indexOf(currentCustomer_id));
                customerSpinner.setSelection(idsOfCustomers.indexOf(currentCustomer_id));

                // Update location list
                initLocationSpinner();

                // Select the right location
                ArrayList<Long> idsOfLocations = new ArrayList<Long>();
                for (long id : idValues) {
                    idsOfLocations.add(id);
                    System.out.println("Location in List: " + id);
                }

                // Selecting location
                spotSpinner.setSelection(idsOfLocations.indexOf(currentLocation_id));
                currentSelectedLocation = (int) currentLocation_id;
                currentSelectedLocationName = currentLocationName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Safety mechanism - prevents errors on device
            prefs.edit().putLong("currentCity", -1).commit();
            prefs.edit().putLong("currentCustomer", -1).commit();
            prefs.edit().putLong("currentLocation", -1).commit();
            justCreatedLocation = false;
            prefillWithLastLocation();
        }
    }

    /**
     * Loads every city into values_city and idValues_city at matching indexes and puts the names
     * into the city spinner; with no cities both arrays are empty.
     */
    public void initCitySpinner() {
        CityDataSource datasource;
        datasource = new CityDataSource(this);

        // Open database
        datasource.open();

        // Load cities
        List<City> allData = datasource.getAllCities();

        datasource.close();

        values_city = new String[allData.size()];
        idValues_city = new long[allData.size()];

        int i = 0;
        for (City city : allData) {
            values_city[i] = city.getName();
            idValues_city[i] = city.getId();
            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                values_city);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(adapter);
    }

    /**
     * Loads the customers of currentSelectedCity into values_customer and idValues_customer and
     * puts them into the customer spinner. With none, the customer and location spinners are
     * disabled and emptied, and the customer and location selection is cleared.
     */
    public void initCustomerSpinner() {
        CustomerDataSource datasource;
        datasource = new CustomerDataSource(this);

        // Open database
        datasource.open();

        // Load customers
        System.out.println("current selected city " + currentSelectedCity);
        List<Customer> allData = datasource.getCustomersByCity(currentSelectedCity);

        datasource.close();

        values_customer = new String[allData.size()];
        idValues_customer = new long[allData.size()];

        int i = 0;
        for (Customer customer : allData) {
            values_customer[i] = customer.getName();
            idValues_customer[i] = customer.getId();
            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                values_customer);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        customerSpinner.setAdapter(adapter);
        // The spinner is enabled again only when there are customers; the empty case below
        // disables it.
        if (allData.size() > 0) {
            customerSpinner.setEnabled(true);
        }

        // Fill with blank
        if (allData.size() == 0) {
            ArrayAdapter<String> adapter_ = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    new String[] {});

            adapter_.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            customerSpinner.setEnabled(false);
            spotSpinner.setEnabled(false);

            spotSpinner.setAdapter(adapter_);
            currentSelectedCustomer = -1;
            currentSelectedLocation = -1;
            currentSelectedLocationName = "";
        }

        System.out.println("currentSelectedCustomer: " + currentSelectedCustomer);
    }

    /**
     * Loads the locations of currentSelectedCity and currentSelectedCustomer into values and
     * idValues and puts them into the location spinner; with none, the spinner is emptied and
     * disabled and the location selection is cleared.
     */
    public void initLocationSpinner() {
        LocationDataSource datasource;
        datasource = new LocationDataSource(this);

        // Open database
        datasource.open();

        // Load locations
        List<Location> allData = datasource.getLocationsByCityAndCustomer(currentSelectedCity, currentSelectedCustomer);

        datasource.close();

        // When nothing was found, both ids are re-read from the spinners' current positions, in
        // case the fields lagged behind them; an empty spinner reports position -1, and the
        // resulting index error is caught and printed.
        if (allData.size() == 0) {
            try {
                currentSelectedCity = (int) idValues_city[citySpinner.getSelectedItemPosition()];
                currentSelectedCustomer = (int) idValues_customer[customerSpinner.getSelectedItemPosition()];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These arrays are replaced on every call, so a position from the old list must not be
        // used after this point.
        values = new String[allData.size()];
        idValues = new long[allData.size()];

        int i = 0;
        for (Location location : allData) {
            values[i] = location.getName();
            idValues[i] = location.getId();
            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                values);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spotSpinner.setAdapter(adapter);
        if (allData.size() > 0) {
            spotSpinner.setEnabled(true);
        }

        // Fill with blank
        if (allData.size() == 0) {
            ArrayAdapter<String> adapter_ = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    new String[] {});

            spotSpinner.setAdapter(adapter_);
            adapter_.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spotSpinner.setEnabled(false);

            currentSelectedLocation = -1;
            currentSelectedLocationName = "";
        }

        System.out.println("currentSelectedCustomer: " + currentSelectedCustomer);
    }

    /**
     * Writes the current spinner selection to preferences for the next measurement, unless code
     * mode is on, in which case the three ids are stored as -1. It runs after every location
     * selection, every comment edit and every checkbox change.
     */
    public void setDataForMeasurement() {

        // Prepare measurements
        if (currentSelectedCity >= 0 && currentSelectedCustomer >= 0
                && currentSelectedLocation >= 0 && currentSelectedLocationName != null
                && currentSelectedLocationName.length() >= 0) {
            prefs.edit().putBoolean("transferStarted", true).commit();
            prefs.edit().putString("commentForNextData", currentComment).commit();
        }

        // Entweder Werte setzen oder auf Dummy-Werte zur√ºcksetzen, wenn Code ausgewaehlt ist
        if (prefs.getBoolean("useCode", false)) {
            prefs.edit().putLong("currentCity", -1).commit();
            prefs.edit().putLong("currentCustomer", -1).commit();
            prefs.edit().putLong("currentLocation", -1).commit();
        } else {
            // Each id is stored only when it is zero or greater, so a -1 selection leaves the
            // previously stored value in place.
            if (currentSelectedCity >= 0) {
                prefs.edit().putLong("currentCity", currentSelectedCity).commit();
                System.out.println("Aktuelle Stadt auf  " + currentSelectedCity + " gesetzt");
            }

            if (currentSelectedCustomer >= 0) {
                prefs.edit().putLong("currentCustomer", currentSelectedCustomer).commit();
                System.out.println("Aktuellen Kunden  auf " + currentSelectedCustomer + " gesetzt");
            }

            // The location id is stored only with a non-empty name, so a cleared location
            // selection never overwrites the stored one.
            if (currentSelectedLocation >= 0 && currentSelectedLocationName != null
                    && currentSelectedLocationName.length() > 0) {
                prefs.edit().putLong("currentLocation", currentSelectedLocation).commit();
                System.out.println("Aktuelle Messtelle auf " + currentSelectedLocation + " gesetzt");
            }
        }
    }

    /**
     * Animates a view open from zero height to its natural height. It measures the view at its
     * parent's exact width with no height limit to get that target height first.
     */
    public static void expand(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targtetHeight = v.getMeasuredHeight();

        // Height is set to zero before the view is made visible, so it does not flash at full size
        // before the animation starts.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the last frame the height switches to WRAP_CONTENT, so the view can still
                // resize when its content changes; earlier frames use the measured height scaled
                // by progress.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Animates a view shut from its last measured height down to zero and then hides it.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets the view to GONE instead of leaving it at height zero, so it
                // no longer takes up layout space.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * The super call is left out, so the back key does not finish this activity.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Called from the "datareceivedshown" broadcast receiver; each dialog is dismissed only if it
     * exists and is showing, so the call does nothing when no dialog is open.
     */
    public void closeAllDialogs() {
        System.out.println("Hide dialogs");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (dialog2 != null && dialog2.isShowing()) {
            dialog2.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the activity's focused view;
     * insertNewLocation calls it after clearing the form.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Builds a dialog asking the user to enter data, with the data transfer title and an OK
     * button, and keeps it in dialog2 so that OK or closeAllDialogs can dismiss it.
     */
    public void createWaitForDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.setLayoutParams(params);
        layout.setPadding(28, 28, 28, 28);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView uploadMsg = new TextView(this);
        uploadMsg.setText(getString(R.string.pleaseInputData));
        uploadMsg.setTypeface(tf_light);
        ProgressBar bar = new ProgressBar(this);
        bar.animate();
        bar.setPadding(28, 28, 28, 28);

        layout.addView(uploadMsg);
        // Only the message TextView is added to the layout given to the dialog.
        builder.setView(layout)
                .setTitle(R.string.dataTransfer);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Dismiss dialog
                dialog2.dismiss();
            }
        });

        // The builder result is stored before show() so that the OK handler and closeAllDialogs
        // can dismiss it through dialog2.
        dialog2 = builder.create();
        dialog2.show();
    }

    /**
     * Reacts only to the transferStarted key: when it turns false, the transfer is treated as
     * finished and progressDialog is dismissed. Changes to any other key are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        System.out.println("SHARED PREFERENCES CHANGED!");

        // Transfer finished
        if (key.equalsIgnoreCase("transferStarted")) {
            if (!sharedPreferences.getBoolean(key, false)) {
                progressDialog.dismiss();
            }
        }
    }

}
