/*
 * Lets the user define a chart from a name, a spot, a method, a result unit, a date range,
 * optional limit values and a lines flag, then creates a new chart or updates an edited one. The
 * activity runs inside a MainActivity parent, reached through getParent, which sets the back icon,
 * the title and the screen switches. Form state lives in the current* fields, is written to the
 * "scanActivity" preferences in onStop and read back in onStart, onCreate and onAttachedToWindow.
 * That lets a trip to the spot or method selection screen keep what was typed, while onResume
 * applies the selection handed back in intent extras. fillCitationSpinner lists the units of the
 * chosen method and maps each to a "diffCode;citationCode;methodId" triple. On save, measurements
 * in the range for the chosen method and spot are loaded, and a chart is stored only when more
 * than one result matches the selected triple.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.Utility;
import de.nordezo.lovibond.database.ChartDataSource;
import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.database.ResultDataSource;
import de.nordezo.lovibond.object.Chart;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.object.Result;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class NewGraphicActivity  extends Activity{

	/**
	 * The two inline pickers hold the range; the save button reads their year, month and day
	 * directly, so what they show at that moment decides the query range, whatever
	 * currentStartDate and currentEndDate hold.
	 */
	DatePicker datepicker_start ;
	DatePicker datepicker_end ;
	/**
	 * Id of a measurement whose method and first result preset the citation spinner;
	 * onAttachedToWindow copies it from Utility.measForGraph, and -1 means there is none.
	 */
	long graphFromMeasId = -1;
	/**
	 * Tells the OK button of the date dialog which date it writes: 1 for the start date, any other
	 * value for the end date; createDateDialog sets it before the dialog is shown.
	 */
	int dateEditBtnSet = 1;
	/**
	 * Shows unit texts; its selected position goes to currentSelectedCitation and, through
	 * citationTripleMatch, to selectedTripleString.
	 */
	Spinner citation_spinner;
	EditText maxValue_edit;
	EditText minValue_edit;
	EditText warnTopValue_edit;
	EditText warnBottomValue_edit;
	EditText idealValue_edit;
	EditText method_edit;
	EditText chartName_edit;
	EditText spot_edit;
	Button dateBtn1;
	Button dateBtn2;
	/**
	 * Private preferences file "scanActivity" that carries the form across stops and restarts
	 * under keys such as nameValue, maxValue, spotLong, methodLong, linesVisible and editFunction.
	 */
	SharedPreferences prefs;
	CheckBox linesVisibleCheck;
	
	/**
	 * Chart loaded by id when an existing chart is edited, null while a new one is created;
	 * several branches refill the spinner and the method name from it when it is set.
	 */
	Chart chartToEdit = null;
	/**
	 * True in edit mode; it makes onStart skip the preference restore, switches the save button
	 * text and the save call from createChart to updateChart, and is stored by onStop so onCreate
	 * can restore it.
	 */
	boolean editFunction = false;
	
	/**
	 * Raw texts of the limit fields, parsed to float only on save; an empty text becomes -1 there
	 * and "-1" itself parses to -1, so -1 stands for a limit that was not given.
	 */
	String currentMaxValue = "-1";
	String currentMinValue= "-1";
	String currentIdealValue= "-1";
	String currentWarnTopValue= "-1";
	String currentWarnBottomValue= "-1";
	String currentName;
	String currentStartDate;
	String currentEndDate;
	/**
	 * 1 while the lines check box is ticked, 0 otherwise; passed unchanged to the chart.
	 */
	int currentLinesVisible  = 1;
	
	/**
	 * Spinner position of the chosen unit, -1 for none; the save button refuses to run while it is
	 * -1.
	 */
	int currentSelectedCitation = -1;
	
	/**
	 * Triple of the selected unit, compared ignoring case with Utility.getTripleString of each
	 * result at save; null until the spinner reports a selection.
	 */
	String selectedTripleString = null;
	/**
	 * Maps each unit text shown in the spinner to its triple. Because the key is the unit text,
	 * two triples with the same unit keep only the one put last. onAttachedToWindow replaces the
	 * map with an empty one before it refills the spinner.
	 */
	HashMap<String, String> citationTripleMatch;
	
	boolean fillOnResume = true;
	
	/**
	 * Text typed into the code dialog, read by its OK button to look up a location.
	 */
	String currentCode = "";
	/**
	 * Type of the last picker filled by preFillDatePicker; that picker's listener writes a date
	 * only while this is not -1.
	 */
	int tmpType = -1;
	/**
	 * Ids of the chosen method and spot, -1 when not chosen; save needs both, and
	 * fillCitationSpinner lists units only for the method id.
	 */
	long currentMethodId = -1;
	long currentLocationId = -1;

	/**
	 * Restores the values saved in the preferences into the input fields, unless an existing chart is edited.
	 */
	@Override
	protected void onStart() {
		// Runs after onCreate, so the values read here replace the defaults set at the end of
		// onCreate. In edit mode nothing is read, which keeps the chart values that
		// prefillGUIElements put into the fields.
		super.onStart();
		System.out.println("on start");
		if(!editFunction){
		String lastSave= prefs.getString("nameValue", "");
		// An empty stored name leaves the field untouched but still sets currentName to "".
		if(!lastSave.equalsIgnoreCase("")){
			chartName_edit.setText( lastSave);
		}
		currentName = lastSave;
		
		lastSave= prefs.getString("maxValue", "-1");
		// The field stays empty only for the exact text "-1.0", which prefillGUIElements stores
		// for an unset float limit (""+(-1f)); any other text, including "" after the reset in
		// onCreate, is written into the field.
		if(!lastSave.equalsIgnoreCase("" + "-1.0")){
			maxValue_edit.setText( lastSave);
		}
		currentMaxValue = lastSave;
		
		lastSave= prefs.getString("minValue", "-1");
		if(!lastSave.equalsIgnoreCase("" + "-1.0")){
			minValue_edit.setText( lastSave);
		}
		currentMinValue = lastSave;
		
		lastSave= prefs.getString("idealValue", "-1");
		if(!lastSave.equalsIgnoreCase("" + "-1.0")){
			idealValue_edit.setText( lastSave);
		}
		currentIdealValue = lastSave;
		
		lastSave= prefs.getString("warnTopValue", "-1");
		if(!lastSave.equalsIgnoreCase("" + "-1.0")){
			warnTopValue_edit.setText( lastSave);
		}
		currentWarnTopValue = lastSave;
		
		lastSave= prefs.getString("warnBottomValue", "-1");
		if(!lastSave.equalsIgnoreCase("" + "-1.0")){
			warnBottomValue_edit.setText( lastSave);
		}
		currentWarnBottomValue = lastSave;
		
		// The default of 1 shows a fresh screen with lines ticked; a stored 0 unticks the box.
		int lastSaveLines = prefs.getInt("linesVisible", 1);
		if(lastSaveLines != -1){
			linesVisibleCheck.setChecked(lastSaveLines == 1);
		}
		currentLinesVisible = prefs.getInt("linesVisible", 1);
		
		currentSelectedCitation = prefs.getInt("currentSelectedCitation", -1);
		citation_spinner.setSelection (currentSelectedCitation);
		
		// Dates are stored in the locale's default date format; empty strings, as written by the
		// reset in onCreate, leave pickers and buttons at today.
		preFillDatePicker(datepicker_start, prefs.getString("startDateValue", ""), 1);
		preFillDatePicker(datepicker_end, prefs.getString("endDateValue", ""), 2);
		}
	}
	
	/**
	 * Shows the spot as "location | customer | city", reading the location first and then its city
	 * and customer by the ids it holds. All three sources are closed before the text is set. If
	 * getLocationById returns null, the call to getCity_id throws a NullPointerException that this
	 * method does not catch.
	 */
	private void prefillEditSpot(long spotId){
		LocationDataSource locationDb = new LocationDataSource(this);
		Location location;
		CityDataSource cityDb = new CityDataSource(this);
		City city;
		CustomerDataSource cusDb = new CustomerDataSource(this);
		Customer customer;
		cityDb.open();
		cusDb.open();
		locationDb.open();
		location = locationDb.getLocationById(spotId);
		city = cityDb.getCityById(location.getCity_id());
		customer = cusDb.getCustomerById(location.getCustomer_id());
		cityDb.close();
		cusDb.close();
		locationDb.close();
		
		spot_edit.setText(location.getName() + " | " + customer.getName()  + " | " + city.getName());
	}
	
	private void clearEditSpotAndMethod(){
		spot_edit.setText("");
		method_edit.setText("");
	}
	
	// Prefills the DatePicker and its button with a date string in the default DateFormat of the locale
	private void preFillDatePicker(DatePicker picker, String dateStr, int type){
		// Only a non-empty string is parsed, with DateFormat.getDateInstance(), the default style
		// of the default locale, the same format every date on this screen is written in.
		if(dateStr!=null && dateStr.length() > 0 ){
			try{
				DateFormat dateFormat = DateFormat.getDateInstance();
				
				Date tmp = dateFormat.parse(dateStr);
				// Date.getYear counts from 1900 and getMonth is zero based like DatePicker's
				// month, so a parsed 15 March 2024 gives year 124 + 1900 = 2024, month 2, day 15.
				int year = tmp.getYear()+1900, month = tmp.getMonth(), day = tmp.getDate();
				// The type is also kept in the shared field tmpType, which the listener below
				// checks.
				tmpType = type;
				
				if(tmpType == 1){
					dateBtn1.setText(dateStr);
				}else{
					dateBtn2.setText(dateStr);
				}
		System.out.println("Prefill picker " + type + " with: " + year  + " "+ month + " " + day);
				// init replaces the listener set in onCreate; from now on this listener writes the
				// start or end date string, chosen by the type captured from this call.
				picker.init(year, month, day, new OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// A new Date starts at the current moment and then gets its year, month
						// and day replaced; only the date part reaches the formatted string.
						Date tmp = new Date();
						tmp.setYear(year-1900);
						tmp.setMonth(monthOfYear);
						tmp.setDate(dayOfMonth);
						DateFormat dateFormat = DateFormat.getDateInstance();
						// The type passed with this picker decides whether the start or the end
						// date is written.
						if(tmpType != -1){
							if(type == 1){
								currentStartDate = dateFormat.format(tmp);
							}else{
								currentEndDate = dateFormat.format(tmp);
							}
						}
					}

				});
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
	}

	@Override
	protected void onResume() {
		// Applies what a selection screen handed back through intent extras: filterValue is a
		// selected id and filterType says whether it is a spot or a method, while locationValue
		// and methodValue together hand over both at once.
		super.onResume();
		System.out.println("Resume");
		if(getIntent().getExtras() != null){
			long value = -1;
			int type = -1;

			value =  getIntent().getLongExtra("de.nordezo.lovibond.filterValue", -1);
			type = getIntent().getIntExtra("de.nordezo.lovibond.filterType", Constants.TYPE_SPOT);
			
			// Both ids must be present; this branch fills spot and method and stores their names
			// and ids, independent of the filter handling below.
			if(getIntent().getLongExtra("de.nordezo.lovibond.locationValue", -1) != -1 && getIntent().getLongExtra("de.nordezo.lovibond.methodValue", -1) != -1){
				// we have a location val and a method val
				Method namesResultMethodSelection = null;
				LocationDataSource database;
				Location location;
				long locationId = -1;
				long methodId = -1;
				
				try{
					methodId =  getIntent().getLongExtra("de.nordezo.lovibond.methodValue", -1);
					locationId = getIntent().getLongExtra("de.nordezo.lovibond.locationValue", -1);
					MethodDataSource dataBase = new MethodDataSource(this);
					dataBase.open();
					namesResultMethodSelection = dataBase.getMethodById(methodId);
					// Closing is wrapped so a failure there keeps the method already read; a
					// failure in opening or reading leaves the method null and skips the filling
					// below.
					try{dataBase.close();}catch(Exception ix){}
				}catch(Exception ex){
					
				}
				
				database = new LocationDataSource(this);
				database.open();
				location = database.getLocationById(locationId);
				database.close();
				
				
				if(location != null && namesResultMethodSelection != null){

					//now set spot and method edit =======================
					prefillEditSpot(location.getId());									
					prefs.edit().putString("spotValue", location.getName()).commit();
					prefs.edit().putLong("spotLong", locationId).commit();
					currentLocationId = locationId;
				
					method_edit.setText(namesResultMethodSelection.getName());
					System.out.println("Set Method Edit 5 to " + namesResultMethodSelection.getName());
					prefs.edit().putString("methodValue", namesResultMethodSelection.getName()).commit();
					prefs.edit().putLong("methodLong", methodId).commit();

					//now deal with the situation that we have a preselected SPOT ==================
					String spot = prefs.getString("spotValue", "");
					
					if(spot.length() > 0){
						prefillEditSpot(prefs.getLong("spotLong", -1));
						currentLocationId = prefs.getLong("spotLong", -1);
					}
					currentMethodId = methodId;
				}
			}
	
			
			System.out.println("resume: value: " + value);
			// Without a filter value, or with an unknown filter type, only the stored names are
			// cleared; spotLong and methodLong stay, so onAttachedToWindow can still restore spot
			// and method from them.
			if(value!=-1){
				// filter type 3: a location was selected, 4: a method was selected
				switch(type){
				// A spot was selected: show it, store its name and id, and restore the method name
				// from the preferences if one was stored earlier.
				case Constants.TYPE_SPOT:
					try{
						long id = value;
						
						LocationDataSource dataSource = new LocationDataSource(
								this);
						dataSource.open();
						Location location = dataSource.getLocationById(id);
						dataSource.close();
						if (location != null) {
							//Spot: Spotname | Customername | Cityname
			                                prefillEditSpot(location.getId());
			                                 prefs.edit().putString("spotValue", location.getName()).commit();
			                                 prefs.edit().putLong("spotLong", id).commit();
							if(prefs.getString("methodValue", "").length() > 0){
								
								method_edit.setText(prefs.getString("methodValue", ""));
								currentMethodId = prefs.getLong("methodLong", -1);
							}
							currentLocationId = id;
							
																
							// In edit mode the spinner is refilled with the chart's own triple so
							// its unit is preselected, and the method field shows the chart's
							// method even if another name was stored.
							if(chartToEdit != null){
								fillCitationSpinner(Utility.getTripleStringForGraph(chartToEdit));
								
																
								MethodDataSource methodDataSource = new MethodDataSource(this);
								methodDataSource.open();
								Method method = methodDataSource.getMethodById(chartToEdit.getMethod_id());
								methodDataSource.close();
								if(method != null){
									if(method_edit != null){
										method_edit.setText(method.getName());	
									}
									
								}
								
							}else{
								// Every triple built by fillCitationSpinner contains semicolons
								// and so never equals "", so nothing is preselected and
								// currentSelectedCitation keeps its value.
								fillCitationSpinner("");		

							}
														
						}
					}catch(Exception protectFail){
						protectFail.printStackTrace();
					}			
					break;
				// A method was selected: show and store it, restore the stored spot, and make it
				// the method whose units fillCitationSpinner lists.
				case Constants.TYPE_METHOD:
					
					try{
						long id = value;
						
						MethodDataSource dataBase = new MethodDataSource(this);
						dataBase.open();
						Method namesResultMethodSelection = dataBase.getMethodById(id);
						dataBase.close();
						if(namesResultMethodSelection != null){
							String nameResult = namesResultMethodSelection.getName();

							
							method_edit.setText(nameResult);
							prefs.edit().putString("methodValue", nameResult).commit();
							prefs.edit().putLong("methodLong", id).commit();
							
							
							if(prefs.getString("spotValue", "").length() >0){
								prefillEditSpot(prefs.getLong("spotLong", -1));
								currentLocationId = prefs.getLong("spotLong", -1);
							}
							// currentMethodId must be set before fillCitationSpinner below, which
							// reads it to load the measurements.
							currentMethodId = id;
							
							if(chartToEdit != null){
								fillCitationSpinner(Utility.getTripleStringForGraph(chartToEdit));
								
																
								MethodDataSource methodDataSource = new MethodDataSource(this);
								methodDataSource.open();
								Method method = methodDataSource.getMethodById(chartToEdit.getMethod_id());
								methodDataSource.close();
								if(method != null){
									if(method_edit != null){
										method_edit.setText(method.getName());	
									}
									
								}
								
							}else{
								fillCitationSpinner("");
					
		}

						}
					}catch(Exception ex){
						
                                                ex.printStackTrace();
					}
					
					break;
				// Any other filter type only clears the stored names.
				default:
					
					// user pressed back on other activity than location select or method select
					prefs.edit().putString("methodValue", "").commit();
						prefs.edit().putString("spotValue", "").commit();
						break;
				}
				
				
			}else{
				// user pressed back on other activity than location select or method select
				prefs.edit().putString("methodValue", "").commit();
				prefs.edit().putString("spotValue", "").commit();
				
			}
			
		}

	}
	
	/***
	 * Sets up the views and their listeners and loads the chart to edit, if one was requested.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Edit mode is decided first because the back reset, the title, the spinner, the button
		// text and the final prefill all depend on editFunction and chartToEdit.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_graphic);
		
		citationTripleMatch = new HashMap<String, String>();
		
		prefs = getSharedPreferences("scanActivity", Context.MODE_PRIVATE);

		// An explicit edit request needs editFunction == 1 and a chart id other than -1; the chart
		// must exist, since getMethod_id is called on the result at once.
		if(getIntent().getExtras() != null && getIntent().getIntExtra("de.nordezo.lovibond.editFunction", -1) == 1){
			long chartId = getIntent().getLongExtra("de.nordezo.lovibond.graphToEdit", -1);
			System.out.println("EDIT Chart ID: "+ chartId);
			if(chartId != -1){
				editFunction = true;
				ChartDataSource someChartDB = new ChartDataSource(this);
				someChartDB.open();
				chartToEdit = someChartDB.getChartById(chartId);
				someChartDB.close();
				
				//select Method
				
				currentMethodId = chartToEdit.getMethod_id();
			}
		}else{
			// Without that request, the flag and chart id that onStop stored decide edit mode, so
			// a recreated screen keeps editing the same chart; a stored flag with chart id -1
			// gives edit mode with no chart.
			if(prefs.getBoolean("editFunction", false)){
				editFunction = true;
				long chartId = prefs.getLong("chartToEditId", -1);
				if(chartId != -1){
					ChartDataSource someChartDB = new ChartDataSource(this);
					someChartDB.open();
					chartToEdit = someChartDB.getChartById(chartId);
					someChartDB.close();
					
					//select Method
					
					currentMethodId = chartToEdit.getMethod_id();
				}
			}
		}
		
		// Both buttons open the same dialog; the argument 1 or 2 picks the start or the end date.
		dateBtn1 = (Button) findViewById(R.id.graphic_new_dateBtn1);
		dateBtn2 = (Button) findViewById(R.id.graphic_new_dateBtn2);
		
		dateBtn1.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				createDateDialog(1);
			}

			
		});
		
		dateBtn2.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				createDateDialog(2);
			}

			
		});
		
		// The fonts are applied by looking the views up again, so this only needs setContentView
		// to have run.
		setNordezoFont();
		
		//set back arrow:
		//=====================================================
		//this code is especially to check from were this activity is called
		try{
			// A backIntent extra marks a fresh entry from another screen: it sets the back icon
			// and then clears the stored form.
			if(getIntent().getExtras()!= null && getIntent().getStringExtra("de.nordezo.lovibond.backIntent") != null){
					System.out.println("BACK TO: "+ getIntent().getStringExtra("de.nordezo.lovibond.backIntent"));
					// Tab 1 is used when the caller is MeasurementDetailActivity, tab 3 otherwise.
					int tabNum = getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MeasurementDetailActivity")  ? 1: 3;
					
					// If backIntent names this activity itself, back points to
					// GraphicSelectActivity. Class.forName throws for an unknown class name; the
					// catch below prints it, and the reset is then skipped as well.
					if(getIntent().getExtras() != null && getIntent().getStringExtra("de.nordezo.lovibond.backIntent") != null && !getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.NewGraphicActivity")){
						
						((MainActivity)getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), tabNum);
					}else{
						
						((MainActivity)getParent()).updateBackIcon(true, Class.forName("de.nordezo.lovibond.GraphicSelectActivity"), 3);							
					}
					//now reset all saved values
					prefs.edit().putString("methodValue", "").commit();
					prefs.edit().putString("spotValue", "").commit();
					prefs.edit().putString("nameValue", "").commit();

					// Limits are cleared to "" rather than "-1"; onStart then copies "" into the
					// fields and current values, and save turns an empty text into -1.
					prefs.edit().putString("maxValue", "").commit();
					prefs.edit().putString("minValue", "").commit();
					prefs.edit().putString("idealValue", "").commit();
					
					prefs.edit().putString("warnTopValue", "").commit();
					prefs.edit().putString("warnBottomValue", "").commit();
					
					// An empty date makes preFillDatePicker skip, so the pickers stay at today.
					prefs.edit().putString("startDateValue", "").commit();
					
					prefs.edit().putString("endDateValue", "").commit();
					
					
					// The lines flag returns to ticked and the citation position to none.
					prefs.edit().putInt("linesVisible", 1).commit();
					prefs.edit().putInt("currentSelectedCitation", -1).commit();
				
					// In edit mode the stored spot and method ids stay; prefillGUIElements writes
					// the chart's ids over them anyway.
					if(!editFunction){
					prefs.edit().putLong("spotLong", -1).commit();
					
					prefs.edit().putLong("methodLong", -1).commit();
					}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		//==============================================
		
		if(editFunction && chartToEdit != null){
			((MainActivity)this.getParent()).updateNavigationTitle(chartToEdit.getName());
			
		}else{
			((MainActivity)this.getParent()).updateNavigationTitle(this.getString(R.string.createGraphic));
		}
		
		linesVisibleCheck = (CheckBox) findViewById(R.id.graphic_checkBox);
		// Only tracks the check state in currentLinesVisible; nothing is stored until save or
		// onStop.
		linesVisibleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					currentLinesVisible = 1;
				}else{
					currentLinesVisible = 0;
				}
				
			}
			
		});
		
		
		citation_spinner  = (Spinner) findViewById (R.id.graphic_new_method_unit_spinner);
		// The spinner is filled from one of three sources: the edited chart's triple, a
		// handed-over measurement's first result, or nothing preselected.
		if(chartToEdit != null){
			
			fillCitationSpinner(Utility.getTripleStringForGraph(chartToEdit));
			
			
			// method_edit is assigned further down in onCreate, so at this point the null check
			// skips setting the name; prefillGUIElements sets it at the end of onCreate.
			MethodDataSource methodDataSource = new MethodDataSource(this);
			methodDataSource.open();
			Method method = methodDataSource.getMethodById(chartToEdit.getMethod_id());
			methodDataSource.close();
			if(method != null){
				if(method_edit != null){
					method_edit.setText(method.getName());	
				}
				
			}
			
		}else{
		// graphFromMeasId is assigned in onAttachedToWindow; while it is still -1 here, the else
		// branch fills the spinner without a preselection.
		if(this.graphFromMeasId != -1){
		
			System.out.println("GRAPH FROM MEAS: " + graphFromMeasId);
			MeasurementDataSource measureDB = new MeasurementDataSource(this);
			ResultDataSource resultDB = new ResultDataSource(this);
			measureDB.open();
			resultDB.open();
			Measurement meas = null;
			Result res = null;
			if(this.graphFromMeasId != -1){
			meas = measureDB.getMeasurementById(graphFromMeasId);
			if(meas  != null){
				// Only the first result of the measurement decides the preselected triple, and
				// only when the measurement has at least one result.
				if(meas.getResult_amount() >0){
					res = resultDB.getResultById(meas.getResult_id_1());
				}
				
			}
			}
						
			measureDB.close();
			resultDB.close();
			if(meas != null && res != null){
				currentMethodId = meas.getMethod_id();
				fillCitationSpinner(Utility.getTripleString(res, meas));	
			}
		}else{
			fillCitationSpinner("");
		}
		}
		// Turns a spinner position into the triple used at save: the adapter's String at that
		// position is the key into citationTripleMatch.
		citation_spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				currentSelectedCitation = position;
				
				Object o =  citation_spinner.getAdapter().getItem(currentSelectedCitation);
				String p = (String) o;
				
				System.out.println("====SELECT CITATION IN SPINNER: " + p);
				
				if(o != null){
					selectedTripleString = citationTripleMatch.get(p);
				System.out.println("===SELECTED TRIPLE STRING: " + selectedTripleString);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		// currentSelectedCitation is still -1 here unless fillCitationSpinner found a position to
		// preselect.
		if(currentSelectedCitation!=-1){
			citation_spinner.setSelection(currentSelectedCitation);
		}
		
		Button byCodeSelectMethodBtn = (Button) findViewById(R.id.graphic_new_selectByCodeBtn);
		byCodeSelectMethodBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
			createCodeSelectDialog();
			}
		});
		
		Button chartSaveButton = (Button) findViewById(R.id.graphic_new_button);
		if(editFunction){
			chartSaveButton.setText(this.getString(R.string.editGraphic));
		}else{
			chartSaveButton.setText(this.getString(R.string.createGraphic));
		}
		chartSaveButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Save needs a method, a spot and a unit; without any of them only the
				// pleaseSelectInGraphic toast appears.
				v.startAnimation(AnimationUtils.loadAnimation(NewGraphicActivity.this, R.anim.button_click_animation));
				
				String selectedUnit;
				if(currentMethodId != -1  && currentLocationId != -1 && currentSelectedCitation != -1){
				
				// The ids are narrowed to int for the query and for the chart.
				int methodId = (int) currentMethodId;
				int locationId = (int) currentLocationId;
				selectedUnit = (String) citation_spinner.getSelectedItem();
				List<Measurement> selectedMeas;
				
				DateFormat dateFormat = DateFormat.getDateInstance();
				// The dates come from the inline pickers, not from the stored strings: a picker on
				// 2024, month 0, day 15 builds new Date(124, 0, 15), which formats as 15 January
				// 2024 in the locale's style.
				Date tmpDate = new Date((datepicker_start.getYear()-1900), datepicker_start.getMonth(), datepicker_start.getDayOfMonth());
				currentStartDate = dateFormat.format(tmpDate);
				tmpDate = new Date((datepicker_end.getYear()-1900), datepicker_end.getMonth(), datepicker_end.getDayOfMonth());
				currentEndDate = dateFormat.format(tmpDate);
				
				
				System.out.println("Start date: " + currentStartDate + " end Date: " + currentEndDate);

				MeasurementDataSource db = new MeasurementDataSource(
						NewGraphicActivity.this);
				db.open();

				// The query receives both dates as these formatted strings together with the int
				// ids.
				selectedMeas = db.getMeasurementsForTimeIntervalAndMethodAndLocation(
						currentStartDate, currentEndDate, methodId, locationId);

				db.close();
				// An empty list or an empty name leads to one of the toasts at the end instead of
				// a chart.
				if(selectedMeas.size() > 0 && currentName.length() > 0){
					
					// count the results matching the selected citation triple;
					// a chart is built upon the same method with the same result unit
					// ====================================================================================
					
					ResultDataSource resultDataSource = new ResultDataSource(NewGraphicActivity.this);
					resultDataSource.open();
					
					int foundRightResults = 0; // if foundRight results > 1 -> we make our chart!
					
					Result tmpResult;
					Measurement tmpMeas;
					
					int diffCode = -1;
					int citationCode = -1;
					
					// Each result of each measurement is checked: index j picks result_id_1 to
					// result_id_4 for j from 0 to 3, so a result_amount above 4 adds loop passes
					// that read nothing.
					for (int i = 0; i  < selectedMeas.size(); i++)  {
						tmpMeas = selectedMeas.get(i);
						
						// every measurement has up to four results
						for (int j = 0; j < tmpMeas.getResult_amount(); j++) {
							
							tmpResult = null;
							// first iteration use result_id_1
							if (j == 0) {
								tmpResult = resultDataSource
										.getResultById(tmpMeas.getResult_id_1());
if (tmpResult != null) System.out.println("RESULT CITAION: " + tmpResult.getUnit() + ", Citation Code: " + tmpMeas.getCitation_code() + ", DiffCode: " + tmpResult.getDiffCode() + ", Method id: " +tmpMeas.getMethod_id());								
								
								// A result counts when it has a unit and its triple equals the
								// selected one ignoring case; diffCode and citationCode are
								// overwritten by each match, so the last match's values go into
								// the chart.
								if (tmpResult != null
										&& tmpResult.getUnit() != null && Utility.getTripleString(tmpResult, tmpMeas) != null
										&& Utility.getTripleString(tmpResult, tmpMeas).equalsIgnoreCase(selectedTripleString)) {
									foundRightResults++;
									diffCode = tmpResult.getDiffCode();
									citationCode = tmpMeas.getCitation_code();
								}
								
							}
							// second iteration use result_id_2
							if (j == 1) {
								tmpResult = resultDataSource
										.getResultById(tmpMeas.getResult_id_2());
								if (tmpResult != null) System.out.println("RESULT CITAION: " + tmpResult.getUnit() + ", Citation Code: " + tmpMeas.getCitation_code()+ ", DiffCode: " + tmpResult.getDiffCode()+ ", Method id: " +tmpMeas.getMethod_id());
								
								if (tmpResult != null
										&& tmpResult.getUnit() != null && Utility.getTripleString(tmpResult, tmpMeas) != null
										&& Utility.getTripleString(tmpResult, tmpMeas).equalsIgnoreCase(selectedTripleString)) {
									foundRightResults++;
									diffCode = tmpResult.getDiffCode();
									citationCode = tmpMeas.getCitation_code();
								}
								
							}
							
							if (j == 2) {
								tmpResult = resultDataSource
										.getResultById(tmpMeas.getResult_id_3());
								if (tmpResult != null) System.out.println("RESULT CITAION: " + tmpResult.getUnit() + ", Citation Code: " + tmpMeas.getCitation_code()+ ", DiffCode: " + tmpResult.getDiffCode()+ ", Method id: " +tmpMeas.getMethod_id());
								
								if (tmpResult != null
										&& tmpResult.getUnit() != null && Utility.getTripleString(tmpResult, tmpMeas) != null
										&& Utility.getTripleString(tmpResult, tmpMeas).equalsIgnoreCase(selectedTripleString)) {
									foundRightResults++;
									diffCode = tmpResult.getDiffCode();
									citationCode = tmpMeas.getCitation_code();
								}
								
							}
							
							if (j == 3) {
								tmpResult = resultDataSource
										.getResultById(tmpMeas.getResult_id_4());
								if (tmpResult != null) System.out.println("RESULT CITAION: " + tmpResult.getUnit() + ", Citation Code: " + tmpMeas.getCitation_code()+ ", DiffCode: " + tmpResult.getDiffCode()+ ", Method id: " +tmpMeas.getMethod_id());
								
								if (tmpResult != null
										&& tmpResult.getUnit() != null && Utility.getTripleString(tmpResult, tmpMeas) != null
										&& Utility.getTripleString(tmpResult, tmpMeas).equalsIgnoreCase(selectedTripleString)) {
									foundRightResults++;
									diffCode = tmpResult.getDiffCode();
									citationCode = tmpMeas.getCitation_code();
								}
								
							}
							

						}

					}
					
					
					resultDataSource.close();
					System.out.println("foundRightResults : "+ foundRightResults);
					// At least two matching results are needed; one or none only shows the
					// onlyOneMeasFound toast. Two measurements with one matching result each give
					// 2 and create the chart.
					if (foundRightResults > 1) {
						
						float maxValue = -1;
						float minValue = -1;
						float idealValue = -1;
						float warnTopValue = -1;
						float warnBottomValue = -1;
						
						// once a value fails to parse, it and all following values stay -1
						try{
							// For example "7.5" parses to 7.5f, "" and "-1" both give -1, and
							// "-1.0" from an edited chart gives -1 as well.
							maxValue = currentMaxValue.length() > 0 ? Float.parseFloat(currentMaxValue) : -1;
							minValue = currentMinValue.length() > 0 ? Float.parseFloat(currentMinValue) : -1;
							idealValue = currentIdealValue.length() > 0 ? Float.parseFloat(currentIdealValue) : -1;
							warnTopValue = currentWarnTopValue.length() > 0 ? Float.parseFloat(currentWarnTopValue) : -1;
							warnBottomValue = currentWarnBottomValue.length() > 0 ? Float.parseFloat(currentWarnBottomValue) : -1;
						}catch(Exception ex){
							ex.printStackTrace();
						}
						
						System.out.println(currentLinesVisible);
						
						// This object is used only for a new chart; the update below passes the
						// same values one by one, with -1 in place of the measurement list and the
						// edited chart's id cast to int.
						Chart chart = new Chart(currentName, currentStartDate, currentEndDate, maxValue, minValue, idealValue, warnTopValue, warnBottomValue, methodId, locationId, selectedMeas, 1, diffCode, citationCode, currentLinesVisible);
			
						ChartDataSource chartDS = new ChartDataSource(NewGraphicActivity.this);
						chartDS.open();
						if(editFunction){
							System.out.println("Update  function!");
							chartDS.updateChart(currentName, currentStartDate, currentEndDate, maxValue, minValue, idealValue, warnTopValue, warnBottomValue, methodId, locationId, -1, 1, diffCode, citationCode, currentLinesVisible, (int)chartToEdit.getId());
						}else{
							chartDS.createChart(chart);
						}
						chartDS.close();
						System.out.println("Diff code: " + diffCode);
						System.out.println("Citation Code: " + citationCode);
						
						//switch to graph select activity
						((MainActivity)getParent()).updateContent(GraphicSelectActivity.class, 3, null);
					} else {
						Toast.makeText(NewGraphicActivity.this, NewGraphicActivity.this.getString(R.string.onlyOneMeasFound), Toast.LENGTH_LONG).show();
						
					}
				}else{
					// With measurements but no name, or with no measurements at all, the name
					// check decides which toast appears.
					if(currentName.length() == 0){
						Toast.makeText(NewGraphicActivity.this, NewGraphicActivity.this.getString(R.string.pleaseInsertName).toString(), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(NewGraphicActivity.this, NewGraphicActivity.this.getString(R.string.couldntFindValuesForTime).toString(), Toast.LENGTH_LONG).show();
					}
				}
				}else{
					Toast.makeText(NewGraphicActivity.this, NewGraphicActivity.this.getString(R.string.pleaseSelectInGraphic).toString(), Toast.LENGTH_LONG).show();
				}

				
			}
			
		});
		
		
		//BEGIN OF ENTRY LISTENER
		
		chartName_edit = (EditText) findViewById(R.id.graphic_new_graphicName);
		
		chartName_edit.addTextChangedListener(new TextWatcher() {

		    /**
		     * This method is called to notify you that, within s, the count characters beginning at start have just replaced old text that had length before.
		     */
		    public void onTextChanged(CharSequence s, int start,
		            int before, int count) {
		    }

		    /**
		     * This method is called to notify you that, within s, the count characters beginning at start are about to be replaced by new text with length after.
		     */
		    public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {

		    }

		    public void afterTextChanged(Editable s) {
		        // Unlike the limit fields, the name follows every change, so clearing the field
		        // sets currentName to "" and save then asks for a name.
		        currentName = s.toString();

		    }
		});
		
		
		//---------------------------------------------------
		// -------------------------------

		minValue_edit = (EditText) findViewById(R.id.graphic_new_minValue);
		// Decimal input without the signed flag, so the keyboard offers no minus sign and -1 can
		// keep meaning "not set".
		minValue_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		minValue_edit.addTextChangedListener(new TextWatcher() {

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start have just replaced old text that
			 * had length before.
			 */
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start are about to be replaced by new
			 * text with length after.
			 */
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			
				// Only non-empty text is stored, so clearing the field keeps the previous text in
				// currentMinValue and that text is still saved.
				if(s.toString().length()>0){
					currentMinValue  = s.toString();
				}
			}
		});
		
		
		
		idealValue_edit = (EditText) findViewById(R.id.graphic_new_indexValue);
		idealValue_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		idealValue_edit.addTextChangedListener(new TextWatcher() {

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start have just replaced old text that
			 * had length before.
			 */
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start are about to be replaced by new
			 * text with length after.
			 */
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// Same rule as the minimum: an emptied field keeps the last non-empty text.
				if (s.toString().length() > 0) {
					currentIdealValue = s.toString();
				}
			}
		});
		
		warnTopValue_edit = (EditText) findViewById(R.id.graphic_new_warnTopValue);
		warnTopValue_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		warnTopValue_edit.addTextChangedListener(new TextWatcher() {

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start have just replaced old text that
			 * had length before.
			 */
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start are about to be replaced by new
			 * text with length after.
			 */
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// Same rule as the minimum: an emptied field keeps the last non-empty text.
				if (s.toString().length() > 0) {
					currentWarnTopValue  = s.toString();
				}
			}
		});
		
		warnBottomValue_edit = (EditText) findViewById(R.id.graphic_new_warnBottomValue);
		warnBottomValue_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		warnBottomValue_edit.addTextChangedListener(new TextWatcher() {

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start have just replaced old text that
			 * had length before.
			 */
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start are about to be replaced by new
			 * text with length after.
			 */
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// Same rule as the minimum: an emptied field keeps the last non-empty text.
				if (s.toString().length() > 0) {
					currentWarnBottomValue = s.toString();
				}
			}
		});
		
		
		
		maxValue_edit = (EditText) findViewById(R.id.graphic_new_maxValue);
		maxValue_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		maxValue_edit.addTextChangedListener(new TextWatcher() {

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start have just replaced old text that
			 * had length before.
			 */
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start are about to be replaced by new
			 * text with length after.
			 */
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// Same rule as the minimum: an emptied field keeps the last non-empty text.
				if (s.toString().length() > 0) {
					currentMaxValue = s.toString();
				}
			}
		});
		
		
		
		spot_edit = (EditText) findViewById(R.id.graphic_new_spot_edit);
		// Opens the spot selection inside the parent on tab 3, passing this class as backIntent
		// and the current edit flag as name/value pairs to the parent's updateContent.
		spot_edit.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				List<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();
				
				HashMap<String, Object> pair = new HashMap<String, Object>();
				pair.put("name", "backIntent");
				pair.put("value", NewGraphicActivity.class);
				list.add(pair);
				
				HashMap<String, Object> pair2 = new HashMap<String, Object>();
				pair2.put("name", "editFunction");
				pair2.put("value", editFunction);
				list.add(pair2);
				
				((MainActivity)NewGraphicActivity.this.getParent()).updateContent(SelectSpotActivity.class, 3, list);
				
			
			}
		});
		
		method_edit = (EditText) findViewById(R.id.graphic_new_method_edit);
       
		method_edit.setOnClickListener(new OnClickListener() { 
			// Opens the method selection inside the parent on tab 3 with this class as backIntent;
			// unlike the spot selection, no edit flag is passed.
			@Override
			public void onClick(View v) {
				
				//now create pairs for extra data in the next intent
				List<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();
				
				HashMap<String, Object> pair = new HashMap<String, Object>();
				pair.put("name", "backIntent");
				pair.put("value", NewGraphicActivity.class);
				list.add(pair);
				
				((MainActivity)NewGraphicActivity.this.getParent()).updateContent(SelectMethodActivity.class, 3, list);
			}

			
		});
		
		
				
		datepicker_start = (DatePicker) findViewById(R.id.graphic_datePicker1);
		// Both pickers start at today with listeners that keep the date strings current;
		// preFillDatePicker or the date dialog later replaces these listeners.
		Date today = new Date();
		DateFormat dateFormat = DateFormat.getDateInstance();
		dateBtn1.setText(dateFormat.format(today));
		// Date.getYear counts from 1900, so 1900 is added back for DatePicker.
		datepicker_start.init(today.getYear() + 1900, today.getMonth(),
				today.getDate(), new OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Date tmp = new Date();
						tmp.setYear(year-1900);
						tmp.setMonth(monthOfYear);
						tmp.setDate(dayOfMonth);
						DateFormat dateFormat = DateFormat.getDateInstance();
						
						currentStartDate = dateFormat.format(tmp);
						
						System.out.println("new currentStartDate " + currentStartDate);
					}

				});

		datepicker_end = (DatePicker) findViewById(R.id.graphic_datePicker2);
		dateBtn2.setText(dateFormat.format(today));
		datepicker_end.init(today.getYear() + 1900, today.getMonth(),
				today.getDate(), new OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Date tmp = new Date();
						tmp.setYear(year-1900);
						tmp.setMonth(monthOfYear);
						tmp.setDate(dayOfMonth);
						DateFormat dateFormat = DateFormat.getDateInstance();
						
						currentEndDate = dateFormat.format(tmp);
						System.out.println("new currentEndDate " + currentEndDate);
					}

				});

		
		// Defaults for a new form, set after all listeners exist; onStart, which runs next,
		// overwrites them from the preferences unless in edit mode, and prefillGUIElements
		// overwrites them from the chart.
		currentMaxValue = "-1";
		currentMinValue= "-1";
		currentIdealValue= "-1";
		currentWarnTopValue= "-1";
		currentWarnBottomValue= "-1";
		currentName = "";
		currentStartDate = dateFormat.format(today);
		currentEndDate = dateFormat.format(today);
		currentLinesVisible = 1;
		currentSelectedCitation = 1;
		
		
						
		// Prefilling comes last because it needs every view found above and would otherwise be
		// overwritten by the defaults just set.
		if(editFunction){
			this.prefillGUIElements();
		}

	}
	

	
	/**
	 *  Fills all input fields with the values of the chart to edit and saves them to the preferences.
	 *
	 */
	private void prefillGUIElements(){
		
		// Nothing happens without a chart, which includes a stored edit flag with no chart id.
		if(chartToEdit != null){
			
			LocationDataSource db = new LocationDataSource(this);
			MethodDataSource mDS = new MethodDataSource(this);
			mDS.open();
			Method m = mDS.getMethodById(chartToEdit.getMethod_id());
			
			mDS.close();
			
			
			db.open();
			Location loc = db.getLocationById(chartToEdit.getLocation_id());
			db.close();
			
			//now set spot and method edit =======================
			// A chart whose spot was deleted leaves the spot field empty.
			if(loc != null){
				prefillEditSpot(loc.getId());
			}
										
								
								method_edit.setText(m.getName());	
								
								System.out.println("Set Method Edit to " + m.getName());
								
			
		chartName_edit.setText(chartToEdit.getName());
		System.out.println("der wert ist aktuell: " +chartToEdit.getMax_value());
		// Only limits of 0 or more are shown, so -1, meaning not set, leaves the field empty; a
		// float such as 7.5 is shown as "7.5".
		if(chartToEdit.getMax_value()>=0.0f){
			
			maxValue_edit.setText(""+ chartToEdit.getMax_value());
		}
		
		if(chartToEdit.getMin_value()>=0.0f){
			
			minValue_edit.setText("" +chartToEdit.getMin_value());
		}
		
		if(chartToEdit.getTop_warn_value() >= 0.0f){
			
			warnTopValue_edit.setText("" + chartToEdit.getTop_warn_value());
		}
		
		if(chartToEdit.getBottom_warn_value() >= 0.0f){
			
			warnBottomValue_edit.setText("" + chartToEdit.getBottom_warn_value());
		}
		
		if(chartToEdit.getIdeal_value() >= 0.0f){
			
			idealValue_edit.setText("" + chartToEdit.getIdeal_value());
		}
		
		// Chart dates are parsed in the locale date format; a date stored in another format leaves
		// that picker at today.
		preFillDatePicker(datepicker_start, chartToEdit.getDate_start(), 1);
		preFillDatePicker(datepicker_end, chartToEdit.getDate_end(), 2);
		
		// setChecked fires the check box listener, which sets currentLinesVisible as well.
		if(chartToEdit.getLines_visible()==1){
			linesVisibleCheck.setSelected(true);
			linesVisibleCheck.setChecked(true);
		}else{
			linesVisibleCheck.setSelected(false);
			linesVisibleCheck.setChecked(false);
		}
		
		currentName = chartToEdit.getName();
		// Float limits become strings, so an unset limit is stored as "-1.0", the text onStart
		// treats as empty.
		currentMaxValue = ""+chartToEdit.getMax_value();
		currentMinValue = "" + chartToEdit.getMin_value();
		currentIdealValue = "" + chartToEdit.getIdeal_value();
		currentWarnTopValue = "" + chartToEdit.getTop_warn_value();
		currentWarnBottomValue = "" + chartToEdit.getBottom_warn_value();
		currentStartDate = chartToEdit.getDate_start();
		currentEndDate = chartToEdit.getDate_end();
		currentLinesVisible = chartToEdit.getLines_visible();	
		currentMethodId = chartToEdit.getMethod_id();
		currentLocationId = chartToEdit.getLocation_id();
		
		System.out.println("======Fill citation with: "+ Utility.getTripleStringForGraph(chartToEdit) );
		// Relies on currentMethodId set just above, since the spinner lists units of that method.
		fillCitationSpinner(Utility.getTripleStringForGraph(chartToEdit));
		
		
		MethodDataSource methodDataSource = new MethodDataSource(this);
		methodDataSource.open();
		Method method = methodDataSource.getMethodById(chartToEdit.getMethod_id());
		methodDataSource.close();
		if(method != null){
			if(method_edit != null){
				method_edit.setText(method.getName());	
			}
			
		}
		
		//rewrite preferences
		prefs.edit().putString("nameValue", currentName).commit();
		prefs.edit().putLong("spotLong", currentLocationId).commit();
		prefs.edit().putLong("methodLong", currentMethodId).commit();
		
		
		prefs.edit().putString("maxValue", currentMaxValue).commit();
		prefs.edit().putString("minValue", currentMinValue).commit();
		prefs.edit().putString("idealValue", currentIdealValue).commit();
		
		prefs.edit().putString("warnTopValue", currentWarnTopValue).commit();
		prefs.edit().putString("warnBottomValue", currentWarnBottomValue).commit();
		
		prefs.edit().putString("startDateValue", currentStartDate).commit();
		
		prefs.edit().putString("endDateValue", currentEndDate).commit();
		
		
		prefs.edit().putInt("linesVisible", currentLinesVisible).commit();
		prefs.edit().putInt("currentSelectedCitation", currentSelectedCitation).commit();
		
		
		}
	}
	
	/**
	 * Lists each distinct unit of the results of measurements of currentMethodId, across all spots
	 * and dates, and preselects the entry whose triple equals selectedTripleInGraph. With
	 * currentMethodId -1 the spinner gets an empty adapter. It also adds unit-to-triple pairs to
	 * citationTripleMatch and may set currentSelectedCitation.
	 */
	private void fillCitationSpinner(String selectedTripleInGraph) {

		
		List<Measurement> meas = null;
		if(currentMethodId != -1){
			MeasurementDataSource dbM = new MeasurementDataSource(this);
			dbM.open();
			meas = dbM.getMeasurementsByMethod(currentMethodId);
			System.out.println("found " + meas.size() + " items");
			dbM.close();
		}
		
		
		ResultDataSource dataBase = new ResultDataSource(this);

		dataBase.open();
		Result result = null;
		List<String> citations = new LinkedList<String>();
		
		
		
		List<String> diffCodeList = new LinkedList<String>();
		int posToSelect = -1;
		if(meas != null){
		for (Measurement m : meas) {
			// Index i picks result_id_1 to result_id_4 as in the save loop; indices from 4 up read
			// no result.
			for (int i = 0; i < m.getResult_amount(); i++) {
				result = null;
				if (i == 0) {
					result = dataBase.getResultById(m.getResult_id_1());
				} else {
					result = null;
				}
				if (i == 1) {
					result = dataBase.getResultById(m.getResult_id_2());
				}
				if (i == 2) {
					result = dataBase.getResultById(m.getResult_id_3());
				}
				if (i == 3) {
					result = dataBase.getResultById(m.getResult_id_4());
				}
	
				

				if (result != null) {
					// each "diffCode;citationCode;methodId" triple is listed only once
					String triple = "" + result.getDiffCode() + ";" +m.getCitation_code()+ ";" + (int)currentMethodId;			
					
					// For example diffCode 2, citation code 1 and method 15 give the triple
					// "2;1;15".
					if(!diffCodeList.contains(triple)){
						// A result without a unit, or with an empty one, is neither listed nor
						// recorded in diffCodeList, so a later result with the same triple and a
						// unit can still be listed.
						if(result.getUnit()!=null){
							if(result.getUnit().length()>0){
								
						System.out.println("Adding citation form: " + result.getUnit());
						citations.add(result.getUnit());
						this.citationTripleMatch.put(result.getUnit(), triple);
						// The position is the index the unit just got in the list.
						if(triple.equalsIgnoreCase(selectedTripleInGraph)){
							posToSelect = citations.size() -1 ;
						}
						diffCodeList.add(triple);
							}
							
						}
						}
					}
				}
			}
		}
		dataBase.close();
		// ArrayAdapter receives a String array copied from the list.
		Object[] objects = citations.toArray();
		String[] citationStringArray = new String[objects.length];
		for(int i = 0 ; i < citationStringArray.length ; i++){
			citationStringArray[i] = (String) objects[i];
			System.out.println("Adding citation form2 : " + citationStringArray[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, citationStringArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citation_spinner.setAdapter(adapter);
		System.out.println("RIGHT POSITION: " + posToSelect);
		// Without a match, the spinner's selection and currentSelectedCitation stay as they were.
		if(posToSelect != -1){
			citation_spinner.setSelection(posToSelect);
			this.currentSelectedCitation = posToSelect;
		}
	}
	
	

	/**
	 * For automatic hide on touch
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Hides the soft keyboard when a touch ends outside the focused text field. v is read
		// before the event is passed on, w after it.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		if (v instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts the raw screen position into the coordinates of the view's parent: with
			// left 20, screen x 50 and raw x 40, x = 40 + 20 - 50 = 10, which is left of 20 and so
			// outside the field.
			float x = ev.getRawX() + w.getLeft() - scrcoords[0];
			float y = ev.getRawY() + w.getTop() - scrcoords[1];

			Log.d("Activity", "Touch event " + ev.getRawX() + "," + ev.getRawY()
					+ " " + x + "," + y + " rect " + w.getLeft() + "," + w.getTop()
					+ "," + w.getRight() + "," + w.getBottom() + " coords "
					+ scrcoords[0] + "," + scrcoords[1]);
			// Only lifting the finger outside the field's rectangle hides the keyboard; touches
			// inside keep it open.
			if (ev.getAction() == MotionEvent.ACTION_UP
					&& (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
							.getBottom())) {
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
		// The result of the normal dispatch is returned unchanged, so hiding the keyboard does not
		// consume the touch.
		return ret;
	}
	
	/**
	 * Picker of the open date dialog, kept in a field so the dialog's OK button can read the
	 * chosen date.
	 */
	DatePicker picker_overlay;
	/**
	 * Asks for a code and on OK shows the first location from getLocationsByCode as the spot and
	 * stores its id and name; only the spot changes, the method stays. An empty list makes get(0)
	 * throw, and the catch turns that into the noMatchingLocation toast.
	 */
	private void createCodeSelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// get the font
		Typeface lightFont = Typeface.createFromAsset(getAssets(),
				"fonts/Frutiger-Light.ttf");
		Typeface romanFont = Typeface.createFromAsset(getAssets(),
				"fonts/Frutiger-Roman.ttf");

		// Setting up the layout
		LinearLayout mainLayout = new LinearLayout(this);

		mainLayout.setLayoutParams(new SlidingPaneLayout.LayoutParams(SlidingPaneLayout.LayoutParams.MATCH_PARENT,
				SlidingPaneLayout.LayoutParams.WRAP_CONTENT));
		mainLayout.setPadding(28, 28, 28, 28);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		TextView textName = new TextView(this);
		textName.setText(this.getString(R.string.meas_code));
		textName.setTypeface(lightFont);

		EditText names = new EditText(this);
		names.setHint("Code");
		names.setTypeface(romanFont);

		names.addTextChangedListener(new TextWatcher() {

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start have just replaced old text that
			 * had length before.
			 */
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/**
			 * This method is called to notify you that, within s, the count
			 * characters beginning at start are about to be replaced by new
			 * text with length after.
			 */
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

				// Kept in a field because the OK listener is created before any text is typed.
				currentCode = s.toString();

			}
		});

		mainLayout.addView(textName);
		mainLayout.addView(names);

		builder.setView(mainLayout).setTitle(
				this.getString(R.string.byCode));
		builder.setNegativeButton(this.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(this.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try{
						LocationDataSource db = new LocationDataSource(NewGraphicActivity.this);
						db.open();
						Location l = db.getLocationsByCode(currentCode).get(0);
						db.close();
						
						// A null first element shows the same toast as an empty list.
						if(l != null){
							prefillEditSpot(l.getId());
							currentLocationId =  l.getId();
							prefs.edit().putLong("spotLong", l.getId()).commit();
							prefs.edit().putString("spotValue", l.getName()).commit();
						}else{
							Toast.makeText(NewGraphicActivity.this, NewGraphicActivity.this.getString(R.string.noMatchingLocation), Toast.LENGTH_SHORT).show();
						}
						}catch(Exception ex){
							ex.printStackTrace();
							Toast.makeText(NewGraphicActivity.this, NewGraphicActivity.this.getString(R.string.noMatchingLocation), Toast.LENGTH_SHORT).show();
						}
						// The dialog closes after both success and failure.
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}
	/**
	 * Shows a spinner-only date picker for the start date (type 1) or the end date (other types),
	 * starting at the stored date string. On OK it writes the chosen date to the date string, the
	 * button label and the inline picker.
	 */
	private void createDateDialog(int type){
		
AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		
		//get the font
		Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf");
		Typeface romanFont = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf");
		
		//Setting up the layout
		LinearLayout mainLayout = new LinearLayout(this);
		
		mainLayout.setLayoutParams(new SlidingPaneLayout.LayoutParams(SlidingPaneLayout.LayoutParams.MATCH_PARENT, SlidingPaneLayout.LayoutParams.WRAP_CONTENT));
		mainLayout.setPadding(28, 28, 28, 28);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		picker_overlay = new DatePicker(this);
		
		
		
		//set date of picker_overlay and currentstart/end-date
		picker_overlay.setCalendarViewShown(false);
		try{
		System.out.println("Current Start Date is: " + currentStartDate);
		System.out.println("Current End Date is: " + currentEndDate);
		DateFormat format = DateFormat.getDateInstance();
		// The start date is parsed for both types and replaced by the end date for type 2; a
		// failing parse leaves the picker at its own default date.
		Date date = format.parse(currentStartDate);
		if(type ==2) {
		date = format.parse(currentEndDate);
		}
		picker_overlay.init(date.getYear() + 1900, date.getMonth(), date.getDate(), null);
		}catch(Exception ex){
			ex.printStackTrace();
			
		}
		//------------------------------------------
		
		dateEditBtnSet = type;
		
		// The title reads "to" unless the dialog edits the start date.
		String title = this.getString(R.string.graphic_new_to);
		if(dateEditBtnSet ==1){
			title = this.getString(R.string.graphic_new_from);
		}
		
		
		
		mainLayout.addView(picker_overlay);
		
		
			
		builder.setView(mainLayout).setTitle(title);
		builder.setNegativeButton(this.getString(R.string.cancel),
				      new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int id) {
				        	  dialog.dismiss();
				          }
				      });
		builder.setPositiveButton(this.getString(R.string.ok),
				      new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int id) {
				        	 try{  
				        	 DateFormat dateFormat = DateFormat.getDateInstance();
				        	  
							 
				        	  // Converts back: DatePicker year 2024 becomes 124 for the Date
				        	  // constructor, and the month stays zero based.
				        	  Date date = new Date((picker_overlay.getYear()-1900), picker_overlay.getMonth(), picker_overlay.getDayOfMonth());
				        	
				        	  if(dateEditBtnSet == 1){
				        		  
				        		  
						        	  currentStartDate = dateFormat.format(date);
						        	 
						        	  dateBtn1.setText(dateFormat.format(date));
						        	  // Re-initialising the inline picker with a null listener
						        	  // removes the listener set before, so later changes on that
						        	  // picker no longer update currentStartDate; the save button
						        	  // still reads the picker itself.
						        	  datepicker_start.init(picker_overlay.getYear(), picker_overlay.getMonth(), picker_overlay.getDayOfMonth(), null);
				        	  }else{
				        		  
				        		  currentEndDate = dateFormat.format(date);
						        	  dateBtn2.setText(dateFormat.format(date));
						        	  datepicker_end.init(picker_overlay.getYear(), picker_overlay.getMonth(), picker_overlay.getDayOfMonth(), null);
				        	  }
				        	  
				        	 }catch(Exception ex){ex.printStackTrace();}
				        	  
				    		
				        	  dialog.dismiss();
				          }
				      });
		
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
		  
	}
	
	/**
	 * Applies the light face to labels and the roman face to inputs and the save button, loading
	 * both fonts from assets on each call; it looks up its own views, so it works right after
	 * setContentView.
	 */
	public void setNordezoFont() {

		// load the fonts
		Typeface lightFont = Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Light.ttf");
		Typeface romanFont = Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Roman.ttf");
		
		TextView descriptionFirst = (TextView) findViewById(R.id.graphic_new_desc_first);
		TextView description = (TextView) findViewById(R.id.graphic_new_desc);
		TextView fromBtn = (TextView) findViewById(R.id.graphic_new_from);
		TextView toBtn = (TextView) findViewById(R.id.graphic_new_to);
		
		EditText graphicName = (EditText) findViewById(R.id.graphic_new_graphicName);
		EditText indexValue = (EditText) findViewById(R.id.graphic_new_indexValue);
		EditText minValue = (EditText) findViewById(R.id.graphic_new_minValue);
		EditText maxValue = (EditText) findViewById(R.id.graphic_new_maxValue);
		
		EditText spotEdit = (EditText) findViewById(R.id.graphic_new_spot_edit);
		EditText warnTopValue_edit = (EditText) findViewById(R.id.graphic_new_warnTopValue);
		EditText warnBottomValue_edit = (EditText) findViewById(R.id.graphic_new_warnBottomValue);
		
		
		Button graphicBtn = (Button) findViewById(R.id.graphic_new_button);
		
		descriptionFirst.setTypeface(lightFont);
		description.setTypeface(lightFont);
		fromBtn.setTypeface(lightFont);
		toBtn.setTypeface(lightFont);
		
		graphicName.setTypeface(romanFont);
		indexValue.setTypeface(romanFont);
		minValue.setTypeface(romanFont);
		maxValue.setTypeface(romanFont);
		spotEdit.setTypeface(romanFont);
		
		warnTopValue_edit.setTypeface(romanFont);
		warnBottomValue_edit.setTypeface(romanFont);
		graphicBtn.setTypeface(romanFont);
		
	}
	
	@Override
	protected void onStop() {

	// Saves the whole form under the keys onStart reads, plus the edit flag and chart id that
	// onCreate reads, so leaving for a selection screen and coming back restores what was typed.
	super.onStop();
		System.out.println("on stop");
		
			// now save this data! =================================================
			
			prefs.edit().putString("nameValue", currentName).commit();
			
			
			prefs.edit().putString("maxValue", currentMaxValue).commit();
			prefs.edit().putString("minValue", currentMinValue).commit();
			prefs.edit().putString("idealValue", currentIdealValue).commit();
			
			prefs.edit().putString("warnTopValue", currentWarnTopValue).commit();
			prefs.edit().putString("warnBottomValue", currentWarnBottomValue).commit();
			
			prefs.edit().putString("startDateValue", currentStartDate).commit();
			
			prefs.edit().putString("endDateValue", currentEndDate).commit();
			
			
			prefs.edit().putInt("linesVisible", currentLinesVisible).commit();
			prefs.edit().putInt("currentSelectedCitation", currentSelectedCitation).commit();
			
			// chartToEditId is written only in edit mode with a chart; outside edit mode only the
			// flag is reset, and onCreate ignores the old id while the flag is false.
			if(editFunction){
				// save chart data to shared pref
				prefs.edit().putBoolean("editFunction", true).commit();
				if(chartToEdit != null){
				prefs.edit().putLong("chartToEditId", chartToEdit.getId()).commit();
				}
				
			}else{
				prefs.edit().putBoolean("editFunction", false).commit();
			}
		
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// graphFromMeasId is reset on each attach and set only from a pending
		// Utility.measForGraph.
		graphFromMeasId = -1;
		if(Utility.measForGraph != null){
			graphFromMeasId = Utility.measForGraph.getId();
			try{
				// Only the start picker is moved to the measurement's day; the end picker stays as
				// it is.
				if(this.datepicker_start != null){
					// The measurement's day is read as a scan writes it (Utility.dateFormat), else in
					// the locale date format, as MeasurementDataSource reads it.
					String date = Utility.measForGraph.getDate();
					Date day;
					try {
						day = Utility.dateFormat.parse(date);
					} catch (Exception e) {
						day = DateFormat.getDateInstance().parse(date);
					}
					preFillDatePicker(this.datepicker_start, DateFormat.getDateInstance().format(day), 1);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// Clearing the static field makes the handed-over measurement apply only once.
			Utility.measForGraph = null;
		}
		
		// A fresh map drops the unit-to-triple pairs of earlier fills before the spinner is
		// refilled at the end of this method.
		citationTripleMatch = new HashMap<String, String>();
		
		// Spot and method are restored only when both ids are stored and both rows exist.
		if(prefs.getLong("methodLong", -1) != -1 && prefs.getLong("spotLong", -1) != -1){
			long methodId =  prefs.getLong("methodLong", -1);
			long locationId = prefs.getLong("spotLong", -1);
			
			MethodDataSource methPrefDB = new MethodDataSource(this);
			methPrefDB.open();
			Method m = methPrefDB.getMethodById(methodId);
			methPrefDB.close();
			
			LocationDataSource locationDB = new LocationDataSource(this);
			locationDB.open();
			Location locPref = locationDB.getLocationById(locationId) ;
			locationDB.close();
			
			if(locPref != null &&  m != null){		
				
				prefillEditSpot(locPref.getId());
											
				prefs.edit().putString("spotValue", locPref.getName()).commit();
				prefs.edit().putLong("spotLong", locationId).commit();
				currentLocationId = locationId;
				
				
				// Only set the method when no existing chart is edited
				if(chartToEdit == null){
					method_edit.setText(m.getName());
					System.out.println("Set Method Edit 1 to " + m.getName());
					prefs.edit().putString("methodValue", m.getName()).commit();
					prefs.edit().putLong("methodLong", methodId).commit();
					if(prefs.getString("spotValue", "").length() > 0){
						prefillEditSpot(prefs.getLong("spotLong", -1));
						currentLocationId = prefs.getLong("spotLong", -1);
					}
					currentMethodId = methodId;
				}
				
			}
		}else{
			// With either id missing, the back icon points to GraphicSelectActivity in edit mode
			// or when a filter value came in; otherwise method and citation are reset, so the
			// spinner below lists nothing unless a measurement was handed over.
			if(editFunction || getIntent().getLongExtra("de.nordezo.lovibond.filterValue", -1) != -1){
				System.out.println("UPDATE BACK ICON TOP IN NEW GRAPHIC!");
				((MainActivity)this.getParent()).updateBackIcon(true, GraphicSelectActivity.class, 3);
			}else{
				currentSelectedCitation = -1;
				currentMethodId = -1;
			}
		}
		

		// Same back icon choice as in onCreate, but without clearing the stored form; without any
		// extras the back icon leads to GraphicSelectActivity.
		try{
			if(getIntent().getExtras()!= null ){
				if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent") != null){
					System.out.println("BACK TO: "+ getIntent().getStringExtra("de.nordezo.lovibond.backIntent"));
					int tabNum = getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MeasurementDetailActivity")  ? 1: 3;
					
					if(getIntent().getExtras() != null && getIntent().getStringExtra("de.nordezo.lovibond.backIntent") != null && !getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.NewGraphicActivity")){
						System.out.println("Update BACK ICON BOTTOM IN IF NEW GRAPHIC ACTIVITY");
						
						((MainActivity)getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), tabNum);
					}else{
						System.out.println("Update BACK ICON BOTTOM IN ELSE NEW GRAPHIC ACTIVITY");
						((MainActivity)getParent()).updateBackIcon(true, Class.forName("de.nordezo.lovibond.GraphicSelectActivity"), 3);							
					}
				}
			}else{
				System.out.println("Update BACK ICON BOTTOM IN ELSE NEW GRAPHIC ACTIVITY");
				((MainActivity)getParent()).updateBackIcon(true, Class.forName("de.nordezo.lovibond.GraphicSelectActivity"), 3);							
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		//==============================================
		
		ResultDataSource resultDataSource;
		MeasurementDataSource measureDB;
		
		Measurement meas = null;
		Result res = null;
		
		
		
		// A handed-over measurement sets the method and preselects its first result's triple;
		// otherwise the spinner is filled for currentMethodId without a preselection.
		if(graphFromMeasId != -1){
		
					System.out.println("GRAPH FROM MEAS: " + graphFromMeasId);
			
			measureDB = new MeasurementDataSource(this);
			resultDataSource = new ResultDataSource(this);
			
			
			measureDB.open();
			resultDataSource.open();
			if(graphFromMeasId != -1){
			meas = measureDB.getMeasurementById(graphFromMeasId);
			if(meas != null){
				if(meas.getResult_amount() > 0){
					res = resultDataSource.getResultById(meas.getResult_id_1());
				}
			}
			
			}
			
			measureDB.close();
			resultDataSource.close();
			
			
			if(meas != null && res != null){
				
				currentMethodId = meas.getMethod_id();
				fillCitationSpinner(Utility.getTripleString(res, meas));	
			}
		}else{
			this.fillCitationSpinner("");
		}
			

	}
        @Override
	public void onBackPressed() {
            // Back goes through the parent: to the backIntent class if one was given, with tab 1
            // for MeasurementDetailActivity and 3 otherwise, else to GraphicSelectActivity.
            // super.onBackPressed is not called, so the default finishing does not happen here.
            try{
			if(getIntent().getExtras()!= null && getIntent().getStringExtra("de.nordezo.lovibond.backIntent") != null){
					int tabNum = getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MeasurementDetailActivity")  ? 1: 3;
					((MainActivity)getParent()).updateContent(Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), tabNum, null);

			}else{
				((MainActivity)getParent()).updateContent(Class.forName("de.nordezo.lovibond.GraphicSelectActivity"), 3, null);	
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
