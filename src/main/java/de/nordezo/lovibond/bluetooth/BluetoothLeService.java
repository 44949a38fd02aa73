/*
 * Receives measurement records from a Bluetooth LE instrument, stores them in the app's database,
 * and tags each record with a best-effort device location. connect opens a GATT link whose
 * callback marks the device in DeviceSingleton, discovers services and subscribes to the data
 * characteristic. Each notification chunk is appended to a text buffer until character 30 closes a
 * record. A closed record goes to DatabaseWriteTask, which reads its semicolon fields counted from
 * the end and writes result, method, device and measurement rows. WaitAndFireFinishDialogTask then
 * announces the end of the transfer once no leftover text remains, and unconnectAllDevices and
 * close undo the connection.
 */
package de.nordezo.lovibond.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.nordezo.lovibond.R;
import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.Utility;
import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.DeviceDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.database.ResultDataSource;
import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.object.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The Service is built with a caller's context and views instead of by the system; the stored
 * context is the one every local broadcast and data source uses.
 */
public class BluetoothLeService extends Service {
	
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Guards against handling a second STATE_CONNECTED report for a link that is already up; it
	 * goes back to STATE_DISCONNECTED only in the disconnect branch of the callback.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	
	private static final String CONNECTED_UUID = "CONNECTED_UUID";
	/**
	 * Latitude and longitude are static, so every instance shares them. They stay null until a
	 * location is known, and DatabaseWriteTask copies whatever values they hold when it writes a
	 * measurement.
	 */
	private static Double currentLatitude; 
	private static Double currentLongitude;
	/**
	 * Stores the provider's last known position at once, then asks for one fresh fix that
	 * overwrites it later; any exception, such as one for a missing location permission, is only
	 * logged.
	 */
	public static void requestLocationUpdate(Context context) {
		Log.d(TAG, ">>> requestLocationUpdate");
		try {
			LocationManager systemService = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// Chooses the provider by priority; see getPreferredProvider.
			String provider = getPreferredProvider(systemService);
			// save last local location, if available
			Location lastKnownLocation = systemService.getLastKnownLocation(provider);
			if (lastKnownLocation != null) {
				currentLatitude = lastKnownLocation.getLatitude();
				currentLongitude = lastKnownLocation.getLongitude();
			}
			
			// request location update
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				// Below Android R a single-update listener is used; passing a null looper makes
				// the callback run on the calling thread's looper.
				systemService.requestSingleUpdate(provider, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						Log.d(TAG, ">>> Location update: " + location);
						currentLatitude = location.getLatitude();
						currentLongitude = location.getLongitude();
					}

					@Override
					public void onProviderDisabled(String provider) {

					}

					@Override
					public void onProviderEnabled(String provider) {

					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}
				}, null);
			} else {
				// From Android R on, getCurrentLocation delivers one result on the main thread,
				// and that result may be null when no fix is available.
				systemService.getCurrentLocation(provider, null, context.getMainExecutor(), new Consumer<Location>() {
					@Override
					public void accept(Location location) {
						Log.d(TAG, ">>> Location update: " + location);
						if (location == null) {
							return;
						}
						currentLatitude = location.getLatitude();
						currentLongitude = location.getLongitude();
					}
				});
			}
		} catch (Exception e) {
			// Failures leave the previous coordinates untouched, so a measurement may carry an
			// older position or null.
			Log.w(TAG, e);
		}
	}
	
	public List<BluetoothGattService> getServiceList() {
		return serviceList;
	}

	public void setServiceList(List<BluetoothGattService> serviceList) {
		this.serviceList = serviceList;
	}
	
	public static final String ACTION_GATT_CONNECTED = Constants.ACTION_GATT_CONNECTED;
	public static final String ACTION_GATT_DISCONNECTED = Constants.ACTION_GATT_DISCONNECTED;
	public static final String ACTION_DATA_AVAILABLE_FINISHED = "de.nordezo.lovibond.datareceivedfinished";
	/**
	 * Remembered when notifications are switched on, so unconnectAllDevices can switch them off
	 * again.
	 */
	BluetoothGattCharacteristic characteristicGlobal;
	private String transferedDataGlobal = "";
	/**
	 * Maps the trimmed device name to the UUID of the service that holds the data characteristic.
	 * DatabaseWriteTask uses it to extend a serial number that equals that name.
	 */
	private LinkedHashMap<String, String> serialNumberUUIDMap = new LinkedHashMap<String,String>();
	
	/**
	 * Context used for local broadcasts, shared preferences and every data source.
	 */
	private Context cxt;
	TextView subtextView;
	ProgressBar progressBar;
	ImageView imageView;
	/**
	 * Chunks of the current record in arrival order; only the newest one is appended to the text
	 * buffer.
	 */
	List<String> transferedBytes;
	List<BluetoothGattService> serviceList;
	
	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {


			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// A repeated connected report is ignored, both when this instance already counts
				// as connected and when DeviceSingleton already does.
				if(DeviceSingleton.getInstance().isConnected() || mConnectionState == STATE_CONNECTED) {
					return;
				}
				mConnectionState = STATE_CONNECTED;
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.i(TAG, "Attempting to start service discovery:" +
						mBluetoothGatt.discoverServices());
        	
	        	// The singleton is filled before the broadcast so that receivers of
	        	// ACTION_GATT_CONNECTED can read the name and address.
	        	try {
					mConnectionState = STATE_CONNECTED;
					
			        DeviceSingleton.getInstance().setDeviceName(gatt.getDevice().getName());
			        DeviceSingleton.getInstance().setConnected(true);
			        DeviceSingleton.getInstance().setAddress(gatt.getDevice().getAddress());
			        
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					intent.setAction(ACTION_GATT_CONNECTED);
					LocalBroadcastManager.getInstance(cxt).sendBroadcast(intent);
					
					
				} catch (Exception e) {
					System.out.println("GUI Update nur im Main Thread!");
					e.printStackTrace();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// On disconnect the shared device state is reset, and listening is cleared so that
				// the next service discovery subscribes again.
				mConnectionState = STATE_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				
		        DeviceSingleton.getInstance().setDeviceName("");
		        DeviceSingleton.getInstance().setConnected(false);
		        DeviceSingleton.getInstance().setListeningToService(false);
		        DeviceSingleton.getInstance().setAddress("");
		        DeviceSingleton.getInstance().clear();
		        System.out.println("Connected auf false gesetzt");
		        // A record cut off by the drop is discarded, so the next connection's record starts
		        // fresh and announces its transfer again.
		        transferedDataGlobal = "";
		        restString = "";
		        transferedBytes = new LinkedList<String>();
		        broadcastSended = false;

				// Receivers learn of the drop through ACTION_GATT_DISCONNECTED on the local
				// broadcast manager.
				try {
					mConnectionState = STATE_DISCONNECTED;
					
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					intent.setAction(ACTION_GATT_DISCONNECTED);
					LocalBroadcastManager.getInstance(cxt).sendBroadcast(intent);
					
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("UI Update nur aus MainThread");
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			
			 // Only a successful discovery subscribes; any other status is logged and no
			 // notifications are enabled.
			 if (status == BluetoothGatt.GATT_SUCCESS) {
				 System.out.println("All Services discovered successfully!");
			     // store service discovery response for later use
		    	 serviceList = gatt.getServices();
		    	 // The discovered services are also published through DeviceSingleton for other
		    	 // parts of the app.
		    	 DeviceSingleton.getInstance().setBluetoothServices(serviceList);
                 for (BluetoothGattService service:
                      getServiceList()) {
                 	
                 	System.out.println("Service: "+service.getUuid());
                 	
                 	// Services with no characteristics are skipped.
                 	if(service.getCharacteristics() == null || service.getCharacteristics().size() <= 0){
                 		
                 		continue;
                 	}
                 	
                 	
                 	
                 	 for (BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
                 	
                 		 System.out.println(characteristic.getUuid());
                 		System.out.println("Mit String from : "+UUID.fromString(Constants.UUID_DATA));
                 		
                 		// The data characteristic is recognised by its UUID from
                 		// Constants.UUID_DATA, and several services could match.
                 		if (characteristic.getUuid().equals(UUID.fromString(Constants.UUID_DATA))){
                 			
                 			// The listening flag lets only the first matching characteristic be
                 			// subscribed locally and recorded in the map.
                 			if(!DeviceSingleton.getInstance().isListeningToService()) {
	                 			System.out.println("=!=!=characteristic change abonniert!");
	                 			gatt.setCharacteristicNotification(characteristic, true);
	                 			characteristicGlobal = characteristic;
	                 			DeviceSingleton.getInstance().setListeningToService(true);
	                 			// The device name is trimmed so it matches a serial number read
	                 			// from a record.
	                 			serialNumberUUIDMap.put(gatt.getDevice().getName().trim(), service.getUuid().toString().trim());
                 			}
                 		
	                 		for(BluetoothGattDescriptor descriptor : characteristic.getDescriptors()){
	                 			System.out.println("Descriptor: "+descriptor.getUuid());
	                 			
	                 			// 00002902-0000-1000-8000-00805f9b34fb is the standard Client
	                 			// Characteristic Configuration descriptor; writing to it asks the
	                 			// device to start sending updates.
	                 			if(descriptor.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0){
	                 				System.out.println("Send two to device");
	                 				// In that descriptor's standard layout, bit value 0x02 enables
	                 				// indications. The write happens for every matching
	                 				// characteristic, including ones not subscribed locally.
	                 				descriptor.setValue(new byte[]{0x02});
	                 				mBluetoothGatt.writeDescriptor(descriptor);
	                 			} 
	                 		}
                 		}
                 		
                 		
                 	} 
                 	
                 }
			     
			 } else {
			     Log.w(TAG, "onServicesDiscovered received: " + status);
			 }
		}

		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt,
		                                 BluetoothGattCharacteristic characteristic,
		                                 int status) {
		    // A read result is only logged; records arrive only through onCharacteristicChanged.
		    if (status == BluetoothGatt.GATT_SUCCESS) {
		    	System.out.println("Characteristic found: "+characteristic.toString());
		        BluetoothGattService service = characteristic.getService();
		    }
		    
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            System.out.println("Data characteristic changed! "+characteristic.toString());

            try {
		    	byte[] bytes = characteristic.getValue();
        		// ISO-8859-1 maps every byte to exactly one char, so byte 0x1E becomes char 30 and
        		// no byte sequence fails to decode.
        		String chunk = new String(bytes, "ISO-8859-1");
        		
		    	// Every chunk is kept, also one identical to an earlier chunk of the record: each
		    	// indication arrives once, so a repeat is the record's own text. The list is reset
		    	// only after a full record.
		    	transferedBytes.add(chunk);
		    	
		    	System.out.println("In UTF8: "+chunk);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            
            // ACTION_DATA_AVAILABLE fires once per transfer. WaitAndFireFinishDialogTask clears
            // the flag when no leftover data remains, and a disconnect clears it.
            if(!broadcastSended){
	            // The first chunk of a transfer triggers ACTION_DATA_AVAILABLE; later chunks of
	            // the same transfer send nothing until the flag is cleared.
	            System.out.println("fire broadcast");
	            
	            Intent intent = new Intent();
	            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	            intent.setAction(ACTION_DATA_AVAILABLE);
	            LocalBroadcastManager.getInstance(cxt).sendBroadcast(intent);
	            
	            broadcastSended = true;
            }
            
	        try {
		    	// If decoding had failed, no chunk was added and the last list entry, or an
		    	// exception on an empty list, is handled by the catch below.
		    	String transferedData = transferedBytes.get(transferedBytes.size()-1);
		    	
		    	
		    	// Only the newest chunk is appended, whatever text the buffer already holds.
		    	transferedDataGlobal = transferedDataGlobal.concat(transferedData);
		    	
		    	
	        } catch (Exception e) {
				e.printStackTrace();
			}
			
	        System.out.println("Data transfered: "+transferedDataGlobal);
	        
	        
	        // character 30 (record separator) ends a complete record
	        if(transferedDataGlobal.indexOf(30) != -1) {
	        	// Text after the first separator belongs to the next record. For example, buffer
	        	// "DT01;...;x" plus chunk "y" + char 30 + "DT0" leaves restString "DT0" and a
	        	// record ending in the separator.
	        	restString = transferedDataGlobal.substring(transferedDataGlobal.indexOf(30)+1, transferedDataGlobal.length());
	        	// The record keeps its closing separator, which DatabaseWriteTask removes again
	        	// when it builds the CSV value.
	        	transferedDataGlobal = transferedDataGlobal.substring(0, transferedDataGlobal.indexOf(30)+1);
	        	
	        	System.out.println("====================FULL PART!!! ============= \n restString: "+restString+" \n data: "+transferedDataGlobal);
	        	
	        	// Only the first separator is handled per notification; a second complete record
	        	// inside restString stays in the buffer until the next chunk arrives.
	        	ready = true;
	        }
	        	
	        	
	        // Splitting on ";" gives the fields DatabaseWriteTask reads from the end of the array.
	        String[] transferedValues = transferedDataGlobal.split(";");

	        // A complete record is written on the AsyncTask serial executor, so records are stored
	        // one at a time in arrival order.
	        if(ready){
	        
	        	//now calculate database inserts
	        	DatabaseWriteTask wr = new DatabaseWriteTask(transferedDataGlobal, transferedValues);
	        
	        	//DatabaseWriteTask runs a different thread
	        	wr.execute();
	        	
	        	
	        	// The buffer restarts with the leftover text, so a record split across the
	        	// separator chunk is not lost.
	        	transferedDataGlobal = "";
	        	transferedDataGlobal = transferedDataGlobal + restString;
	        	transferedBytes = new LinkedList<String>();
	        	
	        	ready = false;
	        }
        	
        	

		}
	};
	
	
	
	
	
	
	
	
	/**
	 * Creating the service starts a location request, so a position may exist by the time the
	 * first record arrives.
	 */
	public BluetoothLeService(Context context, ImageView imageView, TextView subtextView, ProgressBar progressBarHorizontal) {
		this.cxt = context;	
	    this.imageView = imageView;
	    this.subtextView = subtextView;
	    this.progressBar = progressBarHorizontal;
	    
		// The chunk list must exist before the first notification, because onCharacteristicChanged
		// adds to it without a null check.
		transferedBytes = new LinkedList<String>();
		serviceList = null;     	        
        serialNumberUUIDMap = new LinkedHashMap<String,String>();
        
        LocationManager systemService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdate(context);
	}
	
	/**
	 * Sorts the enabled providers by fixed priority and returns the first one. Example: enabled
	 * [passive, gps, network] sorts to network(1), gps(2), passive(999) and returns "network".
	 */
	private static String getPreferredProvider(LocationManager systemService) {
		Map<String, Integer> providerPriorityMap = new HashMap<>();
		providerPriorityMap.put("fused", 0);
		providerPriorityMap.put("network", 1);
		providerPriorityMap.put("gps", 2);
		// Only enabled providers are listed; if the result is null or empty, "passive" is
		// returned.
		List<String> providers = systemService.getProviders(true);
		String provider = "passive";
		if (providers != null && providers.size() != 0){
			ArrayList<String> providerList = new ArrayList<>(providers);
			// Providers missing from the priority map get 999, and a stable sort keeps such
			// providers in the order the system listed them.
			Collections.sort(providerList, (p1, p2) -> {
				Integer prio1 = providerPriorityMap.get(p1);
				Integer prio2 = providerPriorityMap.get(p2);
				return Integer.compare(prio1 != null ? prio1 : 999, prio2 != null ? prio2: 999);
			});
			if (providerList.size() > 0) {
				provider = providerList.get(0);
			}
			Log.d(TAG, ">>> provider " + provider);
		}
		return provider;
	}

	int taskCounter = 0;
	int endIndexLastMessage = -1;
	/**
	 * Set when a separator is found, and cleared in the same callback once the record has been
	 * dispatched.
	 */
	boolean ready = false;
	/**
	 * Text received after the last record separator. Both finish checks need it to be empty before
	 * they announce the end of a transfer.
	 */
	String restString = "";
	/**
	 * True from the first chunk of a transfer until WaitAndFireFinishDialogTask finds no leftover
	 * data or the link drops.
	 */
	private boolean broadcastSended = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void connect(BluetoothDevice device){
		
		try {
			// autoConnect is true, so the stack keeps trying to connect or reconnect in the
			// background instead of failing after one attempt; the service itself is the
			// connection context.
			mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
		} catch (Exception e) {
			System.out.println("Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Switches off local notifications, asks the link to drop and forgets the name-to-UUID map.
	 * The disconnect callback then clears the buffers, but the GATT object stays open until close
	 * is called.
	 */
	public void unconnectAllDevices(){
		//Unregister the listener for this characteristic
		try {
			if(mBluetoothGatt != null) {
				System.out.println("now disconnecting from gatt");
				// Notifications, once subscribed, are switched off before disconnecting. The
				// name-to-UUID map is cleared so a later device does not inherit it.
				if(characteristicGlobal != null)
					mBluetoothGatt.setCharacteristicNotification(characteristicGlobal, false);
				System.out.println("=!=! Characteristic change deabonniert");
				
				
				// disconnect only starts the drop; the state change arrives later through
				// onConnectionStateChange.
				mBluetoothGatt.disconnect();
				
				
				serialNumberUUIDMap = new LinkedHashMap<String,String>();
				
			} else {
				System.out.println("bluettothGatt is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the GATT client and drops the reference, so a later connect must create a new one;
	 * a second call only logs.
	 */
	public void close() {
        System.out.println("Close bluetooth gatt");
        if (mBluetoothGatt == null) {
            System.out.println("bluetooth gatt is null in close");
            return;
        } else {
        	mBluetoothGatt.close();
        	mBluetoothGatt = null;
        }
    }
	
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);

		sendBroadcast(intent);
	}
	
	/**
	 * Waits one second after the last stored record, then sends ACTION_DATA_AVAILABLE_FINISHED
	 * only if nothing new is buffered.
	 */
	private class WaitAndFireFinishDialogTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... sUrl) {
			try {
				System.out.println("THREAD: Waiting if somethings coming after for 2 seconds...");
				// The pause gives further chunks time to arrive before the end of the transfer is
				// declared.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// restString and the partial record are checked again after the wait, so data that
			// arrived in the meantime delays the finish broadcast.
			if(restString.length() == 0 && transferedDataGlobal.length() == 0) {
				// Clearing the flag lets the next transfer announce itself again with
				// ACTION_DATA_AVAILABLE.
				BluetoothLeService.this.broadcastSended = false;
				Intent intent = new Intent();
	            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	            intent.setAction(ACTION_DATA_AVAILABLE_FINISHED);
	            LocalBroadcastManager.getInstance(cxt).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Parses one complete record in the background and stores it. The action it returns is
	 * broadcast on the main thread: null on success, or a duplicate, error or wrong-prefix action.
	 */
	private class DatabaseWriteTask extends AsyncTask<String, String, String> {

		String transferedData;
		String[] transferedValues;
		String retValAction = null;
		
		/**
		 * Char 30, the same separator that onCharacteristicChanged looks for.
		 */
		int recordSeparator = 30;
		/**
		 * Cleared only for a record that does not start with DT01, and that case schedules no
		 * finish task.
		 */
		boolean dtIsSet = true;


		public DatabaseWriteTask(String transferedData, String[] transferedValues) {
			this.transferedData = transferedData;
			this.transferedValues = transferedValues;
		}

		@Override
        protected void onPreExecute() {
			System.out.println("Fertig mit der Übertragung!");
        }
		
		@Override
		protected String doInBackground(String... params) {
			System.out.println("===TransferedValue first item: "+transferedValues[0]);

			// Only records whose first field is DT01 (case-insensitive) are stored; any other
			// record yields ACTION_DATA_AVAILABLE_FINISHED_ERROR.
			if(transferedValues[0].equalsIgnoreCase("DT01")){
				
				// The "lovilog" preferences supply the pending comment, the selected city,
				// customer and location, the useCode switch and the logged user.
				SharedPreferences prefs = cxt.getApplicationContext().getSharedPreferences("lovilog", Context.MODE_PRIVATE);
				
				// Splitting on char 30 (the same separator as above) gives the record text without
				// its trailing separator. That text, with latitude and longitude appended as
				// Utility.resortCSVEntries reads them, is stored as the CSV value.
				String[] splitted = (transferedData.split((char) recordSeparator + ""));
				// String.split drops the trailing empty piece after the separator, so the last
				// element is the record text without char 30.
				String csvValue = splitted[splitted.length-1];

				
				System.out.println("The csvValue: "+csvValue);

				try {
					//Prepare device entity
					Device device = new Device();


					// Fields are counted from the array end, so extra leading fields do not shift
					// them. Serial number is at length-32, firmware at length-30, and length-31 is
					// not read; fewer than 32 fields throws and reports
					// ACTION_DATA_RECEIVED_ERROR.
					device.setSerialNumber(transferedValues[transferedValues.length-32]);

					try {
						// If the serial number equals a connected device name, the service UUID is
						// appended: serial S with map entry S to U becomes "S:U".
						String uuid = serialNumberUUIDMap.get(device.getSerialNumber());

						if(uuid != null && uuid.length() > 0) {
							device.setSerialNumber(device.getSerialNumber() + ":" + uuid);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					device.setFirmwareNumber(transferedValues[transferedValues.length-30]);
					device.setName("");

					//Prepare method entity
					Method method = new Method();

					method.setNumber(transferedValues[transferedValues.length-29]);
					method.setName(transferedValues[transferedValues.length-28]);
					method.setDescription("");

					//prepare measurement entity
					Measurement measurement = new Measurement();

					measurement.setRange(transferedValues[transferedValues.length-27]);
					measurement.setMajor_id(transferedValues[transferedValues.length-26]);
					// Numeric fields go through Integer.parseInt; a non-numeric value throws, and
					// the whole record is reported as ACTION_DATA_RECEIVED_ERROR.
					measurement.setProfi_mode(Integer.parseInt(transferedValues[transferedValues.length-25]));
					measurement.setUser_cal(transferedValues[transferedValues.length-24]);
					// Date and time come as two neighbouring fields, concatenated before
					// Utility.getDateByContent parses them, and are stored as locale text.
					measurement.setDate(Utility.getDateByContent(transferedValues[transferedValues.length-23]+transferedValues[transferedValues.length-22]).toLocaleString());
					measurement.setTest_number(Integer.parseInt(transferedValues[transferedValues.length-21]));
					measurement.setCode_number(Integer.parseInt(transferedValues[transferedValues.length-20]));
					measurement.setCitation_code(Integer.parseInt(transferedValues[transferedValues.length-19]));
					measurement.setResult_amount(Integer.parseInt(transferedValues[transferedValues.length-18]));
					measurement.setIsNFC(0);
					measurement.setLatitude(currentLatitude);
					measurement.setLongitude(currentLongitude);
					// String concatenation turns a missing coordinate into the text "null" in the
					// stored CSV value.
					measurement.setCsvValue(csvValue + currentLatitude + ";" + currentLongitude + ";");
					
					System.out.println("Current comment is: "+prefs.getString("commentForNextData", ""));
					// The comment prepared for the next data is attached to this measurement.
					measurement.setComment(prefs.getString("commentForNextData", ""));


					ResultDataSource rsDb = new ResultDataSource(cxt);
					rsDb.open();

					List<de.nordezo.lovibond.object.Result> results = new ArrayList<de.nordezo.lovibond.object.Result>();

					// Four result slots of four fields (diff code, status, value, unit) fill
					// length-17 through length-2. A result amount above four reaches past the
					// array end and ends in ACTION_DATA_RECEIVED_ERROR.
					for (int i=0; i<measurement.getResult_amount(); i++){
						de.nordezo.lovibond.object.Result result = new de.nordezo.lovibond.object.Result();
						// An empty field leaves that result property unset.
						if(!transferedValues[transferedValues.length-17+(i*4)].equalsIgnoreCase("")){
							result.setDiffCode(Integer.parseInt(transferedValues[transferedValues.length-17+(i*4)]));
						}

						if(!transferedValues[transferedValues.length-16+(i*4)].equalsIgnoreCase("")) {
							try {
								// An unreadable status code becomes 0 instead of failing the
								// record.
								result.setStatusCode(Integer.parseInt(transferedValues[transferedValues.length-16+(i*4)]));
							} catch (Exception e) {
								result.setStatusCode(0);
							}
						}	 

						if(!transferedValues[transferedValues.length-15+(i*4)].equalsIgnoreCase("")) {
							try {
								// A numeric value is stored in Java's double text form: "1.50"
								// becomes "1.5" and "7" becomes "7.0".
								result.setResultValue(Double.parseDouble(transferedValues[transferedValues.length-15+(i*4)]) + "");

							} catch (Exception e) {
								// Non-numeric text, such as a status word, is kept exactly as
								// sent.
								if(transferedValues[transferedValues.length-15+(i*4)].length() > 0) {
									result.setResultValue(transferedValues[transferedValues.length-15+(i*4)]);
								} else {
									result.setResultValue(cxt.getString(R.string.novalue));
								}
							}
						}
						if(!transferedValues[transferedValues.length-14+(i*4)].equalsIgnoreCase("")) {
							System.out.println("I'm trying to parse: "+transferedValues[transferedValues.length-14+(i*4)]);
							// The literal text "null", in any letter case, is stored as an empty
							// unit.
							if(transferedValues[transferedValues.length-14+(i*4)] != null && !transferedValues[transferedValues.length-14+(i*4)].equalsIgnoreCase("null"))
								result.setUnit(transferedValues[transferedValues.length-14+(i*4)]);
							else
								result.setUnit("");
							System.out.println(result.getUnit());
						}


						long lastId = rsDb.createResult(result);


						// Only the first four inserted results are linked to the measurement, and
						// a failed insert (-1) leaves its slot unset.
						if(i == 0 && lastId != -1){
							measurement.setResult_id_1((int) lastId);
						}
						if(i == 1 && lastId != -1){
							measurement.setResult_id_2((int) lastId);
						}
						if(i == 2 && lastId != -1){
							measurement.setResult_id_3((int) lastId);
						}
						if(i == 3 && lastId != -1){
							measurement.setResult_id_4((int) lastId);
						}	

					}
					rsDb.close();

					long city_id = -1;
					long customer_id = -1;
					long location_id = -1;

					CityDataSource citydb = new CityDataSource(cxt);
					CustomerDataSource customerdb = new CustomerDataSource(cxt);
					LocationDataSource locationdb = new LocationDataSource(cxt);

					// A -1 preference means nothing is selected, and an id of -1 is written to the
					// measurement if no branch below replaces it.
					city_id = prefs.getLong("currentCity", -1);
					customer_id = prefs.getLong("currentCustomer", -1);
					location_id = prefs.getLong("currentLocation", -1);

					// The selected ids are used only when all three are positive. The lookups
					// below replace them only with the found rows' own ids, and lookup errors are
					// ignored.
					if(city_id > 0 && customer_id > 0 && location_id > 0){

						try {
							citydb.open();
							customerdb.open();
							locationdb.open();

							City city = citydb.getCityById(city_id);
							Customer customer = customerdb.getCustomerById(customer_id);
							de.nordezo.lovibond.object.Location location = locationdb.getLocationById(location_id);

							if(location != null && customer != null && city != null){
								city_id = (int) city.getId();
								customer_id = (int) customer.getId();
								location_id = (int) location.getId();

							}

						}catch (Exception e){

						}

						finally {
							citydb.close();
							customerdb.close();
							locationdb.close();
						}
					}


					else if(prefs.getBoolean("useCode", false)){

						// The code-based assignment runs only when the selection is incomplete and
						// the useCode preference is on.
						System.out.println("TRY TO ASSIGN BY CODE: "+measurement.getCode_number());

						if(measurement.getCode_number() != -1) {
							LocationDataSource locdb = new LocationDataSource(cxt);
							locdb.open();

							// The first location whose code equals the record's code number
							// supplies city, customer and location; with no match the preference
							// ids remain.
							List<de.nordezo.lovibond.object.Location> loc = locdb.getLocationsByCode(measurement.getCode_number()+"");

							if(loc != null && loc.size()>0){
								de.nordezo.lovibond.object.Location loc_temp = loc.get(0);

								locdb.close();
								city_id = loc_temp.getCity_id();
								customer_id = loc_temp.getCustomer_id();
								location_id = (int) loc_temp.getId();

							}
						}
					}

					measurement.setCity_id(((int) city_id));
					measurement.setCustomer_id(((int) customer_id));
					measurement.setLocation_id(((int) location_id));


					// The measurement belongs to the logged user, or, if no user by that name
					// exists, to the first stored user; an empty user table throws and reports
					// ACTION_DATA_RECEIVED_ERROR.
					String currentUser = prefs.getString("loggedUser", "");
					System.out.println("current user: "+currentUser);

					UserDataSource uds = new UserDataSource(cxt);
					uds.open();
					User user = uds.getUserByName(currentUser);

					if(user != null)
						measurement.setUser_id((int) user.getId());
					else{
						List<User> current = uds.getAllUser();
						measurement.setUser_id((int) current.get(0).getId());
					}

					uds.close();

					Date date = new Date();
					// The measurement name is the storage time, not the device time read from the
					// record.
					measurement.setName(date.toLocaleString());

					MethodDataSource mdb = new MethodDataSource(cxt);
					mdb.open();						
					// A method row and a device row are created for each record, and their
					// returned ids become the measurement's method and device ids.
					long methID = mdb.createMethod(method);
					measurement.setMethod_id((int) methID);


					DeviceDataSource ddb = new DeviceDataSource(cxt);
					ddb.open();
					long deviceID = ddb.createDevice(device);
					measurement.setDevice_id((int) deviceID);
					ddb.close();
					mdb.close();

					MeasurementDataSource msdb = new MeasurementDataSource(cxt);
					msdb.open();
					long curID = msdb.createMeasurement(measurement);
					
					// A return of -1 from createMeasurement is reported as
					// ACTION_DATA_ALREADY_EXISTS; success leaves the action null.
					if(curID == -1){
						retValAction = ACTION_DATA_ALREADY_EXISTS;
					}
					msdb.close();


				} catch (Exception e) {
					// Any failure while parsing or storing ends in ACTION_DATA_RECEIVED_ERROR, and
					// already inserted rows are kept.
					e.printStackTrace();
					retValAction = ACTION_DATA_RECEIVED_ERROR;
				}
			}else {
				System.out.println("===doesn't start with DT01!");
				// A record with a wrong prefix stores nothing, and clearing dtIsSet keeps the
				// finish broadcast from being scheduled.
				retValAction = ACTION_DATA_AVAILABLE_FINISHED_ERROR;
				dtIsSet = false;
			}
			
			return retValAction;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// transferStarted is cleared in the default preferences after every record, and commit
			// writes it synchronously.
			PreferenceManager.getDefaultSharedPreferences(cxt).edit().putBoolean("transferStarted", false).commit();
			
			// A successful write returns null and sends no action here; the transfer's end is
			// announced later by the finish task.
			if(result != null && result.length() > 0) {
				System.out.println("=== Send broadcast: "+result);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.setAction(result);
				LocalBroadcastManager.getInstance(cxt).sendBroadcast(intent);			
			}
			
			// restString is read when this runs, so data received during the write can postpone
			// the finish check to a later record.
			if(restString.length() == 0 && dtIsSet) {
				//need to wait to the message parts finished....
				
				
				
				WaitAndFireFinishDialogTask fireDiolog = new WaitAndFireFinishDialogTask();
				fireDiolog.execute();
				
				
			}
			
			
			
		}

	}

	/**
	 * Local broadcast actions: data arrival, duplicate measurement, storage error and wrong record
	 * prefix.
	 */
	public static final String ACTION_DATA_AVAILABLE = "de.nordezo.lovibond.datareceived";
	public static final String ACTION_DATA_ALREADY_EXISTS = "de.nordezo.lovibond.dataalreadyexists";

	public static final String ACTION_DATA_RECEIVED_ERROR = "de.nordezo.lovibond.datareceivederror";

	public static final String ACTION_DATA_AVAILABLE_FINISHED_ERROR = "de.nordezo.lovibond.datareceivedfinishederror";

	/**
	 * Static accessors for the shared coordinates that the location callbacks write and
	 * DatabaseWriteTask reads.
	 */
	public static Double getCurrentLatitude() {
		return currentLatitude;
	}

	public static void setCurrentLatitude(Double currentLatitude) {
		BluetoothLeService.currentLatitude = currentLatitude;
	}

	public static Double getCurrentLongitude() {
		return currentLongitude;
	}

	public static void setCurrentLongitude(Double currentLongitude) {
		BluetoothLeService.currentLongitude = currentLongitude;
	}
}
