/*
 * Drives the Scan tab of the running app under Robolectric against the Photometer stub, which
 * advertises over Bluetooth LE and sends measurement records, and against NfcTagStandIn tags held
 * to the tab, then checks what lands in the databases, toasts and dialogs. Each test starts the
 * app with App.start and opens the tab through scanTab. Bluetooth tests go through connected(),
 * which turns on the adapter, feeds a GPS location, advertises the photometer and taps it in the
 * device list. The @Before method clears the static connection and coordinates, so no test sees
 * another's. It also runs AsyncTasks inline, so the app's background work has finished when
 * App.idle() returns.
 */
package de.nordezo.lovibond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.nordezo.lovibond.bluetooth.BluetoothLeService;
import de.nordezo.lovibond.bluetooth.DeviceSingleton;
import de.nordezo.lovibond.database.DeviceDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.database.ResultDataSource;
import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.host.AppStart;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.NfcMeasurement;
import de.nordezo.lovibond.object.NfcMethod;
import de.nordezo.lovibond.object.NfcPayload;
import de.nordezo.lovibond.object.Result;
import de.nordezo.lovibond.stubs.NfcTagStandIn;
import de.nordezo.lovibond.util.FileUtil;
import de.nordezo.lovibond.util.NfcPayloadParser;
import de.nordezo.lovibond.stubs.Photometer;
import de.nordezo.lovibond.stubs.Photometer.Reading;

/** The Scan tab with the photometer and NFC tag stand-ins (stubs/). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcTagStandIn.RealTagTechnology.class)
public class ScanTest {
    /**
     * The same application the app under test runs in, so data sources and preferences opened here
     * read what the app wrote.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Not final because the cut-off-record test swaps in a photometer with a longer serial;
     * connected() advertises whichever one is current. Its serial and firmware reappear in the
     * stored Device rows.
     */
    private Photometer photometer = new Photometer("PM 600", "00:11:22:33:AA:BB", "SN1001", "1.05");
    /**
     * The time every Reading is taken at; its time of day, 10:20:30, shows up again in the stored
     * date and the CSV row.
     */
    private static final LocalDateTime TAKEN = LocalDateTime.of(2026, 5, 4, 10, 20, 30);

    /** The phone: NFC on; background tasks run in order; no connection left from an earlier test. */
    @Before
    public void phone() {
        DeviceSingleton.setInstance(null);
        // The coordinates are static; left over from an earlier test, a measurement would carry
        // that test's location instead of the one connected() feeds.
        BluetoothLeService.setCurrentLatitude(null);
        BluetoothLeService.setCurrentLongitude(null);
        // Runs each AsyncTask body directly on the thread that executes it, so database writes
        // done in background tasks are finished before the assertions read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // NFC support is declared before the adapter is looked up and enabled, both here and in
        // the app.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    private static ScanActivity scanTab(MainActivity main) {
        // Tab index 1 is Scan (0 is Memory); clicking the tab view switches tabs as a tap would,
        // and the activity is then fetched under the tag "Scan".
        main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        return App.tab(main, "Scan");
    }

    /** Waits out the scan period and returns the device list. */
    private static ListView devices(ScanActivity scan) {
        // Moves the paused main looper's clock 2.3 seconds and runs what falls due, with no real
        // waiting; only advertisements made before this call can be in the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        return scan.findViewById(R.id.scan_reachableDevices_listview);
    }

    /** Bluetooth on, the Scan tab open with a GPS fix, the stand-in found and tapped. */
    private ScanActivity connected(MainActivity main) {
        // Enabled before the tab opens, unlike the first test, where opening with Bluetooth off
        // gives the please-activate toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScanActivity scan = scanTab(main);
        // The GPS fix, on the location service the Scan tab asks (Robolectric keeps one per context).
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.55);
        fix.setLongitude(9.99);
        fix.setTime(System.currentTimeMillis());
        // These coordinates, 53.55 and 9.99, are asserted later on stored measurements and at the
        // end of the CSV row and CSV value.
        shadowOf((LocationManager) scan.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Advertised before devices() so the scan period sees it; it is then the only row, which
        // is why position 0 is tapped.
        photometer.advertise(-60);
        ListView list = devices(scan);
        // Tapping a row that is not connected connects it; App.idle() then lets the connection
        // callbacks and the connected toast run.
        list.performItemClick(list.getChildAt(0), 0, 0);
        App.idle();
        return scan;
    }

    private static String dialogTexts() {
        // Only the latest alert dialog is read, so each check must come right after the App.idle()
        // that follows a send or tag read; joining with "|" lets a contains check find one message
        // among all its texts.
        return String.join("|", AppStart.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
    }

    /**
     * A new data source per call, so each count includes every row written so far.
     */
    private List<Measurement> measurements() {
        MeasurementDataSource db = new MeasurementDataSource(app);
        db.open();
        return db.getAllMeasurements();
    }

    private Result result(int id) {
        ResultDataSource db = new ResultDataSource(app);
        db.open();
        return db.getResultById(id);
    }

    private SharedPreferences prefs() {
        // The preferences file the app reads the current city, customer, location, the comment for
        // the next data and the useCode switch from, as the stored measurements below show.
        return app.getSharedPreferences("lovilog", Context.MODE_PRIVATE);
    }

    @Test
    public void bluetoothOffIsToldThenSearchListsTheStandIn() throws Exception {
        ScanActivity scan = scanTab(App.start("Dora"));
        // Opening the tab with Bluetooth off only shows a toast; nothing is scanned until the
        // update button is pressed.
        assertEquals(scan.getString(R.string.pleaseActivateBluetooth), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The update button starts a new scan; the advertisement after it still falls within the
        // scan period that devices() waits out.
        scan.findViewById(R.id.scan_updateButton).performClick();
        photometer.advertise(-60);
        ListView list = devices(scan);
        assertEquals(1, list.getCount());
        // Each row gives the device name and its connection status, in layout order.
        assertEquals("[PM 600, " + scan.getString(R.string.not_connected) + "]", AppStart.texts(list).toString());
    }

    @Test
    public void tapConnectsAndTapAgainDisconnects() throws Exception {
        ScanActivity scan = connected(App.start("Dora"));
        ListView list = scan.findViewById(R.id.scan_reachableDevices_listview);
        assertEquals("[PM 600, " + scan.getString(R.string.connected) + "]", AppStart.texts(list).toString());
        assertEquals(scan.getString(R.string.deviceconnected), ShadowToast.getTextOfLatestToast());
        // Connecting turns on indications at the photometer, which it needs before send can
        // deliver records; disconnecting turns them off again.
        assertTrue(photometer.indicationsOn());

        // A tap on the already connected row disconnects instead of connecting again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        App.idle();
        assertEquals("[PM 600, " + scan.getString(R.string.not_connected) + "]", AppStart.texts(list).toString());
        assertEquals(scan.getString(R.string.devicedisconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(photometer.indicationsOn());
    }

    @Test
    public void recordsAreStoredOnceAndOthersEndInError() throws Exception {
        MainActivity main = App.start("Dora");
        Location spot = App.spot("Hamburg", "Pool GmbH", "Basin 1", "");
        // These keys pick the spot and the comment that the next stored measurement copies, as
        // asserted at 178 to 181.
        prefs().edit().putLong("currentCity", spot.getCity_id()).putLong("currentCustomer", spot.getCustomer_id())
                .putLong("currentLocation", spot.getId()).putString("commentForNextData", "after rain").commit();
        connected(main);
        // Method number 80 named Chlorine, major id 4711, and one result with diff code 1, status
        // 0, value 0.52 and unit mg/l.
        Reading reading = new Reading("80", "Chlorine", "4711", TAKEN).result("1", "0", "0.52", "mg/l");

        assertTrue(photometer.send(reading));
        App.idle();
        // The transfer progress dialog is searched among all shown dialogs, because the latest one
        // is already the result dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                app.getString(R.string.datagettingtransfered).equals(shadowOf(d).getTitle())));
        assertTrue(dialogTexts().contains(app.getString(R.string.wasSuccessful)));
        List<Measurement> stored = measurements();
        assertEquals(1, stored.size());
        Measurement m = stored.get(0);
        assertEquals("4711", m.getMajor_id());
        assertEquals(53.55, m.getLatitude(), 1e-9);
        assertEquals(9.99, m.getLongitude(), 1e-9);
        assertEquals("after rain", m.getComment());
        assertEquals(spot.getId(), m.getLocation_id());
        assertEquals(spot.getCustomer_id(), m.getCustomer_id());
        assertEquals(spot.getCity_id(), m.getCity_id());
        UserDataSource users = new UserDataSource(app);
        users.open();
        assertEquals(users.getUserByName("Dora").getId(), m.getUser_id());
        MethodDataSource methods = new MethodDataSource(app);
        methods.open();
        // The Method row is found or created from the record's method name and number.
        assertEquals("Chlorine", methods.getMethodById(m.getMethod_id()).getName());
        assertEquals("80", methods.getMethodById(m.getMethod_id()).getNumber());
        DeviceDataSource devices = new DeviceDataSource(app);
        devices.open();
        assertEquals("SN1001", devices.getDeviceById(m.getDevice_id()).getSerialNumber());
        assertEquals("1.05", devices.getDeviceById(m.getDevice_id()).getFirmwareNumber());
        Result r = result(m.getResult_id_1());
        // Joining four fields gives one comparison: 0.52, mg/l, 1 and 0 come straight from the
        // reading's result.
        assertEquals("0.52|mg/l|1|0", r.getResultValue() + "|" + r.getUnit() + "|" + r.getDiffCode() + "|" + r.getStatusCode());

        // The same record again has the same major id and device, so it is not stored; the dialog
        // reports one record that already exists.
        assertTrue(photometer.send(reading));
        App.idle();
        assertTrue(dialogTexts().contains(app.getString(R.string.DataAlreadyExist) + " 1"));
        // A record of type DT02 is rejected as a whole, giving notSuccessful, and the count at 204
        // stays 1.
        reading.type = "DT02";
        reading.majorId = "4712";
        assertTrue(photometer.send(reading));
        App.idle();
        assertTrue(dialogTexts().contains(app.getString(R.string.notSuccessful)));
        assertEquals(1, measurements().size());

        // Tab index 0 is Memory; its list shows the measurement stored from the Scan tab.
        main.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
        MemoryActivity memory = App.tab(main, "Memory");
        assertEquals(1, ((ListView) memory.findViewById(R.id.memory_listView)).getCount());
    }

    @Test
    public void nfcTagMeasurementsAreStoredWithNamesFromTheMethodList() throws Exception {
        MainActivity main = App.start("Dora");
        ScanActivity scan = scanTab(main);
        ((RadioButton) scan.findViewById(R.id.rbNfc)).performClick();
        scan.findViewById(R.id.scan_new_startBtn).performClick();
        App.idle();
        assertEquals(scan.getString(R.string.nfc_ready_to_scan), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The tag lists only method 10; the second measurement names method 99, which is not in
        // that list.
        new NfcTagStandIn("SN2002", "2.10", List.of(new NfcMethod("10", "Cl free", "0.05-6", 1.0, "Cl2", "mg/l")),
                List.of(new NfcMeasurement("1", "10", "Cl2", "", 815, (byte) 3, (byte) 0, 1767225600L, 0.75f),
                        new NfcMeasurement("1", "99", "XY", "", 816, (byte) 0, (byte) 2, 1767225700L, 1.5f))).holdTo(scan);
        App.idle();
        assertTrue(dialogTexts().contains(app.getString(R.string.wasSuccessful)));
        List<Measurement> stored = measurements();
        assertEquals(2, stored.size());
        MethodDataSource methods = new MethodDataSource(app);
        methods.open();
        Measurement known = stored.stream().filter(m -> m.getMajor_id().equals("815")).findFirst().get();
        // The stored name comes from the app's method list, not the tag's own short name.
        assertEquals("Chlorine free", methods.getMethodById(known.getMethod_id()).getName());
        // The stored unit is the method's unit and the measurement's citation form joined by a
        // space: mg/l and Cl2 give mg/l Cl2.
        assertEquals("0.75|mg/l Cl2", result(known.getResult_id_1()).getResultValue() + "|" + result(known.getResult_id_1()).getUnit());
        // The timestamp is stored as text in dd.MM.yyyy HH:mm:ss form; with flags byte 3, both
        // profi mode and user cal are stored as 1, and the range is the method's range.
        assertEquals("01.01.2026 00:00:00|1|1|0.05-6", known.getDate() + "|" + known.getProfi_mode() + "|" + known.getUser_cal() + "|" + known.getRange());
        Measurement unknown = stored.stream().filter(m -> m.getMajor_id().equals("816")).findFirst().get();
        // A method number not on the tag is stored under the method named Protocol; the status
        // byte 2 becomes the result's status code.
        assertEquals("Protocol", methods.getMethodById(unknown.getMethod_id()).getName());
        assertEquals(2, result(unknown.getResult_id_1()).getStatusCode());

        main.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
        MemoryActivity memory = App.tab(main, "Memory");
        assertEquals(2, ((ListView) memory.findViewById(R.id.memory_listView)).getCount());
    }

    @Test
    public void recordFieldsCountFromTheEndUpToFourResultsAndBadNumbers() throws Exception {
        MainActivity main = App.start("Dora");
        Location spot = App.spot("Kiel", "Spa AG", "Tank 7", "000042");
        // With useCode on, the spot comes from the record's code number, not from these -1
        // preferences.
        prefs().edit().putBoolean("useCode", true).putLong("currentCity", -1).putLong("currentCustomer", -1)
                .putLong("currentLocation", -1).commit();
        connected(main);
        // Four results: the second has status x, value OVR and the text null as unit; the third
        // has the value 0.100; the fourth is empty.
        Reading reading = new Reading("120", "pH", "900", TAKEN).result("1", "0", "7.25", "pH")
                .result("2", "x", "OVR", "null").result("3", "1", "0.100", "mg/l").result("4", "0", "", "");
        reading.range = "6.5-8.4";
        // Code number 42 picks the location whose code is 000042, despite the leading zeros, as
        // the spot assertions below show.
        reading.codeNo = "42";
        reading.testNo = "17";
        reading.citationCode = "5";
        reading.profiMode = "1";
        assertTrue(photometer.send(reading));
        App.idle();
        Measurement m = measurements().get(0);
        // The result amount is 4, one per result in the reading.
        assertEquals("6.5-8.4|17|42|5|4|1", m.getRange() + "|" + m.getTest_number() + "|" + m.getCode_number() + "|"
                + m.getCitation_code() + "|" + m.getResult_amount() + "|" + m.getProfi_mode());
        // Only the year and time of day are checked, because the date text's layout is not pinned
        // here.
        assertTrue(m.getDate(), m.getDate().contains("2026") && m.getDate().contains("10:20:30"));
        assertEquals(spot.getId(), m.getLocation_id());
        assertEquals(spot.getCity_id(), m.getCity_id());
        assertEquals(spot.getCustomer_id(), m.getCustomer_id());
        int[] ids = {m.getResult_id_1(), m.getResult_id_2(), m.getResult_id_3(), m.getResult_id_4()};
        StringBuilder results = new StringBuilder();
        for (int id : ids) {
            Result r = result(id);
            results.append(r.getDiffCode()).append(' ').append(r.getStatusCode()).append(' ').append(r.getResultValue()).append(' ').append(r.getUnit()).append(';');
        }
        // Read back, status x becomes 0, the unit text null becomes empty, 0.100 becomes 0.1, and
        // the empty fourth value and unit come back as null.
        assertEquals("1 0 7.25 pH;2 0 OVR ;3 1 0.1 mg/l;4 0 null null;", results.toString());
        // its CSV row: each value and unit in its own column, the position in the last two
        File csv = new File(app.getCacheDir(), "m.csv");
        FileUtil.writeMeasurementToCsv(m, csv.getPath());
        assertEquals(MemoryTest.quoted("2026-05-04;10:20:30;SN1001;120;pH;6.5-8.4;4;7.25;pH;OVR;null;0.100;mg/l;;;42;1.05;1.05;1;0;900;17;5;1;0;2;x;3;1;4;0;53.55;9.99"),
                Files.readAllLines(csv.toPath()).get(1));

        // Test number 1x is not a number, so the whole record is rejected and nothing of it is
        // stored.
        Reading bad = new Reading("120", "pH", "901", TAKEN).result("1", "0", "7.3", "pH");
        bad.testNo = "1x";
        assertTrue(photometer.send(bad));
        App.idle();
        assertEquals(1, measurements().size());
        assertTrue(dialogTexts().contains(app.getString(R.string.notSuccessful)));
    }

    @Test
    public void recordsAreStoredWholeAfterACutOffRecordAndWithRepeatedIndications() throws Exception {
        MainActivity main = App.start("Dora");
        // Each record holds the firmware twice; after this 14-character serial each copy of this
        // firmware fills one indication, so two indications of a record carry the same bytes.
        photometer = new Photometer("PM 600", "00:11:22:33:AA:CC", "LP2024-0000815", "2.10.0-build.202405");
        ScanActivity scan = connected(main);
        Reading reading = new Reading("80", "Chlorine", "4711", TAKEN).result("1", "0", "0.52", "mg/l");
        // Only the first two indications of the record are sent, leaving the app with half a
        // record.
        assertTrue(photometer.sendFirst(2, reading));
        App.idle();
        // the link ends in the middle of the record, then the photometer is tapped again
        ListView list = scan.findViewById(R.id.scan_reachableDevices_listview);
        // Disconnecting mid-record must close the transfer dialog, which 300 checks.
        list.performItemClick(list.getChildAt(0), 0, 0);
        App.idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        list.performItemClick(list.getChildAt(0), 0, 0);
        App.idle();
        // Dialogs shown so far are counted, so that the search at 307 looks only at dialogs opened
        // after reconnecting.
        int shown = ShadowDialog.getShownDialogs().size();

        assertTrue(photometer.send(reading));
        App.idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().skip(shown).anyMatch(d ->
                app.getString(R.string.datagettingtransfered).equals(shadowOf(d).getTitle())));
        assertTrue(dialogTexts().contains(app.getString(R.string.wasSuccessful)));
        List<Measurement> stored = measurements();
        assertEquals(1, stored.size());
        assertEquals(photometer.record(reading).replace("\u001E", "") + "53.55;9.99;", stored.get(0).getCsvValue());
        DeviceDataSource devices = new DeviceDataSource(app);
        devices.open();
        assertEquals("LP2024-0000815", devices.getDeviceById(stored.get(0).getDevice_id()).getSerialNumber());
    }

    /** Reads the tag in NFC mode as a user does: Start, then the tag. */
    private static void readTag(ScanActivity scan, NfcTagStandIn tag) {
        scan.findViewById(R.id.scan_new_startBtn).performClick();
        App.idle();
        tag.holdTo(scan);
        App.idle();
    }

    @Test
    public void aMeasurementIsStoredAgainOnlyFromAnotherDevice() throws Exception {
        ScanActivity scan = scanTab(App.start("Dora"));
        ((RadioButton) scan.findViewById(R.id.rbNfc)).performClick();
        List<NfcMethod> methods = List.of(new NfcMethod("20", "pH", "6.5-8.4", 1.0, "pH", ""));
        List<NfcMeasurement> one = List.of(new NfcMeasurement("1", "20", "pH", "", 815, (byte) 0, (byte) 0, 1767225600L, 7.1f));
        readTag(scan, new NfcTagStandIn("SN-A", "1.0", methods, one));
        readTag(scan, new NfcTagStandIn("SN-B", "1.0", methods, one));
        assertEquals(2, measurements().size());
        // Serials that differ only in case count as the same device, so the third read is a
        // duplicate and the count stays 2.
        readTag(scan, new NfcTagStandIn("sn-b", "1.0", methods, one));
        assertEquals(2, measurements().size());
    }

    /** The stand-in's tag, answering the message read with message, or as a tag taken away when it is not present. */
    private static Tag answering(NfcTagStandIn standIn, boolean present, NdefMessage message) {
        Tag tag = standIn.tag();
        // The tag's service is wrapped in a proxy: ndefRead returns message and isPresent returns
        // present, and every other call goes to the original service.
        INfcTag service = ReflectionHelpers.getField(tag, "mTagService");
        ReflectionHelpers.setField(tag, "mTagService", Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> method.getName().equals("ndefRead") ? message
                        : method.getName().equals("isPresent") ? present : method.invoke(service, args)));
        return tag;
    }

    @Test
    public void aTagTakenAwayEmptyOrOfAnotherAppEndsInTheErrorDialog() throws Exception {
        ScanActivity scan = scanTab(App.start("Dora"));
        ((RadioButton) scan.findViewById(R.id.rbNfc)).performClick();
        NfcTagStandIn standIn = new NfcTagStandIn("SN-A", "1.0", List.of(), List.of());
        NdefMessage otherApp = new NdefMessage(NdefRecord.createUri("https://example.org"));
        // Three cases: the tag is gone, it is present but holds no NDEF message, or it holds a URI
        // record of another app.
        for (Tag tag : List.of(answering(standIn, false, null), answering(standIn, true, null), answering(standIn, true, otherApp))) {
            scan.findViewById(R.id.scan_new_startBtn).performClick();
            App.idle();
            // These tags are built here rather than by holdTo, so they are dispatched straight to
            // the NFC adapter.
            shadowOf(NfcAdapter.getDefaultAdapter(scan)).dispatchTagDiscovered(tag);
            App.idle();
            assertTrue(dialogTexts().contains(app.getString(R.string.notSuccessful)));
        }
        assertEquals(0, measurements().size());
    }

    @Test
    public void nfcPayloadLayout() {
        NfcTagStandIn tag = new NfcTagStandIn("SN3003", "3.01", List.of(new NfcMethod("10", "Cl free", "0.05-6", 2.5, "Cl2", "mg/l"),
                new NfcMethod("20", "pH", "6.5-8.4", 1.0, "pH", "")),
                List.of(new NfcMeasurement("2", "20", "pH", "", 0xFFFFFFF0L, (byte) 1, (byte) 4, 1767225600L, 7.2f)));
        byte[] payload = tag.payload();
        // For two methods and one measurement the payload is 22 + 2 × 54 + 45 = 175 bytes.
        assertEquals(22 + 2 * 54 + 45, payload.length);
        // With 44 zero bytes added after the payload, the parser still finds exactly one
        // measurement.
        NfcPayload parsed = NfcPayloadParser.parse(Arrays.copyOf(payload, payload.length + 44));
        assertEquals("SN3003|3.01|2|1", parsed.instrumentSerial + "|" + parsed.instrumentFirmwareVersion + "|"
                + parsed.methods.size() + "|" + parsed.measurements.size());
        assertEquals("Method{methodNo='10', methodName='Cl free', methodRange='0.05-6', citationFactor=2.5, citationForm='Cl2', unit='mg/l'}",
                parsed.methods.get(0).toString());
        // Result id 0xFFFFFFF0 comes back as 4294967280, unsigned and not negative; flags 1 and
        // status 4 are kept as given.
        assertEquals("NfcMeasurement{methodVersion='2', methodNumber='20', citationForm='pH', unit='', resultId=4294967280, flags=1, "
                + "resultStatusCode=4, timestamp=1767225600, result=7.2}", parsed.measurements.get(0).toString());
    }
}
