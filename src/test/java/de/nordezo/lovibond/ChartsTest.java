/*
 * Robolectric tests for the Charts tab. Each test first stores its rows through the app's own data
 * sources and then drives the screens with taps. spot, measure and chart build the city, customer,
 * location, method, device, result, measurement and chart rows a scenario needs, and today gives
 * dates on the current day that differ only by hour. The next group of helpers acts as the user:
 * they open the tab, read and tap list rows, long-press, pick dialog entries and fill the chart
 * form, idling the main looper after taps so App.tab returns the activity the tab shows now. Drawn
 * records what ChartView draws, and mediaStore takes the picture that sharing stores.
 */
package de.nordezo.lovibond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.Utility;
import de.nordezo.lovibond.database.ChartDataSource;
import de.nordezo.lovibond.database.DeviceDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.database.ResultDataSource;
import de.nordezo.lovibond.host.AppStart;
import de.nordezo.lovibond.object.Chart;
import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.object.Result;

/** The Charts tab: list and filters, the chart form, edit, delete, the chart view and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    @Before
    public void setUp() {
        // Runs before every test, so external storage reads as mounted whenever a test writes
        // files, as the share test does with its CSV.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // ---- data made through the app's own data sources, as the Current-location form and a scan store it

    static Context ctx() {
        // Robolectric gives each test a fresh application, so rows stored in one test do not reach
        // the next, and counts such as zero charts hold.
        return RuntimeEnvironment.getApplication();
    }

    static long spot(String city, String customer, String name) {
        // A spot with an empty code. The four-argument form takes codes such as "000042" for the
        // select-by-code test.
        return spot(city, customer, name, "");
    }

    static long spot(String city, String customer, String name, String code) {
        // Only the id is returned, which measure and chart take.
        return App.spot(city, customer, name, code).getId();
    }

    /** One measurement with one result, stored as ScanActivity stores a scan; returns the method id. */
    static int measure(String method, long spotId, Date when, String value, int citation) {
        MethodDataSource methods = new MethodDataSource(ctx());
        methods.open();
        // The method number is "1", which the share test expects to see in the text as "Chlor(1)".
        long methodId = methods.createMethod(new Method(method, method, "1", 1));
        DeviceDataSource devices = new DeviceDataSource(ctx());
        devices.open();
        long deviceId = devices.createDevice(new Device("MD 600", "SN1", "1.0", 1));
        ResultDataSource results = new ResultDataSource(ctx());
        results.open();
        // The value is passed as text, so strings such as "<0.1" can be stored to check that
        // non-numeric values are skipped.
        Result result = new Result(0, 0, value, "mg/l Cl2", 1);
        long resultId = results.createResult(result);
        LocationDataSource locations = new LocationDataSource(ctx());
        locations.open();
        Location spot = locations.getLocationById(spotId);
        // The measurement's date is written with Utility.dateTimeFormat, the first format
        // GraphicsActivity.time tries, so plotted points follow the real hours.
        Measurement m = new Measurement(when.toString(), Utility.dateTimeFormat.format(when), (int) methodId,
                (int) deviceId, "0-6", "", 0, "0", 0, 0, citation, 1, (int) resultId, -1, -1, -1, 1,
                spot.getCustomer_id(), spot.getCity_id(), (int) spotId, "", 1, "", null, null);
        // The CSV line is built from the stored device, method and result, as a scan stores it.
        // The share test later looks for these values in the chart's CSV file.
        m.setCsvValue(Utility.getCSVByNFCMeasurement(m, devices.getDeviceById(deviceId), methods.getMethodById(methodId), result));
        MeasurementDataSource measurements = new MeasurementDataSource(ctx());
        measurements.open();
        // Fails the test during setup if the measurement row was not stored.
        assertTrue(measurements.createMeasurement(m) > 0);
        return (int) methodId;
    }

    /** A chart stored as NewGraphicActivity stores it (diff code 0), from day to day. */
    static void chart(String name, Date day, int methodId, long spotId, int citation, float max, float ideal) {
        chart(name, day, methodId, spotId, citation, max, ideal, 1);
    }

    static void chart(String name, Date day, int methodId, long spotId, int citation, float max, float ideal, int lines) {
        // Start and end are the same day in the default date format, so the chart covers only that
        // day, and a measurement from last year falls outside it.
        String date = DateFormat.getDateInstance().format(day);
        ChartDataSource charts = new ChartDataSource(ctx());
        charts.open();
        // Min and both warning values are -1, which ChartView and the form treat as unset. Only
        // max and ideal come from the caller. The measurement list starts empty.
        charts.createChart(new Chart(name, date, date, max, -1, ideal, -1, -1, methodId, (int) spotId,
                new ArrayList<Measurement>(), 1, 0, citation, lines));
    }

    static Date today(int hour) {
        Calendar c = Calendar.getInstance();
        // Only the hour is changed, so minutes and seconds of now remain. Dates made this way fall
        // on today and differ by whole hours.
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTime();
    }

    // ---- the user's hands

    static MainActivity chartsTab() throws InterruptedException {
        MainActivity main = App.start("Chris");
        // Tab index 2 is the Charts tab, whose activity App.tab finds under the tag "Charts".
        main.getTabHost().setCurrentTab(2);
        // Lets the tab create its activity before a test reads it.
        App.idle();
        return main;
    }

    static ListView list(MainActivity main) {
        return (ListView) App.tab(main, "Charts").findViewById(R.id.graphic_listView);
    }

    /** The label and sublabel of each row. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built from the adapter rather than from the screen, so rows not
            // laid out are read too. The row's texts are joined with " / ".
            rows.add(String.join(" / ", AppStart.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppStart.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                // performItemClick runs the list's click listener as a tap would. The loop stops
                // at the first row whose texts contain the given text.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                App.idle();
                return;
            }
        }
        // Names the missing text, so a failing test shows which row it looked for.
        throw new AssertionError("no row " + text);
    }

    static void longPress(ListView list, int row) {
        // Calls the list's long-click listener as a long press would, with the row's view and the
        // row number as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        App.idle();
    }

    /** Picks an entry of the latest dialog's list (the long-press menu). */
    static void menu(String entry) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's list is a ListView, so the same row tap picks the entry.
        tapRow((ListView) shadowOf(dialog).getView(), entry);
    }

    static void type(NewGraphicActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** In the open chart form: spot and method through their selection screens. */
    static NewGraphicActivity pick(MainActivity main, String spot, String method) {
        NewGraphicActivity form = App.tab(main, "Charts");
        // Each selection screen replaces the form in the tab, and picking a row brings the form
        // back. The form is therefore fetched again after every pick.
        form.findViewById(R.id.graphic_new_spot_edit).performClick();
        tapRow((ListView) App.tab(main, "Charts").findViewById(R.id.select_spot_listview), spot);
        form = App.tab(main, "Charts");
        form.findViewById(R.id.graphic_new_method_edit).performClick();
        tapRow((ListView) App.tab(main, "Charts").findViewById(R.id.select_spot_listview), method);
        return App.tab(main, "Charts");
    }

    static void save(NewGraphicActivity form) {
        // The save button's work finishes before the looper idles, so toasts and the next screen
        // are visible to the caller.
        form.findViewById(R.id.graphic_new_button).performClick();
        App.idle();
    }

    static Chart stored(String name) {
        ChartDataSource charts = new ChartDataSource(ctx());
        charts.open();
        // Tests look charts up by name, since the ids come from the database.
        return charts.getChartByName(name);
    }

    // ---- job 1

    @Test
    public void listShowsChartsAndFilterButtonsNarrowIt() throws Exception {
        // Two spots that differ in city, customer, name and method, so each filter below must keep
        // only the tank's chart.
        long pool = spot("Kiel", "Bad", "Becken 1");
        long tank = spot("Ulm", "Werk", "Tank");
        int chlorine = measure("Chlor", pool, today(8), "0.5", 2);
        int ph = measure("pH", tank, today(8), "7.1", 0);
        chart("Pool", today(8), chlorine, pool, 2, -1, -1);
        chart("Tank", today(8), ph, tank, 0, -1, -1);
        MainActivity main = chartsTab();
        // Each row shows the chart name over city | customer | spot | method.
        assertEquals(Arrays.asList("Pool / Kiel | Bad | Becken 1 | Chlor", "Tank / Ulm | Werk | Tank | pH"), rows(list(main)));

        int[] buttons = {R.id.graphic_sortByCityButton, R.id.graphic_sortByCustomerButton,
                R.id.graphic_sortBySpotButton, R.id.graphic_sortByMethodButton};
        // The method filter also opens a list with the spot list's id.
        int[] lists = {R.id.select_city_listview, R.id.select_customer_listview,
                R.id.select_spot_listview, R.id.select_spot_listview};
        String[] picks = {"Ulm", "Werk", "Tank", "pH"};
        for (int i = 0; i < buttons.length; i++) {
            App.tab(main, "Charts").findViewById(buttons[i]).performClick();
            tapRow((ListView) App.tab(main, "Charts").findViewById(lists[i]), picks[i]);
            // picks[i] is the assertion message, so a failure names the filter that let the wrong
            // rows through.
            assertEquals(picks[i], Arrays.asList("Tank / Ulm | Werk | Tank | pH"), rows(list(main)));

            // The reset must bring back both charts before the next filter starts.
            App.tab(main, "Charts").findViewById(R.id.chart_resetFilterButton).performClick();
            assertEquals(2, list(main).getAdapter().getCount());
        }
    }

    @Test
    public void chartWhoseSpotIsGoneIsListedUnassigned() throws Exception {
        long pool = spot("Kiel", "Bad", "Becken 1");
        chart("Pool", today(8), measure("Chlor", pool, today(8), "0.5", 2), pool, 2, -1, -1);
        LocationDataSource spots = new LocationDataSource(ctx());
        spots.open();
        // The chart now points at a location that no longer exists. Its row then shows only the
        // unassigned text as its sublabel.
        spots.deleteLocation(pool);
        assertEquals(Arrays.asList("Pool / " + ctx().getString(R.string.unassigned)), rows(list(chartsTab())));
    }

    // ---- job 2

    @Test
    public void newChartFromTheFormIsListed() throws Exception {
        // The code is stored padded to six digits. The dialog below gets "42" and must still find
        // this spot.
        long pool = spot("Kiel", "Bad", "Becken 1", "000042");
        int chlorine = measure("Chlor", pool, today(8), "0.5", 2);
        measure("Chlor", pool, today(9), "0.8", 2);
        MainActivity main = chartsTab();
        main.getAddButton().performClick();
        NewGraphicActivity form = App.tab(main, "Charts");
        form.findViewById(R.id.graphic_new_selectByCodeBtn).performClick();
        AlertDialog byCode = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((android.view.ViewGroup) shadowOf(byCode).getView()).getChildAt(1)).setText("42");
        // Child 1 of the by-code dialog's view is the field that gets "42". Its positive button
        // selects the spot.
        byCode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        form.findViewById(R.id.graphic_new_method_edit).performClick();
        tapRow((ListView) App.tab(main, "Charts").findViewById(R.id.select_spot_listview), "Chlor");
        form = App.tab(main, "Charts");
        // The spot field reads spot | customer | city, the reverse of the list's order.
        assertEquals("Becken 1 | Bad | Kiel", ((EditText) form.findViewById(R.id.graphic_new_spot_edit)).getText().toString());
        type(form, R.id.graphic_new_graphicName, "Pool chlorine");
        type(form, R.id.graphic_new_maxValue, "1.5");
        ((CheckBox) form.findViewById(R.id.graphic_checkBox)).setChecked(false);
        // The unchecked box must be stored as lines_visible 0. The empty min field must be stored
        // as -1.
        save(form);

        assertEquals(Arrays.asList("Pool chlorine / Kiel | Bad | Becken 1 | Chlor"), rows(list(main)));
        Chart chart = stored("Pool chlorine");
        assertEquals(chlorine, chart.getMethod_id());
        assertEquals(1.5f, chart.getMax_value(), 0);
        assertEquals(-1f, chart.getMin_value(), 0);
        assertEquals(0, chart.getLines_visible());
        // Both of today's measurements are stored with the chart.
        assertEquals(2, chart.getMeasurements().size());
    }

    @Test
    public void formRefusesWhatMakesNoChart() throws Exception {
        long pool = spot("Kiel", "Bad", "Becken 1");
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Last year's measurement is outside the form's default dates, so only one measurement is
        // in range at first.
        measure("Chlor", pool, lastYear.getTime(), "0.4", 2);
        measure("Chlor", pool, today(8), "0.5", 2);
        MainActivity main = chartsTab();
        main.getAddButton().performClick();
        NewGraphicActivity form = App.tab(main, "Charts");
        save(form);
        // Each save is refused with its own toast, in the order the checks are met: nothing
        // selected, no name, only one measurement, and then none once the first date is tomorrow.
        assertEquals(form.getString(R.string.pleaseSelectInGraphic), ShadowToast.getTextOfLatestToast());

        form = pick(main, "Becken 1", "Chlor");
        save(form);
        assertEquals(form.getString(R.string.pleaseInsertName), ShadowToast.getTextOfLatestToast());
        type(form, R.id.graphic_new_graphicName, "Pool");
        save(form);
        assertEquals(form.getString(R.string.onlyOneMeasFound), ShadowToast.getTextOfLatestToast());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        form.findViewById(R.id.graphic_new_dateBtn1).performClick();
        // picker_overlay is the form's date picker. The dialog's positive button takes its date
        // into the first date button.
        form.picker_overlay.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(DateFormat.getDateInstance().format(tomorrow.getTime()),
                ((TextView) form.findViewById(R.id.graphic_new_dateBtn1)).getText().toString());
        save(form);
        assertEquals(form.getString(R.string.couldntFindValuesForTime), ShadowToast.getTextOfLatestToast());
        // The form stays open and no chart is stored.
        assertTrue(App.tab(main, "Charts") instanceof NewGraphicActivity);
        ChartDataSource charts = new ChartDataSource(ctx());
        charts.open();
        assertEquals(0, charts.getAllCharts().size());
    }

    @Test
    public void saveSkipsAMeasurementWhoseResultIsGone() throws Exception {
        long pool = spot("Kiel", "Bad", "Becken 1");
        int chlorine = measure("Chlor", pool, today(8), "0.5", 2);
        measure("Chlor", pool, today(9), "0.8", 2);
        measure("Chlor", pool, today(10), "0.6", 2);
        MeasurementDataSource measurements = new MeasurementDataSource(ctx());
        measurements.open();
        ResultDataSource results = new ResultDataSource(ctx());
        results.open();
        // one measurement in the chart's range has lost its result row
        results.deleteResult("" + measurements.getMeasurementsByMethod(chlorine).get(0).getResult_id_1());
        // One of the three measurements has no result row left. Saving must still succeed and list
        // the chart.
        MainActivity main = chartsTab();
        main.getAddButton().performClick();
        NewGraphicActivity form = pick(main, "Becken 1", "Chlor");
        type(form, R.id.graphic_new_graphicName, "Pool");
        save(form);
        assertEquals(Arrays.asList("Pool / Kiel | Bad | Becken 1 | Chlor"), rows(list(main)));
    }

    // ---- jobs 3 and 4

    @Test
    public void editOpensTheFilledFormAndSavesThatChart() throws Exception {
        long pool = spot("Kiel", "Bad", "Becken 1");
        int chlorine = measure("Chlor", pool, today(8), "0.5", 2);
        measure("Chlor", pool, today(9), "0.8", 2);
        chart("Pool", today(8), chlorine, pool, 2, 1.5f, -1);
        long id = stored("Pool").getId();
        long tank = spot("Ulm", "Werk", "Tank");
        measure("pH", tank, today(8), "7.1", 0);
        MainActivity main = chartsTab();
        // a form for another spot and method first, left for the list
        main.getAddButton().performClick();
        // A form filled for the tank and pH is left open. Tapping the tab then returns to the
        // list, and the edit must load Pool's own values instead of the leftover ones.
        pick(main, "Tank", "pH");
        main.getTabWidget().getChildTabViewAt(2).performClick();
        longPress(list(main), 0);
        menu(main.getString(R.string.edit));

        NewGraphicActivity form = App.tab(main, "Charts");
        assertEquals("Pool", ((EditText) form.findViewById(R.id.graphic_new_graphicName)).getText().toString());
        assertEquals("Becken 1 | Bad | Kiel", ((EditText) form.findViewById(R.id.graphic_new_spot_edit)).getText().toString());
        assertEquals("Chlor", ((EditText) form.findViewById(R.id.graphic_new_method_edit)).getText().toString());
        assertEquals("1.5", ((EditText) form.findViewById(R.id.graphic_new_maxValue)).getText().toString());
        // An unset min of -1 shows as an empty field.
        assertEquals("", ((EditText) form.findViewById(R.id.graphic_new_minValue)).getText().toString());
        type(form, R.id.graphic_new_graphicName, "Pool B1");
        type(form, R.id.graphic_new_minValue, "0.2");
        save(form);

        assertEquals(Arrays.asList("Pool B1 / Kiel | Bad | Becken 1 | Chlor"), rows(list(main)));
        Chart chart = stored("Pool B1");
        // The id is unchanged, so the edit updated the existing chart instead of adding one.
        assertEquals(id, chart.getId());
        assertEquals(pool, chart.getLocation_id());
        assertEquals(chlorine, chart.getMethod_id());
        assertEquals(1.5f, chart.getMax_value(), 0);
        assertEquals(0.2f, chart.getMin_value(), 0.0001);
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        long pool = spot("Kiel", "Bad", "Becken 1");
        int chlorine = measure("Chlor", pool, today(8), "0.5", 2);
        chart("Pool", today(8), chlorine, pool, 2, -1, -1);
        chart("Pool 2", today(8), chlorine, pool, 2, -1, -1);
        MainActivity main = chartsTab();
        longPress(list(main), 1);
        menu(main.getString(R.string.delete));
        // The negative button keeps both charts. Only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, list(main).getAdapter().getCount());

        longPress(list(main), 1);
        menu(main.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(main.getString(R.string.itemdeleted), ShadowToast.getTextOfLatestToast());
        // Row 1, "Pool 2", is gone.
        assertEquals(Arrays.asList("Pool / Kiel | Bad | Becken 1 | Chlor"), rows(list(main)));
    }

    // ---- job 5

    /** What the chart view draws: circles as {x, y}, lines by colour. */
    static class Drawn extends Canvas {
        /**
         * Only circles and lines are recorded. Text and other calls still reach the real bitmap.
         */
        final List<float[]> points = new ArrayList<>();
        final List<Integer> lines = new ArrayList<>();

        Drawn() {
            // A real bitmap backs the canvas so calls that are not overridden still work. The view
            // draws with its own width and height, not this bitmap's.
            super(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            points.add(new float[]{x, y});
        }

        @Override
        public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
            // Lines are recorded by the paint's colour at the time of the call, so limit lines,
            // joining lines and the gray axes can be counted apart.
            lines.add(paint.getColor());
        }

        int lines(int color) {
            return (int) lines.stream().filter(c -> c == color).count();
        }
    }

    static Drawn open(MainActivity main, String chart) {
        tapRow(list(main), chart);
        GraphicsActivity view = App.tab(main, "Charts");
        Drawn drawn = new Drawn();
        // draw, not onDraw, so the view's background and onDraw both run on the recording canvas.
        view.chartView.draw(drawn);
        return drawn;
    }

    @Test
    public void tappingAChartDrawsItsPointsInDateOrderWithTheSetLimits() throws Exception {
        long pool = spot("Kiel", "Bad", "Becken 1");
        long tank = spot("Ulm", "Werk", "Tank");
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Stored before the 8 o'clock measurement, so plotting 0.5 left of 0.8 shows that points
        // are sorted by date rather than by storage order.
        int chlorine = measure("Chlor", pool, today(9), "0.8", 2);
        measure("Chlor", pool, today(8), "0.5", 2);
        measure("Chlor", pool, today(10), "<0.1", 2);      // no number
        measure("Chlor", pool, today(11), "5", 3);         // other citation form
        measure("Chlor", tank, today(8), "9", 2);          // other spot
        measure("Chlor", pool, lastYear.getTime(), "3", 2); // before the chart's dates
        // Max 2 and ideal 1 are set, min and the warnings are not, and lines are joined. "Pool
        // dots" has no limits and lines off.
        chart("Pool", today(8), chlorine, pool, 2, 2, 1);
        chart("Pool dots", today(8), chlorine, pool, 2, -1, -1, 0);
        MainActivity main = chartsTab();

        Drawn drawn = open(main, "Pool");
        assertEquals(main.getString(R.string.graphic), ((TextView) main.findViewById(R.id.navigationTitle)).getText().toString());
        List<String> texts = AppStart.texts(App.tab(main, "Charts").getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Pool", "Kiel | Bad | Becken 1 | Chlor")));
        // Of the six measurements only 0.5 and 0.8 are plotted.
        assertEquals(2, drawn.points.size());
        assertTrue("0.5 left of 0.8", drawn.points.get(0)[0] < drawn.points.get(1)[0]);
        // Canvas y grows downward, so the lower value has the larger y.
        assertTrue("0.5 below 0.8", drawn.points.get(0)[1] > drawn.points.get(1)[1]);
        // One red line for max, none for the unset min.
        assertEquals("max", 1, drawn.lines(Color.RED));
        assertEquals("ideal", 1, drawn.lines(Color.rgb(0, 150, 0)));
        assertEquals("warnings unset", 0, drawn.lines(Color.rgb(255, 140, 0)));
        // Two points give one joining line.
        assertEquals("joined", 1, drawn.lines(Constants.NORDEZO_BLUE));
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The title still reads as the graphic title, so landscape hides the tab bar.
        main.onConfigurationChanged(turned);
        assertEquals("no tabs in landscape", View.GONE, main.getTabWidget().getVisibility());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        main.onConfigurationChanged(turned);
        assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());

        // The back button leads to the list, where the second chart is opened.
        main.findViewById(R.id.backButton).performClick();
        drawn = open(main, "Pool dots");
        assertEquals(2, drawn.points.size());
        // No limit lines and no joining line. The gray axes are not counted here.
        assertEquals(0, drawn.lines(Color.RED) + drawn.lines(Constants.NORDEZO_BLUE));
    }

    // ---- job 6

    /** Host stand-in: MediaStore's provider takes the picture into a buffer. */
    static ByteArrayOutputStream mediaStore() {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Anything written to the image URI ending in /1 lands in picture, so the test can check
        // that a PNG was stored.
        shadowOf(ctx().getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), picture);
        return picture;
    }

    @Test
    public void shareStoresThePictureWritesTheChartsCsvAndOffersBoth() throws Exception {
        ByteArrayOutputStream picture = mediaStore();
        long pool = spot("Kiel", "Bad", "Becken 1");
        long tank = spot("Ulm", "Werk", "Tank");
        int chlorine = measure("Chlor", pool, today(8), "0.5", 2);
        measure("Chlor", pool, today(9), "0.8", 2);
        // The tank's 9.9 has another spot and must not be among the CSV's value lines.
        measure("Chlor", tank, today(9), "9.9", 2);
        chart("Pool", today(8), chlorine, pool, 2, -1, -1);
        MainActivity main = chartsTab();
        tapRow(list(main), "Pool");
        App.tab(main, "Charts").findViewById(R.id.graphics_shareButton).performClick();

        ShareGraphicActivity share = App.tab(main, "Charts");
        assertNotNull(((ImageView) share.findViewById(R.id.share_graphic_image)).getDrawable());
        share.findViewById(R.id.share_graphic_btn).performClick();
        App.idle();

        // The chooser wraps the send intent. Its streams are the stored picture first and the CSV
        // file second.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", files.get(0).toString());
        assertTrue(picture.size() > 0);
        String csvName = files.get(1).getLastPathSegment();
        assertTrue(csvName, csvName.startsWith("aqualx_chart_"));
        List<String> csv = Files.readAllLines(new File(Constants.STORAGE_FOLDER, csvName).toPath());
        // Three lines. Lines two and three hold 0.5 and 0.8 in date order.
        assertEquals(3, csv.size());
        assertTrue(csv.toString(), csv.get(1).contains("0.5") && csv.get(2).contains("0.8"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Pool\nKiel | Bad | Becken 1\nChlor(1)"));

        // back from the share chooser, the back icon leads to the chart on the Charts tab
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // After main is paused and resumed, as when the chooser closes, the back icon must still
        // lead to the chart on the Charts tab.
        main.findViewById(R.id.backButton).performClick();
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertTrue(App.tab(main, "Charts") instanceof GraphicsActivity);
        // From the chart, back leads to the chart list, as GraphicsActivity.onBackPressed asks.
        App.tab(main, "Charts").onBackPressed();
        assertTrue(App.tab(main, "Charts") instanceof GraphicSelectActivity);
    }
}
