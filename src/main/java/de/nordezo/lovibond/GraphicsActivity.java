/*
 * Shows one stored chart. onCreate loads the chart, then its measurements for the chart's date
 * range, method and location, then the matching result values, and hands them to ChartView under
 * the chart's name and a city | customer | location | method subtitle. points puts the
 * measurements in date order through time and keeps only numeric results whose triple string
 * equals the chart's. The share button renders the view to PNG bytes and passes them, with the
 * chart id and this class as the way back, to ShareGraphicActivity through the MainActivity that
 * getParent returns.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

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

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Draws one chart, given by the "chartId" extra, and opens ShareGraphicActivity with its image.
 */
public class GraphicsActivity extends Activity {
	/**
	 * Read from the intent in onCreate, and -1 when the extra is missing. The share click later
	 * passes it on unchanged.
	 */
	long chartId;
	/**
	 * Kept as a field so chartPng can render it after onCreate and tests can draw it onto their
	 * own Canvas.
	 */
	View chartView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graphics);
		// MainActivity hides the tab bar in landscape only while this exact title shows.
		((MainActivity) this.getParent()).updateNavigationTitle(getString(R.string.graphic));

		chartId = getIntent().getLongExtra("de.nordezo.lovibond.chartId", -1);

		Chart chart = null;
		List<Double> points = new ArrayList<Double>();
		String subtitle = getString(R.string.unassigned);
		// One try covers every load. If a lookup returns null, the next call on it throws, the
		// remaining steps are skipped, and the chart may stay null, points empty and the subtitle
		// at unassigned.
		try {
			ChartDataSource ds = new ChartDataSource(this);
			ds.open();
			chart = ds.getChartById(chartId);
			ds.close();

			MeasurementDataSource m_ds = new MeasurementDataSource(this);
			m_ds.open();
			List<Measurement> measurements = m_ds.getMeasurementsForTimeIntervalAndMethodAndLocation(
					chart.getDate_start(), chart.getDate_end(), chart.getMethod_id(), chart.getLocation_id());
			m_ds.close();

			ResultDataSource r_ds = new ResultDataSource(this);
			r_ds.open();
			// The result source must still be open here, since points looks up each result id
			// through it.
			points = points(chart, measurements, r_ds);
			r_ds.close();

			LocationDataSource loc_ds = new LocationDataSource(this);
			CustomerDataSource cus_ds = new CustomerDataSource(this);
			CityDataSource city_ds = new CityDataSource(this);
			MethodDataSource meth_ds = new MethodDataSource(this);
			loc_ds.open();
			cus_ds.open();
			city_ds.open();
			meth_ds.open();
			Location l = loc_ds.getLocationById(chart.getLocation_id());
			// Customer and city come from the location's own foreign keys, not from the chart.
			Customer cus = cus_ds.getCustomerById(l.getCustomer_id());
			City cit = city_ds.getCityById(l.getCity_id());
			Method m = meth_ds.getMethodById(chart.getMethod_id());
			loc_ds.close();
			cus_ds.close();
			city_ds.close();
			meth_ds.close();
			// The subtitle is replaced only when city, customer and method were all found. l
			// itself is not checked here, so a null location throws above and ends in the catch.
			if (cit != null && cus != null && m != null) {
				subtitle = cit.getName() + " | " + cus.getName() + " | " + l.getName() + " | " + m.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView name = (TextView) findViewById(R.id.graphics_name);
		TextView sub = (TextView) findViewById(R.id.graphics_subtitle);
		name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"));
		sub.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf"));
		if (chart != null) {
			name.setText(chart.getName());
		}
		sub.setText(subtitle);

		// The view is built even with a null chart and no points. ChartView then finds no range
		// and draws only its white background.
		chartView = new ChartView(this, chart, points);
		((FrameLayout) findViewById(R.id.graphics_chartContainer)).addView(chartView);

		findViewById(R.id.graphics_shareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(GraphicsActivity.this, R.anim.button_click_animation));

				// Each map is one extra for the next screen: "name" is its key and "value" its
				// value. updateContent receives them with the target class and the same 3 that
				// onResume and onBackPressed pass.
				List<HashMap<String, Object>> hashMaps = new LinkedList<HashMap<String, Object>>();

				HashMap<String, Object> bitmapValues = new HashMap<String, Object>();
				bitmapValues.put("name", "bitmapArray");
				// The PNG is made at tap time, so it shows the view as it is laid out at that
				// moment.
				bitmapValues.put("value", chartPng());

				HashMap<String, Object> chartValues = new HashMap<String, Object>();
				chartValues.put("name", "chartId");
				chartValues.put("value", chartId);

				// backIntent names the activity that ShareGraphicActivity returns to.
				HashMap<String, Object> intentValues = new HashMap<String, Object>();
				intentValues.put("name", "backIntent");
				intentValues.put("value", GraphicsActivity.class);

				hashMaps.add(bitmapValues);
				hashMaps.add(chartValues);
				hashMaps.add(intentValues);

				((MainActivity) GraphicsActivity.this.getParent()).updateContent(ShareGraphicActivity.class, 3, hashMaps);
			}
		});
	}

	@Override
	protected void onResume() {
		// Each resume points MainActivity's back icon at GraphicSelectActivity again, after super.
		// Returning here from another screen therefore restores that target.
		super.onResume();
		((MainActivity) this.getParent()).updateBackIcon(true, GraphicSelectActivity.class, 3);
	}

	/**
	 * Goes back to the chart list.
	 */
	@Override
	public void onBackPressed() {
		((MainActivity) this.getParent()).updateContent(GraphicSelectActivity.class, 3, null);
	}

	/**
	 * Renders the chart view on white and returns it as PNG bytes. A view not laid out yet is
	 * laid out at the screen width and half of it as height.
	 */
	private byte[] chartPng() {
		// An unlaid view has zero size, and Bitmap.createBitmap rejects a zero width or height. On
		// a 1080-pixel-wide screen the view is laid out at 1080 by 540.
		if (chartView.getWidth() == 0 || chartView.getHeight() == 0) {
			int w = getResources().getDisplayMetrics().widthPixels;
			chartView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(w / 2, View.MeasureSpec.EXACTLY));
			chartView.layout(0, 0, w, w / 2);
		}
		Bitmap bmp = Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		chartView.draw(canvas);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * The values to plot, in date order: for each measurement, every result whose triple equals
	 * the chart's and whose value reads as a finite number. Other values, such as "<0.1", are
	 * skipped.
	 */
	static List<Double> points(Chart chart, List<Measurement> measurements, ResultDataSource results) {
		// A copy is sorted, so the caller's list keeps its order.
		List<Measurement> sorted = new ArrayList<Measurement>(measurements);
		Collections.sort(sorted, new Comparator<Measurement>() {
			@Override
			public int compare(Measurement a, Measurement b) {
				// Dates that parse in neither format become Long.MAX_VALUE and sort last.
				// Collections.sort is stable, so measurements with equal times keep their query
				// order.
				return Long.compare(time(a.getDate()), time(b.getDate()));
			}
		});

		// The chart's triple is built once. Each result's triple is built from the result and its
		// measurement and compared with it.
		String triple = Utility.getTripleStringForGraph(chart);
		List<Double> points = new ArrayList<Double>();
		for (Measurement meas : sorted) {
			// A measurement holds up to four result ids, and result_amount says how many are used.
			// The ids.length bound keeps an amount above 4 from indexing past the array. With an
			// amount of 2, only ids 1 and 2 are read.
			int[] ids = {meas.getResult_id_1(), meas.getResult_id_2(), meas.getResult_id_3(), meas.getResult_id_4()};
			for (int j = 0; j < meas.getResult_amount() && j < ids.length; j++) {
				Result res = results.getResultById(ids[j]);
				// A missing result, a chart with no triple, or a triple that differs drops the
				// value.
				if (res == null || triple == null || !triple.equals(Utility.getTripleString(res, meas))) {
					continue;
				}
				try {
					// parseDouble reads "0.5" and "5" but throws on "<0.1", which the catch
					// swallows. "NaN" and "Infinity" do parse, hence the finite check.
					double value = Double.parseDouble(res.getResultValue());
					if (!Double.isNaN(value) && !Double.isInfinite(value)) {
						points.add(value);
					}
				} catch (Exception e) {
					// not a number
				}
			}
		}
		return points;
	}

	/**
	 * Reads a measurement date as written by ScanActivity (Utility.dateTimeFormat) or by
	 * BluetoothLeService (Date.toLocaleString). Dates that read in neither way sort last.
	 */
	private static long time(String date) {
		try {
			// Utility.dateTimeFormat is tried first. Only a string it cannot parse falls back to
			// the default locale's date-time format.
			return Utility.dateTimeFormat.parse(date).getTime();
		} catch (Exception e) {
			try {
				return DateFormat.getDateTimeInstance().parse(date).getTime();
			} catch (Exception e1) {
				return Long.MAX_VALUE;
			}
		}
	}

	/**
	 * Plots the points from left to right, joined when the chart's lines_visible is 1, over the
	 * chart's max, min, ideal and warning values that are set (not -1) as horizontal lines.
	 */
	private static class ChartView extends View {
		/**
		 * Null when the chart could not be loaded. onDraw then uses no limits.
		 */
		private final Chart chart;
		private final List<Double> points;
		/**
		 * One Paint serves the axes, limit lines and points. Colour and stroke width are reset
		 * before each group.
		 */
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ChartView(Context context, Chart chart, List<Double> points) {
			super(context);
			this.chart = chart;
			this.points = points;
			setBackgroundColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Stays empty without a chart, so only the points set the range.
			float[] limits = {};
			// colors[i] belongs to limits[i]: red for max and min, orange for the two warning
			// values, green for ideal.
			int[] colors = {Color.RED, Color.RED, Color.rgb(255, 140, 0), Color.rgb(255, 140, 0), Color.rgb(0, 150, 0)};
			if (chart != null) {
				limits = new float[]{chart.getMax_value(), chart.getMin_value(), chart.getTop_warn_value(),
						chart.getBottom_warn_value(), chart.getIdeal_value()};
			}

			// lo and hi start inverted. With no points and no set limits they stay inverted, and
			// the check below returns before anything is drawn.
			double lo = Double.MAX_VALUE;
			double hi = -Double.MAX_VALUE;
			for (double p : points) {
				lo = Math.min(lo, p);
				hi = Math.max(hi, p);
			}
			// Set limits widen the range so their lines fall inside the plot. With points 0.5 and
			// 0.8 and a max of 2, the range is 0.5 to 2.
			for (float limit : limits) {
				if (limit != -1) {
					lo = Math.min(lo, limit);
					hi = Math.max(hi, limit);
				}
			}
			if (lo > hi) {
				return;
			}
			// A zero range would divide by zero below. A single value of 0.5 becomes the range
			// -0.5 to 1.5 and lands at mid-height.
			if (hi - lo < 1e-9) {
				lo -= 1;
				hi += 1;
			}

			// 24 dp converted to pixels. The left margin is twice that to leave room for the value
			// labels, which start 2 pixels from the edge.
			float pad = 24 * getResources().getDisplayMetrics().density;
			float left = pad * 2;
			float right = getWidth() - pad;
			float top = pad;
			float bottom = getHeight() - pad;

			// axes with the lowest and highest value as labels
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(2);
			paint.setTextSize(pad / 2);
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawText(Utility.decimalFormat.format(hi), 2, top + pad / 4, paint);
			canvas.drawText(Utility.decimalFormat.format(lo), 2, bottom + pad / 4, paint);

			for (int i = 0; i < limits.length; i++) {
				if (limits[i] != -1) {
					// Maps a value linearly so that lo lands at bottom and hi at top. Canvas y
					// grows downward, hence the subtraction. With lo 0.5, hi 2, top 24 and bottom
					// 276, a max of 2 lands at 24.
					float y = (float) (bottom - (limits[i] - lo) / (hi - lo) * (bottom - top));
					paint.setColor(colors[i]);
					canvas.drawLine(left, y, right, y, paint);
				}
			}

			paint.setColor(Constants.NORDEZO_BLUE);
			paint.setStrokeWidth(4);
			// Points are spaced evenly by index, not by time. A single point is centred
			// horizontally.
			float step = points.size() > 1 ? (right - left) / (points.size() - 1) : 0;
			float lastX = 0, lastY = 0;
			for (int i = 0; i < points.size(); i++) {
				float x = points.size() > 1 ? left + i * step : (left + right) / 2;
				float y = (float) (bottom - (points.get(i) - lo) / (hi - lo) * (bottom - top));
				// Each point is joined to the one before it only when lines_visible is 1, so n
				// points give n-1 joining lines. With 0, only the circles are drawn.
				if (i > 0 && chart.getLines_visible() == 1) {
					canvas.drawLine(lastX, lastY, x, y, paint);
				}
				// The radius is 6 pixels, not scaled by density like the margins.
				canvas.drawCircle(x, y, 6, paint);
				lastX = x;
				lastY = y;
			}
		}
	}
}
