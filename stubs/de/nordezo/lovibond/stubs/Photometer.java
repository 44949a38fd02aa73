package de.nordezo.lovibond.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the water-test photometer, an instrument this machine lacks. It plays the
 * instrument's side of Bluetooth LE under Robolectric: it shows up in the app's LE scan under its
 * name, accepts the app's GATT connection, offers a service with the data characteristic
 * e7add780-b042-4876-aae1-112855353cc1 and its client configuration descriptor, and, once the app
 * has switched indications on there, sends each reading as Latin-1 text "DT01;...;" ended by 0x1E,
 * in indications of at most 20 bytes. Everything it sends is built from the readings it is given.
 */
public class Photometer {
    public static final UUID SERVICE = UUID.fromString("80124031-d429-4c44-b902-7868174e2a96");
    public static final UUID DATA = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int INDICATION_SIZE = 20;

    public final BluetoothDevice device;
    private final String serial;
    private final String firmware;
    private final BluetoothGattCharacteristic data;
    private BluetoothGatt gatt;

    public Photometer(String name, String address, String serial, String firmware) {
        this.serial = serial;
        this.firmware = firmware;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        // A connection request is answered later, as the radio does, not inside connectGatt.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(data);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
        });
    }

    /** Sends one advertisement (flags, complete local name) to every LE scan running now. */
    public void advertise(int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record);
        }
    }

    /** True while the app is connected and has switched indications on in the client configuration. */
    public boolean indicationsOn() {
        byte[] config = data.getDescriptor(CLIENT_CONFIG).getValue();
        return gatt != null && shadowOf(gatt).isConnected() && config != null && config.length > 0 && (config[0] & 0x02) != 0;
    }

    /** Sends each reading as one record in indications of at most 20 bytes; false (nothing sent) while indications are off. */
    public boolean send(Reading... readings) {
        if (!indicationsOn()) {
            return false;
        }
        for (Reading reading : readings) {
            indicate(record(reading).getBytes(StandardCharsets.ISO_8859_1));
        }
        return true;
    }

    /** Sends only the first indications of the reading's record, as when the link drops in the middle of it. */
    public boolean sendFirst(int indications, Reading reading) {
        if (!indicationsOn()) {
            return false;
        }
        byte[] bytes = record(reading).getBytes(StandardCharsets.ISO_8859_1);
        indicate(Arrays.copyOf(bytes, Math.min(bytes.length, indications * INDICATION_SIZE)));
        return true;
    }

    private void indicate(byte[] bytes) {
        for (int at = 0; at < bytes.length; at += INDICATION_SIZE) {
            byte[] part = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + INDICATION_SIZE));
            data.setValue(part);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, part);
        }
    }

    /**
     * The record text: type; serial; current firmware; firmware at measurement; method no.; method
     * name; range; major id; profi mode; user cal; date; time; test no.; code no.; citation code;
     * number of results; four blocks of result diff code; status; value; unit; then 0x1E.
     */
    public String record(Reading r) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {r.type, serial, firmware, firmware, r.methodNo, r.methodName, r.range, r.majorId,
                r.profiMode, r.userCal, r.takenAt.format(DateTimeFormatter.ISO_LOCAL_DATE),
                r.takenAt.format(DateTimeFormatter.ofPattern("HH:mm:ss")), r.testNo, r.codeNo, r.citationCode,
                String.valueOf(r.results.size())}) {
            text.append(field).append(';');
        }
        for (int i = 0; i < 4; i++) {
            text.append(i < r.results.size() ? r.results.get(i) : ";;;;");
        }
        return text.append('\u001E').toString();
    }

    /** One stored measurement of the instrument; fields left alone keep the instrument's defaults. */
    public static class Reading {
        public String type = "DT01", methodNo, methodName, range = "", majorId, profiMode = "0", userCal = "0";
        public String testNo = "1", codeNo = "0", citationCode = "0";
        public LocalDateTime takenAt;
        final List<String> results = new ArrayList<>();

        public Reading(String methodNo, String methodName, String majorId, LocalDateTime takenAt) {
            this.methodNo = methodNo;
            this.methodName = methodName;
            this.majorId = majorId;
            this.takenAt = takenAt;
        }

        public Reading result(String diffCode, String status, String value, String unit) {
            results.add(diffCode + ";" + status + ";" + value + ";" + unit + ";");
            return this;
        }
    }
}
