/*
 * Decodes a binary NFC payload into an NfcPayload. The layout is an instrument header, a one-byte
 * count of fixed-size method records, and then as many 45-byte measurement records as fit in the
 * bytes that remain. Every text field is a fixed-width byte block with NUL bytes stripped. A
 * payload too short for the header or the method records makes ByteBuffer throw
 * BufferUnderflowException.
 */
package de.nordezo.lovibond.util;

import de.nordezo.lovibond.object.NfcMeasurement;
import de.nordezo.lovibond.object.NfcMethod;
import de.nordezo.lovibond.object.NfcPayload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class NfcPayloadParser {
    /**
     * The per-measurement layout is 7 + 9 + 11 version/number/citation form bytes, 4 result id
     * bytes, 1 flags byte, 1 status byte, 8 timestamp bytes and 4 float bytes, which is 45.
     */
    private static final int MEASUREMENT_SIZE = 45; //byte

    public static NfcPayload parse(byte[] payload) {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        // Every float, int and long in the payload is read little-endian.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.rewind();

        // The fixed layout is an 11-byte serial, a 10-byte firmware, a one-byte method count, then
        // 54-byte method records (9 + 11 + 12 + 4 + 11 + 7).
        String instrumentSerial = readStringFromBuffer(buf, 11);
        String instrumentFirmwareVersion = readStringFromBuffer(buf, 10);
        // The byte is signed, so a count above 127 reads as negative, and the ArrayList
        // constructor then throws IllegalArgumentException.
        byte nfcMethodCount = buf.get();
        ArrayList<NfcMethod> methods = new ArrayList<>(nfcMethodCount);
        for (int i = 0; i < nfcMethodCount; i++) {
            String methodNo, methodName, methodRange, citationForm, unit;
            double citationFactor;
            methodNo = readStringFromBuffer(buf, 9);
            methodName = readStringFromBuffer(buf, 11);
            methodRange = readStringFromBuffer(buf, 12);
            citationFactor = buf.getFloat();
            citationForm = readStringFromBuffer(buf, 11);
            unit = readStringFromBuffer(buf, 7);
            methods.add(new NfcMethod(methodNo, methodName, methodRange, citationFactor, citationForm, unit));
        }

        ArrayList<NfcMeasurement> measurements = new ArrayList<>();
        // With 100 bytes left, two records (90 bytes) are read, and the last 10 bytes are ignored
        // without error.
        while (buf.remaining() >= MEASUREMENT_SIZE) {
            String methodVersion, methodNumber, citationForm, unit;
            long resultId;
            byte flags, resultStatusCode;
            long timestamp;
            float result;

            methodVersion = readStringFromBuffer(buf, 7);
            methodNumber = readStringFromBuffer(buf, 9);
            citationForm = readStringFromBuffer(buf, 11);
            // NFC measurement records carry no unit field.
            unit = "";
            // The id is stored unsigned, so values above Integer.MAX_VALUE stay positive.
            resultId = readUInt32FromBuffer(buf);
            flags = buf.get();
            resultStatusCode = buf.get();
            // The timestamp is passed on as a raw 64-bit value without conversion.
            timestamp = buf.getLong();
            result = buf.getFloat();

            NfcMeasurement m = new NfcMeasurement(methodVersion, methodNumber, citationForm, unit,
                    resultId, flags, resultStatusCode, timestamp, result);
            measurements.add(m);
        }

        return new NfcPayload(instrumentSerial, instrumentFirmwareVersion, methods, measurements);
    }

    private static String readStringFromBuffer(ByteBuffer buf, int size) {
        byte[] data = new byte[size];
        buf.get(data);
        return bytesToString(data);
    }

    private static long readUInt32FromBuffer(ByteBuffer buf) {
        int i = buf.getInt();
        // Masking undoes sign extension: bytes FF FF FF FF read as int -1, which becomes
        // 4294967295.
        return i & 0xFFFFFFFFL;
    }

    private static String bytesToString(byte[] arr) {
        // The bytes are decoded with the platform default charset, and NUL characters are removed
        // wherever they occur, not only as padding at the end.
        return new String(arr).replace("\0", "");
    }

}
