/*
 * Tests the database data sources directly on the Robolectric application context, without the
 * screens. They create devices, results, methods, cities and measurements, read them back, filter
 * them, and check that lookups that find nothing give null or false. Each data source has to be
 * opened before use, and several can be open on the same context at once. External storage is
 * mounted before each test; the last test shows the database still opens when the app's folder in
 * Downloads can be neither found nor made.
 */
package de.nordezo.lovibond.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.object.Result;
import de.nordezo.lovibond.object.City;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;

    @Before
    public void mountStorage() {
        // Mounted before any data source opens, so their storage checks see a mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the new Device row's id; measurement() narrows it to an int.
     */
    private long device(String serial) {
        DeviceDataSource devices = new DeviceDataSource(context);
        devices.open();
        return devices.createDevice(new Device("MD 600", serial, "1.0", 1));
    }

    private Measurement measurement(String majorId, long deviceId, int cityId, int userId) {
        // The name m is not found by the name lookup at 504 on a fresh database; each helper call
        // makes a new unsaved measurement.
        return new Measurement("m", "2026-12-01 10:00:00", 1, (int) deviceId, "0-6", majorId, 0, "no",
                1, 0, 0, 1, -1, -1, -1, -1, userId, 2, cityId, 3, "", 1, "csv", null, null);
    }

    @Test
    public void measurementWithResultIsStoredAndReadBack() {
        ResultDataSource results = new ResultDataSource(context);
        results.open();
        long resultId = results.createResult(new Result(1, 0, "0.52", "mg/l Cl2", 1));
        Measurement m = measurement("4711", device("A1"), 1, 1);
        // The result row is created first so its id can be linked before the measurement is
        // stored.
        m.setResult_id_1((int) resultId);
        MeasurementDataSource measurements = new MeasurementDataSource(context);
        measurements.open();
        // Returns the new row's id, or -1 when the measurement counts as a duplicate, as the next
        // test shows.
        long id = measurements.createMeasurement(m);

        Measurement read = measurements.getMeasurementById(id);
        assertEquals("4711", read.getMajor_id());
        assertEquals("0.52", results.getResultById(read.getResult_id_1()).getResultValue());
    }

    @Test
    public void sameMajorIdIsStoredAgainOnlyFromAnotherDevice() {
        MeasurementDataSource measurements = new MeasurementDataSource(context);
        measurements.open();
        long first = device("SN-1");
        assertTrue(measurements.createMeasurement(measurement("100", first, 1, 1)) > 0);
        // A serial that differs only in case counts as the same device, so the same major id is
        // refused with -1.
        assertEquals(-1, measurements.createMeasurement(measurement("100", device("sn-1"), 1, 1)));
        assertTrue(measurements.createMeasurement(measurement("100", device("SN-2"), 1, 1)) > 0);
        // An empty major id never counts as a duplicate: two such rows from one device are both
        // stored.
        assertTrue(measurements.createMeasurement(measurement("", first, 1, 1)) > 0);
        assertTrue(measurements.createMeasurement(measurement("", first, 1, 1)) > 0);
    }

    @Test
    public void filtersCombineAndNewestComesFirst() {
        MeasurementDataSource measurements = new MeasurementDataSource(context);
        measurements.open();
        long dev = device("F");
        long a = measurements.createMeasurement(measurement("1", dev, 1, 1));
        long b = measurements.createMeasurement(measurement("2", dev, 1, 2));
        measurements.createMeasurement(measurement("3", dev, 2, 2));

        // City 1 is the first filter and user 2 the last; -1 leaves a filter position open, so all
        // -1 returns all three rows.
        List<Measurement> city1 = measurements.getAllMeasurementsWithFilter(1, -1, -1, -1, -1);
        assertEquals(2, city1.size());
        // All rows share the same date text, so newest first here means b, inserted after a, comes
        // before it.
        assertEquals(b, city1.get(0).getId());
        assertEquals(a, city1.get(1).getId());
        List<Measurement> city1User2 = measurements.getAllMeasurementsWithFilter(1, -1, -1, -1, 2);
        assertEquals(1, city1User2.size());
        assertEquals(b, city1User2.get(0).getId());
        assertEquals(3, measurements.getAllMeasurementsWithFilter(-1, -1, -1, -1, -1).size());
    }

    @Test
    public void closingOneDataSourceLeavesTheOthersWorking() {
        CityDataSource cities = new CityDataSource(context);
        cities.open();
        MethodDataSource methods = new MethodDataSource(context);
        methods.open();
        long methodId = methods.createMethod(new Method("Chlorine", "free", "100", 1));
        // The methods source is closed before the cities source is used; the asserts show cities
        // still insert and read, and the closed methods source still reads.
        methods.close();

        assertTrue(cities.createCity(new City("Berlin", 1)));
        assertEquals("Berlin", cities.getAllCities().get(0).getName());
        assertEquals("Chlorine", methods.getMethodById(methodId).getName());
    }

    @Test
    public void lookupsThatMissGiveNullOrFalse() {
        DeviceDataSource devices = new DeviceDataSource(context);
        devices.open();
        assertNull(devices.getDeviceById(99));
        assertNull(devices.getDeviceByName("MD 600"));
        MeasurementDataSource measurements = new MeasurementDataSource(context);
        measurements.open();
        assertNull(measurements.getMeasurementById(99));
        assertNull(measurements.getMeasurmentByName("m"));
        assertFalse(measurements.deleteMeasurement(99));
        MethodDataSource methods = new MethodDataSource(context);
        methods.open();
        assertNull(methods.getMethodById(99));
        LocationDataSource locations = new LocationDataSource(context);
        locations.open();
        assertNull(locations.getLocationById(99));
        ChartDataSource charts = new ChartDataSource(context);
        charts.open();
        assertNull(charts.getChartById(99));
        assertNull(charts.getChartByName("Pool"));
    }

    @Test
    public void databaseOpensWhenTheStorageFolderCannotBeMade() throws IOException {
        // a link to itself where the app's folder should be, so the folder can be neither found nor made
        Path folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AquaLX").toPath();
        // The link points to its own name, so the folder can be neither resolved nor created, yet
        // the cities source still opens and inserts.
        Files.createSymbolicLink(folder, folder.getFileName());
        CityDataSource cities = new CityDataSource(context);
        cities.open();
        assertTrue(cities.createCity(new City("Berlin", 1)));
    }
}
