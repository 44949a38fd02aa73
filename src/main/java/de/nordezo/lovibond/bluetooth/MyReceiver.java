/*
 * Reacts to connection and data-transfer broadcasts with toasts on connect and disconnect, a
 * spinner dialog while a transfer runs, and a result dialog at its end. A "datareceived" broadcast
 * resets the transfer state and opens the spinner. "dataalreadyexists" and "datareceivederror"
 * only record into existingCounter and recordFailed. A finish broadcast closes the spinner, posts
 * a local "datareceivedshown" broadcast and then picks the error, success or exists dialog from
 * that state. The result dialogs share the dialog2 field, and each one dismisses the previous
 * dialog before showing, so at most one of them is open.
 */
package de.nordezo.lovibond.bluetooth;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.nordezo.lovibond.MainActivity;
import de.nordezo.lovibond.R;
import de.nordezo.lovibond.constants.Constants;

public class MyReceiver extends BroadcastReceiver {

	/**
	 * Counts "dataalreadyexists" broadcasts of the current transfer. A transfer's start and
	 * createExistsDialog reset it; the success and error paths leave it unchanged.
	 */
	int existingCounter = 0;

	/**
	 * Set by a "datareceivederror" broadcast, a record that could not be stored; the next finish
	 * then shows the error dialog and clears it, and so does a transfer's start.
	 */
	boolean recordFailed = false;

	private Typeface tf_light;
	private Context cxt;
	/**
	 * The spinner dialog of the current transfer; each start replaces it, and
	 * closeWaitForDataDialog dismisses it.
	 */
	private AlertDialog progressDialog;
	private MainActivity theActivity;
	/**
	 * The result dialog on screen. Each create method dismisses it before building a new one, and
	 * the OK buttons dismiss whatever it holds at click time.
	 */
	AlertDialog dialog2;

	/**
	 * Two handles are kept: cxt serves toasts, string lookups and the spinner dialog, while
	 * theActivity hosts the result dialogs and supplies the vibrator service.
	 */
	public MyReceiver(Context cxt, MainActivity theActivity) {
		this.cxt = cxt;
		this.theActivity = theActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Here the constant is the receiver of equalsIgnoreCase, so a null action passes these two
		// checks. The later checks call the method on the action itself and need it non-null.
		if (Constants.ACTION_GATT_CONNECTED.equalsIgnoreCase(intent.getAction())) {
			Toast.makeText(cxt, context.getString(R.string.deviceconnected), Toast.LENGTH_LONG).show();
		}

		if (Constants.ACTION_GATT_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
			DeviceSingleton.getInstance().clear();
			// A transfer cut off by the drop ends here; the next connection starts its own.
			closeWaitForDataDialog();
			Toast.makeText(cxt, context.getString(R.string.devicedisconnected), Toast.LENGTH_LONG).show();
		}
		System.out.println("===in on receive and intent is ? " + intent.getAction());

		// Each action string differs, so at most one of these independent branches runs per
		// broadcast. This branch starts a transfer, and clearing the state first keeps counts from
		// an earlier transfer out of this one's result.
		if (intent.getAction().equalsIgnoreCase(Constants.packagePrefix + "datareceived")) {
			existingCounter = 0;
			recordFailed = false;
			createWaitForDataDialog();
		}

		if (intent.getAction().equalsIgnoreCase(Constants.packagePrefix + "datareceivedfinished")) {
			closeWaitForDataDialog();
			try {
				// Sent through LocalBroadcastManager, so only receivers registered in this app's
				// process get it. A failure is printed, and the result dialog is still shown.
				Intent intent2 = new Intent(Constants.packagePrefix + "datareceivedshown");
				intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A record that could not be stored switches to the error dialog; otherwise any
			// duplicate reported before the finish broadcast switches to the exists dialog.
			// For example, a counter of 3 shows the message followed by " 3".
			if (recordFailed) {
				recordFailed = false;
				createErrorDialog();
			} else if (existingCounter == 0)
				createSuccessDialog();
			else
				createExistsDialog();
		}

		// Ends a transfer as failed regardless of existingCounter or recordFailed. Neither is
		// cleared here; the next "datareceived" resets both.
		if (intent.getAction().equalsIgnoreCase(Constants.packagePrefix + "datareceivedfinishederror")) {
			closeWaitForDataDialog();
			try {
				Intent intent2 = new Intent(Constants.packagePrefix + "datareceivedshown");
				intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			System.out.println("===Create Error Dialog");
			createErrorDialog();
		}

		// Only counted here; the dialog waits for the finish. For example, a start, two duplicates
		// and then a finish give existingCounter 2 and the exists dialog with " 2".
		if (intent.getAction().equalsIgnoreCase(Constants.packagePrefix + "dataalreadyexists"))
			existingCounter++;

		if (intent.getAction().equalsIgnoreCase(Constants.packagePrefix + "datareceivederror"))
			recordFailed = true;
	}

	/**
	 * Every exception from building, vibrating or showing is caught and dropped, so a failure
	 * shows nothing and onReceive carries on.
	 */
	public void createSuccessDialog() {
		try {
			if (dialog2 != null) {
				dialog2.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);

			LinearLayout layout = new LinearLayout(theActivity);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.setPadding(28, 28, 28, 28);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(theActivity);
			tv.setText(R.string.wasSuccessful);
			tv.setTypeface(tf_light);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView iv = new ImageView(theActivity);
			iv.setImageResource(R.drawable.right);
			iv.setPadding(48, 48, 48, 48);
			layout.addView(iv);
			layout.addView(tv);

			builder.setView(layout).setTitle(R.string.dataReceived);
			builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads the field when clicked. Because every new result dialog dismisses the
					// old one first, the field then holds this visible dialog.
					dialog2.dismiss();
				}
			});

			dialog2 = builder.create();
			// Vibrates for 800 milliseconds, and only on the success path.
			Vibrator vibrator = (Vibrator) theActivity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(800);
			dialog2.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Unlike createSuccessDialog, this has no try/catch, so an exception while showing propagates
	 * into onReceive.
	 */
	public void createExistsDialog() {
		if (dialog2 != null)
			dialog2.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);

		LinearLayout layout = new LinearLayout(theActivity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setPadding(28, 28, 28, 28);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(theActivity);
		tv.setText(cxt.getString(R.string.DataAlreadyExist) + " " + existingCounter);
		tv.setTypeface(tf_light);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView iv = new ImageView(theActivity);
		iv.setImageResource(R.drawable.wrong);
		iv.setPadding(48, 48, 48, 48);
		layout.addView(iv);
		layout.addView(tv);

		builder.setView(layout).setTitle(R.string.dataReceived);
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog2.dismiss();
			}
		});

		dialog2 = builder.create();
		dialog2.show();
		// Reset after showing, so a later transfer that finishes without duplicates gets the
		// success dialog.
		existingCounter = 0;
	}

	/**
	 * Leaves existingCounter alone, so duplicates counted earlier in the transfer still show at
	 * its finish.
	 */
	public void createErrorDialog() {
		if (dialog2 != null)
			dialog2.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);

		LinearLayout layout = new LinearLayout(theActivity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setPadding(28, 28, 28, 28);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(theActivity);
		tv.setText(R.string.notSuccessful);
		tv.setTypeface(tf_light);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView iv = new ImageView(theActivity);
		iv.setImageResource(R.drawable.wrong);
		iv.setPadding(48, 48, 48, 48);
		layout.addView(iv);
		layout.addView(tv);

		builder.setView(layout).setTitle(R.string.dataReceived);
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog2.dismiss();
			}
		});

		dialog2 = builder.create();
		dialog2.show();
	}

	/**
	 * Built on cxt, not theActivity. The new dialog replaces progressDialog, so
	 * closeWaitForDataDialog dismisses only the latest one.
	 */
	public void createWaitForDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);

		LinearLayout layout = new LinearLayout(cxt);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setPadding(28, 28, 28, 28);
		layout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout rl = new RelativeLayout(cxt);
		ProgressBar pb = new ProgressBar(cxt, null, android.R.attr.progressBarStyleLarge);
		pb.setIndeterminate(true);
		pb.setVisibility(View.VISIBLE);
		// Fixed size of 100 by 100 pixels, centred in the relative layout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(pb, params);
		layout.addView(rl);

		builder.setView(layout).setTitle(R.string.datagettingtransfered);
		// Cancel only dismisses the spinner and sends no broadcast, so a later finish broadcast
		// still shows a result dialog.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// If create or show throws, the trace is printed and onReceive returns normally without a
		// spinner.
		try {
			progressDialog = builder.create();
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeWaitForDataDialog() {
		// dismiss() releases the dialog's window; each transfer builds a new one.
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
