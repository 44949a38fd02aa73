/*
 * Groups an instrument's serial and firmware version text with lists of NfcMethod and
 * NfcMeasurement objects; toString nests each element's own toString through the lists.
 */
package de.nordezo.lovibond.object;

import java.util.List;

public class NfcPayload {

    public final String instrumentSerial;
    public final String instrumentFirmwareVersion;

    /**
     * final fixes only the list references; the lists are stored as passed, so their contents can
     * still change through the caller's reference.
     */
    public final List<NfcMethod> methods;
    public final List<NfcMeasurement> measurements;

    public NfcPayload(String instrumentSerial, String instrumentFirmwareVersion, List<NfcMethod> methods, List<NfcMeasurement> measurements) {
        this.instrumentSerial = instrumentSerial;
        this.instrumentFirmwareVersion = instrumentFirmwareVersion;
        this.methods = methods;
        this.measurements = measurements;
    }

    @Override
    public String toString() {
        return "NfcPayload{" +
                "instrumentSerial='" + instrumentSerial + '\'' +
                ", instrumentFirmwareVersion='" + instrumentFirmwareVersion + '\'' +
                ", methods=" + methods +
                ", measurements=" + measurements +
                '}';
    }
}
