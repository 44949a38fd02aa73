/*
 * Holds one process-wide record of Bluetooth state: connection flag, device name, address, the
 * service object, the GATT service list, the last tapped row and a listening flag. The instance is
 * created on first getInstance call and can be replaced with setInstance. clear() disconnects
 * through the stored service before dropping it and resets every field except the last tapped row.
 */
package de.nordezo.lovibond.bluetooth;

import android.bluetooth.BluetoothGattService;
import android.view.View;

import java.util.List;

public class DeviceSingleton {

    private static DeviceSingleton instance;
    private boolean connected;
    private String deviceName;
    public BluetoothLeService globalBluetoothService;
    List<BluetoothGattService> bluetoothServices;
    private View lastClickedItem;
    String address;
    boolean listeningToService;
    /**
     * Name, address and the GATT list start as null.
     */
    protected DeviceSingleton(){
        connected = false;
        globalBluetoothService = null;
        lastClickedItem = null;

    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * setInstance(null) makes the next call build a fresh, empty instance.
     */
    public static DeviceSingleton getInstance(){
        if(instance == null){
            instance = new DeviceSingleton();
        }
        return instance;
    }

    public View getLastClickedItem() {
        return lastClickedItem;
    }

    public void setLastClickedItem(View lastClickedItem) {
        this.lastClickedItem = lastClickedItem;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public List<BluetoothGattService> getBluetoothServices() {
        return bluetoothServices;
    }

    public void setBluetoothServices(List<BluetoothGattService> bluetoothServices) {
        this.bluetoothServices = bluetoothServices;
    }

    public BluetoothLeService getGlobalBluetoothService() {
        return globalBluetoothService;
    }

    public void setGlobalBluetoothService(BluetoothLeService globalBluetoothService) {
        this.globalBluetoothService = globalBluetoothService;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public static void setInstance(DeviceSingleton instance) {
        DeviceSingleton.instance = instance;
    }

    /**
     * Sets name and address to null, while DeviceScanner's disconnect path sets them to "", which
     * is why callers check both null and length.
     */
    public void clear(){
        deviceName = null;
        // Disconnects before the reference is dropped, since nothing could reach the service
        // afterwards.
        if(globalBluetoothService != null)
            globalBluetoothService.unconnectAllDevices();
        globalBluetoothService = null;
        bluetoothServices = null;
        address = null;
        connected = false;
        listeningToService = false;
    }

    public boolean isListeningToService() {
        return listeningToService;
    }

    public void setListeningToService(boolean listeningToService) {
        this.listeningToService = listeningToService;
    }
}
