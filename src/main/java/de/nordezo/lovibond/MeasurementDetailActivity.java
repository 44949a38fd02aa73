/*
 * Shows one stored measurement: it loads the measurement and its city, customer, location, method,
 * user and up to four results from the data sources, then fills a header, an optional geo-location
 * row and a two-page ViewPager whose pages are built on demand. The tab bar's buttons export a CSV
 * with a plain-text body, edit the comment, delete the measurement, or pass the measurement to the
 * graphic screen through shared preferences and a static Utility field. The activity runs inside a
 * parent cast to MainActivity, which it calls for the back icon, the navigation title and content
 * switches. initPageAdapter must run before any header or text building, because it fills the
 * this_ fields they read. onResume calls it again, so on first show the data is loaded and the
 * adapter created twice.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import de.nordezo.lovibond.object.Result;
import de.nordezo.lovibond.object.User;
import de.nordezo.lovibond.util.FileUtil;
import de.nordezo.lovibond.util.IntentUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MeasurementDetailActivity extends Activity {

	/**
	 * Filled by initPageAdapter from the measurement's foreign ids and may be null, which the null
	 * checks in onCreate and createPlainTextFromMeas allow for.
	 */
	private Customer 					this_customer;
	private City 						this_city;
	private Location 					this_location;
	private User 						this_user;
	private Method 						this_method;
	/**
	 * Results in slot order 1 to 4, rebuilt on each initPageAdapter call; an entry is null when
	 * its lookup finds nothing, and createResultArea skips such entries.
	 */
	private List<Result> 				this_results;

	/**
	 * Reloaded from the database after a comment edit, so the comment view and the share text read
	 * the stored comment.
	 */
	private Measurement this_measurement;

	/**
	 * Page count returned by the adapter; instantiateItem treats position 0 as the results page
	 * and every other position as the meta-data page.
	 */
	private static int NUM_AWESOME_VIEWS = 2;

	/**
	 * Shared layout params for the views built at run time; instantiateItem recreates all six
	 * before it calls the area builders, which read them from these fields.
	 */
	private SlidingPaneLayout.LayoutParams layparams;
	private SlidingPaneLayout.LayoutParams layparams2;
	private SlidingPaneLayout.LayoutParams layparams3;
	/**
	 * layparams4 and layparams6 both have width 0 and weight 1, so the label and the value in each
	 * row split the row width equally.
	 */
	private LinearLayout.LayoutParams 	layparams4;
	private LinearLayout.LayoutParams 	layparams5;
	private LinearLayout.LayoutParams 	layparams6;

	private Typeface tf_light;
	private Typeface tf_normal;

	private boolean rightSide = false;
	
	/**
	 * Context for building views; set in onCreate before any view building or translateDPtoPX call
	 * can use it.
	 */
	private Context cxt; 

	/**
	 * Dialogs opened from this screen. closeDialogs dismisses any that are still showing before a
	 * new one is added, so an earlier dialog is not left open under a new one; entries are never
	 * removed.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();

	private AwesomePagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	
	String 	plainText = "", htmlText = "";
	
	/**
	 * currentComment follows the comment field's text through the TextWatcher and is the value the
	 * OK button saves.
	 */
	private String currentMailAddress, currentComment = "";

	/**
	 * All work after setContentView sits in one try block, so any exception (a
	 * ClassNotFoundException from Class.forName, or a NullPointerException when a lookup returns
	 * null) only prints a stack trace and leaves the rest of the header unset.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Set before initPageAdapter, because the pager adapter and translateDPtoPX use cxt.
		cxt = this;

		tf_light = Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Light.ttf");
		tf_normal = Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Roman.ttf");

		try{

			// The back target is the class named in the backIntent extra, or MemoryActivity when
			// the extra is absent; an unknown class name makes Class.forName throw, which ends
			// onCreate at the catch.
			if(this.getIntent().getStringExtra("de.nordezo.lovibond.backIntent") == null){
				((MainActivity)this.getParent()).updateBackIcon(true, Class.forName("de.nordezo.lovibond.MemoryActivity"), 1);
			} else {
				((MainActivity)this.getParent()).updateBackIcon(true, Class.forName(this.getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), 1);
			}

			// Must come before the header code: it loads this_measurement and the related objects
			// that the following lines read.
			initPageAdapter();

			createGreyTabBar();


			TextView titleTV 		= (TextView) findViewById(R.id.meas_detail_title);
			titleTV.setText(this_measurement.getDate());
			titleTV.setTypeface(tf_normal);
			titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			TextView subtitleTV 	= (TextView) findViewById(R.id.meas_detail_subtitle);
			// The subtitle reads "city | customer | location" only when all three exist and have
			// non-empty names; if only the location name is empty, for example, the whole subtitle
			// falls back to the unassigned text.
			if(this_city != null && this_city.getName().length()>0 && this_customer != null && this_customer.getName().length()>0 && this_location != null && this_location.getName().length()>0){
				subtitleTV.setText(this_city.getName()+" | "+this_customer.getName()+" | "+this_location.getName());
			} else {
				subtitleTV.setText(this.getString(R.string.unassigned));
			}
			subtitleTV.setTypeface(tf_light);
			subtitleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			TextView subtitle2TV 	= (TextView) findViewById(R.id.meas_detail_subtitle2);
			
			// The method is looked up again by the measurement's method id, separately from
			// this_method.
			MethodDataSource methods = new MethodDataSource(this);
			methods.open();
			Method m = methods.getMethodById(this_measurement.getMethod_id());
			methods.close();
			
			// The second subtitle shows "number | name | range" only when all three are non-empty;
			// otherwise it is blank.
			if(this_measurement.getRange() != null && this_measurement.getRange().length()>0 && m.getName() != null && m.getName().length()>0 && m.getNumber() != null && m.getNumber().length() > 0){
				subtitle2TV.setText(m.getNumber()+" | "+m.getName()+" | "+this_measurement.getRange());
			} else {
				subtitle2TV.setText("");
			}
			subtitle2TV.setTypeface(tf_light);
			subtitle2TV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			
			final View locationContainer = findViewById(R.id.locationContainer);
			final TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
			final TextView tvLatitude = (TextView) findViewById(R.id.tvLatitude);
			final TextView tvLongitude = (TextView) findViewById(R.id.tvLongitude);
			ImageButton btnLocation = (ImageButton) findViewById(R.id.btnLocation);
			
			// Boxed Doubles let a missing coordinate be null; if either one is null, the whole
			// location row is hidden.
			final Double latitude = this_measurement.getLatitude();
			final Double longitude = this_measurement.getLongitude();
			
			if(latitude == null || longitude == null) {
				locationContainer.setVisibility(View.GONE);
				
			} else {
				
				locationContainer.setVisibility(View.VISIBLE);
				tvLatitude.setText("Latitude " + latitude);
				tvLongitude.setText("Longitude " + longitude);
				// The listener captures the final coordinates, which are unboxed to double when
				// passed to openLocationIntent.
				btnLocation.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openLocationIntent(latitude, longitude);
					}
				});
			}

			((MainActivity)this.getParent()).updateNavigationTitle(this_measurement.getDate());


			// The share body is built here and again after a comment edit, and share reuses this
			// string.
			plainText = createPlainTextFromMeas();
			htmlText = createHTMLTextFromMeas();

		} catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Uses the point both as the map centre and as the query, at zoom 17; for 53.5 and 10.0 the
	 * URI is "geo:53.5,10.0?q=53.5,10.0&z=17". Starting the activity is wrapped so that a device
	 * with no handler only logs a warning.
	 */
	private void openLocationIntent(double latitude, double longitude) {
		String location = "geo:" + latitude + "," + longitude + "?q="+ latitude + "," +longitude+"&z=17";
		Uri geoLocation = Uri.parse(location);

		Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
				
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.w("Main", e);
		}
	}

	/**
	 * Resolves the measurement id, loads the measurement and its related rows, then attaches a new
	 * adapter to the pager.
	 */
	private void initPageAdapter(){

		// -1 marks a missing id.
		long measId = this.getIntent().getLongExtra("de.nordezo.lovibond.measurementId", -1);

		SharedPreferences sp = this.getSharedPreferences("lovibond", 0);

		// Without an id in the intent, fall back to the last shown measurement
		if(measId == -1){
			// If neither the intent nor the preferences hold an id, measId stays -1 and is passed
			// to getMeasurementById unchanged.
			measId = sp.getLong("lastMeasId", -1);

		} else {
			// Storing the id lets a later start of this activity without the extra show the same
			// measurement; commit writes the value synchronously.
			sp.edit().putLong("lastMeasId", measId).commit();
		}
		
		System.out.println("MEas ID: "+measId);

		MeasurementDataSource md = new MeasurementDataSource(this);
		md.open();
		this_measurement = md.getMeasurementById(measId);
		md.close();

		MethodDataSource mds = new MethodDataSource(this);
		UserDataSource uds = new UserDataSource(this);
		CustomerDataSource cds = new CustomerDataSource(this);
		CityDataSource citysrc = new CityDataSource(this);
		LocationDataSource locds = new LocationDataSource(this);
		ResultDataSource resultds = new ResultDataSource(this);

		// All six sources are opened together and closed only after every lookup below has
		// finished.
		mds.open();
		uds.open();
		cds.open();
		citysrc.open();
		locds.open();
		resultds.open();

		this_results = new LinkedList<Result>();

		this_city = citysrc.getCityById(this_measurement.getCity_id());
		this_customer = cds.getCustomerById(this_measurement.getCustomer_id());
		this_location = locds.getLocationById(this_measurement.getLocation_id());
		this_method = mds.getMethodById(this_measurement.getMethod_id());
		this_user = uds.getUserById(this_measurement.getUser_id());

		// Result ids sit in four fixed slots, and index i reads slot i+1: a result_amount of 2
		// reads ids 1 and 2. A result_amount above 4 adds nothing more, since no branch matches i
		// of 4 or higher.
		for(int i = 0; i < this_measurement.getResult_amount(); i++){
			if(i == 0){
				this_results.add(resultds.getResultById(this_measurement.getResult_id_1()));
			}
			if(i == 1){
				this_results.add(resultds.getResultById(this_measurement.getResult_id_2()));
			}
			if(i == 2){
				this_results.add(resultds.getResultById(this_measurement.getResult_id_3()));
			}
			if(i == 3){
				this_results.add(resultds.getResultById(this_measurement.getResult_id_4()));
			}
		}

		mds.close();
		uds.close();
		cds.close();
		citysrc.close();
		locds.close();
		resultds.close();


		// A new adapter on every call, so the pages are rebuilt from the freshly loaded fields.
		awesomeAdapter = new AwesomePagerAdapter();	        
		awesomePager = (ViewPager)findViewById(R.id.awesomepager);
		awesomePager.setAdapter(awesomeAdapter);

		// Only onPageSelected acts; it runs when the selected page changes, not when the adapter
		// is first attached.
		awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


			}

			@Override
			public void onPageSelected(int position) {
				// Page indicator: filled dot marks the current page
				TextView tv = (TextView) findViewById(R.id.meas_detail_bullets);
				tv.setTypeface(tf_normal);
				if(position == 0){
					tv.setText("\u26AB\u26AA");
				} else {
					tv.setText("\u26AA\u26AB");
				}
			}

		});

	}

	/**
	 * Back always switches the parent's content to MemoryActivity, while the back icon follows the
	 * backIntent extra; the default back handling is not called.
	 */
	@Override
	public void onBackPressed() {
		try {
			((MainActivity)this.getParent()).updateContent(Class.forName("de.nordezo.lovibond.MemoryActivity"), 1, null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any touch that reaches the activity unconsumed hides the soft keyboard of the focused view,
	 * and is then reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if(focus != null){
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}

		return true;
	}

	/**
	 * Dismissed dialogs stay in the vector; only those still showing are dismissed.
	 */
	private void closeDialogs(){

		for(AlertDialog d : dialogs){
			if(d.isShowing()){
				d.dismiss();
			}
		}

	}
	
	/**
	 * Shows no dialog itself: it writes the measurement as CSV to its default path, then passes
	 * that path, the mail header string, plainText and the sendmail string to
	 * IntentUtil.shareFile. Any exception from writing or sharing is only printed.
	 */
	private void createShareDialog(){
        try {
            
            String filePath =FileUtil.getDefaultMeasurementFilePath(this_measurement);
            FileUtil.writeMeasurementToCsv(this_measurement, filePath);
            IntentUtil.shareFile(this, filePath, getString(R.string.mailHeader1) , plainText, getString(R.string.sendmail));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	

	/**
	 * Builds a dialog with a label and a ten-line field preset to the stored comment. OK saves it;
	 * Cancel just dismisses.
	 */
	private void createCommentDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new SlidingPaneLayout.LayoutParams(
				SlidingPaneLayout.LayoutParams.MATCH_PARENT,
				SlidingPaneLayout.LayoutParams.WRAP_CONTENT
				));
		ll.setPadding(28, 28, 28, 28);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView predTV = new TextView(this);
		predTV.setText(this.getString(R.string.changeComment));
		predTV.setTypeface(tf_light);

		final EditText comment = new EditText(this);
		comment.setHint(this.getString(R.string.comment));
		
		comment.setText(this_measurement.getComment());
		// Putting the selection at the comment's length places the cursor at the end; this
		// requires getComment to be non-null.
		comment.setSelection(this_measurement.getComment().length(),this_measurement.getComment().length());
		comment.setLines(10);
		comment.setTypeface(tf_normal);
		// Reset each time the dialog opens, so pressing OK without typing saves the unchanged
		// comment and a cancelled earlier edit is not carried over.
		currentComment = this_measurement.getComment();
		
		comment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				currentComment = s.toString();
			}
		});

		ll.addView(predTV);
		ll.addView(comment);

		builder.setView(ll)
		.setTitle(R.string.changeentercomment);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// OK writes every field back as loaded except the comment, then reloads the measurement,
		// so the view and the share text show what was stored.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				MeasurementDataSource mds = new MeasurementDataSource(MeasurementDetailActivity.this);
				mds.open();
				// The id is narrowed to int for this call, so it must fit in an int.
				mds.updateMeasurement(this_measurement.getName(), this_measurement.getUser_id(), this_measurement.getCustomer_id(), this_measurement.getCity_id(), this_measurement.getLocation_id(), this_measurement.getMethod_id(), this_measurement.getDevice_id(), currentComment, this_measurement.getVisible(), (int)this_measurement.getId());
				this_measurement = mds.getMeasurementById(this_measurement.getId());
				mds.close();
				
				// Found by the id that createResultArea gives the comment view on the results
				// page.
				TextView commentTV = (TextView) MeasurementDetailActivity.this.findViewById(R.id.scan_currentDevices);
				commentTV.setText(this_measurement.getComment());
				plainText = createPlainTextFromMeas();
				
			}
		});

		// Earlier dialogs are closed first, then this one is tracked and shown.
		AlertDialog dialog = builder.create();
		this.closeDialogs();
		this.dialogs.add(dialog);
		dialog.show();
	}

	/**
	 * Confirmation dialog. OK deletes the measurement by id and switches the parent's content to
	 * MemoryActivity; Cancel only dismisses.
	 */
	private void createDeleteDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		TextView predTV = new TextView(this);
		predTV.setPadding(28, 28, 28, 28);
		predTV.setText(this.getString(R.string.thisWillDeleteMeasurement));
		predTV.setTypeface(tf_light);

		builder.setView(predTV)
		.setTitle(R.string.sureToDelete);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				MeasurementDataSource mds = new MeasurementDataSource(MeasurementDetailActivity.this);
				mds.open();
				mds.deleteMeasurement(MeasurementDetailActivity.this.this_measurement.getId());
				mds.close();
				((MainActivity)(MeasurementDetailActivity.this.getParent())).updateContent(MemoryActivity.class, 1, null);
			}
		});

		AlertDialog dialog = builder.create();
		this.closeDialogs();
		this.dialogs.add(dialog);
		dialog.show();
	}

	/**
	 * Repeats the back-icon choice from onCreate (the same test in reverse order) and reloads the
	 * data and pager. The header text views are set only in onCreate and are not refreshed here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try{

			if(this.getIntent().getStringExtra("de.nordezo.lovibond.backIntent") != null){
				((MainActivity)this.getParent()).updateBackIcon(true, Class.forName(this.getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), 1);
			} else {
				((MainActivity)this.getParent()).updateBackIcon(true, Class.forName("de.nordezo.lovibond.MemoryActivity"), 1);
			}

			initPageAdapter();

		} catch (Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Multiplies dp by the display density and truncates toward zero: 25 dp at density 1.5 gives
	 * 37.5, returned as 37 px.
	 */
	private int translateDPtoPX(int dp){
		
		Resources r = cxt.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		
	}

	/**
	 * Wires the four tab-bar buttons; only the share button plays the click animation.
	 */
	private void createGreyTabBar(){

		ImageButton mailBtn = (ImageButton) findViewById(R.id.memory_shareBtn);
		mailBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				v.startAnimation(AnimationUtils.loadAnimation(MeasurementDetailActivity.this, R.anim.button_click_animation));

				createShareDialog();
				

			}
		});

		ImageButton commentBtn = (ImageButton) findViewById(R.id.memory_editBtn);
		commentBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				createCommentDialog();
				

			}
		});

		ImageButton graphicBtn = (ImageButton) findViewById(R.id.memory_graphicBtn);
		graphicBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The extras for the graphic screen go to updateContent as name/value maps; the
				// method and location ids are widened to long, and measIdValue carries the
				// measurement id.
				List<HashMap<String,Object>> intentExtra = new LinkedList<HashMap<String,Object>>();
				
				HashMap<String, Object> hm1 = new HashMap<String, Object>();
				hm1.put("name","backIntent");
				hm1.put("value",MeasurementDetailActivity.class);
				
				HashMap<String, Object> hm2 = new HashMap<String, Object>();
				hm2.put("name", "methodValue");
				hm2.put("value", (long) MeasurementDetailActivity.this.this_measurement.getMethod_id());
				
				HashMap<String, Object> hm3 = new HashMap<String, Object>();
				hm3.put("name", "locationValue");
				hm3.put("value", (long) MeasurementDetailActivity.this.this_measurement.getLocation_id());
				
				HashMap<String, Object> hm4 = new HashMap<String, Object>();
				hm4.put("name", "measIdValue");
				hm4.put("value", MeasurementDetailActivity.this.this_measurement.getId());
				
				intentExtra.add(hm1);
				intentExtra.add(hm2);
				intentExtra.add(hm3);
				intentExtra.add(hm4);
				
				MethodDataSource mds = new MethodDataSource(MeasurementDetailActivity.this);
				LocationDataSource ldss = new LocationDataSource(MeasurementDetailActivity.this);
				
				mds.open();
				ldss.open();
				
				Method m = mds.getMethodById(MeasurementDetailActivity.this.this_measurement.getMethod_id());
				Location l = ldss.getLocationById(MeasurementDetailActivity.this.this_measurement.getLocation_id());
				
				mds.close();
				ldss.close();
				
				// The method and location name and id are stored for the scan screen's
				// preferences; when a lookup returns null, "" and -1 are stored instead. Each put
				// is committed on its own.
				SharedPreferences sp = MeasurementDetailActivity.this.getSharedPreferences("scanActivity", MODE_PRIVATE);
				
				
				if(m != null){
					sp.edit().putString("methodValue", m.getName()).commit();
					sp.edit().putLong("methodLong", m.getId()).commit();
				} else {
					sp.edit().putString("methodValue", "").commit();
					sp.edit().putLong("methodLong", -1).commit();
				}
				
				if(l != null){
					sp.edit().putString("spotValue", l.getName()).commit();
					sp.edit().putLong("spotLong", l.getId()).commit();
				} else {
					sp.edit().putString("spotValue", "").commit();
					sp.edit().putLong("spotLong", -1).commit();
				}
				
				
				// The measurement is also handed over through this static field. After this the
				// parent gets the graphic title, a back icon pointing to this class, and the
				// content switch to NewGraphicActivity with id 3, in that order.
				Utility.measForGraph = MeasurementDetailActivity.this.this_measurement;
				
				((MainActivity)MeasurementDetailActivity.this.getParent()).updateNavigationTitle(MeasurementDetailActivity.this.getString(R.string.createGraphic));
				((MainActivity)MeasurementDetailActivity.this.getParent()).updateBackIcon(true,MeasurementDetailActivity.class, 1);
				((MainActivity)MeasurementDetailActivity.this.getParent()).updateContent(NewGraphicActivity.class, 3, intentExtra);

			}
		});

		ImageButton deleteBtn = (ImageButton) findViewById(R.id.memory_deleteBtn);
		deleteBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				createDeleteDialog();

			}
		});
	}

	/**
	 * Builds six label/value rows from the measurement and its device. It reads layparams,
	 * layparams4, layparams5 and layparams6, so it must only run after instantiateItem has
	 * assigned them.
	 */
	private LinearLayout createMetaDataArea(){

		LinearLayout metaData = new LinearLayout(cxt);
		metaData.setLayoutParams(layparams);
		metaData.setOrientation(LinearLayout.VERTICAL);

		List<HashMap<String, Object>> data = new LinkedList<HashMap<String, Object>>();
		HashMap<String, Object> map1 = new HashMap<String,Object>();
		map1.put("text",this.getString(R.string.meas_profimode));
		// Profi mode 0 shows no; any other value shows yes.
		map1.put("value", (this_measurement.getProfi_mode() == 0) ? this.getString(R.string.no) : this.getString(R.string.yes));

		HashMap<String, Object> map2 = new HashMap<String,Object>();
		map2.put("text",this.getString(R.string.meas_usercal));
		// user_cal "1" shows yes, "0" shows no, and any other string is shown as it is (for
		// example "2" shows "2"); the value must be non-null.
		String usercal = this_measurement.getUser_cal();
		if(usercal.equalsIgnoreCase("1")){
			usercal = this.getString(R.string.yes);
		}
		map2.put("value", (usercal.equalsIgnoreCase("0")) ? this.getString(R.string.no) : usercal);

		HashMap<String, Object> map3 = new HashMap<String,Object>();
		map3.put("text",this.getString(R.string.meas_date));
		map3.put("value", this_measurement.getName());

		HashMap<String, Object> map4 = new HashMap<String,Object>();
		map4.put("text",this.getString(R.string.meas_code));
		map4.put("value", this_measurement.getCode_number());
		
		DeviceDataSource dds = new DeviceDataSource(this);
		dds.open();
		// The device is used without a null check, so it must exist for the measurement's device
		// id.
		Device dev = dds.getDeviceById(this_measurement.getDevice_id());
		dds.close();

		HashMap<String, Object> map5 = new HashMap<String,Object>();
		map5.put("text",this.getString(R.string.meas_serial_number));
		// Only the part before the first colon is shown: "AB12:3" shows "AB12", and ":AB12" shows
		// an empty value.
		if(dev.getSerialNumber().contains(":")){
			map5.put("value", dev.getSerialNumber().split(":")[0]);
		} else {
			map5.put("value", dev.getSerialNumber());
		}

		HashMap<String, Object> map6 = new HashMap<String,Object>();
		map6.put("text",this.getString(R.string.meas_firmware_version));
		map6.put("value", dev.getFirmwareNumber());

		data.add(map1);
		data.add(map2);
		data.add(map3);
		data.add(map4);
		data.add(map5);
		data.add(map6);


		// Each row has a white label on a rounded background on the left and the right-aligned
		// value beside it, in equal halves.
		for (int i = 0; i < data.size(); i++) {

			LinearLayout llc = new LinearLayout(cxt);
			llc.setLayoutParams(layparams5);
			llc.setOrientation(LinearLayout.HORIZONTAL);
			llc.setBackgroundResource(R.drawable.border);

			TextView text = new TextView(cxt);
			text.setLayoutParams(layparams4);
			text.setText((String) data.get(i).get("text"));
			text.setBackgroundResource(R.drawable.rounded_corner);
			text.setTextColor(Color.WHITE);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			text.setTypeface(tf_normal);
			text.setGravity(Gravity.CENTER_VERTICAL);

			llc.addView(text);

			TextView value = new TextView(cxt);
			value.setLayoutParams(layparams6);
			// The cast fails only for a non-String value, which the catch then shows through
			// string concatenation.
			try{
				value.setText((String) data.get(i).get("value"));
			} catch (Exception e){
				// Non-string values are shown via their string form
				value.setText(""+data.get(i).get("value"));
			}
			value.setPadding(3, 3, 15, 3);
			value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			value.setTypeface(tf_light);
			value.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

			llc.addView(value);

			metaData.addView(llc);

		}

		return metaData;

	}

	/**
	 * Builds one row per non-null result, then the comment label and a clickable comment value
	 * that opens the comment dialog.
	 */
	private LinearLayout createResultArea(){

		LinearLayout results = new LinearLayout(cxt);
		results.setLayoutParams(layparams);
		results.setOrientation(LinearLayout.VERTICAL);

		List<HashMap<String, Object>> data = new LinkedList<HashMap<String, Object>>();
		
		Log.i("LOVIBOND", "result length: "+this_results.size());


		int cou = 1;
		for(Result r : this_results){
			
			System.out.println("result "+cou+" is null? : "+(r==null));
			// cou grows only for non-null results, so labels stay consecutive: results [r1, null,
			// r3] show as Result 1 and Result 2. The share text numbers by slot instead and shows
			// Result 1 and Result 3 for the same case.
			if(r == null){
				continue;
			}
			
			HashMap<String, Object> map1 = new HashMap<String,Object>();
			map1.put("text",this.getString(R.string.meas_result)+" "+cou);
			map1.put("value", r.getResultValue());
			map1.put("unit", r.getUnit());
			map1.put("statuscode", r.getStatusCode());
			map1.put("diffcode", r.getDiffCode());
			data.add(map1);
			cou++;
		}

		
		System.out.println("Map Lenght: "+data.size());

		for (int i = 0; i < data.size(); i++) {

			LinearLayout llc = new LinearLayout(cxt);
			llc.setLayoutParams(layparams5);
			llc.setOrientation(LinearLayout.HORIZONTAL);
			llc.setBackgroundResource(R.drawable.border);

			TextView text = new TextView(cxt);
			text.setLayoutParams(layparams4);
			text.setText((String) data.get(i).get("text"));
			text.setBackgroundResource(R.drawable.rounded_corner);
			text.setTextColor(Color.WHITE);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			text.setTypeface(tf_normal);
			text.setGravity(Gravity.CENTER_VERTICAL);

			llc.addView(text);

			TextView value = new TextView(cxt);
			value.setLayoutParams(layparams6);
			// The cast applies before the concatenation, so only the value is cast; the unit is
			// appended through string conversion.
			value.setText((String) data.get(i).get("value")+" "+data.get(i).get("unit"));
			value.setPadding(3, 3, 15, 3);
			value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			value.setTypeface(tf_light);
			value.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

			llc.addView(value);

			results.addView(llc);

		}

		TextView commentTV = new TextView(cxt);
		commentTV.setLayoutParams(layparams2);
		commentTV.setText(this.getString(R.string.comment)+":");
		commentTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// Padding is given in dp and converted to pixels for the current display.
		commentTV.setPadding(translateDPtoPX(25), translateDPtoPX(25), translateDPtoPX(25), translateDPtoPX(8));

		TextView commentValueTV = new TextView(cxt);
		// This id lets the comment dialog's OK handler find this view and refresh its text.
		commentValueTV.setId(R.id.scan_currentDevices);
		commentValueTV.setLayoutParams(layparams2);
		commentValueTV.setText(this_measurement.getComment());
		commentValueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		commentValueTV.setClickable(true);
		commentValueTV.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				MeasurementDetailActivity.this.createCommentDialog();
				
			}
			
		});
		commentValueTV.setTextColor(Color.GRAY);
		commentValueTV.setPadding(translateDPtoPX(25), translateDPtoPX(0), translateDPtoPX(25), translateDPtoPX(8));

		results.addView(commentTV);
		results.addView(commentValueTV);

		return results;
	}

	/**
	 * Builds the share body line by line. The results and the device are read again from their
	 * data sources rather than from this_results. The location line needs all three objects to be
	 * non-null but, unlike the subtitle, accepts empty names; this_method and this_user must be
	 * non-null.
	 */
	private String createPlainTextFromMeas(){

		String plainText = getString(R.string.date) + ": " + this_measurement.getName() + "\n";
		if(this_city != null && this_customer != null && this_location != null){
			plainText = plainText + getString(R.string.location) + ": " + this_city.getName() + " | " + this_customer.getName() + " | " + this_location.getName() + "\n";
		} else {
			plainText = plainText + getString(R.string.unassigned) + "\n";
		}
		plainText = plainText + getString(R.string.method) + ": " + this_method.getNumber() + " | " + this_method.getName() + " | " + this_measurement.getRange() + "\n";

		plainText += "\n";
		plainText += getString(R.string.user) + ": "+this_user.getName();

		// Produces a line holding a single space before the blank line that precedes the results.
		plainText += "\n ";
		plainText += "\n";
		
		ResultDataSource resultds = new ResultDataSource(this);
		resultds.open();

		// Uses the same slot mapping as initPageAdapter, and labels each result with its slot
		// number, so a missing result leaves a gap in the numbering.
		for(int i = 0; i < this_measurement.getResult_amount(); i++){
			if(i == 0){
				Result r1 = resultds.getResultById(this_measurement.getResult_id_1());
				if(r1!=null){
					plainText += getString(R.string.meas_result) + " " + (i+1) + ": " + r1.getResultValue() + " " + r1.getUnit() + "\n";
				}
			}
			if(i == 1){
				Result r2 = resultds.getResultById(this_measurement.getResult_id_2());
				if(r2!=null){
					plainText += getString(R.string.meas_result) + " " + (i+1) + ": " + r2.getResultValue() + " " + r2.getUnit() + "\n";
				}
			}
			if(i == 2){
				Result r3 = resultds.getResultById(this_measurement.getResult_id_3());
				if(r3!=null){
					plainText += getString(R.string.meas_result) + " " + (i+1) + ": " + r3.getResultValue() + " " + r3.getUnit() + "\n";
				}
			}
			if(i == 3){
				Result r4 = resultds.getResultById(this_measurement.getResult_id_4());
				if(r4!=null){
					plainText += getString(R.string.meas_result) + " " + (i+1) + ": " + r4.getResultValue() + " " + r4.getUnit() + "\n";
				}
			}
		}

		resultds.close();

		plainText += "\n";

		// Here only profi mode 1 gives yes, while the meta page shows no only for 0; a value of 2
		// shows yes on the page and no in this text. user_cal likewise maps every value but "1" to
		// no.
		plainText += getString(R.string.meas_profimode) + ": " + ((this_measurement.getProfi_mode() == 1) ? getString(R.string.yes) : getString(R.string.no)) + "\n";
		plainText += getString(R.string.meas_usercal) + ": " + ((this_measurement.getUser_cal().equalsIgnoreCase("1")) ? getString(R.string.yes) : getString(R.string.no)) + "\n";
		plainText += getString(R.string.meas_date) + ": " + this_measurement.getDate() + "\n";
		plainText += getString(R.string.meas_code) + ": " + this_measurement.getCode_number() + "\n";

		DeviceDataSource dds = new DeviceDataSource(this);
		dds.open();
		Device dev = dds.getDeviceById(this_measurement.getDevice_id());
		// The serial number is trimmed at the first colon, as on the meta page.
		if(dev.getSerialNumber().contains(":")){
			plainText += getString(R.string.meas_serial_number) + ": " + dev.getSerialNumber().split(":")[0]  + "\n";
		} else {
			plainText += getString(R.string.meas_serial_number) + ": " + dev.getSerialNumber()  + "\n";
		}

		plainText += getString(R.string.meas_firmware_version) + ": " + dev.getFirmwareNumber()  + "\n";
		dds.close();

		plainText += "\n";
		plainText += getString(R.string.comment) + ": \n" + this_measurement.getComment();

		plainText += "\n";

		System.out.println(plainText);

		return plainText;

	}

	private String createHTMLTextFromMeas(){
		String htmlText = "";

		return htmlText;
	}

	/**
	 * Each instantiateItem call builds a fresh ScrollView, adds it to the container and returns
	 * the view itself as the page key, which isViewFromObject matches by identity.
	 */
	private class AwesomePagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return NUM_AWESOME_VIEWS;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(ViewGroup container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		/**
		 * No pager state is saved, so pages are always rebuilt from the current fields.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// All six shared params are recreated on each page build, before the area builders
			// below read them.
			layparams = new SlidingPaneLayout.LayoutParams(
					SlidingPaneLayout.LayoutParams.MATCH_PARENT,
					SlidingPaneLayout.LayoutParams.MATCH_PARENT
					);

			layparams2 = new SlidingPaneLayout.LayoutParams(
					SlidingPaneLayout.LayoutParams.MATCH_PARENT,
					SlidingPaneLayout.LayoutParams.WRAP_CONTENT
					);

			layparams3 = new SlidingPaneLayout.LayoutParams(
					SlidingPaneLayout.LayoutParams.MATCH_PARENT,
					translateDPtoPX(48)
					);

			layparams4 = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1
					);

			layparams5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					translateDPtoPX(48)
					);

			layparams6 = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1
					);


			
			layparams3.setMargins(0, 0, 0, translateDPtoPX(8));

			// Rows get 24 dp margins on both sides and 8 dp above, converted to pixels.
			layparams5.setMargins(translateDPtoPX(24), translateDPtoPX(8), translateDPtoPX(24), 0);

			// Page 0 shows the results, page 1 the meta data
			if(position == 0){

				ScrollView s = new ScrollView(cxt);
				s.setLayoutParams(layparams);
				s.setBackgroundColor(Color.WHITE);
				s.setPadding(0, 0, 0, translateDPtoPX(16));


				LinearLayout lLayout = new LinearLayout(cxt);

				lLayout.setLayoutParams(layparams2);
				lLayout.setOrientation(LinearLayout.VERTICAL);


				lLayout.addView(createResultArea());

				s.addView(lLayout);

				container.addView(s);
				return s;

			} else {

				ScrollView s = new ScrollView(cxt);
				s.setLayoutParams(layparams);
				s.setBackgroundColor(Color.WHITE);
				s.setPadding(0, 0, 0, translateDPtoPX(16));



				LinearLayout lLayout = new LinearLayout(cxt);

				lLayout.setLayoutParams(layparams2);
				lLayout.setOrientation(LinearLayout.VERTICAL);


				lLayout.addView(createMetaDataArea());

				s.addView(lLayout);

				container.addView(s);
				return s;

			}
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the ScrollView that instantiateItem returned as the key for this page.
			container.removeView((ScrollView)object);
		}
	}
}
