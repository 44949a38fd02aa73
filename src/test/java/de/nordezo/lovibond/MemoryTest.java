/*
 * Robolectric tests for the Memory tab: its list, filters, long-press actions, detail screen and
 * CSV shares. The helpers write rows straight into the database through the data sources, then
 * drive the UI with clicks, long-presses and dialog buttons. They share state only through the
 * Robolectric application: the "lovilog" preferences (logged user, pending comment), the database,
 * and Robolectric's record of toasts, dialogs and started activities. measure looks up the
 * logged-in user, so every test calls App.start first, and each measurement belongs to whoever was
 * started last. Assertions then read the rendered rows, the stored measurements or the CSV file a
 * share attaches.
 */
package de.nordezo.lovibond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.Utility;
import de.nordezo.lovibond.database.DeviceDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.database.ResultDataSource;
import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.host.AppStart;
import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.object.Result;

/** The Memory tab: list, filters, long-press actions and shares, on measurements stored as the scan screens store them. */
@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** AsyncTasks run at once. */
    @Before
    public void setUp() {
        // Each AsyncTask's work then runs inline, so a reload started by a click or broadcast has
        // finished before the next assertion reads the list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Creates city, customer and spot (with a six-digit code) as the Current-location form does; returns their ids. */
    static int[] place(String city, String customer, String spot, String code) {
        Location place = App.spot(city, customer, spot, code);
        // The spot id is narrowed from long to int. The array order {city, customer, spot} is the
        // order measure reads by index.
        return new int[] {place.getCity_id(), place.getCustomer_id(), (int) place.getId()};
    }

    /** Stores a measurement the way ScanActivity stores an NFC one: result, method, device, then the measurement. */
    static long measure(String date, String methodName, String value, int[] place, Double latitude) {
        return measure(date, methodName, value, place, latitude, null);
    }

    /** As above; with a BLE record, stored as BluetoothLeService stores it (the record, then the position; not NFC). */
    static long measure(String date, String methodName, String value, int[] place, Double latitude, String bleRecord) {
        Measurement m = new Measurement();
        // These fixed fields make every row render the same way. Name and major id reuse the date,
        // which is why the NFC row in the share test shows "01.02.2024 10:00:00" in its major-id
        // column.
        m.setRange("0-14");
        m.setMajor_id(date);
        m.setUser_cal("0");
        m.setDate(date);
        m.setName(date);
        m.setResult_amount(1);
        m.setLatitude(latitude);
        // A longitude of 13.4 comes with any latitude, so a positioned measurement lies at
        // (latitude, 13.4); that gives the map link "geo:52.5,13.4" in the detail test.
        m.setLongitude(latitude == null ? null : 13.4);
        // Picks up any comment waiting in preferences for the next data, with "" when none is set.
        // commentIsStoredAndKeptWhenOkWithoutTyping sets "turbid" between its two measurements.
        m.setComment(app().getSharedPreferences("lovilog", Context.MODE_PRIVATE).getString("commentForNextData", ""));
        m.setIsNFC(1);
        ResultDataSource results = new ResultDataSource(app());
        results.open();
        // Every measurement carries one result, "value mg/l", linked as result 1. This is the text
        // the share mails quote, e.g. "1: 0.5 mg/l".
        Result result = new Result(0, 0, value, "mg/l", 1);
        m.setResult_id_1((int) results.createResult(result));
        // A null place stores -1 for city, customer and spot. Such rows are shown as
        // R.string.unassigned and are dropped by any place filter.
        m.setCity_id(place == null ? -1 : place[0]);
        m.setCustomer_id(place == null ? -1 : place[1]);
        m.setLocation_id(place == null ? -1 : place[2]);
        UserDataSource users = new UserDataSource(app());
        users.open();
        String user = app().getSharedPreferences("lovilog", Context.MODE_PRIVATE).getString("loggedUser", "");
        // Uses the id of the user named by loggedUser. In filtersCombineAndSelectScreensFollowThem
        // the 04.02 measurement therefore belongs to Emil, and the others to Dora.
        m.setUser_id((int) users.getUserByName(user).getId());
        Method method = new Method(methodName, methodName, "80", 1);
        MethodDataSource methods = new MethodDataSource(app());
        methods.open();
        // Each call creates a fresh method row and device row, so no two measurements share these
        // ids, even with the same method name.
        m.setMethod_id((int) methods.createMethod(method));
        Device device = new Device("", "SN7:uuid", "1.2", 1);
        DeviceDataSource devices = new DeviceDataSource(app());
        devices.open();
        m.setDevice_id((int) devices.createDevice(device));
        // The CSV is built from the NFC objects first, and only the BLE branch below replaces it.
        m.setCsvValue(Utility.getCSVByNFCMeasurement(m, device, method, result));
        // On the BLE path the measurement is marked as non-NFC, with range "0;10", and the
        // instrument record is stored verbatim as its CSV. The share then re-orders that record
        // into header order.
        if (bleRecord != null) {
            m.setIsNFC(0);
            m.setRange("0;10");
            m.setCsvValue(bleRecord);
        }
        MeasurementDataSource measurements = new MeasurementDataSource(app());
        measurements.open();
        return measurements.createMeasurement(m);
    }

    /** Announces newly stored data as MyReceiver does after a transfer; the Memory list reloads. */
    static void announce() {
        // The list reloads on this action. idle() lets the posted reload run before the caller
        // reads rows.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("de.nordezo.lovibond.datareceivedshown"));
        App.idle();
    }

    /** The Memory list's rows, each as "date / method | user / place / results". */
    static List<String> rows(MemoryActivity memory) {
        ListView list = memory.findViewById(R.id.memory_listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row view, so the texts reflect the
            // adapter's current data.
            rows.add(String.join(" / ", AppStart.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    @Test
    public void listShowsStoredMeasurementsNewestFirst() throws Exception {
        MainActivity main = App.start("Dora");
        int[] well = place("Berlin", "Acme", "Well 1", "000042");
        measure("01.02.2024 10:00:00", "Chlorine", "0.5", well, null);
        measure("02.02.2024 11:00:00", "pH", "7.2", null, null);
        announce();
        // Newest first: 02.02 comes before 01.02. The unplaced measurement shows the unassigned
        // text, while the placed one shows "city | customer | spot".
        assertEquals(Arrays.asList(
                "02.02.2024 11:00:00 / pH | Dora / " + main.getString(R.string.unassigned) + " / 7.2 mg/l",
                "01.02.2024 10:00:00 / Chlorine | Dora / Berlin | Acme | Well 1 / 0.5 mg/l"),
                rows(App.tab(main, "Memory")));

        // a tap on the Memory tab reloads the list
        measure("03.02.2024 12:00:00", "pH", "7.3", null, null);
        // Tab 0 is Memory. Clicking it reloads without any broadcast, so the row count goes from 2
        // to 3.
        main.getTabWidget().getChildTabViewAt(0).performClick();
        assertEquals(3, rows(App.tab(main, "Memory")).size());

        // a Memory screen that was left for the detail screen no longer reloads on an announcement
        ListView left = App.tab(main, "Memory").findViewById(R.id.memory_listView);
        // Tapping a row replaces the Memory tab with the detail screen. An announcement afterwards
        // must leave the old list's adapter instance untouched.
        tapRow(main, 0);
        Object shown = left.getAdapter();
        announce();
        assertSame(shown, left.getAdapter());
    }

    @Test
    public void rowsAfterAMeasurementLeftOutActOnTheirOwnMeasurement() throws Exception {
        App.start("Dora");
        long first = measure("01.02.2024 10:00:00", "pH", "7.1", null, null);
        long second = measure("02.02.2024 10:00:00", "pH", "7.2", null, null);
        MainActivity main = App.start("Emil");
        measure("03.02.2024 10:00:00", "pH", "7.3", null, null);
        // the newest measurement's user is gone, so its row is left out
        UserDataSource users = new UserDataSource(app());
        users.open();
        // Emil's measurement now points at a missing user and is left out. This leaves Dora's
        // 02.02 at position 0 and 01.02 at position 1.
        users.deleteUser(users.getUserByName("Emil").getId());
        announce();
        MemoryActivity memory = App.tab(main, "Memory");
        assertEquals(Arrays.asList(
                "02.02.2024 10:00:00 / pH | Dora / " + main.getString(R.string.unassigned) + " / 7.2 mg/l",
                "01.02.2024 10:00:00 / pH | Dora / " + main.getString(R.string.unassigned) + " / 7.1 mg/l"),
                rows(memory));
        // Position 1 must act on the 01.02 measurement (`first`). The assertions then show the
        // 02.02 one is untouched.
        AlertDialog comment = longPress(memory, 1, 2);
        in(comment, EditText.class, 0).setText("cloudy");
        ok(comment);
        assertEquals("cloudy", stored(first).getComment());
        assertEquals("", stored(second).getComment());
    }

    /** Taps a sort button on the Memory tab, then the named row of the Select screen it opens; returns the Memory tab. */
    static MemoryActivity filter(MainActivity main, int button, String name) {
        // The sort button replaces the Memory tab's content with a Select screen listing the names
        // to choose from.
        App.tab(main, "Memory").findViewById(button).performClick();
        return pick(main, name);
    }

    /** Taps the named row of the Select screen on the Memory tab; returns what the tab shows then. */
    static <T extends Activity> T pick(MainActivity main, String name) {
        // The Select screen's list is the first ListView in the tab's window. Every row equal to
        // the name is clicked; if none matches, nothing is clicked and the tab is returned
        // unchanged.
        ListView list = App.all(App.tab(main, "Memory").getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return App.tab(main, "Memory");
    }

    static List<String> dates(MemoryActivity memory) {
        List<String> dates = new ArrayList<>();
        for (String row : rows(memory)) {
            // Inserting at index 0 reverses the newest-first rows, so the dates come back oldest
            // first, e.g. ["01.02…", "02.02…"].
            dates.add(0, row.split(" / ")[0]);
        }
        return dates;
    }

    static <T extends View> T in(AlertDialog dialog, Class<T> type, int index) {
        return App.all(dialog.getWindow().getDecorView(), type).get(index);
    }

    /** Long-presses the Memory row at position and picks the action (0 assign, 1 share, 2 comment, 3 delete); returns the dialog it opens. */
    static AlertDialog longPress(MemoryActivity memory, int position, int action) {
        ListView list = memory.findViewById(R.id.memory_listView);
        // The listener is called directly with a null view, and the position doubles as the row
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The action menu is the first ListView of the newest alert dialog. After the chosen
        // action runs, the newest dialog is whatever that action opened.
        ListView actions = in(ShadowAlertDialog.getLatestAlertDialog(), ListView.class, 0);
        actions.performItemClick(null, action, action);
        App.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog dialog) {
        // Clicking the positive button and then idling lets the dialog's database write and the
        // list reload finish before assertions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    static Measurement stored(long id) {
        MeasurementDataSource measurements = new MeasurementDataSource(app());
        measurements.open();
        return measurements.getMeasurementById(id);
    }

    /** The share chooser started last: checks it and returns the lines of the CSV file it attaches. */
    static List<String> sharedCsv(String text) throws Exception {
        // getNextStartedActivity takes the oldest unread started intent off Robolectric's queue.
        // Each started activity must therefore be read once and in order; the detail test reads
        // the map intent before its share.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.mailHeader1), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.nordezo.lovibond.fileprovider", uri.getAuthority());
        assertTrue(Constants.STORAGE_FOLDER.endsWith("/Download/AquaLX/"));
        // The shared file is found again in Constants.STORAGE_FOLDER by the URI's last path
        // segment, and its lines are returned as written, header first.
        return Files.readAllLines(new File(Constants.STORAGE_FOLDER, uri.getLastPathSegment()).toPath());
    }

    static String quoted(String row) {
        // Every field gets wrapped in double quotes, e.g. "a;b" becomes "\"a\";\"b\"", and an
        // empty field becomes "". This matches how the shared file writes each line.
        return "\"" + row.replace(";", "\";\"") + "\"";
    }

    @Test
    public void shareButtonSharesFilteredListAsCsvWithHeaderNfcRowsAsStoredBleRowsInHeaderOrder() throws Exception {
        MainActivity main = App.start("Dora");
        int[] well = place("Berlin", "Acme", "Well 1", "");
        measure("01.02.2024 10:00:00", "pH", "7.1", well, 52.5);
        measure("02.02.2024 10:00:00", "pH", "7.4", null, null);
        // the instrument's record: serial, firmware now and then, method no. and name, range, major id,
        // profi-mode, user-cal, date, time, test no., code, citation, count, then diff/status/value/unit x4
        measure("03.02.2024 10:00:00", "pH", "7.2", well, 52.5,
                "DT01;SN9;1.3;1.2;80;pH;0;10;M1;1;0;03.02.2024;10:00:00;5;42;3;1;0;0;7.2;pH" + ";".repeat(13) + "52.5;13.4");
        // The well measurements on 01.02 and 03.02 carry position 52.5/13.4; the 02.02 one has no
        // place.
        announce();
        // Filtering by the city Berlin drops the unplaced 02.02 measurement, so only the two
        // Berlin rows are shared.
        MemoryActivity memory = filter(main, R.id.memory_sortByCityButton, "Berlin");
        memory.findViewById(R.id.memory_shareFilterButton).performClick();
        // The header loses its trailing semicolon, then rows follow newest first. The BLE record
        // is re-ordered: date and time lead, range "0;10" becomes "0/10" and code 42 moves after
        // the result columns. The NFC row is written from the stored measurement, with the date in
        // the major-id slot.
        assertEquals(Arrays.asList(quoted(Utility.getCSVHeader().replaceAll(";$", "")),
                quoted("03.02.2024;10:00:00;SN9;80;pH;0/10;1;7.2;pH;;;;;;;42;1.3;1.2;1;0;M1;5;3;0;0;;;;;;;52.5;13.4"),
                quoted("01.02.2024;10:00:00;SN7:uuid;80;pH;0-14;1;7.1;mg/l;;;;;;;0;1.2;1.2;0;0;01.02.2024 10:00:00;0;0;0;0;;;;;;;52.5;13.4")),
                sharedCsv(memory.getString(R.string.cityname) + ": Berlin"));
    }

    /** In the assign dialog, picks city, customer and spot by position. */
    static void pickPlace(AlertDialog assign, int city, int customer, int spot) {
        int[] picks = {city, customer, spot};
        for (int i = 0; i < 3; i++) {
            // The spinners appear in the order city, customer, spot. Idling after each selection
            // lets the dialog react before the next one is set.
            in(assign, Spinner.class, i).setSelection(picks[i]);
            App.idle();
        }
    }

    static AlertDialog byCode(AlertDialog assign, String code) {
        // Finds the button labelled R.string.byCode. get() throws if there is none, which fails
        // the test.
        App.all(assign.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().equals(app().getString(R.string.byCode))).findFirst().get().performClick();
        App.idle();
        // The code dialog is now the newest alert dialog. The caller decides whether to confirm or
        // cancel it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        in(dialog, EditText.class, 0).setText(code);
        return dialog;
    }

    @Test
    public void assignToSpotByPickersOrByCode() throws Exception {
        MainActivity main = App.start("Dora");
        int[] well = place("Berlin", "Acme", "Well 1", "000042");
        int[] tap = place("Hamburg", "Beta", "Tap", "000043");
        long id = measure("01.02.2024 10:00:00", "pH", "7.1", null, null);
        announce();
        MemoryActivity memory = App.tab(main, "Memory");

        AlertDialog assign = longPress(memory, 0, 0);
        // Position 0 in every spinner is Berlin, Acme, Well 1, so the stored location must be
        // well[2].
        pickPlace(assign, 0, 0, 0);
        ok(assign);
        assertEquals(well[2], stored(id).getLocation_id());
        assertTrue(rows(memory).get(0).contains("Berlin | Acme | Well 1"));

        assign = longPress(memory, 0, 0);
        // "7" matches neither spot code, so a toast reports no match.
        ok(byCode(assign, "7"));
        assertEquals(memory.getString(R.string.noMatchingLocation), ShadowToast.getTextOfLatestToast());
        // "43" finds Tap, whose code is "000043", so the leading zeros need not be typed.
        ok(byCode(assign, "43"));
        // Confirming the assign dialog then stores Tap's city, customer and spot ids together.
        ok(assign);
        assertArrayEquals(tap, new int[] {stored(id).getCity_id(), stored(id).getCustomer_id(), stored(id).getLocation_id()});

        // a code typed before (and here once more, cancelled) does not override the pickers
        assign = longPress(memory, 0, 0);
        // The code dialog is cancelled here. The pickers then choose Well 1, and that choice is
        // what gets stored.
        byCode(assign, "43").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pickPlace(assign, 0, 0, 0);
        ok(assign);
        assertEquals(well[2], stored(id).getLocation_id());
    }

    @Test
    public void commentIsStoredAndKeptWhenOkWithoutTyping() throws Exception {
        MainActivity main = App.start("Dora");
        long first = measure("01.02.2024 10:00:00", "pH", "7.1", null, null);
        // commit() writes synchronously, so the very next measure reads "turbid".
        app().getSharedPreferences("lovilog", Context.MODE_PRIVATE).edit().putString("commentForNextData", "turbid").commit();
        long second = measure("02.02.2024 10:00:00", "pH", "7.2", null, null);
        announce();
        MemoryActivity memory = App.tab(main, "Memory");
        // Position 1 is the older measurement, `first`, which has no comment yet.
        AlertDialog comment = longPress(memory, 1, 2);
        in(comment, EditText.class, 0).setText("cloudy");
        ok(comment);
        assertEquals("cloudy", stored(first).getComment());

        comment = longPress(memory, 0, 2);
        // The comment dialog is pre-filled with the stored comment. Confirming it without typing
        // keeps "turbid".
        assertEquals("turbid", in(comment, EditText.class, 0).getText().toString());
        ok(comment);
        assertEquals("turbid", stored(second).getComment());
    }

    @Test
    public void shareOneAsCsvAndDeleteWithConfirmation() throws Exception {
        MainActivity main = App.start("Dora");
        long kept = measure("01.02.2024 10:00:00", "pH", "7.1", null, null);
        long id = measure("02.02.2024 10:00:00", "Chlorine", "0.5", null, null);
        announce();
        MemoryActivity memory = App.tab(main, "Memory");
        longPress(memory, 0, 1);
        // The share mail's text quotes the measurement's first result.
        List<String> csv = sharedCsv(memory.getString(R.string.meas_result) + " 1: 0.5 mg/l");
        // The file holds the header plus the one shared row.
        assertEquals(2, csv.size());
        assertTrue(csv.get(1).startsWith("\"02.02.2024\";\"10:00:00\";\"SN7:uuid\";\"80\";\"Chlorine\""));

        AlertDialog delete = longPress(memory, 0, 3);
        // Cancelling the delete confirmation leaves both rows in place.
        delete.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, rows(memory).size());
        ok(longPress(memory, 0, 3));
        assertEquals(Arrays.asList("01.02.2024 10:00:00"), dates(memory));
        MeasurementDataSource measurements = new MeasurementDataSource(app());
        measurements.open();
        // The database, not just the list, now holds only `kept`.
        assertEquals(Arrays.asList(kept), measurements.getAllMeasurements().stream().map(Measurement::getId).collect(Collectors.toList()));
    }

    @Test
    public void bleReadingWithoutPositionIsShared() throws Exception {
        MainActivity main = App.start("Dora");
        // three results whose unit the instrument sent as "null", read without a GPS fix
        measure("03.02.2024 10:00:00", "pH", "7.2", null, null,
                "DT01;SN9;1.3;1.2;80;pH;0;10;M1;1;0;03.02.2024;10:00:00;5;42;3;3;0;0;7.2;null;0;0;7.3;null;0;0;7.4;null"
                        + ";".repeat(5) + "null;null");
        announce();
        longPress(App.tab(main, "Memory"), 0, 1);
        // Despite the "null" units and missing position, the share still writes header plus one
        // row. Its mail text uses the stored result's "mg/l".
        assertEquals(2, sharedCsv(main.getString(R.string.meas_result) + " 1: 7.2 mg/l").size());
    }

    static MeasurementDetailActivity tapRow(MainActivity main, int position) {
        ListView list = App.tab(main, "Memory").findViewById(R.id.memory_listView);
        list.performItemClick(null, position, position);
        return App.tab(main, "Memory");
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailScreenShowsAndActsOnTheMeasurement() throws Exception {
        MainActivity main = App.start("Dora");
        int[] well = place("Berlin", "Acme", "Well 1", "");
        long id = measure("01.02.2024 10:00:00", "pH", "7.1", well, 52.5);
        measure("02.02.2024 10:00:00", "pH", "7.2", null, null);
        announce();
        // Position 1 is the older, placed measurement.
        MeasurementDetailActivity detail = tapRow(main, 1);
        assertEquals("01.02.2024 10:00:00", text(detail, R.id.meas_detail_title));
        assertEquals("Berlin | Acme | Well 1", text(detail, R.id.meas_detail_subtitle));
        // The second subtitle is method number, name and range from measure: "80 | pH | 0-14".
        assertEquals("80 | pH | 0-14", text(detail, R.id.meas_detail_subtitle2));
        // The serial is shown as "SN7" although the device stores "SN7:uuid".
        assertEquals(Arrays.asList("Result 1", "7.1 mg/l", "Comment:", "Professional mode", "No", "User calibration", "No",
                "Measurement date", "01.02.2024 10:00:00", "Code", "0", "Serial number", "SN7", "Firmware version", "1.2"),
                AppStart.texts(detail.findViewById(R.id.awesomepager)));

        detail.findViewById(R.id.btnLocation).performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map link carries the stored latitude and longitude, both as position and as query,
        // at zoom 17.
        assertEquals("geo:52.5,13.4?q=52.5,13.4&z=17", map.getDataString());

        detail.findViewById(R.id.memory_shareBtn).performClick();
        // The mail text includes the place line, and the file holds header plus one row.
        assertEquals(2, sharedCsv("Berlin | Acme | Well 1").size());

        detail.findViewById(R.id.memory_editBtn).performClick();
        AlertDialog comment = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        in(comment, EditText.class, 0).setText("clear");
        ok(comment);
        assertEquals("clear", stored(id).getComment());
        // The edited comment shows at once on the detail screen, in the view
        // R.id.scan_currentDevices.
        assertEquals("clear", text(detail, R.id.scan_currentDevices));
        detail.findViewById(R.id.memory_shareBtn).performClick();
        // The share mail now carries the comment label, a line break and the new comment.
        sharedCsv(detail.getString(R.string.comment) + ": \nclear");

        detail.findViewById(R.id.memory_graphicBtn).performClick();
        // The graphic button switches to the Charts tab (index 2) and pre-fills it from the
        // measurement: method, spot in reverse order "spot | customer | city", and its date.
        Activity chart = App.tab(main, "Charts");
        assertTrue(chart instanceof NewGraphicActivity);
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertEquals("pH", text(chart, R.id.graphic_new_method_edit));
        assertEquals("Well 1 | Acme | Berlin", text(chart, R.id.graphic_new_spot_edit));
        // GregorianCalendar months count from 0, so month 1 is February, matching 01.02.2024. The
        // date uses the default locale format.
        assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2024, 1, 1).getTime()),
                text(chart, R.id.graphic_new_dateBtn1));

        detail = tapRow(main, 1);
        // Deleting from the detail screen, once confirmed, returns to a list holding only the
        // 02.02 measurement.
        detail.findViewById(R.id.memory_deleteBtn).performClick();
        ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("02.02.2024 10:00:00"), dates(App.tab(main, "Memory")));
        detail = tapRow(main, 0);
        assertEquals(detail.getString(R.string.unassigned), text(detail, R.id.meas_detail_subtitle));
        // That remaining measurement has no place, so its detail shows unassigned and hides the
        // location section.
        assertEquals(View.GONE, detail.findViewById(R.id.locationContainer).getVisibility());
    }

    @Test
    public void filtersCombineAndSelectScreensFollowThem() throws Exception {
        MainActivity main = App.start("Dora");
        int[] well = place("Berlin", "Acme", "Well 1", "");
        int[] pump = place("Berlin", "Acme", "Pump", "");
        measure("01.02.2024 10:00:00", "pH", "7.1", well, null);
        measure("02.02.2024 10:00:00", "pH", "7.2", pump, null);
        measure("03.02.2024 10:00:00", "Chlorine", "0.3", place("Hamburg", "Beta", "Tap", ""), null);
        main = App.start("Emil");
        measure("04.02.2024 10:00:00", "pH", "7.4", well, null);
        announce();

        // The Acme filter keeps the Well 1 and Pump measurements from both users and drops
        // Hamburg's.
        MemoryActivity memory = filter(main, R.id.memory_sortByCustomerButton, "Acme");
        assertEquals(Arrays.asList("01.02.2024 10:00:00", "02.02.2024 10:00:00", "04.02.2024 10:00:00"), dates(memory));
        memory.findViewById(R.id.memory_sortByCityButton).performClick();
        ListView cities = App.all(App.tab(main, "Memory").getWindow().getDecorView(), ListView.class).get(0);
        // The city Select screen lists only cities in the already filtered list, so just Berlin.
        assertEquals(1, cities.getAdapter().getCount());
        assertEquals("Berlin", cities.getAdapter().getItem(0));
        memory = pick(main, "Berlin");
        assertEquals(3, rows(memory).size());

        // Filters stack: the spot Well 1 narrows Acme's three rows to 01.02 and 04.02.
        memory = filter(main, R.id.memory_sortBySpotButton, "Well 1");
        assertEquals(Arrays.asList("01.02.2024 10:00:00", "04.02.2024 10:00:00"), dates(memory));
        memory = filter(main, R.id.memory_sortByUserButton, "Emil");
        assertEquals(Arrays.asList("04.02.2024 10:00:00"), dates(memory));
        // Only Emil's pH row is left, so a Chlorine filter empties the list while the reset button
        // stays visible.
        memory = filter(main, R.id.memory_sortByMethodButton, "Chlorine");
        assertEquals(Arrays.asList(), rows(memory));
        assertEquals(View.VISIBLE, memory.findViewById(R.id.memory_resetFilterButton).getVisibility());

        // Reset clears every filter, so all four measurements return and the button is hidden
        // again.
        memory.findViewById(R.id.memory_resetFilterButton).performClick();
        App.idle();
        assertEquals(4, rows(memory).size());
        assertEquals(View.GONE, memory.findViewById(R.id.memory_resetFilterButton).getVisibility());
    }
}
