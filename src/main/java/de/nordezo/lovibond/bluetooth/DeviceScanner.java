/*
 * Runs a timed Bluetooth LE scan, collects devices by name, and shows them in a list where tapping
 * a row connects or disconnects that device on a background task. Scan callbacks fill foundDevices
 * and foundDeviceObjects; after SCAN_PERIOD a posted runnable stops the scan, adds the currently
 * connected device name if missing and builds a fresh adapter for the list. DeviceSingleton
 * carries connection state between the click task, row rendering and the scan. The
 * BluetoothLeService is created on the first tap, kept in service and handed to the singleton at
 * each scan start. Static helpers turn a slice of a scan record into hex and compare it with a
 * constant id.
 */
package de.nordezo.lovibond.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.nordezo.lovibond.R;
import de.nordezo.lovibond.constants.Constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class DeviceScanner {
    // Stops scanning after 2.2 seconds.
    private static final long SCAN_PERIOD = 2200;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;
    ListView listview;
    LinearLayout progressLayout;
    /**
     * Names in discovery order back the list rows.
     */
    List<String> foundDevices;
    /**
     * Name-to-device map used when a row is tapped; unlike foundDevices it is not cleared on a new
     * scan, so names from earlier scans still resolve.
     */
    LinkedHashMap<String,BluetoothDevice> foundDeviceObjects;
    /**
     * Static, so every constructor call replaces the context used by all instances and their inner
     * classes.
     */
    static Context cxt;
    Typeface tf_light;
    Typeface tf_normal;
    SimpleArrayAdapter adapter;
    /**
     * Lookup table for bytesToHex, indexed by a 4-bit value.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * A new callback object is made per scan; the delayed stop reads this field when it runs, so
     * it stops the latest callback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Stays null until the first row tap creates it.
     */
    public BluetoothLeService service;
    Button updateButton;

    public DeviceScanner(LinearLayout pl, ListView listview, Button updateButton, Context cxt) {
        progressLayout = pl;
        this.listview = listview;
        this.updateButton = updateButton;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler();
        DeviceScanner.cxt = cxt;
        tf_light = Typeface.createFromAsset(cxt.getAssets(),
                "fonts/Frutiger-Light.ttf");

        tf_normal = Typeface.createFromAsset(cxt.getAssets(),
                "fonts/Frutiger-Roman.ttf");


        foundDevices = new ArrayList<>();
        foundDeviceObjects = new LinkedHashMap<>();

        // The tapped row's name selects the device; a connected name that was added from the
        // singleton but never seen in a scan gives null, and the task then only resets that row.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                final String item = (String) parent.getItemAtPosition(position);

                // bluetooth task
                BackgroundListItemTask bt = new BackgroundListItemTask(view,foundDeviceObjects.get(item));
                bt.execute();
            }

        });


    }

    /**
     * true starts a scan and schedules its end after SCAN_PERIOD, in place of an earlier one still
     * pending. false stops it at once. A delayed stop posted earlier still runs after a manual
     * stop and rebuilds the list.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
             mLeScanCallback =
                    new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi,
                                             byte[] scanRecord) {
                            // Called for each advertisement; devices without a name are skipped,
                            // and a second device with an already seen name is dropped.
                            System.out.println("Gefunden! "+device.getName()+" rssi: "+rssi);
                            // only by device name
                            if (device.getName() != null && !foundDevices.contains(device.getName())){
                                foundDevices.add(device.getName());
                                foundDeviceObjects.put(device.getName(),device);
                            }
                        }
                    };

            // Drops a pending stop from an earlier scan (and any other message on this handler) so
            // only the new one fires.
            mHandler.removeCallbacksAndMessages(null);
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;

                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    System.out.println("Found devices count: "+foundDevices.size());
                    // add the currently connected device to the list
                    if (foundDevices.size() == 0 && DeviceSingleton.getInstance().getDeviceName() != null && DeviceSingleton.getInstance().getDeviceName().length() > 0) {
                        foundDevices.add(DeviceSingleton.getInstance().getDeviceName());
                    }
                    if (foundDevices.size() > 0 && DeviceSingleton.getInstance().getDeviceName() != null && DeviceSingleton.getInstance().getDeviceName().length() > 0) {
                        if (!foundDevices.contains(DeviceSingleton.getInstance().getDeviceName()))
                            foundDevices.add(DeviceSingleton.getInstance().getDeviceName());
                    }
                    // The adapter takes an array copy of the names at this moment.
                    adapter = new SimpleArrayAdapter(cxt, foundDevices.toArray());
                    listview.setAdapter(adapter);
                    progressLayout.setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                    updateButton.setVisibility(View.VISIBLE);

                }
            }, SCAN_PERIOD);

            mScanning = true;
            System.out.println("start le scan : "+mLeScanCallback);
            // Classic discovery is cancelled before the LE scan starts.
            mBluetoothAdapter.cancelDiscovery();
            // Only the name list is cleared, so rows show just this scan's results plus the
            // connected device.
            foundDevices.clear();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // Publishes the current service, which is still null before the first tap.
            DeviceSingleton.getInstance().setGlobalBluetoothService(service);
        } else {
            System.out.println("stop le scan");
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }



    /**
     * The constructor runs on the UI thread: it takes the row's icon, progress bar and sub-label,
     * stores the row in the singleton and creates the service once. Because that happens only
     * once, the service keeps the views of the row tapped first.
     */
    private class BackgroundListItemTask extends AsyncTask {
        ImageView imageView;
        ProgressBar progressBar;
        TextView subText;
        BluetoothDevice device;

        public BackgroundListItemTask(View view, BluetoothDevice d) {
            this.imageView = (ImageView) view.findViewById(R.id.icon);
            progressBar = (ProgressBar) view.findViewById(R.id.memory_progressbar);
            subText = (TextView) view.findViewById(R.id.memory_listitem_sublabel);
            device = d;
            DeviceSingleton.getInstance().setLastClickedItem(view);
            if (service == null) {
                service = new BluetoothLeService(cxt, imageView, subText, progressBar);
            }
        }

        @Override
        protected void onPreExecute() {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Tapping the connected device (names compared ignoring case) disconnects all and
            // resets the singleton; tapping another while one is connected returns a message
            // string; otherwise it connects. Only the refusal case returns non-null.
            if (device != null) {
                if (DeviceSingleton.getInstance().getDeviceName() != null && DeviceSingleton.getInstance().getDeviceName().equalsIgnoreCase(device.getName())) {
                    System.out.println("unconnect all devices in background task");
                    service.unconnectAllDevices();
                    DeviceSingleton.getInstance().setConnected(false);
                    DeviceSingleton.getInstance().setDeviceName("");
                    DeviceSingleton.getInstance().setGlobalBluetoothService(null);
                    DeviceSingleton.getInstance().setBluetoothServices(null);
                    DeviceSingleton.getInstance().setAddress("");
                } else {
                    System.out.println("clicked item is not the current connected");
                    // connect only to a non-connected device
                    if (DeviceSingleton.getInstance().isConnected()) {
                        System.out.println("..but another one is connected");
                        return cxt.getString(R.string.pleaseDisconnectFirst);
                    } else {
                        System.out.println("...and nothing is connected at the moment");
                        service.connect(device);
                    }

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            // A non-null result means the tap was refused: show the message, reset the row, then
            // disconnect all devices if the singleton still shows a connection, a service or a
            // name.
            if (object != null) {
                try {
                    String msg = (String) object;
                    Toast.makeText(cxt, msg, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    subText.setText(cxt.getText(R.string.not_connected));
                    imageView.setImageResource(R.drawable.ic_action_bluetooth_searching);
                    imageView.setVisibility(View.VISIBLE);
                    // disconnect all devices
                    if (DeviceSingleton.getInstance().isConnected() || DeviceSingleton.getInstance().getGlobalBluetoothService() != null || (DeviceSingleton.getInstance().getDeviceName() != null && DeviceSingleton.getInstance().getDeviceName().length() > 0)) {
                        try {
                            service.unconnectAllDevices();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                // Null result, also after a connect request, always resets the row to the
                // not-connected look; only getView shows the connected icon.
                progressBar.setVisibility(View.GONE);
                subText.setText(cxt.getText(R.string.not_connected));
                imageView.setImageResource(R.drawable.ic_action_bluetooth_searching);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates a new row on every call without reusing convertView; a row counts as connected when
     * the singleton is connected and its name matches ignoring case.
     */
    private class SimpleArrayAdapter extends ArrayAdapter<Object> {
        private final Context context;
        private final Object[] values;

        public SimpleArrayAdapter(Context context, Object[] values) {
            super(context, R.layout.memory_listitem3, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.memory_listitem3, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.memory_listitem_label);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            TextView subText = (TextView) rowView.findViewById(R.id.memory_listitem_sublabel);
            textView.setText((String) values[position]);
            textView.setTypeface(tf_normal);
            // check if item is connected or not
            if (DeviceSingleton.getInstance().isConnected() && DeviceSingleton.getInstance().getDeviceName()!= null && DeviceSingleton.getInstance().getDeviceName().equalsIgnoreCase(textView.getText().toString())) {
                imageView.setImageResource(R.drawable.ic_action_accept);
                subText.setText(cxt.getString(R.string.connected));
            } else {
                imageView.setImageResource(R.drawable.ic_action_bluetooth_searching);
                subText.setText(cxt.getString(R.string.not_connected));
            }
            subText.setTypeface(tf_light);
            return rowView;
        }
    }

    /**
     * Takes scan-record bytes 13 to 28 (subarray's end index is exclusive), reverses their order,
     * turns them into uppercase hex and compares with the constant id. Any exception, for example
     * a null record reaching bytesToHex, yields false.
     */
    public static boolean hasMyService(byte [] scanRecord) {
        try {
            byte[] gerätetyp = ArrayUtils.subarray(scanRecord, 13,29);
            ArrayUtils.reverse(gerätetyp);
            String gerät = bytesToHex(gerätetyp);
            System.out.println("Gefundene ID: "+gerät);
            if (Constants.myServiceID.equals(gerät)) {
                return true;
            }else {
                return false;
            }
        }catch(Exception e) {
            return false;
        }
    }

    /**
     * Each byte becomes two uppercase digits, high nibble first; masking with 0xFF avoids a
     * negative index for bytes above 0x7F, e.g. byte -1 gives v = 255 and "FF", while 0x0A gives
     * "0A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
