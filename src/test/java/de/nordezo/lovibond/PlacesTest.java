/*
 * Robolectric tests that drive the app through MainActivity's tabs, top menu and alert dialogs,
 * then check the result in the "lovilog" shared preferences, in the database data sources and in
 * the latest toast. Each test starts a user with App.start and builds places with newSpot, which
 * fills and submits the Location tab's create form. It then works the settings, edit-list or
 * memory screens. The helpers keep no state of their own. Those that act on dialogs always take
 * the newest one from ShadowAlertDialog, so each must follow the click that opened it. The action
 * helpers end with App.idle so posted work has run before the next assertion.
 */
package de.nordezo.lovibond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.nordezo.lovibond.constants.FilterSingleton;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.DeviceDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.host.AppStart;
import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;

/** Account and places: settings, the current location, and the city/customer/spot lists. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Test
    public void settingsRenamesUserAndDeletesItWithItsMeasurements() throws Exception {
        // Olga is started first so that, once Eva is deleted, a measurement of another user is
        // still there to show that only the deleted user's rows are removed.
        App.start("Olga");
        MainActivity main = App.start("Eva");
        App.topMenu(main, R.id.top_menu_icon_settings);
        SettingsActivity settings = App.tab(main, "Memory");
        assertEquals("Eva", text(settings, R.id.settings_currentUsername));

        // Confirming the rename dialog untouched is refused with the same toast as the empty name
        // below, so the dialog's starting content does not count as a valid new name.
        settings.findViewById(R.id.settings_changeMailBtn).performClick();
        ok();
        assertEquals(settings.getString(R.string.pleaseEnterADifferentOrValidUsername), ShadowToast.getTextOfLatestToast());
        rename(settings, "");
        assertEquals(settings.getString(R.string.pleaseEnterADifferentOrValidUsername), ShadowToast.getTextOfLatestToast());
        // A valid rename updates both the label and the loggedUser preference, and the old name no
        // longer resolves to a user.
        rename(settings, "Eve");
        assertEquals("Eve", text(settings, R.id.settings_currentUsername));
        assertEquals("Eve", prefs().getString("loggedUser", null));
        UserDataSource users = new UserDataSource(settings);
        users.open();
        assertNull(users.getUserByName("Eva"));
        long eve = users.getUserByName("Eve").getId();
        long olga = users.getUserByName("Olga").getId();

        // A null location leaves the measurement's city, customer and spot ids unset; see
        // measurement below.
        long mine = measurement(settings, eve, null);
        long other = measurement(settings, olga, null);
        assertTrue(measurements(settings).contains(mine));
        // Deleting the current user removes that user's row and measurements only, finishes the
        // main screen and sends AppStart on to the login screen.
        settings.findViewById(R.id.settings_deleteUserBtn).performClick();
        ok();
        assertEquals(List.of(other), measurements(settings));
        assertNull(users.getUserByName("Eve"));
        assertTrue(main.isFinishing());
        assertTrue(AppStart.follow() instanceof LoginActivity);
    }

    @Test
    public void createFormMakesTheNewSpotCurrent() throws Exception {
        MainActivity main = App.start("Ida");
        // The code 42 is stored left-padded with zeros to six digits, 000042.
        StartNewScanActivity scan = newSpot(main, "Kiel", "Acme", "Zeta", "42");
        assertEquals(scan.getString(R.string.createdNewLocation), ShadowToast.getTextOfLatestToast());
        Location zeta = spot(scan, "Zeta");
        assertEquals("000042", zeta.getCode());
        // An empty code is accepted, and Alpha gets the same city and customer ids as Zeta, so the
        // existing Kiel and Acme rows are reused.
        newSpot(main, "Kiel", "Acme", "Alpha", "");
        Location alpha = spot(scan, "Alpha");
        assertEquals(zeta.getCity_id(), alpha.getCity_id());
        assertEquals(zeta.getCustomer_id(), alpha.getCustomer_id());
        // The spot created last becomes current under all three preference keys and is preselected
        // in the spot spinner.
        assertEquals(alpha.getId(), prefs().getLong("currentLocation", -1));
        assertEquals(alpha.getCity_id(), prefs().getLong("currentCity", -1));
        assertEquals(alpha.getCustomer_id(), prefs().getLong("currentCustomer", -1));
        assertEquals("Alpha", ((Spinner) scan.findViewById(R.id.scan_new_spot_spinner)).getSelectedItem());
    }

    @Test
    public void createFormRefusesDuplicatesAndEmptyFields() throws Exception {
        MainActivity main = App.start("Jan");
        // A seven-digit code is cut to its first six digits: 1234567 is stored as 123456.
        StartNewScanActivity scan = newSpot(main, "Kiel", "Acme", "Well", "1234567");
        assertEquals("123456", spot(scan, "Well").getCode());
        // Spot names are compared without regard to case, so WELL under the same city and customer
        // counts as an existing location.
        newSpot(main, "Kiel", "Acme", "WELL", "");
        assertEquals(scan.getString(R.string.locationExists), ShadowToast.getTextOfLatestToast());
        // Under another customer, a code already held by Well is refused with a different toast
        // than the name clash.
        newSpot(main, "Kiel", "Other", "Well", "123456");
        assertEquals(scan.getString(R.string.locationCouldntBeCreated), ShadowToast.getTextOfLatestToast());
        // An empty customer field blocks creation with the missing-values toast.
        newSpot(main, "Kiel", "", "Pump", "");
        assertEquals(scan.getString(R.string.allNeccessaryValues), ShadowToast.getTextOfLatestToast());
        // The same spot name is allowed under a different customer.
        newSpot(main, "Kiel", "Other", "Well", "");
        assertEquals(scan.getString(R.string.createdNewLocation), ShadowToast.getTextOfLatestToast());
        // the customer of that name in the chosen city is reused, not Kiel's
        newSpot(main, "Bonn", "Acme", "Tap", "");
        newSpot(main, "Bonn", "Acme", "Pump", "");
        assertEquals(spot(scan, "Tap").getCustomer_id(), spot(scan, "Pump").getCustomer_id());
        newSpot(main, "Bonn", "Acme", "Tap", "");
        assertEquals(scan.getString(R.string.locationExists), ShadowToast.getTextOfLatestToast());
        LocationDataSource spots = new LocationDataSource(scan);
        spots.open();
        // Well, Well under Other, Tap and Pump make four rows, so none of the refused attempts
        // stored a location.
        assertEquals(4, spots.getAllLocations().size());
    }

    @Test
    public void selectFormStoresTheCurrentLocationForTheScanTab() throws Exception {
        MainActivity main = App.start("Kai");
        // Bonn is created first so that, after Kiel's spot is created, the selection has to be
        // moved back to Bonn.
        newSpot(main, "Bonn", "Beta", "Tap", "");
        StartNewScanActivity scan = newSpot(main, "Kiel", "Acme", "Well", "7");
        Location tap = spot(scan, "Tap");
        // Choosing Bonn reloads the customer spinner, and Beta, Bonn's only customer, ends up
        // selected.
        select(scan, R.id.scan_new_city_spinner, "Bonn");
        assertEquals("Beta", ((Spinner) scan.findViewById(R.id.scan_new_customer_spinner)).getSelectedItem());
        select(scan, R.id.scan_new_customer_spinner, "Beta");
        select(scan, R.id.scan_new_spot_spinner, "Tap");
        ((EditText) scan.findViewById(R.id.scan_new_comment)).setText("after rain");
        // The preference checks come right after the comment is typed, with no further button
        // press, and find commentForNextData already stored.
        assertEquals(tap.getCity_id(), prefs().getLong("currentCity", -1));
        assertEquals(tap.getCustomer_id(), prefs().getLong("currentCustomer", -1));
        assertEquals(tap.getId(), prefs().getLong("currentLocation", -1));
        assertEquals("after rain", prefs().getString("commentForNextData", null));
        // Index 1 is the Scan tab; its label then shows the chosen city, customer and spot joined
        // by " | ".
        tab(main, 1);
        assertEquals(scan.getString(R.string.tabCurrentLocation) + "\nBonn | Beta | Tap",
                text(App.tab(main, "Scan"), R.id.scan_currentLocation));

        tab(main, 3);
        scan = App.tab(main, "Settings");
        ((CheckBox) scan.findViewById(R.id.scan_new_checkbox)).performClick();
        assertTrue(prefs().getBoolean("useCode", false));
        // The default of 0 lets this check tell a stored -1 from a missing key.
        assertEquals(-1, prefs().getLong("currentLocation", 0));
        tab(main, 1);
        assertEquals(scan.getString(R.string.tabCurrentLocation) + "\n" + scan.getString(R.string.byCodeTwo),
                text(App.tab(main, "Scan"), R.id.scan_currentLocation));
    }

    @Test
    public void aTouchOnTheLocationTabWithNoFocusedField() throws Exception {
        MainActivity main = App.start("Kim");
        tab(main, 3);
        StartNewScanActivity scan = App.tab(main, "Settings");
        // With no field focused, a down touch at (10, 10) on the Location tab is still reported as
        // handled.
        assertTrue(scan.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void editCitiesRenamesAndDeletesWithWhatHangsOnIt() throws Exception {
        MainActivity main = App.start("Lea");
        StartNewScanActivity scan = newSpot(main, "Kiel", "Acme", "Well", "");
        newSpot(main, "Bonn", "Beta", "Tap", "");
        long kiel = spot(scan, "Well").getCity_id();
        // The measurement is tied to Well, so deleting Well's city has to take it along.
        long m = measurement(scan, 1, spot(scan, "Well"));
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settings_editCitiesBtn).performClick();
        ListView list = list(App.tab(main, "Settings"), R.id.select_city_listview);
        // Kiel sits at row 1 of the city list, behind Bonn.
        assertEquals("Kiel", list.getAdapter().getItem(1));

        // Menu entry 0 is edit; renaming Kiel to Bonn, a name already taken, is refused with a
        // toast.
        menu(list, 1, 0);
        editText().setText("Bonn");
        ok();
        assertEquals(settings.getString(R.string.itemalreadyexists), ShadowToast.getTextOfLatestToast());
        menu(list, 1, 0);
        // A rename keeps the city's id, so Well still points to the same city row.
        editText().setText("Kiel-Nord");
        ok();
        assertEquals("Kiel-Nord", list.getAdapter().getItem(1));
        assertEquals(kiel, spot(scan, "Well").getCity_id());

        // Entry 1 deletes Kiel after confirmation, together with Acme, Well and Well's
        // measurement, leaving only Bonn's customer and spot.
        menu(list, 1, 1);
        ok();
        assertEquals(1, list.getAdapter().getCount());
        CustomerDataSource customers = new CustomerDataSource(scan);
        customers.open();
        assertEquals(1, customers.getAllCustomer().size());
        assertEquals(1, spots(scan).size());
        assertFalse(measurements(scan).contains(m));
    }

    @Test
    public void editCustomersMovesToAnotherCityAndDeletesWithSpots() throws Exception {
        MainActivity main = App.start("Max");
        StartNewScanActivity scan = newSpot(main, "Kiel", "Acme", "Well", "");
        newSpot(main, "Bonn", "Beta", "Tap", "");
        long m = measurement(scan, 1, spot(scan, "Well"));
        openSettings(main).findViewById(R.id.settings_editCustomersBtn).performClick();
        ListView list = list(App.tab(main, "Settings"), R.id.select_customer_listview);
        // Acme is row 0 of the customer list.
        assertEquals("Acme", list.getAdapter().getItem(0));

        // The edit dialog of a customer carries a city spinner; position 0 is Bonn here, and
        // moving Acme to Bonn also moves its spot Well.
        menu(list, 0, 0);
        Spinner cities = App.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Spinner.class).get(0);
        cities.setSelection(0);
        // App.idle lets the spinner's selection be handled before the dialog is confirmed.
        App.idle();
        ok();
        long bonn = spot(scan, "Tap").getCity_id();
        assertEquals(bonn, spot(scan, "Well").getCity_id());
        CustomerDataSource customers = new CustomerDataSource(scan);
        customers.open();
        assertEquals(bonn, customers.getCustomerByName("Acme").getCity_id());

        // Deleting Acme also removes Well and its measurement, so only Tap remains.
        menu(list, 0, 1);
        ok();
        assertNull(customers.getCustomerByName("Acme"));
        assertEquals(1, spots(scan).size());
        assertFalse(measurements(scan).contains(m));
    }

    @Test
    public void editSpotsChangesCodeCityAndCustomerAndDeletes() throws Exception {
        MainActivity main = App.start("Nia");
        StartNewScanActivity scan = newSpot(main, "Kiel", "Acme", "Well", "1");
        newSpot(main, "Kiel", "Cora", "Pump", "");
        newSpot(main, "Bonn", "Beta", "Tap", "2");
        long m = measurement(scan, 1, spot(scan, "Well"));
        openSettings(main).findViewById(R.id.settings_editLocationsBtn).performClick();
        ListView list = list(App.tab(main, "Settings"), R.id.select_spot_listview);
        // Well sits at row 2 of the spot list.
        assertEquals("Well", list.getAdapter().getItem(2));

        menu(list, 2, 0);
        // The dialog's second field is the code; 2 pads to 000002, which Tap already holds, so the
        // change is refused and Well keeps 000001.
        editTexts().get(1).setText("2");
        ok();
        assertEquals(scan.getString(R.string.codeAlreadyExists), ShadowToast.getTextOfLatestToast());
        assertEquals("000001", spot(scan, "Well").getCode());
        menu(list, 2, 0);
        // 0000021 is cut to its first six digits, 000002, which also clashes with Tap, so Well
        // again keeps 000001.
        editTexts().get(1).setText("0000021");
        ok();
        assertEquals("000001", spot(scan, "Well").getCode());

        menu(list, 2, 0);
        // Code 33 is stored as 000033. The first spinner is the city and the second the customer,
        // and each choice is followed by App.idle, so the city is handled before the customer is
        // picked.
        editTexts().get(1).setText("33");
        List<Spinner> spinners = App.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Spinner.class);
        spinners.get(0).setSelection(0);
        App.idle();
        spinners.get(1).setSelection(0);
        App.idle();
        ok();
        Location tap = spot(scan, "Tap");
        Location well = spot(scan, "Well");
        assertEquals("000033", well.getCode());
        assertEquals(tap.getCity_id(), well.getCity_id());
        assertEquals(tap.getCustomer_id(), well.getCustomer_id());

        // Deleting Well leaves Pump and Tap and removes Well's measurement.
        menu(list, 2, 1);
        ok();
        assertEquals(2, spots(scan).size());
        assertFalse(measurements(scan).contains(m));
    }

    @Test
    public void newItemDialogsOfTheEditListsStartEmpty() throws Exception {
        MainActivity main = App.start("Pia");
        StartNewScanActivity scan = newSpot(main, "Kiel", "Acme", "Well", "");
        newSpot(main, "Bonn", "Beta", "Tap", "");
        // the title bar's "+" (hidden on these lists) opens each list's new-item dialog
        openSettings(main).findViewById(R.id.settings_editCustomersBtn).performClick();
        // The add button is clicked directly even though it is hidden, and App.idle lets the
        // new-item dialog show.
        main.getAddButton().performClick();
        App.idle();
        editText().setText("Cora");
        ok();
        // The second dialog opens with an empty name field, so confirming it with only the city
        // changed adds nothing: Acme, Beta and Cora make three.
        main.getAddButton().performClick();
        dialogSpinners().get(0).setSelection(1);
        App.idle();
        ok();
        CustomerDataSource customers = new CustomerDataSource(scan);
        customers.open();
        assertEquals(3, customers.getAllCustomer().size());

        openSettings(main).findViewById(R.id.settings_editLocationsBtn).performClick();
        // Both spots go through the spot list's new-item dialog. Code 5 is padded to 000005, while
        // an empty code stays empty.
        for (String[] spot : new String[][] {{"Pond", "5"}, {"Lake", ""}}) {
            main.getAddButton().performClick();
            App.idle();
            editTexts().get(0).setText(spot[0]);
            editTexts().get(1).setText(spot[1]);
            ok();
        }
        assertEquals("000005", spot(scan, "Pond").getCode());
        assertEquals("", spot(scan, "Lake").getCode());
    }

    @Test
    public void memorySortButtonsReturnThePickedFilter() throws Exception {
        MainActivity main = App.start("Ola");
        StartNewScanActivity scan = newSpot(main, "Kiel", "Acme", "Well", "");
        MethodDataSource methods = new MethodDataSource(scan);
        methods.open();
        long method = methods.createMethod(new Method("Chlorine", "free", "101", 1));
        Location well = spot(scan, "Well");
        UserDataSource users = new UserDataSource(scan);
        users.open();
        // Each row lists the sort button, the list it opens, the value expected in filterValue
        // after row 0 is picked, and the expected filterType.
        long[][] picks = {
                {R.id.memory_sortByCityButton, R.id.select_city_listview, well.getCity_id(), 1},
                {R.id.memory_sortByCustomerButton, R.id.select_customer_listview, well.getCustomer_id(), 2},
                {R.id.memory_sortBySpotButton, R.id.select_spot_listview, well.getId(), 3},
                {R.id.memory_sortByMethodButton, R.id.select_spot_listview, method, 4},
                {R.id.memory_sortByUserButton, R.id.select_spot_listview, users.getUserByName("Ola").getId(), 5}};
        // The method and user sorts open a list under the spot list's view id.
        for (long[] pick : picks) {
            // Each round taps tab 0 again before looking up the next sort button in the tab named
            // Memory.
            tab(main, 0);
            App.tab(main, "Memory").findViewById((int) pick[0]).performClick();
            ListView list = list(App.tab(main, "Memory"), (int) pick[1]);
            // Row 0 is clicked with its adapter id; the resulting MemoryActivity carries that
            // row's id in filterValue and the sort's type, from 1 to 5, in filterType.
            list.performItemClick(null, 0, list.getAdapter().getItemId(0));
            Activity memory = App.tab(main, "Memory");
            assertTrue(memory instanceof MemoryActivity);
            assertEquals(pick[2], memory.getIntent().getLongExtra("de.nordezo.lovibond.filterValue", -1));
            assertEquals(pick[3], memory.getIntent().getIntExtra("de.nordezo.lovibond.filterType", -1));
        }
        // After all rounds, FilterSingleton's measurement filter holds the method's id under
        // methodId.
        assertEquals(Long.valueOf(method), FilterSingleton.getInstance().getFilterMeasurements().get("methodId"));
    }

    // --- helpers ---

    private static SharedPreferences prefs() {
        // The same preference file the assertions read loggedUser, the current place, useCode and
        // the next comment from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lovilog", Context.MODE_PRIVATE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the tab with the given 0-based index. */
    private static void tab(MainActivity main, int index) {
        // The tab widget's child view is clicked as a user would, and App.idle runs what the tab
        // switch posted.
        main.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
        App.idle();
    }

    /** Fills the Location tab's create form and taps "create". */
    private static StartNewScanActivity newSpot(MainActivity main, String city, String customer, String spot, String code) {
        // Tab 3 holds the location form, and App.tab reaches its activity under the name Settings.
        tab(main, 3);
        StartNewScanActivity scan = App.tab(main, "Settings");
        // createTabBtn switches the tab to the create form before the fields are filled.
        scan.findViewById(R.id.createTabBtn).performClick();
        ((EditText) scan.findViewById(R.id.autocompleteCity)).setText(city);
        ((EditText) scan.findViewById(R.id.autocompleteCustomer)).setText(customer);
        ((EditText) scan.findViewById(R.id.autocompleteLocation)).setText(spot);
        EditText codeField = scan.findViewById(R.id.editCode);
        codeField.setText(code);
        // Focus is put on the code field so the create click runs with a focused view, as it would
        // after typing a code.
        shadowOf(scan).setCurrentFocus(codeField);
        scan.findViewById(R.id.createThisLocationBtn).performClick();
        App.idle();
        return scan;
    }

    /**
     * Every position whose item equals the given text is selected. With no match the spinner is
     * left as it was, but App.idle still runs.
     */
    private static void select(Activity screen, int spinnerId, String item) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        App.idle();
    }

    private static List<Location> spots(Context context) {
        LocationDataSource spots = new LocationDataSource(context);
        spots.open();
        return spots.getAllLocations();
    }

    /**
     * Returns the first location with exactly this name, comparing case-sensitively, or null if
     * none matches.
     */
    private static Location spot(Context context, String name) {
        for (Location location : spots(context)) {
            if (location.getName().equals(name)) {
                return location;
            }
        }
        return null;
    }

    /** Stores a measurement as the Bluetooth service does: its device first, then the row. */
    private static long measurement(Context context, long user, Location at) {
        DeviceDataSource devices = new DeviceDataSource(context);
        devices.open();
        Measurement m = new Measurement();
        m.setName("Chlorine");
        m.setDate("2024-05-01 10:00");
        m.setRange("0-5");
        // The major id joins the user id and the location's string form; for user 1 and no
        // location this gives M1null.
        m.setMajor_id("M" + user + at);
        m.setUser_cal("0");
        m.setComment("");
        m.setCsvValue("");
        // Every call creates a new Photometer device row, and its id is narrowed to int for the
        // measurement.
        m.setDevice_id((int) devices.createDevice(new Device("Photometer", "SN1", "1.0", 1)));
        m.setUser_id((int) user);
        // Without a location, the city, customer and spot ids are left unset.
        if (at != null) {
            m.setCity_id(at.getCity_id());
            m.setCustomer_id(at.getCustomer_id());
            m.setLocation_id((int) at.getId());
        }
        MeasurementDataSource data = new MeasurementDataSource(context);
        data.open();
        return data.createMeasurement(m);
    }

    /**
     * Collects measurement ids in the data source's order; callers compare them with contains or
     * with a one-element list.
     */
    private static List<Long> measurements(Context context) {
        MeasurementDataSource data = new MeasurementDataSource(context);
        data.open();
        List<Long> ids = new ArrayList<>();
        for (Measurement m : data.getAllMeasurements()) {
            ids.add(m.getId());
        }
        return ids;
    }

    private static SettingsActivity openSettings(MainActivity main) {
        // Tab 3 is selected first, so the settings screen opened from the top menu is found
        // through App.tab under Settings.
        tab(main, 3);
        App.topMenu(main, R.id.top_menu_icon_settings);
        return App.tab(main, "Settings");
    }

    private static ListView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** Taps row `row` of an edit list, then entry `entry` (0 edit, 1 delete) of its menu. */
    private static void menu(ListView list, int row, int entry) {
        // The row click opens an options dialog. Its first ListView holds the entries, which are
        // clicked with the entry number as both position and id.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        ListView menu = App.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class).get(0);
        menu.performItemClick(null, entry, entry);
        App.idle();
    }

    private static void ok() {
        // Clicks the positive button of the newest dialog and lets the resulting work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    private static void rename(SettingsActivity settings, String name) {
        // Opens the rename dialog, types the name into its first field and confirms it.
        settings.findViewById(R.id.settings_changeMailBtn).performClick();
        editText().setText(name);
        ok();
    }

    private static EditText editText() {
        // The first text field of the newest dialog, which is the name field in the dialogs used
        // here.
        return editTexts().get(0);
    }

    private static List<Spinner> dialogSpinners() {
        // All spinners of the newest dialog; index 0 is the city spinner in the dialogs used here.
        return App.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Spinner.class);
    }

    private static List<EditText> editTexts() {
        // All text fields of the newest dialog; the spot dialogs are used with index 0 as the name
        // and index 1 as the code.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return App.all(dialog.getWindow().getDecorView(), EditText.class);
    }

}
