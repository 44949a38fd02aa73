package de.nordezo.lovibond.object;

/**
 * Mutable holder for one measuring instrument. The serial and firmware numbers are kept as text
 * exactly as the instrument sent them.
 */
public class Device {
    long id;
    String name;
    /**
     * May carry ":" and the BLE service UUID after the plain serial number. Nothing here splits
     * it off.
     */
    String serialNumber;
    String firmwareNumber;
    int visible;

    /**
     * Leaves all strings null and id and visible 0.
     */
    public Device() {
    }

    /**
     * Takes no id, so id stays 0 until setId is called.
     */
    public Device(String name, String serialNumber, String firmwareNumber, int visible) {
        this.name = name;
        this.serialNumber = serialNumber;
        this.firmwareNumber = firmwareNumber;
        this.visible = visible;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareNumber() {
        return firmwareNumber;
    }

    public void setFirmwareNumber(String firmwareNumber) {
        this.firmwareNumber = firmwareNumber;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
