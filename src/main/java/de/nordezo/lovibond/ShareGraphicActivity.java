/*
 * Shows a chart image passed in as encoded bytes and shares it through a share intent, together
 * with a CSV of the chart's measurements and a text summary. The chart id and the back target's
 * class name arrive as intent extras. onCreate, onAttachedToWindow and onResume all register the
 * back target with the host MainActivity at tab 3, and the first two also hand it the chart id so
 * the previous screen can reopen the same chart. The send button reads the chart and its method,
 * spot, city and customer, opening and closing each data source in turn, before building the
 * message and files.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import de.nordezo.lovibond.database.ChartDataSource;
import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.object.Chart;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.util.FileUtil;
import de.nordezo.lovibond.util.IntentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ShareGraphicActivity extends Activity {

	/**
	 * Decoded chart image; it stays null when the bitmap extra is missing, empty or undecodable,
	 * and it is what the send button stores in the media store.
	 */
	Bitmap bmp = null;
	/**
	 * Chart id from the "chartId" extra, or -1 when that extra is absent.
	 */
	long graphicId;

	/**
	 * Returns to the class named in the "backIntent" extra on tab 3 and passes the chart id back
	 * as a "chartId" parameter; if the class cannot be loaded the error is only printed.
	 */
	public void onBackPressed() {
		try {
			List<HashMap<String, Object>> intentParameters = new LinkedList<HashMap<String, Object>>();
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("name", "chartId");
			param.put("value", this.getIntent().getLongExtra(
					"de.nordezo.lovibond.chartId", -1));
			intentParameters.add(param);

			((MainActivity) this.getParent()).updateContent(
					Class.forName(getIntent().getStringExtra(
							"de.nordezo.lovibond.backIntent")), 3,
					intentParameters);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the same temporary back parameters and back icon as onCreate.
	 */
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		try {
			this.graphicId = this.getIntent().getLongExtra(
					"de.nordezo.lovibond.chartId", -1);

			List<HashMap<String, Object>> intentParameters = new LinkedList<HashMap<String, Object>>();
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("name", "chartId");
			param.put("value", this.graphicId);
			intentParameters.add(param);

			((MainActivity) this.getParent())
					.setTemporaryListForBackIcon(intentParameters);
			((MainActivity) this.getParent()).updateBackIcon(true, Class
					.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")),
					3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_graphic);

		this.graphicId = this.getIntent().getLongExtra("de.nordezo.lovibond.chartId",
				-1);

		try {
			List<HashMap<String, Object>> intentParameters = new LinkedList<HashMap<String, Object>>();
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("name", "chartId");
			param.put("value", this.graphicId);
			intentParameters.add(param);

			((MainActivity) this.getParent())
					.setTemporaryListForBackIcon(intentParameters);
			((MainActivity) this.getParent()).updateBackIcon(true, Class
					.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")),
					3);
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] bmpByteArray = getIntent().getByteArrayExtra(
				"de.nordezo.lovibond.bitmapArray");
		this.bmp = null;
		// Decoding is tried only for a non-empty array; decodeByteArray returns null for bytes it
		// cannot read.
		if (bmpByteArray != null && bmpByteArray.length > 0) {
			this.bmp = BitmapFactory.decodeByteArray(bmpByteArray, 0,
					bmpByteArray.length);
		}
		final ImageView iv = (ImageView) findViewById(R.id.share_graphic_image);
		// The image view is checked as well, since findViewById returns null when the layout lacks
		// that id.
		if (this.bmp != null && iv != null) {
			iv.setImageBitmap(this.bmp);
			Log.w("LOVIBOND", "imageSet");
		}

		Button send = (Button) findViewById(R.id.share_graphic_btn);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// get all necessary data and display in mail text
					String mailText = "";
					
					ChartDataSource dbChart = new ChartDataSource(ShareGraphicActivity.this);
					dbChart.open();
					Chart chart = dbChart.getChartById(graphicId);
					dbChart.close();
					
					MethodDataSource dbMethod = new MethodDataSource(ShareGraphicActivity.this);
					dbMethod.open();
					Method method = dbMethod.getMethodById(chart.getMethod_id());
					dbMethod.close();
					
					LocationDataSource dbLocation = new LocationDataSource(ShareGraphicActivity.this);
					dbLocation.open();
					Location location = dbLocation.getLocationById(chart.getLocation_id());
					dbLocation.close();
					
					CityDataSource dbCity = new CityDataSource(ShareGraphicActivity.this);
					dbCity.open();
					// City and customer come from the spot's ids, so both stay null when the spot
					// is not found.
					City city = location == null ? null : dbCity.getCityById(location.getCity_id());
					dbCity.close();
					
					CustomerDataSource dbCustomer = new CustomerDataSource(ShareGraphicActivity.this);
					dbCustomer.open();
					Customer customer = location == null ? null : dbCustomer.getCustomerById(location.getCustomer_id());
					dbCustomer.close();
					
					// The message holds the chart name, then the place line as "city | customer |
					// spot", then the method name followed by its number in parentheses, a blank
					// line, and the start and end dates.
					mailText += chart.getName() + "\n";
					// A chart whose spot was deleted has the unassigned text in its place.
					mailText += (location == null ? getString(R.string.unassigned) : city.getName() + " | " + customer.getName() + " | " + location.getName()) + "\n";
					mailText += method.getName() + "(" + method.getNumber()+ ")" + "\n";
					mailText += " \n";
					mailText += getString(R.string.graphic_new_from) + " " + chart.getDate_start() + "\n";
					mailText += getString(R.string.graphic_new_to) + " " + chart.getDate_end() + "\n";
					mailText += "\n \n";

					// The current time in milliseconds makes each stored picture's title distinct.
					Date d = new Date();
					// share picture
					String SavedPicturecUri = MediaStore.Images.Media
							.insertImage(ShareGraphicActivity.this.getContentResolver(), ShareGraphicActivity.this.bmp,
									"AquaLX_graphic_" + d.getTime(), null);
					
					System.out.println("Saved in media store to: " + SavedPicturecUri);
					
					// share measurement data from chart as csv file
					String measurementCsvFilePath = "";
					// The CSV covers the measurements for the chart's method and spot between its start
					// and end dates. Errors here are caught on their own, so the image share is still
					// attempted.
					try {
						MeasurementDataSource dbMeasurement = new MeasurementDataSource(ShareGraphicActivity.this);
						dbMeasurement.open();
						List<Measurement> chartMeasurements = dbMeasurement.getMeasurementsForTimeIntervalAndMethodAndLocation(chart.getDate_start(), chart.getDate_end(), chart.getMethod_id(), chart.getLocation_id());
						dbMeasurement.close();
						
						measurementCsvFilePath = FileUtil.getDefaultChartMeasurementFilePath(chart);
						FileUtil.writeMeasurementsToCsv(chartMeasurements, measurementCsvFilePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// share files
					ArrayList<Uri> uris = new ArrayList<Uri>();
					// Without a stored picture only the CSV file is shared.
					if (SavedPicturecUri != null) {
						uris.add(Uri.parse(SavedPicturecUri));
					}
					// The CSV URI is added after the picture, so the picture, when present, comes
					// first in the list given to shareFiles.
					uris.add(FileUtil.getUriForFile(ShareGraphicActivity.this, measurementCsvFilePath));
					IntentUtil.shareFiles(ShareGraphicActivity.this, uris, getString(R.string.mailHeader2), mailText, getString(R.string.sendmail));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only the back icon is refreshed here; the temporary parameter list is not set again.
	 */
	protected void onResume() {
		super.onResume();
		try {
			((MainActivity) this.getParent()).updateBackIcon(true, Class
					.forName(getIntent().getStringExtra("de.nordezo.lovibond.backIntent")),
					3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
