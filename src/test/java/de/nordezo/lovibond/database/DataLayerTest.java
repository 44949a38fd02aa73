package de.nordezo.lovibond.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
    }

    private long device(String serial) {
        DeviceDataSource devices = new DeviceDataSource(context);
        devices.open();
        return devices.createDevice(new Device("MD 600", serial, "1.0", 1));
    }

    private Measurement measurement(String majorId, long deviceId, int cityId, int userId) {
        return new Measurement("m", "2026-12-01 10:00:00", 1, (int) deviceId, "0-6", majorId, 0, "no",
                1, 0, 0, 1, -1, -1, -1, -1, userId, 2, cityId, 3, "", 1, "csv", null, null);
    }

    @Test
    public void measurementWithResultIsStoredAndReadBack() {
        ResultDataSource results = new ResultDataSource(context);
        results.open();
        long resultId = results.createResult(new Result(1, 0, "0.52", "mg/l Cl2", 1));
        Measurement m = measurement("4711", device("A1"), 1, 1);
        m.setResult_id_1((int) resultId);
        MeasurementDataSource measurements = new MeasurementDataSource(context);
        measurements.open();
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
        assertEquals(-1, measurements.createMeasurement(measurement("100", device("sn-1"), 1, 1)));
        assertTrue(measurements.createMeasurement(measurement("100", device("SN-2"), 1, 1)) > 0);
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

        List<Measurement> city1 = measurements.getAllMeasurementsWithFilter(1, -1, -1, -1, -1);
        assertEquals(2, city1.size());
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
        methods.close();

        assertTrue(cities.createCity(new City("Berlin", 1)));
        assertEquals("Berlin", cities.getAllCities().get(0).getName());
        assertEquals("Chlorine", methods.getMethodById(methodId).getName());
    }
}
