/*
 * Lists every method read through MethodDataSource as a row with name and number, inside a tab
 * hosted by MainActivity. The chosen method is either returned as a filter or opens an edit/delete
 * menu. The activity is assumed to run under a MainActivity parent, which handles navigation, the
 * back icon and the title. The "de.nordezo.lovibond.backIntent" string extra holds the fully
 * qualified class to return to and is resolved with Class.forName. Dialogs are recorded in a
 * shared vector so that createDeleteDialog can dismiss any that are still showing before it shows
 * its own.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.object.Method;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SelectMethodActivity extends Activity {
	/**
	 * Database ids of the listed methods in list order, filled in onCreate and read by the
	 * selection listener to turn a tapped row into an id.
	 */
	private long[] methodIds;
	/**
	 * Every AlertDialog created here is added and none is removed, so closeDialogs sees all
	 * dialogs opened during this activity's life.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();

	/**
	 * Set to true in onCreate and onResume when the back target matches MemoryActivity
	 * (case-insensitive), and never set back to false.
	 */
	private boolean fromMemory = false;
	/**
	 * Set to true in onCreate and onResume when the back target matches GraphicSelectActivity
	 * (case-insensitive), and never set back to false.
	 */
	private boolean fromGraphic = false;
	

	/**
	 * Returns to the class named by the backIntent extra. Without extras or that extra it goes to
	 * MemoryActivity on tab 1. Any exception is printed and swallowed, and super.onBackPressed is
	 * not called, so a failed lookup leaves the screen unchanged.
	 */
	@Override
	public void onBackPressed() {
		try{
			Bundle extras = getIntent().getExtras();
			if (extras != null && getIntent().getStringExtra("de.nordezo.lovibond.backIntent") != null) {
				System.out.println("BACK INTENT IS: "+getIntent().getStringExtra("de.nordezo.lovibond.backIntent"));
				int tabNumber = 1; 
				// Graphic-related back targets reopen on tab 3 and all others on tab 1.
				// equalsIgnoreCase accepts any casing of the two names.
				if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.NewGraphicActivity")	|| getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity"))
					tabNumber = 3;
				((MainActivity)this.getParent()).updateContent(Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), tabNumber, null);
			}else{
				((MainActivity)this.getParent()).updateContent(Class.forName("de.nordezo.lovibond.MemoryActivity"), 1, null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_spot);
		
		
		// When the backIntent extra is absent, Class.forName(null) throws NullPointerException.
		// The catch then skips the title and both flags for this call.
		try {
			((MainActivity)this.getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), ((MainActivity)this.getParent()).tabHost.getCurrentTab()+1);
			((MainActivity)this.getParent()).updateNavigationTitle(getString(R.string.methods));
			
			if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MemoryActivity"))
				fromMemory=true;
			if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity"))
				fromGraphic=true;
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		final ListView listview = (ListView) findViewById(R.id.select_spot_listview);
		// The source is closed only after the loop has copied names, numbers and ids out of the
		// method list.
		MethodDataSource mds = new MethodDataSource(this);
		mds.open();
		List<Method> allMethods = mds.getAllMethods();

		// show the method names and numbers in the ListView

		methodIds = new long[allMethods.size()];
		// The three arrays share one index, so list row i shows methodNames[i] and subvalues[i] and
		// selects methodIds[i].
		String[] methodNames = new String[allMethods.size()];
		String[] subvalues = new String[allMethods.size()];

		int i = 0;
		for (Method method : allMethods) {
			methodNames[i] = method.getName();
			subvalues[i] = method.getNumber();
			methodIds[i] = method.getId();
			i++;
		}
		mds.close();

		final SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, methodNames, subvalues);

		listview.setAdapter(adapter);
		listview.setFastScrollEnabled(true);

		
		// Selection mode applies when the parent's add button is hidden or the current tab index
		// is 2. The condition at 134 is its exact negation, so exactly one click listener is
		// installed.
		if(!((MainActivity)getParent()).isAddButtonVisible()    ||   ((MainActivity)getParent()).tabHost.getCurrentTab()==2 ){
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					final String item = (String) parent.getItemAtPosition(position);
					
					
					// Return result
					List<HashMap<String, Object>> filter = new LinkedList<HashMap<String,Object>> ();
						// The result is a list of two maps, each with a "name" and a "value" key:
						// filterValue carries the method id and filterType carries
						// Constants.TYPE_METHOD.
						HashMap<String, Object> filterValueEntry =new HashMap<String, Object>();
						filterValueEntry.put("name", "filterValue");
						// ArrayAdapter reports an item's position as its id, so tapping the third
						// row gives id 2 and sends methodIds[2].
						filterValueEntry.put("value", methodIds[(int) id]);
					HashMap<String, Object> filterTypeEntry =new HashMap<String, Object>();
						filterTypeEntry.put("name", "filterType");
						filterTypeEntry.put("value", Constants.TYPE_METHOD);
					filter.add(filterValueEntry);
					filter.add(filterTypeEntry);
					
					// Hands the filter to the back-target class on the current tab index plus one.
					// As in onCreate, a missing extra throws inside this try and is printed.
					try {
						((MainActivity)getParent()).updateContent(Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), ((MainActivity)getParent()).tabHost.getCurrentTab()+1, filter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		
		// In management mode, a tap opens a two-row menu instead of returning a method.
		if(((MainActivity)getParent()).isAddButtonVisible() && ((MainActivity)getParent()).tabHost.getCurrentTab()!=2){
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SelectMethodActivity.this);

					final ListView modeList = new ListView(
							SelectMethodActivity.this);
					String[] stringArray = new String[] {
							getString(R.string.edit),
							getString(R.string.delete) };
					String[] descriptioArray = new String[] {
							getString(R.string.edit_text),
							getString(R.string.delete_text) };
					

					modeList.setBackgroundColor(Color.WHITE);

					SimpleArrayAdapter2 madapter = new SimpleArrayAdapter2(
							SelectMethodActivity.this, stringArray,
							descriptioArray);

					modeList.setAdapter(madapter);
					modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The menu row index picks the action: 0 shows a toast and 1 opens the
							// delete confirmation.
							if (position == 0) {
								Toast.makeText(SelectMethodActivity.this, "EDIT", Toast.LENGTH_SHORT).show();
							}
							if (position == 1) {
								createDeleteDialog();
							}
						}
					});

					builder.setView(modeList).setTitle(
							R.string.memory_dialog_title);
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					// Create the AlertDialog
					AlertDialog dialog = builder.create();
					// The menu is recorded here so that createDeleteDialog can dismiss it when the
					// confirmation replaces it.
					dialogs.add(dialog);
					dialog.show();

				}

			});
		}


	}

	/**
	 * Builds method rows from two parallel arrays, with the name in the Roman font and the number
	 * in the Light font. Both fonts are loaded from assets once per adapter.
	 */
	private class SimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values, subvalues;

		Typeface tf_normal, tf_light;

		public SimpleArrayAdapter(Context context, String[] name,
				String[] sublabels) {
			super(context, R.layout.memory_listitem, name);
			this.context = context;
			this.values = name;
			subvalues = sublabels;

			tf_normal = Typeface.createFromAsset(
					SelectMethodActivity.this.getAssets(),
					"fonts/Frutiger-Roman.ttf");
			tf_light = Typeface.createFromAsset(
					SelectMethodActivity.this.getAssets(),
					"fonts/Frutiger-Light.ttf");
		}

		/**
		 * Inflates a fresh row on every call and ignores convertView. subvalues must be at least
		 * as long as the name array, or this throws ArrayIndexOutOfBoundsException.
		 */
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

			imageView.setImageResource(R.drawable.method);

			subTextView.setText(subvalues[position]);

			textView.setTypeface(tf_normal);
			subTextView.setTypeface(tf_light);

			return rowView;
		}
	}

	/**
	 * Rows for the edit/delete menu. Positions 0 and 1 get an edit and a discard icon; any other
	 * position keeps the layout's image.
	 */
	private class SimpleArrayAdapter2 extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values, subvalues;

		private Typeface tf_normal, tf_light;

		public SimpleArrayAdapter2(Context context, String[] name, String[] sublabels) {
			super(context, R.layout.memory_listitem, name);
			this.context = context;
			this.values = name;
			subvalues = sublabels;

			tf_light = Typeface.createFromAsset(SelectMethodActivity.this.getAssets(), "fonts/Frutiger-Light.ttf");
			tf_normal = Typeface.createFromAsset(SelectMethodActivity.this.getAssets(), "fonts/Frutiger-Roman.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.memory_listitem, parent,false);
			TextView textView = (TextView) rowView.findViewById(R.id.memory_listitem_label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			TextView subTextView = (TextView) rowView.findViewById(R.id.memory_listitem_sublabel);

			textView.setText(values[position]);

			if (position == 0)
				imageView.setImageResource(R.drawable.ic_action_edit);
			if (position == 1)
				imageView.setImageResource(R.drawable.ic_action_discard);

			subTextView.setText(subvalues[position]);

			textView.setTypeface(tf_normal);
			subTextView.setTypeface(tf_light);

			return rowView;
		}
	}
	
	/**
	 * Repeats the header setup from onCreate so the back icon and title are set again each time
	 * this tab's activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			((MainActivity)this.getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), ((MainActivity)this.getParent()).tabHost.getCurrentTab()+1);
			((MainActivity)this.getParent()).updateNavigationTitle(getString(R.string.methods));
			
			if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.MemoryActivity"))
				fromMemory=true;
			if(getIntent().getStringExtra("de.nordezo.lovibond.backIntent").equalsIgnoreCase("de.nordezo.lovibond.GraphicSelectActivity"))
				fromGraphic=true;
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the delete confirmation. OK only dismisses the dialog and shows a toast.
	 */
	private void createDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SelectMethodActivity.this);
		TextView tv_desc = new TextView(SelectMethodActivity.this);

		tv_desc.setText(getString(R.string.thisWillDeleteDatabase));
		// setPadding takes raw pixels, so the 28-pixel margin is not scaled by screen density.
		tv_desc.setPadding(28, 28, 28, 28);
		tv_desc.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Light.ttf"));

		builder.setView(tv_desc).setTitle(R.string.sureToDelete);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Toast.makeText(SelectMethodActivity.this, "Delete item...", Toast.LENGTH_SHORT).show();
					}
				});

		AlertDialog dialog = builder.create();
		// Runs before this dialog is added, so the edit/delete menu that led here is dismissed
		// while the new confirmation stays open.
		closeDialogs();
		dialogs.add(dialog);
		dialog.show();
	}

	/**
	 * Dismisses only dialogs still showing and leaves every entry in the vector.
	 */
	private void closeDialogs() {
		for (AlertDialog d : dialogs) {
			if (d.isShowing())
				d.dismiss();
		}

	}

}
