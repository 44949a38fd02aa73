package de.nordezo.lovibond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import de.nordezo.lovibond.constants.Utility;
import de.nordezo.lovibond.database.*;
import de.nordezo.lovibond.host.AppStart;
import de.nordezo.lovibond.object.*;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    @org.junit.Before
    public void mount() {
        // Android's own Spinner selection (on layout, onNothingSelected for -1) instead of Robolectric's direct call
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @org.junit.After
    public void fakeSpinner() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** Stores a spot with city and customer as the Current-location form does; returns its id. */
    static long spot(String city, String customer, String name) {
        CityDataSource cities = new CityDataSource(ctx()); cities.open();
        cities.createCity(new City(city, 1));
        long cityId = cities.getCityByName(city).getId();
        CustomerDataSource customers = new CustomerDataSource(ctx()); customers.open();
        customers.createCustomer(new Customer(customer, (int) cityId, 1));
        long customerId = customers.getCustomerByName(customer).getId();
        LocationDataSource locations = new LocationDataSource(ctx()); locations.open();
        locations.createLocation(new Location(name, "0", "0", (int) cityId, (int) customerId, "", 1));
        return locations.getLocationsByName(name).get(0).getId();
    }

    /** Stores one measurement with one result as ScanActivity does; returns the method id. */
    static long measure(String method, long spotId, Date when, String value, int citation) {
        MethodDataSource methods = new MethodDataSource(ctx()); methods.open();
        long methodId = methods.createMethod(new Method(method, method + "-1", "1", 1));
        DeviceDataSource devices = new DeviceDataSource(ctx()); devices.open();
        long deviceId = devices.createDevice(new Device("MD", "SN", "1", 1));
        ResultDataSource results = new ResultDataSource(ctx()); results.open();
        long resultId = results.createResult(new Result(0, 0, value, "mg/l Cl2", 1));
        LocationDataSource ls = new LocationDataSource(ctx()); ls.open();
        Location l = ls.getLocationById(spotId);
        Measurement m = new Measurement();
        m.setName(when.toString()); m.setDate(Utility.dateTimeFormat.format(when));
        m.setMethod_id((int) methodId); m.setDevice_id((int) deviceId); m.setCitation_code(citation);
        m.setResult_amount(1); m.setResult_id_1((int) resultId); m.setResult_id_2(-1); m.setResult_id_3(-1); m.setResult_id_4(-1);
        m.setLocation_id((int) spotId); m.setCity_id(l.getCity_id()); m.setCustomer_id(l.getCustomer_id());
        m.setUser_id(1); m.setVisible(1); m.setComment(""); m.setMajor_id(""); m.setRange("0-6"); m.setUser_cal("0"); m.setCsvValue("csv");
        MeasurementDataSource ms = new MeasurementDataSource(ctx()); ms.open();
        assertTrue(ms.createMeasurement(m) > 0);
        return methodId;
    }

    static Date today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTime();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void clickRow(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    @Test
    public void createChart() throws Exception {
        long spotId = spot("Kiel", "Bad", "Becken 1");
        measure("Chlor", spotId, today(8), "0.5", 2);
        measure("Chlor", spotId, today(9), "0.8", 2);
        MainActivity main = App.start("Chris");
        main.getTabHost().setCurrentTab(2);
        GraphicSelectActivity list = App.tab(main, "Charts");
        main.getAddButton().performClick();
        NewGraphicActivity form = App.tab(main, "Charts");
        form.findViewById(R.id.graphic_new_spot_edit).performClick();
        SelectSpotActivity spots = App.tab(main, "Charts");
        clickRow((ListView) spots.findViewById(R.id.select_spot_listview), 0);
        form = App.tab(main, "Charts");
        System.out.println("SPOT " + ((EditText) form.findViewById(R.id.graphic_new_spot_edit)).getText());
        form.findViewById(R.id.graphic_new_method_edit).performClick();
        SelectMethodActivity methods = App.tab(main, "Charts");
        clickRow((ListView) methods.findViewById(R.id.select_spot_listview), 0);
        form = App.tab(main, "Charts");
        System.out.println("SPOT " + ((EditText) form.findViewById(R.id.graphic_new_spot_edit)).getText());
        System.out.println("METHOD " + ((EditText) form.findViewById(R.id.graphic_new_method_edit)).getText());
        Spinner sp = (Spinner) form.findViewById(R.id.graphic_new_method_unit_spinner);
        System.out.println("UNITS " + sp.getAdapter().getCount() + " sel " + sp.getSelectedItem() + " triple " + form.selectedTripleString + " cit " + form.currentSelectedCitation);
        ((EditText) form.findViewById(R.id.graphic_new_graphicName)).setText("Chlor Becken");
        form.findViewById(R.id.graphic_new_button).performClick();
        idle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        Object now = App.tab(main, "Charts");
        System.out.println("NOW " + now);
        if (now instanceof GraphicSelectActivity) {
            System.out.println(AppStart.texts(((GraphicSelectActivity) now).getWindow().getDecorView()));
        }
    }
}
