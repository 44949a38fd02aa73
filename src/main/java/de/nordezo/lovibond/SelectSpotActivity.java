/*
 * Shows a list of locations, each with a customer, city and optional code line, and lets the user
 * pick one or, in edit mode, create, edit and delete them through dialogs. onCreate reads the
 * backIntent and editMode extras to decide which FilterSingleton filter narrows the list and which
 * click handler the list gets. Picking a location hands its id and Constants.TYPE_SPOT back to the
 * parent MainActivity through updateContent. The three dialogs share activity fields for the name,
 * code, city and customer being entered, write through the data sources, then rebuild the list the
 * same way onCreate does. Non-empty codes are stored padded or cut to six characters.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Runs inside a parent MainActivity, which getParent is cast to throughout; this screen updates
 * that parent's tabHost, back icon, title and add button through calls.
 */
public class SelectSpotActivity extends Activity {

	private ListView listview;
	/**
	 * Every dialog this screen creates is added here. closeDialogs dismisses those still showing
	 * before a new-location, edit or delete dialog opens, so the edit/delete menu closes when one
	 * of its entries opens the next dialog.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();
	/**
	 * Name held by the edit dialog, seeded from the location and reset to empty after OK or
	 * Cancel.
	 */
	private String currentNameValue="";
	/**
	 * Database id of the location the edit or delete dialog works on, set when that dialog is
	 * built and read later by its OK handler.
	 */
	private int currentLocationId=-1;
	/**
	 * Name typed into the new-location dialog, kept current by its TextWatcher.
	 */
	private String currentNewLocationValue="";
	/**
	 * List position tapped in edit mode; the edit/delete menu reads it to pick the entry from
	 * locations, which is in the same order as the list rows.
	 */
	private long selectedItem=-1;
	/**
	 * City and customer chosen in the new or edit dialog; -1 means none, and the OK handlers only
	 * accept ids above 0.
	 */
	private long selected_cityId=-1;
	private String selected_cityName="";
	private long selected_customerId=-1;
	private String selected_customerName="";
	/**
	 * Locations on screen, in row order; locationIds holds their ids at the same positions, so a
	 * row position maps straight to a database id.
	 */
	private List<Location> locations=null;
	private long[] locationIds;
	private Location current_location=null;
	private List<City> city_list;
	private List<Customer> customer_list;
	private Spinner customerSpinner=null;
	
	/**
	 * Loaded in onCreate; SimpleArrayAdapter and the edit dialog read them, so they must be set
	 * before any list is drawn.
	 */
	Typeface tf_normal;
	Typeface tf_light;
	
	/**
	 * Fixed coordinates written into every location this screen creates or updates; no dialog
	 * changes them.
	 */
	String longitude="6.464";
	String latitude="54.3141";
	/**
	 * Code field shared by the new and edit dialogs; a non-empty value is passed through
	 * upgradeToSixDigits before it is stored.
	 */
	String theCode="";
	
	/**
	 * Set from the back target in onCreate and onResume; they select which FilterSingleton filter,
	 * if any, narrows the location list each time it is loaded.
	 */
	private boolean fromMemory = false;
	private boolean fromGraphic = false;
	
	/**
	 * Returns to the screen named by the backIntent extra, in tab 3 when that is
	 * NewGraphicActivity or GraphicSelectActivity and in tab 1 otherwise; without extras or
	 * without that extra it goes to MemoryActivity in tab 1. Class.forName resolves the name, and
	 * any exception, such as an unknown class name, is only printed.
	 */
	@Override
	public void onBackPressed() {
        try
        {
        	Bundle b = getIntent().getExtras();
        	if(b!=null && (getIntent().getStringExtra("de.nordezo.lovibond.backIntent")!=null))
        	{
        		System.out.println("BACK INTENT IS: "+getIntent().getStringExtra("de.nordezo.lovibond.backIntent"));
        		
        		int tabIndex = 1;
        		
        		//If from graphic activity
        		if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.NewGraphicActivity") ||
        				getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity"))
        			tabIndex = 3;
        		
	        	((MainActivity)getParent()).updateContent(Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")),tabIndex,null);
        	}
        	else
        	{
        		//Load standard value
        		((MainActivity)getParent()).updateContent(Class.forName("de.nordezo.lovibond.MemoryActivity"),1,null);
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Loads the list once: the back target sets fromMemory or fromGraphic, the matching filter
	 * picks the locations, then the row texts are built and one of two click handlers is chosen by
	 * edit mode and tab.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_spot);
		
	    // Class.forName throws on a missing backIntent extra and the catch swallows it, so without
	    // the extra neither flag is set and all locations are listed.
	    try
	    {
	    	((MainActivity)getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")),((MainActivity)getParent()).tabHost.getCurrentTab() + 1);
	    	((MainActivity)getParent()).removeAddButton();
	    	((MainActivity)getParent()).updateNavigationTitle(getString(R.string.spots));
	    	
        	// Both flags compare the back target's full class name, ignoring case; any other
        	// target leaves both false.
        	if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MemoryActivity"))
        	{
        		//If from memory activity
        		fromMemory = true;
        	}
        	if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity"))
        	{
        		//If from graphic activity
        		fromGraphic = true;
        	}
	    }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	    
		listview = (ListView) findViewById(R.id.select_spot_listview);

		// Get fonts
		tf_normal = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf");
		tf_light = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf");
		
		// Get location names from db
		LocationDataSource locationDatasource = new LocationDataSource(this);
		locationDatasource.open();
		
		// Each filter map is keyed by Constants.FILTER_CITY, FILTER_CUSTOMER and FILTER_LOCATION,
		// and its three values go to getLocationsWithFilter in that order.
		if(fromMemory)
		{
			//If from memory activity
			HashMap<String,Long> filterMeasurements = FilterSingleton.getInstance().getFilterMeasurements();
			locations = locationDatasource.getLocationsWithFilter(filterMeasurements.get(Constants.FILTER_CITY),filterMeasurements.get(Constants.FILTER_CUSTOMER),filterMeasurements.get(Constants.FILTER_LOCATION));
		}

		if(fromGraphic)
		{
			//If from graphic section activity
			HashMap<String,Long> filterGraphics = FilterSingleton.getInstance().getFilterGraphics();
			locations = locationDatasource.getLocationsWithFilter(filterGraphics.get(Constants.FILTER_CITY),filterGraphics.get(Constants.FILTER_CUSTOMER),filterGraphics.get(Constants.FILTER_LOCATION));
		}
		
		// Only when the screen was opened from neither memory nor graphic selection is the whole
		// table listed.
		if(!fromGraphic && !fromMemory)
		{
			//If from other activity
			locations = locationDatasource.getAllLocations();
		}
		
		// Adding names to a array
		String[] values = new String[locations.size()];
		String[] subvalues = new String[locations.size()];
		
		locationIds = new long[locations.size()];
		int counter = 0;
		for (Location l : locations) {
			values[counter] = l.getName();
			locationIds[counter] = l.getId();
			
			// A customer and a city source are opened and closed for each location. The subline
			// reads "customer | city", plus " (code)" when a code is set; for example customer A,
			// city B and code 000123 give "A | B (000123)". If an id is negative or either lookup
			// returns null, that row's subline stays null.
			CustomerDataSource customerDatasource = new CustomerDataSource(this);
			CityDataSource cityDatasource = new CityDataSource(this);
			customerDatasource.open();
			cityDatasource.open();
			if (l != null && l.getCustomer_id() >= 0 && l.getCity_id() >= 0) {
				Customer c_temp = customerDatasource.getCustomerById(l.getCustomer_id());
				if (c_temp != null) {
					String customerName = c_temp.getName();
					City ci_temp = cityDatasource.getCityById(l.getCity_id());
					if (ci_temp != null) {
						subvalues[counter] = customerName + " | " + ci_temp.getName();
						if (l.getCode() != null && l.getCode().length() > 0) {
							System.out.println("Code: " + l.getCode());
							subvalues[counter] += " (" + l.getCode() + ")";
						}
					}
				}
			}
			counter++;
			customerDatasource.close();
			cityDatasource.close();
		}
		locationDatasource.close();
		
		((MainActivity)getParent()).getAddButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		          createNewLocationDialog();
			}
		});
		
		// The adapter wraps the arrays built above and reads tf_normal and tf_light, which is why
		// the fonts are loaded first.
		final SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, values,subvalues);
		listview.setAdapter(adapter);
		listview.setFastScrollEnabled(true);
		
		// This condition and the one below are exact opposites, so exactly one item listener is
		// installed: selection outside edit mode or on tab index 2, the edit/delete menu
		// otherwise.
		if(!isEditModus() || ((MainActivity)getParent()).tabHost.getCurrentTab() == 2)
		{
			//If edit modus is not given or the current tab is 2 ...
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// What to do if an list item is clicked
					String itemValue = (String) parent.getItemAtPosition(position);
				
					// The result handed back is a list of two name/value maps: filterValue with
					// the location id and filterType with Constants.TYPE_SPOT.
					List<HashMap<String,Object>> filterValues = new LinkedList<HashMap<String,Object>>();
					
					HashMap<String,Object> locationIdMap = new HashMap<String,Object>();
					locationIdMap.put("name", "filterValue");
					// ArrayAdapter reports a row's position as its id, so id indexes locationIds
					// directly.
					locationIdMap.put("value", locationIds[(int)id]);
					
					HashMap<String,Object> locationTypeMap = new HashMap<String,Object>();
					locationTypeMap.put("name", "filterType");
					locationTypeMap.put("value", Constants.TYPE_SPOT);
					
					filterValues.add(locationIdMap);
					filterValues.add(locationTypeMap);
					
					// Control goes back to the screen that opened this one, in the tab after the
					// current index, carrying the filter maps; class lookup errors are only
					// printed.
					try
					{
						System.out.println("Bitte lade jetzt_"+getIntent().getStringExtra("de.nordezo.lovibond.backIntent"));
						((MainActivity)getParent()).updateContent(Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")),((MainActivity)getParent()).tabHost.getCurrentTab() + 1,filterValues);
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

			});
		}

		if(isEditModus() && ((MainActivity)getParent()).tabHost.getCurrentTab() != 2)
		{
			//If edit modus is given ...
		
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// What to do if an list item is clicked
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					
					// Tapping a row in edit mode opens a small menu dialog whose two entries, edit
					// and delete, are drawn by SimpleArrayAdapter2.
					AlertDialog.Builder builder = new AlertDialog.Builder(SelectSpotActivity.this);
					ListView lv = new ListView(SelectSpotActivity.this);
					
					String[] values = new String[] { 
							getString(R.string.edit),
							getString(R.string.delete)
					};
					
					// Stored in a field because the menu's own click handler below has a position
					// parameter of its own that shadows this one.
					selectedItem = position;
					
					String[] subvalues = new String[] { 
							getString(R.string.edit_text),
							getString(R.string.delete_text) 
					};
					
					lv.setBackgroundColor(Color.WHITE);
					lv.setAdapter(new SimpleArrayAdapter2(SelectSpotActivity.this, values,subvalues));
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, final View view, int position,long id) {
							
							/* CONTEXT MENU EDIT */
							if (position == 0) {
									// Menu position 0 opens the edit dialog and 1 the delete
									// dialog; both call closeDialogs, which dismisses this menu.
									createEditDialog(locations.get((int)selectedItem));
							}
							
							/* CONTEXT MENU DELETE */
							if(position == 1)
							{
								createDeleteDialog(locations.get((int)selectedItem));
							}
						}
					});
					
					builder.setView(lv).setTitle(
							R.string.memory_dialog_title);

					builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
							
					final AlertDialog dialog = builder.create();					
					dialogs.add(dialog);
					dialog.show();
				}
	
			});
		}
	}

	/**
	 * Repeats the header setup and the two source flags from onCreate so the parent's back icon,
	 * title and add button match this screen again when it returns to the front; the list itself
	 * is not reloaded here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	    try
	    {
	    	((MainActivity)getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")),((MainActivity)getParent()).tabHost.getCurrentTab() + 1);
	    	((MainActivity)getParent()).removeAddButton();
	    	((MainActivity)getParent()).updateNavigationTitle(getString(R.string.spots));
	    	
        	if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MemoryActivity"))
        	{
        		//If from memory activity
        		fromMemory = true;
        	}
        	if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity"))
        	{
        		//If from graphic activity
        		fromGraphic = true;
        	}
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}

	/**
	 * True only when extras exist and the editMode boolean extra is true; a missing extra counts
	 * as false.
	 */
	private boolean isEditModus()
	{
		if(getIntent().getExtras() != null)
		{
			if(getIntent().getBooleanExtra("de.nordezo.lovibond.editMode", false))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * Builds the dialog for a new location: name and code fields, a city spinner, and a customer
	 * spinner filled by city. Its OK handler validates, rejects a duplicate name under the same
	 * city and customer, inserts, and reloads the list.
	 */
	private void createNewLocationDialog(){
		// Name and code start empty, as the new dialog's fields do.
		currentNewLocationValue = "";
		theCode = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(SelectSpotActivity.this);
		LinearLayout layout = new LinearLayout(SelectSpotActivity.this);

		final SlidingPaneLayout.LayoutParams lp = new SlidingPaneLayout.LayoutParams(
				SlidingPaneLayout.LayoutParams.MATCH_PARENT,
		        SlidingPaneLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lp);
		layout.setWeightSum((float)1.33);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		final EditText et_name = new EditText(this);
		et_name.setHint(R.string.locationname);
		et_name.setPadding(28, 28, 28, 28);
		et_name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf"));
		et_name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float)0.33));
		
		final EditText et_code = new EditText(this);
		et_code.setHint(R.string.locationcode);
		et_code.setPadding(28, 28, 28, 28);
		et_code.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf"));
		et_code.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float)0.33));
		
		CityDataSource cityDataSource = new CityDataSource(this);
		cityDataSource.open();
		// city_list is kept in a field because the spinner listener maps the selection back to a
		// City through it; the spinner's names are in the same order.
		city_list = cityDataSource.getAllCities();
		List<String> city_names = new ArrayList<String>();
		for(City c : city_list)
		{
			city_names.add(c.getName());
		}
		cityDataSource.close();
		Spinner spinner_city = new Spinner(this);
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, city_names);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_city.setPadding(28, 28, 28, 28);
	    spinner_city.setAdapter(cityAdapter);
	    spinner_city.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, (float)0.33));

	    //If the user selects a city, the customer spinner gets the customers of that city
	    spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				// ArrayAdapter's item id equals its position, so id indexes city_list here.
				selected_cityId = city_list.get((int)id).getId();
				selected_cityName = city_list.get((int)id).getName();
			
				System.out.println("SELECTED CITY: "+selected_cityName+" ("+selected_cityId+")");

				CustomerDataSource customerDataSource = new CustomerDataSource(SelectSpotActivity.this);
				customerDataSource.open();
				List<String> customer_names = new ArrayList<String>();
				// customer_list is replaced with the chosen city's customers and the customer
				// spinner gets a new adapter in the same order, which keeps positions in both
				// aligned for the customer listener.
				customer_list = customerDataSource.getCustomersByCity((int)selected_cityId);
				for(Customer c : customer_list)
				{
					customer_names.add(c.getName());
				}
				customerDataSource.close();
				
				ArrayAdapter<String> customerAdapter = new ArrayAdapter<String>(SelectSpotActivity.this,android.R.layout.simple_spinner_item, customer_names);
				customerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				customerSpinner.setAdapter(customerAdapter);
				customerSpinner.setEnabled(true);
				
				// Any customer picked before the city change is cleared; the customer listener
				// sets it again when a customer of this city is selected.
				selected_customerId = -1;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selected_customerId = -1;
			}
		});
	    
	    //Customer spinner stays disabled until a city is selected
		CustomerDataSource customerDataSource = new CustomerDataSource(this);
		customerDataSource.open();
		// The spinner starts out listing every customer; choosing a city swaps in only that city's
		// customers and enables it.
		customer_list = customerDataSource.getAllCustomer();
		List<String> customer_names = new ArrayList<String>();
		for(Customer c : customer_list)
		{
			customer_names.add(c.getName());
		}
		customerDataSource.close();		
		customerSpinner = new Spinner(this);
		ArrayAdapter<String> customerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, customer_names);
		customerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		customerSpinner.setPadding(28, 28, 28, 28);
		customerSpinner.setAdapter(customerAdapter);
		customerSpinner.setEnabled(false);
		customerSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, (float)0.33));
		customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    // Maps the selection back to customer_list by its id, which equals its position, and
		    // keeps both id and name, since OK checks both.
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, 
		            int pos, long id) {
		         //Do something when customer is selected
		    	selected_customerId = customer_list.get((int)id).getId();
		    	selected_customerName = customer_list.get((int)id).getName();
		    	System.out.println("SELECTED CUSTOMER: "+selected_customerName+" ("+selected_customerId+")");
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		         // Do nothing.
		    }
		});
	     
		// The TextWatchers copy each field into an activity field after every edit, which is where
		// the OK handler reads the values.
		et_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable et) {
				currentNewLocationValue = et.toString();
			}
		    public void  beforeTextChanged(CharSequence s, int start,
		            int count, int after) {

		    }

		    public void  onTextChanged(CharSequence s, int start,
		               int before, int count) {
		    }
		});
		
		et_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable et) {
				theCode = et.toString();
			}
		    public void  beforeTextChanged(CharSequence s, int start,
		            int count, int after) {

		    }

		    public void  onTextChanged(CharSequence s, int start,
		               int before, int count) {
		    }
		});
				
		layout.addView(et_name);
		layout.addView(et_code);
		layout.addView(spinner_city);
		layout.addView(customerSpinner);
		builder.setView(layout).setTitle(R.string.newSpot);
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
		           dialog.dismiss();
		        }
		});
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){                                                                                 
				                
		        // OK needs a non-empty name, city and customer ids above 0 and a customer name;
		        // otherwise the click does nothing further and the dialog just closes, as
		        // AlertDialog buttons do.
		        if((currentNewLocationValue!=null&&currentNewLocationValue.length()>0)
		        		&&selected_cityId>0
		        		&&selected_customerId>0
		        		&&selected_customerName.length()>0)
		        {    	
		        	// A name matching an existing location under the same city and customer,
		        	// ignoring case, blocks the insert.
		        	int alreadyInserted = 0;
		        	LocationDataSource locationDataSource = new LocationDataSource(SelectSpotActivity.this);
		        	locationDataSource.open();
		        	
		        	//Check if location is already inserted
		        	List<Location> ls_temp = locationDataSource.getLocationsByCityAndCustomer((int)selected_cityId, (int)selected_customerId);
		        	for(Location l: ls_temp)
		        	{
		        		if(l.getName().equalsIgnoreCase(currentNewLocationValue))
		        		{
		        			//Item already in database
		        			alreadyInserted = 1;
		        		}
		        	}
		        	
		        	if(alreadyInserted == 0)
		        	{
			        	if (currentNewLocationValue != null && currentNewLocationValue.length() > 0) {

			        		// Pad or cut the code to six digits
			        		if (theCode == null || theCode.length() == 0) {
			        			// An empty code is stored as the empty string and a non-empty one
			        			// is padded or cut, so "42" becomes "000042".
			        			theCode = "";
			        		} else {
				        		theCode = upgradeToSixDigits(theCode);
			        		}

			        		// createLocation returning false is reported as an already used code;
			        		// the list is reloaded either way.
			        		if (!locationDataSource.createLocation(new Location(currentNewLocationValue, longitude, latitude, (int)selected_cityId, (int)selected_customerId, theCode, 1))) {
			        			Toast toast = Toast.makeText(SelectSpotActivity.this, getString(R.string.codeAlreadyExists), Toast.LENGTH_SHORT);
			        			toast.show();
			        		}
			        	}
			        	else
			    		{
			    			Toast toast = Toast.makeText(SelectSpotActivity.this, getString(R.string.allNeccessaryValues), Toast.LENGTH_SHORT);
			    			toast.show();
			    		}
			        				        	
			        	// The list is reloaded with the same source rules as onCreate, so the new
			        	// location appears only where the active filter allows.
			        	if(fromMemory)
			        	{
			        		HashMap<String,Long> filterMeasurements = FilterSingleton.getInstance().getFilterMeasurements();
			        		locations = locationDataSource.getLocationsWithFilter(filterMeasurements.get(Constants.FILTER_CITY),filterMeasurements.get(Constants.FILTER_CUSTOMER),filterMeasurements.get(Constants.FILTER_LOCATION));
			        	}
			        	if(fromGraphic)
			        	{
			        		HashMap<String,Long> filterGraphics = FilterSingleton.getInstance().getFilterGraphics();
			        		locations = locationDataSource.getLocationsWithFilter(filterGraphics.get(Constants.FILTER_CITY),filterGraphics.get(Constants.FILTER_CUSTOMER),filterGraphics.get(Constants.FILTER_LOCATION));
			        	}
			        	if(!fromGraphic && !fromMemory)
						{
			        		locations = locationDataSource.getAllLocations();
						}
			        	
			        	// Adding names to a array
			    		String[] values = new String[locations.size()];
			    		String[] subvalues = new String[locations.size()];
			    		
			    		locationIds = new long[locations.size()];
			    		int counter = 0;
			    		// Row texts are rebuilt exactly as in onCreate, and locationIds is
			    		// replaced so row positions keep mapping to the new list.
			    		for (Location loc : locations) {
			    			values[counter] = loc.getName();
			    			locationIds[counter] = loc.getId();
			    			
			    			CustomerDataSource customerDatasource = new CustomerDataSource(SelectSpotActivity.this);
			    			CityDataSource cityDatasource = new CityDataSource(SelectSpotActivity.this);
			    			customerDatasource.open();
			    			cityDatasource.open();
			    			if (loc != null && loc.getCustomer_id() >= 0 && loc.getCity_id() >= 0) {
			    				Customer c_temp = customerDatasource.getCustomerById(loc.getCustomer_id());
			    				if (c_temp != null) {
			    					String customerName = c_temp.getName();
			    					City ci_temp = cityDatasource.getCityById(loc.getCity_id());
			    					if (ci_temp != null) {
			    						subvalues[counter] = customerName + " | " + ci_temp.getName();
			    						if (loc.getCode() != null && loc.getCode().length() > 0) {
			    							System.out.println("Code: " + loc.getCode());
			    							subvalues[counter] += " (" + loc.getCode() + ")";
			    						}
			    					}
			        			}
			           		}
			    			counter++;
			    			customerDatasource.close();
			    			cityDatasource.close();
			    		}

			    		// A new adapter replaces the old one because the arrays it wraps are
			    		// fixed-size and were built from the previous list.
			    		final SimpleArrayAdapter adapter = new SimpleArrayAdapter(SelectSpotActivity.this, values,subvalues);
			    		listview.setAdapter(adapter);
		        	}
		        	else
		        	{
		    			Toast toast = Toast.makeText(SelectSpotActivity.this, getString(R.string.itemalreadyexists), Toast.LENGTH_SHORT);
		    			toast.show();
		        	}
			 
		        	// Closed on both the insert and the duplicate path, after the reload that
		        	// still needs it.
		        	locationDataSource.close();
		        }
			}
		});
		AlertDialog dialog = builder.create();
		
		// Dismisses the edit/delete menu or any other recorded dialog still showing before this
		// one opens.
		closeDialogs();
		dialogs.add(dialog);
		dialog.show();
	}
	
	/**
	 * Builds the edit dialog for one location: the name is shown but disabled, the code can be
	 * changed, and the city and customer spinners start on the location's current values. The
	 * shared fields are seeded from the location so OK works even if nothing is touched.
	 */
	private void createEditDialog(Location location){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SelectSpotActivity.this);
		currentNameValue = location.getName();
		theCode = location.getCode();
		selected_cityId = location.getCity_id();
		selected_customerId = location.getCustomer_id();
		
		LinearLayout layout = new LinearLayout(SelectSpotActivity.this);
		final SlidingPaneLayout.LayoutParams lp = new SlidingPaneLayout.LayoutParams(
				SlidingPaneLayout.LayoutParams.MATCH_PARENT,
		        SlidingPaneLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lp);
		layout.setPadding(28, 28, 28, 28);
		layout.setWeightSum((float)1.5);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tv_name = new TextView(this);
		tv_name.setText(this.getString(R.string.locationname));
		tv_name.setTypeface(tf_light);
		tv_name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, (float)0.25));
		
		final EditText et_name = new EditText(this);
			et_name.setHint(this.getString(R.string.locationname));
			et_name.setText(location.getName());
			// With the field disabled, currentNameValue keeps the location's name set above.
			et_name.setEnabled(false);
			et_name.setTypeface(tf_normal);
			et_name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, (float)0.25));
			et_name.addTextChangedListener(new TextWatcher() {
		    	@Override
				public void afterTextChanged(Editable et) {
		    		currentNameValue = et.toString();	
				}
			    public void  beforeTextChanged(CharSequence s, int start,
			            int count, int after) {

			    }

			    public void  onTextChanged(CharSequence s, int start,
			               int before, int count) {
			    }
			});
		
		TextView tv_changeCode = new TextView(this);
		tv_changeCode.setText(this.getString(R.string.changeLocationCode));
		tv_changeCode.setTypeface(tf_light);
		tv_changeCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, (float)0.25));
				
		final EditText et_changeCode = new EditText(this);
			et_changeCode.setHint(this.getString(R.string.locationcode));
			et_changeCode.setText(location.getCode());
			et_changeCode.setEnabled(true);
			et_changeCode.setTypeface(tf_normal);
			et_changeCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, (float)0.25));
			et_changeCode.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable et) {
					theCode = et.toString();
				}
				public void  beforeTextChanged(CharSequence s, int start,
				        int count, int after) {
	
				}
	
				public void  onTextChanged(CharSequence s, int start,
				           int before, int count) {
				}
			});
			
		CityDataSource cityDataSource = new CityDataSource(this);
		cityDataSource.open();
		city_list = cityDataSource.getAllCities();
		List<String> city_names = new ArrayList<String>();
		// city_ids parallels city_names so the location's city id can be turned into a spinner
		// position with indexOf.
		List<Long> city_ids = new ArrayList<Long>();
		for(City c : city_list)
		{
			city_names.add(c.getName());
			city_ids.add(c.getId());
		}
		cityDataSource.close();
		Spinner spinner_city = new Spinner(this);
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, city_names);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_city.setPadding(28, 28, 28, 28);
	    spinner_city.setAdapter(cityAdapter);
	    spinner_city.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, (float)0.25));
	    // For example, with cities of ids 4, 7 and 9 and a location in city 7, indexOf gives 1 and
	    // the spinner starts on the second entry.
	    spinner_city.setSelection(city_ids.indexOf((long)location.getCity_id())); //CITY
	    //If the user selects a city entry, the customer spinner will get the corresponding customers
	    spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    // Unlike the new dialog, this listener indexes city_list by position. It reloads the
		    // customer spinner with the city's customers and, when a customer id is still set,
		    // selects it by its index in customer_ids. customerSpinner is assigned further down in
		    // this method, before the dialog is shown.
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, 
		            int pos, long id) {
		         //Do something when city is selected
		    	selected_cityId = city_list.get(pos).getId();
		    	selected_cityName = city_list.get(pos).getName();

		    	CustomerDataSource customerDataSource = new CustomerDataSource(SelectSpotActivity.this);
		    	customerDataSource.open();
		    	List<String> customer_names = new ArrayList<String>();
		    	List<Long> customer_ids = new ArrayList<Long>();
		    	
		    	customer_list = customerDataSource.getCustomersByCity((int)selected_cityId);
		    	
		    	for(Customer c : customer_list)
				{
					customer_names.add(c.getName());
					customer_ids.add(c.getId());
				}
				customerDataSource.close();
			     
				ArrayAdapter<String> customerAdapter = new ArrayAdapter<String>(SelectSpotActivity.this,android.R.layout.simple_spinner_item, customer_names);
				customerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				customerSpinner.setAdapter(customerAdapter);
				
				// A city without customers leaves no valid choice, so the id is cleared and OK
				// refuses, since it needs an id above 0.
				if(customer_list.size() == 0)
					selected_customerId = -1;
				
				//Reselect the previously chosen customer if one is still set
		    	if(selected_customerId >= 0)
		    		customerSpinner.setSelection(customer_ids.indexOf(selected_customerId)); //CUSTOMER
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		         // Do nothing.
		    }
		});
	    
	   CustomerDataSource customerDataSource = new CustomerDataSource(this);
	   customerDataSource.open();
	   // Starts with every customer so the location's own customer can be selected before any city
	   // callback narrows the list.
	   customer_list = customerDataSource.getAllCustomer();
	   List<String> customer_names = new ArrayList<String>();
	   List<Long> customer_ids = new ArrayList<Long>();
	   for(Customer c : customer_list)
	   {
		   customer_names.add(c.getName());
		   customer_ids.add(c.getId());
	   }
	   customerDataSource.close();
	     
	   customerSpinner = new Spinner(this);
	   ArrayAdapter<String> customerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, customer_names);
	   customerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   customerSpinner.setPadding(28, 28, 28, 28);
	   customerSpinner.setAdapter(customerAdapter);
	   
	   int customerId = location.getCustomer_id();
	   // Positions the spinner on the location's customer through the parallel id list, the same
	   // way as the city above.
	   customerSpinner.setSelection(customer_ids.indexOf((long)location.getCustomer_id())); //CUSTOMER

	   customerSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, (float)0.25));
	   customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    // Reads customer_list by position; customer_list is whichever list the spinner's current
	    // adapter was built from, since the city listener replaces both together.
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, 
	            int pos, long id) {
	    	 //Do something when customer is selected
	    	selected_customerId = customer_list.get(pos).getId();
	    	selected_customerName = customer_list.get(pos).getName();
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	        // Do nothing.
	    }
	   });
			
		layout.addView(tv_name);
		layout.addView(et_name);
		layout.addView(tv_changeCode);
		layout.addView(et_changeCode);
		layout.addView(spinner_city);
		layout.addView(customerSpinner);
		// Remembered for the OK handler, which looks the location up again by this id.
		currentLocationId = (int)location.getId();
			
		builder.setView(layout).setTitle(R.string.edit);
		
		// Cancel clears the shared fields so a later dialog does not start with this location's
		// values.
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		           dialog.dismiss();
		           currentNameValue="";
		           theCode = "";
		           selected_cityId = -1;
		           selected_customerId = -1;
		        }
		});
				
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				// OK needs a name and city and customer ids above 0; the name comes from the
				// disabled field, so it is the location's stored name.
				if(currentNameValue!=null&&currentNameValue.length()>0
						&&selected_cityId>0
						&&selected_customerId>0)
				{			        	
					// A location under the chosen city and customer with the same name and the
					// same code, ignoring case, counts as already existing, and the update is
					// refused with a toast.
					int alreadyInserted = 0;
					LocationDataSource locationDataSource = new LocationDataSource(SelectSpotActivity.this);
        			locationDataSource.open();
        			//Check if item already exists
        			List<Location> ll_temp = locationDataSource.getLocationsByCityAndCustomer((int)selected_cityId, (int)selected_customerId);
        			for(Location l: ll_temp)
    				{
    					if(l.getName().equalsIgnoreCase(currentNameValue) && l.getCode().equalsIgnoreCase(theCode))
    					{
    						//Item already in database
    						alreadyInserted = 1;
    					}
    				}
					
    				//If item not already in database
    				if(alreadyInserted == 0)
    				{
    					// The location is reloaded by id so its stored code can be compared with
    					// the new one.
    					Location loc_temp = locationDataSource.getLocationById(currentLocationId);
    					
    					if(currentNameValue == null || currentNameValue.length() == 0)
    						currentNameValue = loc_temp.getName();
    					
    					if (theCode.length() != 0) {
				        	// The code is padded or cut to six digits first, the form it is stored
				        	// in, so the lookup and the comparison with the edited location's own
				        	// code both use it. For example, typing "1234567" looks up "123456".
				        	theCode = upgradeToSixDigits(theCode);
				        	List<Location> locs = locationDataSource.getLocationsByCode(theCode);
    						// The update goes ahead when no location has the code or the code is
    						// the edited location's own; any other holder of the code blocks it
    						// with a toast.
    						if (locs == null || locs.size() == 0 || loc_temp.getCode().equalsIgnoreCase(theCode)) {
					        	locationDataSource.updateLocation(currentNameValue,latitude,longitude,(int)selected_customerId,(int)selected_cityId,1,currentLocationId,theCode);
						    } else {
			        			Toast toast = Toast.makeText(SelectSpotActivity.this, getString(R.string.codeAlreadyExists), Toast.LENGTH_SHORT);
			        			toast.show();				
						    } 
    					} else {
				        	// An empty code is written as the empty string.
				        	locationDataSource.updateLocation(currentNameValue,latitude,longitude,(int)selected_customerId,(int)selected_cityId,1,currentLocationId, "");	        					
    					}
					 
					 
					    //Update listview
					    if(fromMemory)
			        	{
					    		// The list is reloaded with the same source rules as onCreate,
					    		// whether or not the code check allowed the update.
					    		HashMap<String,Long> filterMeasurements = FilterSingleton.getInstance().getFilterMeasurements();
					    		locations = locationDataSource.getLocationsWithFilter(filterMeasurements.get(Constants.FILTER_CITY),filterMeasurements.get(Constants.FILTER_CUSTOMER),filterMeasurements.get(Constants.FILTER_LOCATION));
			        	}
					    if(fromGraphic)
					    {
					        HashMap<String,Long> filterGraphics = FilterSingleton.getInstance().getFilterGraphics();
					    	locations = locationDataSource.getLocationsWithFilter(filterGraphics.get(Constants.FILTER_CITY),filterGraphics.get(Constants.FILTER_CUSTOMER),filterGraphics.get(Constants.FILTER_LOCATION));
					    }
					    if(!fromGraphic && !fromMemory)
						{
					    		locations = locationDataSource.getAllLocations();
						}
					    
					    // Adding names to a array
			    		String[] values = new String[locations.size()];
			    		String[] subvalues = new String[locations.size()];
			    		
			    		locationIds = new long[locations.size()];
			    		int counter = 0;
			    		// Rows are rebuilt as in onCreate, with locationIds replaced alongside.
			    		for (Location loc : locations) {
			    			values[counter] = loc.getName();
			    			locationIds[counter] = loc.getId();
			    			
			    			CustomerDataSource customerDatasource = new CustomerDataSource(SelectSpotActivity.this);
			    			CityDataSource cityDatasource = new CityDataSource(SelectSpotActivity.this);
			    			customerDatasource.open();
			    			cityDatasource.open();
			    			if (loc != null && loc.getCustomer_id() >= 0 && loc.getCity_id() >= 0) {
			    				Customer c_temp = customerDatasource.getCustomerById(loc.getCustomer_id());
			    				if (c_temp != null) {
			    					String customerName = c_temp.getName();
			    					City ci_temp = cityDatasource.getCityById(loc.getCity_id());
			    					if (ci_temp != null) {
			    						subvalues[counter] = customerName + " | " + ci_temp.getName();
			    						if (loc.getCode() != null && loc.getCode().length() > 0) {
			    							System.out.println("Code: " + loc.getCode());
			    							subvalues[counter] += " (" + loc.getCode() + ")";
			    						}
			    					}
			        			}
			           		}
			    			counter++;
			    			cityDatasource.close();
			    			customerDatasource.close();
			    		}
			    		final SimpleArrayAdapter adapter = new SimpleArrayAdapter(SelectSpotActivity.this, values,subvalues);
			    		listview.setAdapter(adapter);
					}
    				else
    				{
    					Toast toast = Toast.makeText(SelectSpotActivity.this, getString(R.string.itemalreadyexists), Toast.LENGTH_SHORT);
		    			toast.show();
    				}
			 
        			locationDataSource.close();
				}
				
				// The shared fields are reset after every OK, valid or not, so the next dialog
				// does not inherit them.
				currentNameValue = "";
				theCode = "";
				selected_cityId = -1;
			    selected_customerId = -1;
			}
		});
		AlertDialog dialog = builder.create();

		closeDialogs();
		dialogs.add(dialog);
		dialog.show();
	}
	
	/**
	 * Asks for confirmation, then deletes the location and all its measurements and reloads the
	 * list with the same source rules as onCreate.
	 */
	private void createDeleteDialog(Location location){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SelectSpotActivity.this);
		       
		TextView text  = new TextView(this);
		text.setText(getString(R.string.thisWillDeleteDatabase));
		text.setPadding(28, 28, 28, 28);
		text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf"));
		builder.setView(text).setTitle(R.string.sureToDelete);

		// Kept in the field for the OK handler, which runs later.
		currentLocationId = (int)location.getId();
		
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		           dialog.dismiss();
		        }
		});
				
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				
				  LocationDataSource locationDataSource = new LocationDataSource(SelectSpotActivity.this);
		          locationDataSource.open();
				  MeasurementDataSource measurementDataSource = new MeasurementDataSource(SelectSpotActivity.this);
				  measurementDataSource.open();
		          
				  //Firstly delete all measurements for this location
			      List<Measurement> list_m_temp = measurementDataSource.getMeasurementsByLocation(locationDataSource.getLocationById(currentLocationId).getId());
			      for(Measurement m: list_m_temp)
			      {
			    	  measurementDataSource.deleteMeasurement(m.getId());
			      }
			      
			      //Secondly delete location from this list
				  locationDataSource.deleteLocation(currentLocationId);
				  measurementDataSource.close(); 
				
				//Update listview
			    if(fromMemory)
	        	{
	        		//If from memory activity
	        		HashMap<String,Long> filterMeasurements = FilterSingleton.getInstance().getFilterMeasurements();
	        		locations = locationDataSource.getLocationsWithFilter(filterMeasurements.get(Constants.FILTER_CITY),filterMeasurements.get(Constants.FILTER_CUSTOMER),filterMeasurements.get(Constants.FILTER_LOCATION));
	        	}
			    if(fromGraphic)
			    {
			    	//If from graphic activity
			        HashMap<String,Long> filterGraphics = FilterSingleton.getInstance().getFilterGraphics();
			    	locations = locationDataSource.getLocationsWithFilter(filterGraphics.get(Constants.FILTER_CITY),filterGraphics.get(Constants.FILTER_CUSTOMER),filterGraphics.get(Constants.FILTER_LOCATION));
			    }
			    if(!fromGraphic && !fromMemory)
				{
			    	//If from other activity
			    	locations = locationDataSource.getAllLocations();
				}
			    
			    // locationIds is resized with the reloaded list so positions still map to ids
			    // after the deleted row disappears.
			    locationIds = new long[locations.size()];
			    // Adding names to a array
		    	String[] values = new String[locations.size()];
		    	String[] subvalues = new String[locations.size()];
		    	int counter = 0;
	    		for (Location loc : locations) {
	    			values[counter] = loc.getName();
	    			locationIds[counter] = loc.getId();
	    			
	    			CustomerDataSource customerDatasource = new CustomerDataSource(SelectSpotActivity.this);
	    			CityDataSource cityDatasource = new CityDataSource(SelectSpotActivity.this);
	    			customerDatasource.open();
	    			cityDatasource.open();
	    			if (loc != null && loc.getCustomer_id() >= 0 && loc.getCity_id() >= 0) {
	    				Customer c_temp = customerDatasource.getCustomerById(loc.getCustomer_id());
	    				if (c_temp != null) {
	    					String customerName = c_temp.getName();
	    					City ci_temp = cityDatasource.getCityById(loc.getCity_id());
	    					if (ci_temp != null) {
	    						subvalues[counter] = customerName + " | " + ci_temp.getName();
	    						if (loc.getCode() != null && loc.getCode().length() > 0) {
	    							System.out.println("Code: " + loc.getCode());
	    							subvalues[counter] += " (" + loc.getCode() + ")";
	    						}
	    					}
	        			}
	           		}
	    			counter++;
	    			cityDatasource.close();
	    			customerDatasource.close();
	    		}
	           // The location source stays open through the reload and is closed before the new
	           // adapter is set.
	           locationDataSource.close();
		    			
		       final SimpleArrayAdapter adapter = new SimpleArrayAdapter(SelectSpotActivity.this, values,subvalues);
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
	 * Dismisses every recorded dialog still showing; dismissed dialogs stay in the vector and are
	 * checked again on later calls.
	 */
	private void closeDialogs() {
		for(AlertDialog item : dialogs) {
			if (item.isShowing()) {
				item.dismiss();
			}
		}
	}
		
	/**
	 * Pads a code shorter than six characters with leading zeros and cuts a longer one to its
	 * first six. The loop counts i down from 6 and adds a zero while the code is shorter than i;
	 * at the first i the code's length reaches, it appends the code and stops adding. For "123": i
	 * = 6, 5, 4 add "000", i = 3 appends, giving "000123". "1234567" gives "123456". Callers never
	 * pass null or empty, which would throw or give "000000".
	 */
	private String upgradeToSixDigits(String theCode) {
		System.out.println("upgradeToSixDigits");
		if (theCode.length() < 6) {
		//If code is lower than 6 digits, fill with "0"
		int found = 0;
			String nr_code_6 = "";
			for (int i = 6; i >= 1; i--) {
				if (found == 0) {
						if (theCode.length() < i) {
								nr_code_6 += "0";
						} else {
					    nr_code_6 += theCode;
					    found = 1;
						}
				}
			}
			return nr_code_6;
		} else {
			return theCode.substring(0, 6);
		}
  }
	
	//Adapter for listview
	private class SimpleArrayAdapter extends ArrayAdapter<String> {
		  /**
		   * Row adapter for the location list: each row shows a name, the customer/city subline
		   * and a location icon, with values and subvalues indexed by the same position.
		   */
		  private final Context context;
		  private final String[] values;
		  private final String[] subvalues;
		  
		  public SimpleArrayAdapter(Context context, String[] values, String[] subvalues) {
		    super(context, R.layout.memory_listitem, values);
		    this.context = context;
		    this.values = values;
		    this.subvalues = subvalues;
		  }

		  /**
		   * Inflates a new memory_listitem row on every call rather than reusing convertView, and
		   * uses the activity's fonts loaded in onCreate.
		   */
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    View rowView = inflater.inflate(R.layout.memory_listitem, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.memory_listitem_label);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		    TextView sub_textView = (TextView) rowView.findViewById(R.id.memory_listitem_sublabel);
		    
		    textView.setText(values[position]);
		    /* Location icon */
		    imageView.setImageResource(R.drawable.location2);
		    // A null subline, left when the customer or city lookup failed, shows as empty text.
		    sub_textView.setText(subvalues[position]);
		    
		    textView.setTypeface(tf_normal);
		    sub_textView.setTypeface(tf_light);
		    return rowView;
		  }
	}
		
	//Second adapter class for listview
	private class SimpleArrayAdapter2 extends ArrayAdapter<String> {
		  /**
		   * Two-row menu adapter for the edit/delete choice; it loads its own copies of the two
		   * fonts instead of reading the activity's fields.
		   */
		  private final Context context;
		  private final String[] values;
		  private final String[] subvalues;
		  private Typeface tf_light,tf_normal;
		  
		  public SimpleArrayAdapter2(Context context, String[] values, String[] subvalues) {
		    super(context, R.layout.memory_listitem, values);
		    this.context = context;
		    this.values = values;
		    this.subvalues = subvalues;
		    // getAssets here is the enclosing activity's, reached through the inner class.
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
		    TextView sub_textView = (TextView) rowView.findViewById(R.id.memory_listitem_sublabel);
		    
		    // Icons follow the menu order set in the edit-mode click handler: position 0 edit,
		    // position 1 delete.
		    textView.setText(values[position]);
		    
		    /* Change listitem icon */
		    if(position == 0) imageView.setImageResource(R.drawable.ic_action_edit);
		    if(position == 1) imageView.setImageResource(R.drawable.ic_action_discard);
		    
		    sub_textView.setText(subvalues[position]);
		    
		    textView.setTypeface(tf_normal);
		    sub_textView.setTypeface(tf_light);
		    return rowView;
		  }
	}
}
