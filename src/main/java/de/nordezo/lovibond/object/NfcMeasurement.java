/*
 * Holds one measurement as an immutable value: method version and number, citation form, unit, a
 * result id, flag and status bytes, a timestamp and the float result. All fields are final and set
 * once by the constructor, and toString lists them in that order for logging.
 */
package de.nordezo.lovibond.object;

public class NfcMeasurement {
    public final String methodVersion;
    public final String methodNumber; // empty if the measurement is a GLP method
    public final String citationForm;
    public final String unit;

    /**
     * Calling this with a null methodNumber throws NullPointerException, since isEmpty is invoked
     * on it directly.
     */
    public boolean isGlp() {
        return methodNumber.isEmpty();
    }

    public final long resultId;
    /**
     * Java bytes are signed, so a raw value above 127 is held and printed as negative, for example
     * 200 becomes -56.
     */
    public final byte flags;
    public final byte resultStatusCode;
    public final long timestamp;
    public final float result;

    public NfcMeasurement(String methodVersion, String methodNumber, String citationForm, String unit, long resultId, byte flags, byte resultStatusCode, long timestamp, float result) {
        this.methodVersion = methodVersion;
        this.methodNumber = methodNumber;
        this.citationForm = citationForm;
        this.unit = unit;
        this.resultId = resultId;
        this.flags = flags;
        this.resultStatusCode = resultStatusCode;
        this.timestamp = timestamp;
        this.result = result;
    }

    @Override
    public String toString() {
        return "NfcMeasurement{" +
                "methodVersion='" + methodVersion + '\'' +
                ", methodNumber='" + methodNumber + '\'' +
                ", citationForm='" + citationForm + '\'' +
                ", unit='" + unit + '\'' +
                ", resultId=" + resultId +
                ", flags=" + flags +
                ", resultStatusCode=" + resultStatusCode +
                ", timestamp=" + timestamp +
                ", result=" + result +
                '}';
    }
}
