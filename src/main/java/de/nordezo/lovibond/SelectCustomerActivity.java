/*
 * Lists customers so the user can pick one or, in edit mode, create, edit or delete one, all
 * inside the tab host of the parent MainActivity. onCreate and onResume read the backIntent extra,
 * which names the screen to return to and whether the list must follow the memory or graphic
 * filter held by FilterSingleton. The customer list is loaded through CustomerDataSource, and each
 * customer's city name is looked up through CityDataSource. The rows are kept in parallel arrays
 * whose index equals the list position. A pick sends a customer filter back to the parent. The
 * edit, delete and new-customer dialogs write to the database and then rebuild the same arrays and
 * a fresh adapter, and closeDialogs dismisses any open dialog before a new one is shown.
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

public class SelectCustomerActivity extends Activity {
	private ListView listview;
	private Typeface tf_light, tf_normal;
	/**
	 * Every dialog this activity shows is added here so closeDialogs can dismiss it. Entries are
	 * never removed, and ones already dismissed are skipped by the isShowing check.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();
	/**
	 * Name held by the edit dialog's text watcher; it is seeded with the customer's name and reset
	 * to empty when that dialog closes.
	 */
	private String currentNameValue = "";
	/**
	 * Database id of the customer the open edit or delete dialog works on; it is set when that
	 * dialog is built and read by its OK handler.
	 */
	private int currentCustomerId = -1;
	/**
	 * Text typed in the new-customer dialog; an empty value blocks creation.
	 */
	private String currentNewCustomerValue = "";
	/**
	 * List position of the row tapped in edit mode, used later to pick the customer out of
	 * customers.
	 */
	private long selectedItem = -1;
	/**
	 * Cities behind the spinner of the dialog that is open; it is reloaded each time a dialog is
	 * built, so spinner ids index straight into it.
	 */
	private List<City> city_list;
	/**
	 * City chosen in the new or edit dialog. Both OK handlers require it to be above 0, and the
	 * edit dialog resets it to -1 on close.
	 */
	private long selected_cityId = -1;
	private String selected_cityName = "";
	private List<Customer> customers = null;
	/**
	 * Database ids in row order, so customerIds[i] belongs to customers.get(i) and to list row i.
	 */
	private long[] customerIds;
	private Customer current_customer = null;
	/**
	 * fromMemory and fromGraphic choose which FilterSingleton map limits the list; when both are
	 * false all customers are shown.
	 */
	private boolean fromMemory = false;
	private boolean fromGraphic = false;
	/**
	 * Hands navigation back to the parent, which shows the class named in the backIntent extra on
	 * tab 0 with no filter. The base back handling is not called, so if the class cannot be found
	 * nothing else happens.
	 */
	@Override
	public void onBackPressed() {
		try {
			((MainActivity) getParent()).updateContent(Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), 0, null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the screen in a fixed order: parent header, filter flags, loading and mapping the
	 * customers, the add button, and then exactly one item-click listener chosen by the edit mode
	 * and the current tab.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_customer);
		// If the backIntent extra is missing, Class.forName gets null and throws. The catch then
		// skips the rest of the block, so both flags stay false and the full customer list is
		// loaded.
		try {
			((MainActivity) getParent()).updateBackIcon(
					true,
					Class.forName(getIntent().getStringExtra(
							"de.nordezo.lovibond.backIntent")) ,
					((MainActivity) getParent()).tabHost.getCurrentTab()+1);
			((MainActivity) getParent()).removeAddButton();
			((MainActivity) getParent()).updateNavigationTitle(getString(R.string.customer));
			// The match ignores case and needs the full qualified class name, as in
			// de.nordezo.lovibond.MemoryActivity.
			if (getIntent().getStringExtra("de.nordezo.lovibond.backIntent")
					.equalsIgnoreCase("de.nordezo.lovibond.MemoryActivity")) {
				fromMemory = true;
			}
			if (getIntent().getStringExtra("de.nordezo.lovibond.backIntent")
					.equalsIgnoreCase(
							"de.nordezo.lovibond.GraphicSelectActivity")) {
				fromGraphic = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		listview = (ListView) this
				.findViewById(R.id.select_customer_listview);
		tf_normal = Typeface.createFromAsset(getAssets(),
		"fonts/Frutiger-Roman.ttf");
		tf_light = Typeface.createFromAsset(getAssets(),
		"fonts/Frutiger-Light.ttf");
		
		// Both sources stay open until the loop below has looked up every customer's city, and
		// they are closed right after it.
		CustomerDataSource csource = new CustomerDataSource(this);
		csource.open();
		
		CityDataSource ctsource = new CityDataSource(this);
		ctsource.open();
		
		
		// The two filter branches and the fallback are checked one after another, so each later
		// branch that matches overwrites customers.
		if (fromMemory) {
			HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterMeasurements();
			customers = csource.getCustomersWithFilter( filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_CITY)); 
		}
		
		if (fromGraphic) {
			HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
			customers = csource.getCustomersWithFilter( filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_CITY)); 
			
		}
		
		if (!fromMemory && !fromGraphic) {
			customers = csource.getAllCustomer();
		}
		
		
		// Fills three arrays of the same length in one pass. With customers [A in city 3, B in
		// city 5], names becomes [A, B], subValues holds the names of cities 3 and 5, and
		// customerIds holds the ids of A and B.
		String[] names = new String[customers.size()];
		String[] subValues = new String[customers.size()];
		customerIds = new long[customers.size()];
		int index = 0;
		for (Customer c : customers) {
			names[index] = c.getName();
			// The city name is read without a null check, so each customer's city_id must name an
			// existing city.
			City city = ctsource.getCityById(c.getCity_id());
			subValues[index] = city.getName();
			customerIds[index] = c.getId();
			index++;
		}
		
		
		
		csource.close();
		ctsource.close();
		
		((MainActivity) getParent()).getAddButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewCustomerDialog();
			}
		});
		SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, names, subValues);
		listview.setAdapter(adapter);
		listview.setFastScrollEnabled(true);
		
		// This condition and the one at 186 are exact opposites, so exactly one click listener is
		// set. Tab 2 always uses selection, even in edit mode.
		if (!isEditModus() || ((MainActivity) getParent()).tabHost.getCurrentTab() == 2 ) {
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// get the item text
					String itemValue = (String) parent.getItemAtPosition(position);
					// The result is a list of two name/value maps: filterValue with the chosen
					// customer id, and filterType with Constants.TYPE_CUSTOMER.
					List<HashMap<String, Object>> filter = new LinkedList<HashMap<String,Object>>();
					HashMap<String, Object> tmp = new HashMap<String, Object>();
					tmp.put("name", "filterValue");
					// An ArrayAdapter reports each row's position as its id, so tapping row 2
					// sends customerIds[2].
					tmp.put("value", customerIds[(int) id]);
					HashMap<String, Object> tmp2 = new HashMap<String, Object>();
					tmp2.put("name", "filterType");
					tmp2.put("value", Constants.TYPE_CUSTOMER);
					filter.add(tmp);
					filter.add(tmp2);
					// Returns to the screen named by backIntent on the next tab index, passing the
					// filter; for example, from tab 1 the call asks for tab 2.
					try {
						((MainActivity) getParent()).updateContent(
								Class.forName(getIntent()
										.getStringExtra(
												"de.nordezo.lovibond.backIntent")),
								((MainActivity) getParent()).tabHost.getCurrentTab() + 1,
								filter);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		
		// In edit mode a tap opens a chooser dialog whose two rows lead to the edit or delete
		// dialog for that customer.
		if (isEditModus() && ((MainActivity) getParent()).tabHost.getCurrentTab() != 2 ) {
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// offer edit / delete for the tapped customer
					AlertDialog.Builder builder = new AlertDialog.Builder(SelectCustomerActivity.this);
					ListView listview = new ListView(SelectCustomerActivity.this);
					CustomerDataSource csource = new CustomerDataSource(SelectCustomerActivity.this);
					csource.open();
					// The position is stored because the inner listener below receives its own
					// position argument, which is the chooser row rather than the customer row.
					selectedItem = position;
					csource.close();
					String[] values = new String[]{getString(R.string.edit), getString(R.string.delete)};
					String[] subValues = new String[]{getString(R.string.edit_text), getString(R.string.delete_text) };
					listview.setBackgroundColor(Color.WHITE);
					// The chooser rows are built in the order edit, delete. SimpleArrayAdapter2
					// picks icons by the same positions, and the handler below branches on them.
					listview.setAdapter(new SimpleArrayAdapter2(SelectCustomerActivity.this,values,subValues));
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Position 0 is edit and 1 is delete. The chosen dialog calls
							// closeDialogs, which also dismisses this chooser.
							if (position == 0) {
								createEditDialog(customers.get((int) selectedItem));
							}
							if (position == 1) {
								createDeleteDialog(customers.get((int) selectedItem));
							}
						}
					});
					builder.setView(listview).setTitle(R.string.memory_dialog_title);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});
					// The chooser is added to dialogs so the edit or delete dialog opened from it
					// can close it.
					AlertDialog dialog = builder.create();
					dialogs.add(dialog);
					dialog.show();
					
				}
			});
		}

	}
	
	/**
	 * Runs the same header setup and flag detection as onCreate each time the activity comes back
	 * to the front. A flag already true is never reset here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			((MainActivity) getParent()).updateBackIcon(
					true,
					Class.forName(getIntent().getStringExtra(
							"de.nordezo.lovibond.backIntent")) ,
							((MainActivity) getParent()).tabHost.getCurrentTab()+1);
			((MainActivity) getParent()).removeAddButton();
			((MainActivity) getParent()).updateNavigationTitle(getString(R.string.customer));
			if (getIntent().getStringExtra("de.nordezo.lovibond.backIntent")
					.equalsIgnoreCase("de.nordezo.lovibond.MemoryActivity")){
				fromMemory = true;
			}
			if (getIntent().getStringExtra("de.nordezo.lovibond.backIntent")
					.equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity")){
				fromGraphic = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Edit mode comes only from the editMode boolean extra and defaults to false when the intent
	 * has no extras or lacks that key.
	 */
	private boolean isEditModus() {
		if (getIntent().getExtras() != null) {
			return getIntent().getBooleanExtra("de.nordezo.lovibond.editMode", false);
		}
		return false;
	}

	/**
	 * Customer rows: the name above the city name, both in the regular font, with a fixed customer
	 * icon. Each call inflates a new row, and values and subvalues must be the same length.
	 */
	private class SimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] values;
		  private final String[] subvalues;
		  Typeface tf_normal;

		  public SimpleArrayAdapter(Context context, String[] values, String[] subvalues) {
		    super(context, R.layout.memory_listitem, values);
		    this.context = context;
		    this.values = values;
		    this.subvalues = subvalues;
		    tf_normal = Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Roman.ttf");

		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.memory_listitem, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.memory_listitem_label);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		    TextView subTextView = (TextView) rowView.findViewById(R.id.memory_listitem_sublabel);
		    textView.setText(values[position]);
	        imageView.setImageResource(R.drawable.customer);
		    textView.setTypeface(tf_normal); 
		    subTextView.setText(subvalues[position]);
		    subTextView.setTypeface(tf_normal);
		    return rowView;
		  }
	}
	
	/**
	 * Rows of the edit/delete chooser: a bold-style title over a light subtitle. The icon depends
	 * on the position, so it expects at most two rows in the order edit, delete.
	 */
	private class SimpleArrayAdapter2 extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] values;
		  private final String[] subvalues;
		  private Typeface tf_normal,tf_light;

		  public SimpleArrayAdapter2(Context context, String[] values, String[] subvalues) {
		    super(context, R.layout.memory_listitem, values);
		    this.context = context;
		    this.values = values;
		    this.subvalues = subvalues;
		    tf_light = Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Light.ttf");
		    tf_normal = Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Roman.ttf");
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.memory_listitem, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.memory_listitem_label);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		    TextView subTextView = (TextView) rowView.findViewById(R.id.memory_listitem_sublabel);
		    textView.setText(values[position]);
	        // Positions outside 0 and 1 keep the layout's own icon.
	        if (position == 0) {
	        	imageView.setImageResource(R.drawable.ic_action_edit);
	        }
	        if (position == 1) {
	        	imageView.setImageResource(R.drawable.ic_action_discard);
	        }
		    subTextView.setText(subvalues[position]);
		    textView.setTypeface(tf_normal); 
		    subTextView.setTypeface(tf_light);
		    return rowView;
		  }
		}
	

	/**
	 * Shows a dialog with a name field and a city spinner. OK creates the customer unless one with
	 * that name already exists in the chosen city, and then reloads the list the same way onCreate
	 * does.
	 */
	private void createNewCustomerDialog(){
		// The field starts empty, as the new dialog's name field does.
		currentNewCustomerValue = "";
		AlertDialog.Builder  builder = new AlertDialog.Builder(SelectCustomerActivity.this);
		LinearLayout linearLayout = new LinearLayout(SelectCustomerActivity.this);
		linearLayout.setLayoutParams(new SlidingPaneLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setWeightSum(1);
		linearLayout.setOrientation(LinearLayout.VERTICAL);		
		
		EditText editText = new EditText(SelectCustomerActivity.this);
		editText.setHint(R.string.customername);
		editText.setPadding(28, 28, 28, 28);
		editText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Light.ttf"));
		editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
		

		CityDataSource cSource = new CityDataSource(SelectCustomerActivity.this);
		cSource.open();
    	// The spinner shows city_list in its own order, which is why the selection handler can
    	// index city_list by the spinner id.
    	city_list = cSource.getAllCities();
    	
    	List<String> list = new ArrayList<String>();
    	for (City c : city_list) {
			list.add(c.getName());
		}
    	cSource.close();
    	
    	Spinner spinner = new Spinner(SelectCustomerActivity.this);
    	
    	final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                SelectCustomerActivity.this, android.R.layout.simple_spinner_item, list);
    	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
    	spinner.setPadding(28, 28, 28, 28);
    	spinner.setAdapter(dataAdapter);
    	spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner id equals the position, so picking the third entry gives id 2 and
				// city_list.get(2).
				selected_cityId = city_list.get((int) id).getId();
				selected_cityName = city_list.get((int) id).getName();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		// Only afterTextChanged is used; it keeps currentNewCustomerValue equal to the field's
		// full text after each edit.
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				currentNewCustomerValue = s.toString();
			}
		});
		
		linearLayout.addView(editText);
		linearLayout.addView(spinner);
		
		builder.setView(linearLayout).setTitle(R.string.newCustomer);
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Creation needs a non-empty name and a positive city id. If either is missing, OK
				// just closes the dialog without any message.
				if (currentNewCustomerValue != null && currentNewCustomerValue.length() > 0 && selected_cityId > 0) {
					CustomerDataSource cSource = new CustomerDataSource(SelectCustomerActivity.this);
					cSource.open();
					Customer existant = cSource.getCustomerByName(currentNewCustomerValue);
					
					// A customer counts as a duplicate only when the found customer has the same
					// city. The same name in another city is allowed.
					if (existant != null && existant.getCity_id() == selected_cityId) {
						Toast.makeText(SelectCustomerActivity.this, getString(R.string.itemalreadyexists), Toast.LENGTH_SHORT).show();
					} else {
						// The city id is cast to int for the Customer constructor, so ids above
						// Integer.MAX_VALUE would wrap.
						cSource.createCustomer(new Customer(currentNewCustomerValue, (int) selected_cityId, 1));
						
						// Reloads with the same filter rules as onCreate, so the new customer
						// appears only if the active filter lets it through.
						if (fromMemory) {
							HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterMeasurements();
							customers = cSource.getCustomersWithFilter( filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_CITY)); 
						}
						
						if (fromGraphic) {
							HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
							customers = cSource.getCustomersWithFilter( filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_CITY)); 
							
						}
						
						if (!fromMemory && !fromGraphic) {
							customers = cSource.getAllCustomer();
						}
						
						// Rebuilds the parallel arrays and replaces the adapter, so row positions
						// and customerIds match the refreshed customers list again.
						String[] names = new String[customers.size()];
						String[] subValues = new String[customers.size()];
						customerIds = new long[customers.size()];
						int index = 0;
						CityDataSource ctsource = new CityDataSource(SelectCustomerActivity.this);
						ctsource.open();
						for (Customer c : customers) {
							names[index] = c.getName();
							City city2 = ctsource.getCityById(c.getCity_id());
							subValues[index] = city2.getName();
							customerIds[index] = c.getId();
							index++;
						}
						ctsource.close();
						SimpleArrayAdapter adapter = new SimpleArrayAdapter(SelectCustomerActivity.this, names, subValues);
						listview.setAdapter(adapter);

					}
					cSource.close();
				}
			}
		});
		
		AlertDialog alert = builder.create();
		// Any dialog still showing is dismissed before this one is added and shown, so at most one
		// of this activity's dialogs stays open.
		closeDialogs();
		dialogs.add(alert);
		alert.show();
	}

	/**
	 * Opens a dialog with the customer's name and a city spinner set to the customer's city. OK
	 * saves the customer, moves all of the customer's locations to the new city, and then reloads
	 * the list.
	 */
	private void createEditDialog(Customer customer) {
		AlertDialog.Builder  builder = new AlertDialog.Builder(SelectCustomerActivity.this);
		this.currentNameValue = customer.getName();
		// Seeds the selection, so OK works even if the spinner never reports a change.
		this.selected_cityId = customer.getCity_id();
		LinearLayout linearLayout = new LinearLayout(SelectCustomerActivity.this);
		linearLayout.setLayoutParams(new SlidingPaneLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setPadding(28, 28, 28, 28);
		linearLayout.setWeightSum(1);
		linearLayout.setOrientation(LinearLayout.VERTICAL);		
		
		TextView textView2 = new TextView(SelectCustomerActivity.this);
		textView2.setText(getString(R.string.customername));
		textView2.setTypeface(tf_light);
		textView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.33f));


		EditText editText = new EditText(SelectCustomerActivity.this);
		editText.setHint(getString(R.string.customer));
		editText.setText(customer.getName());
		// The name field is disabled, so currentNameValue keeps the seeded name and in practice
		// only the city can be changed.
		editText.setEnabled(false);
		editText.setTypeface(tf_normal);
		editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.33f));
		
		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				currentNameValue = s.toString();
			}
		});
		
		
		
		CityDataSource cSource = new CityDataSource(SelectCustomerActivity.this);
		cSource.open();
    	// city_list is replaced here and used by this dialog's spinner handler.
    	city_list = cSource.getAllCities();
    	
    	List<String> list = new ArrayList<String>();
    	List<Long> ids = new ArrayList<Long>();
    	for (City c : city_list) {
			list.add(c.getName());
			ids.add(c.getId());
		}
    	cSource.close();
    	Spinner spinner = new Spinner(SelectCustomerActivity.this);
    	
    	final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                SelectCustomerActivity.this, android.R.layout.simple_spinner_item, list);
    	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
    	spinner.setPadding(28, 28, 28, 28);
    	spinner.setAdapter(dataAdapter);
    	spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.33f));
    	// Moves the spinner to the customer's city by finding that id in ids. If the city is not
    	// in the list, indexOf returns -1.
    	spinner.setSelection(ids.indexOf(new Long(customer.getCity_id())));
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selected_cityId = city_list.get((int) id).getId();
				selected_cityName = city_list.get((int) id).getName();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		linearLayout.addView(textView2);
		linearLayout.addView(editText);
		linearLayout.addView(spinner);
		// Kept in a field because the OK handler runs later and needs the id of the customer being
		// edited.
		this.currentCustomerId = (int) customer.getId();
		builder.setView(linearLayout).setTitle(R.string.edit);
		// Cancel resets the shared name and city state so the next dialog starts from a known
		// value.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
				currentNameValue = "";
				selected_cityId = -1;
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed first, so the toast or list refresh below appears over
				// the list.
				dialog.dismiss();
				// The same rules as creation apply: the name must be non-empty and the city
				// positive, otherwise only the reset at the end runs.
				if (currentNameValue != null && currentNameValue.length() > 0 && selected_cityId > 0) {
					CustomerDataSource cSource = new CustomerDataSource(SelectCustomerActivity.this);
					cSource.open();
					
					Customer existant = cSource.getCustomerByName(currentNameValue);
					
					if (existant != null && existant != null && existant.getCity_id() == selected_cityId) {
						Toast.makeText(SelectCustomerActivity.this, getString(R.string.itemalreadyexists), Toast.LENGTH_SHORT).show();
					} else {
						// This branch reloads the stored name when the field is empty, but the
						// guard above has already required a non-empty name.
						if (currentNameValue == null || currentNameValue.length() == 0) {
							currentNameValue = cSource.getCustomerById(currentCustomerId).getName();
						}
						// The customer row is updated first; the locations are then rewritten so
						// their city follows the customer's new city.
						cSource.updateCustomer(currentNameValue, (int) selected_cityId, 1, currentCustomerId);
						LocationDataSource ldatasource = new LocationDataSource(SelectCustomerActivity.this);
				    	ldatasource.open();
				    	List<Location> lolo = ldatasource.getLocationsByCustomer(currentCustomerId);
				    	// Each location keeps its name, coordinates, visibility and code; only the
				    	// customer and city ids are written again.
				    	for (Location l : lolo) {
				    		ldatasource.updateLocation(l.getName(), l.getLatitude(),
									l.getLongitude(), currentCustomerId,
									(int) selected_cityId, l.getVisible(),
									(int) l.getId(), l.getCode());
						}
				    	ldatasource.close();
				    	
				    	
				    	// Reloads the list under the active filter, so an edited customer may drop
				    	// out of a city-filtered list.
				    	if (fromMemory) {
							HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterMeasurements();
							customers = cSource.getCustomersWithFilter( filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_CITY)); 
						}
						
						if (fromGraphic) {
							HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
							customers = cSource.getCustomersWithFilter( filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_CITY)); 
							
						}
						
						if (!fromMemory && !fromGraphic) {
							customers = cSource.getAllCustomer();
						}
						
						// Rebuilds the row arrays and the adapter exactly as after creation.
						String[] names = new String[customers.size()];
						String[] subValues = new String[customers.size()];
						customerIds = new long[customers.size()];
						int index = 0;
						CityDataSource ctsource = new CityDataSource(SelectCustomerActivity.this);
						ctsource.open();
						for (Customer c : customers) {
							names[index] = c.getName();
							City city2 = ctsource.getCityById(c.getCity_id());
							subValues[index] = city2.getName();
							customerIds[index] = c.getId();
							index++;
						}
						ctsource.close();
						SimpleArrayAdapter adapter = new SimpleArrayAdapter(SelectCustomerActivity.this, names, subValues);
						listview.setAdapter(adapter);
						
						
						
					}
					cSource.close();
				}
				// Runs whether or not anything was saved, so the shared state never carries over
				// into the next dialog.
				currentNameValue = "";
				selected_cityId = -1;
			}
		});
		
		AlertDialog alert = builder.create();
		closeDialogs();
		dialogs.add(alert);
		alert.show();
	}
	
	/**
	 * Asks for confirmation and then deletes the customer with its locations and their
	 * measurements, before reloading the list.
	 */
	private void createDeleteDialog(Customer customer) {
		AlertDialog.Builder  builder = new AlertDialog.Builder(SelectCustomerActivity.this);
		TextView textView = new TextView(SelectCustomerActivity.this);
		textView.setText(getString(R.string.thisWillDeleteDatabase));
		textView.setPadding(28, 28, 28, 28);
		textView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Light.ttf"));
		builder.setView(textView).setTitle(R.string.sureToDelete);
		// The id is stored so the OK handler can read the customer again from the database.
		this.currentCustomerId = (int) customer.getId();
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CustomerDataSource customerSource = new CustomerDataSource(SelectCustomerActivity.this);
		    	customerSource.open();
		    	LocationDataSource locationDataSource = new LocationDataSource(SelectCustomerActivity.this);
		    	locationDataSource.open();
		    	MeasurementDataSource mdatasource = new MeasurementDataSource(SelectCustomerActivity.this);
				mdatasource.open();
		    	
				// remove the customer's locations and their measurements first
				Customer c = customerSource.getCustomerById(currentCustomerId);
				// Locations are found by the customer's current city and id. The customer row must
				// still exist at this point, because its city is read first.
				List<Location> lolo = locationDataSource.getLocationsByCityAndCustomer(c.getCity_id(), (int) c.getId());
				for (Location l : lolo) {
					locationDataSource.deleteLocation(l.getId());
					List<Measurement> mear = mdatasource.getMeasurementsByLocation(l.getId());
					for (Measurement m : mear) {
						mdatasource.deleteMeasurement(m.getId());
					}
				}
				// The customer is deleted only after its locations and measurements are gone, so
				// no location is left pointing to a missing customer.
				customerSource.deleteCustomer(currentCustomerId);
		    	locationDataSource.close();
		    	mdatasource.close();
		    	
		    	// customerSource stays open after the delete so the same source can reload the
		    	// filtered list before it is closed.
		    	if (fromMemory) {
					HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterMeasurements();
					customers = customerSource.getCustomersWithFilter( filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_CITY)); 
				}
				
				if (fromGraphic) {
					HashMap<String, Long> filter = FilterSingleton.getInstance().getFilterGraphics();
					customers = customerSource.getCustomersWithFilter( filter.get(Constants.FILTER_CUSTOMER), filter.get(Constants.FILTER_CITY)); 
					
				}
				
				if (!fromMemory && !fromGraphic) {
					customers = customerSource.getAllCustomer();
				}
				
				String[] names = new String[customers.size()];
				String[] subValues = new String[customers.size()];
				customerIds = new long[customers.size()];
				int index = 0;
				CityDataSource ctsource = new CityDataSource(SelectCustomerActivity.this);
				ctsource.open();
				for (Customer c2 : customers) {
					names[index] = c2.getName();
					City city2 = ctsource.getCityById(c2.getCity_id());
					subValues[index] = city2.getName();
					customerIds[index] = c2.getId();
					index++;
				}
				customerSource.close();
				ctsource.close();
				SimpleArrayAdapter adapter = new SimpleArrayAdapter(SelectCustomerActivity.this, names, subValues);
				listview.setAdapter(adapter);
				
		    	// The dialog is dismissed only after the list has been rebuilt.
		    	dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		closeDialogs();
		dialogs.add(alert);
		alert.show();
	}
	
	/**
	 * Dismisses every stored dialog that is still showing.
	 */
	private void closeDialogs() {
		for (AlertDialog alertDialog : dialogs) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
	}
}
