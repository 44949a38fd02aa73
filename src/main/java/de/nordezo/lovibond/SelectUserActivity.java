/*
 * Lists every user read through UserDataSource as a single-label row inside a tab hosted by
 * MainActivity. The chosen user is either returned as a filter or opens an edit/delete menu. The
 * "de.nordezo.lovibond.backIntent" extra names the class to return to and is passed to
 * Class.forName. Which click listener is installed depends on the parent's add-button visibility
 * and the current tab index, both read once in onCreate. Dialogs are tracked in a vector so the
 * delete confirmation can first dismiss any that are still showing.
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
import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.object.User;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SelectUserActivity extends Activity {
	/**
	 * Database ids of the listed users in list order, read by the selection listener to turn a
	 * tapped row into an id.
	 */
	private long[] userIds;
	/**
	 * Every AlertDialog created here is added and none is removed; closeDialogs walks this vector.
	 */
	private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();

	
	

	/**
	 * Always returns to the back-target class on tab 0. Only ClassNotFoundException is caught, so
	 * a missing extra or a parent that is not MainActivity throws out of this method.
	 */
	@Override
	public void onBackPressed() {
		try {
			((MainActivity)this.getParent()).updateContent(Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), 0, null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_spot);
		
		// A missing backIntent extra makes Class.forName throw. The catch prints it, and the
		// navigation title is then not set.
		try {
			((MainActivity)this.getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), ((MainActivity)this.getParent()).tabHost.getCurrentTab()+1);
			((MainActivity)this.getParent()).updateNavigationTitle(getString(R.string.user));
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		final ListView listview = (ListView) findViewById(R.id.select_spot_listview);
		// The source is closed only after names and ids have been copied into the arrays.
		UserDataSource mds = new UserDataSource(this);
		mds.open();
		List<User> allUsers = mds.getAllUser();

		// show the user names in the ListView

		userIds = new long[allUsers.size()];
		// userNames and userIds share one index, so row i selects userIds[i].
		String[] userNames = new String[allUsers.size()];
		

		int i = 0;
		for (User user : allUsers) {
			userNames[i] = user.getName();
			userIds[i] = user.getId();
			i++;
		}
		mds.close();

		final SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, userNames);

		listview.setAdapter(adapter);
		listview.setFastScrollEnabled(true);

		// Selection mode applies when the add button is hidden or the tab index is 2. The
		// condition at 461 is its exact negation, so exactly one click listener is set.
		if(!((MainActivity)getParent()).isAddButtonVisible() || ((MainActivity)getParent()).tabHost.getCurrentTab()==2 ){
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					final String item = (String) parent.getItemAtPosition(position);
					
					// Indexes by position, while the filter below indexes by id. ArrayAdapter uses
					// the position as the id, so both name the same user.
					System.out.println("user id: "+userIds[position]);
					
					// Return result
					List<HashMap<String, Object>> filter = new LinkedList<HashMap<String,Object>> ();
						// The filter holds two name/value maps: filterValue with the user id and
						// filterType with Constants.TYPE_USER. The receiving activity is started
						// on the current tab index plus one.
						HashMap<String, Object> filterValueEntry =new HashMap<String, Object>();
						filterValueEntry.put("name", "filterValue");
						filterValueEntry.put("value", userIds[(int) id]);
					HashMap<String, Object> filterTypeEntry =new HashMap<String, Object>();
						filterTypeEntry.put("name", "filterType");
						filterTypeEntry.put("value", Constants.TYPE_USER);
					filter.add(filterValueEntry);
					filter.add(filterTypeEntry);
					
					try {
						((MainActivity)getParent()).updateContent(Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), ((MainActivity)getParent()).tabHost.getCurrentTab()+1, filter);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					
				}
			});
		}
		

		// In management mode, a tap opens an edit/delete menu; row 0 shows a toast and row 1 opens
		// the delete confirmation.
		if(((MainActivity)getParent()).isAddButtonVisible() && ((MainActivity)getParent()).tabHost.getCurrentTab()!=2){
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SelectUserActivity.this);
		
					final ListView modeList = new ListView(
							SelectUserActivity.this);
					String[] stringArray = new String[] {
							getString(R.string.edit),
							getString(R.string.delete) };
					String[] descriptioArray = new String[] {
							getString(R.string.edit_text),
							getString(R.string.delete_text) };
					
		
					modeList.setBackgroundColor(Color.WHITE);
		
					SimpleArrayAdapter2 madapter = new SimpleArrayAdapter2(
							SelectUserActivity.this, stringArray,
							descriptioArray);
		
					modeList.setAdapter(madapter);
					modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if (position == 0) {
								Toast.makeText(SelectUserActivity.this, "EDIT", Toast.LENGTH_SHORT).show();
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
					// The menu is recorded so that createDeleteDialog can dismiss it when the
					// confirmation opens.
					dialogs.add(dialog);
					dialog.show();
		
				}
		
			});
		}


	}

	/**
	 * User rows use the memory_listitem2 layout, with only a label and a user icon and no
	 * sublabel. The Roman font is loaded from assets once per adapter.
	 */
	private class SimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;

		Typeface tf_normal;

		public SimpleArrayAdapter(Context context, String[] name
				) {
			super(context, R.layout.memory_listitem2, name);
			this.context = context;
			this.values = name;
			

			tf_normal = Typeface.createFromAsset(
					SelectUserActivity.this.getAssets(),
					"fonts/Frutiger-Roman.ttf");
		}

		/**
		 * Inflates a new row for every position and ignores convertView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.memory_listitem2, parent,
					false);
			TextView textView = (TextView) rowView
					.findViewById(R.id.memory_listitem_label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			

			textView.setText(values[position]);

			imageView.setImageResource(R.drawable.user);

		

			textView.setTypeface(tf_normal);
		

			return rowView;
		}
	}

	/**
	 * Menu rows: positions 0 and 1 get the edit and discard icons, and the labels and descriptions
	 * come from two parallel arrays.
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

			tf_light = Typeface.createFromAsset(SelectUserActivity.this.getAssets(), "fonts/Frutiger-Light.ttf");
			tf_normal = Typeface.createFromAsset(SelectUserActivity.this.getAssets(), "fonts/Frutiger-Roman.ttf");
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
	 * Sets the back icon and the user title again each time the activity resumes; failures are
	 * printed and swallowed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			((MainActivity)this.getParent()).updateBackIcon(true, Class.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")), ((MainActivity)this.getParent()).tabHost.getCurrentTab()+1);
			((MainActivity)this.getParent()).updateNavigationTitle(getString(R.string.user));
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Confirmation dialog whose OK button only dismisses it and shows a toast. The padding is in
	 * raw pixels.
	 */
	private void createDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SelectUserActivity.this);
		TextView tv_desc = new TextView(SelectUserActivity.this);
		
		tv_desc.setText(getString(R.string.thisWillDeleteDatabase));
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
						Toast.makeText(SelectUserActivity.this, "Delete item...", Toast.LENGTH_SHORT).show();
					}
				});
		
		AlertDialog dialog = builder.create();
		// Called before adding the new dialog, so the open edit/delete menu closes and the
		// confirmation remains visible.
		closeDialogs();
		dialogs.add(dialog);
		dialog.show();
	}

	/**
	 * Dismisses the dialogs still showing and leaves every entry in the vector.
	 */
	private void closeDialogs() {
		for (AlertDialog d : dialogs) {
			if (d.isShowing())
				d.dismiss();
		}
		
	}
}
