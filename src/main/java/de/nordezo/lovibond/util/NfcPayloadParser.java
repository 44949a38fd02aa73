package de.nordezo.lovibond.util;

import de.nordezo.lovibond.object.NfcMeasurement;
import de.nordezo.lovibond.object.NfcMethod;
import de.nordezo.lovibond.object.NfcPayload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class NfcPayloadParser {
    /**
     * The per-measurement layout is 7 + 9 + 11 name/code/unit bytes, 4 timestamp bytes, 1 decimals
     * byte, 1 isCOD byte, 8 raw bytes and 4 float bytes, which is 45.
     */
    private static final int MEASUREMENT_SIZE = 45; //byte

    public static NfcPayload parse(byte[] payload) {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        // Little-endian applies to every float, int and long read below.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.rewind();

        // The fixed layout is an 11-byte header, a 10-byte footer, a one-byte method count, then
        // 54-byte method records (9 + 11 + 12 + 4 + 11 + 7).
        String header = readStringFromBuffer(buf, 11);
        String footer = readStringFromBuffer(buf, 10);
        byte nfcMethodCount = buf.get();
        ArrayList<NfcMethod> methods = new ArrayList<>(nfcMethodCount);
        for (int i = 0; i < nfcMethodCount; i++) {
            String methodName, code, unit, range, note;
            double factor;
            methodName = readStringFromBuffer(buf, 9);
            code = readStringFromBuffer(buf, 11);
            unit = readStringFromBuffer(buf, 12);
            factor = buf.getFloat();
            range = readStringFromBuffer(buf, 11);
            note = readStringFromBuffer(buf, 7);
            methods.add(new NfcMethod(methodName, code, unit, factor, range, note));
        }

        ArrayList<NfcMeasurement> measurements = new ArrayList<>();
        // Trailing bytes shorter than one full record are ignored.
        while (buf.remaining() >= MEASUREMENT_SIZE) {
            String methodName, code, unit, range;
            long unixTimestamp;
            byte decimals, isCOD;
            long rawValue;
            float processedValue;

            methodName = readStringFromBuffer(buf, 7);
            code = readStringFromBuffer(buf, 9);
            unit = readStringFromBuffer(buf, 11);
            // NFC measurement records carry no range field.
            range = "";
            unixTimestamp = readUInt32FromBuffer(buf);
            decimals = buf.get();
            isCOD = buf.get();
            rawValue = buf.getLong();
            processedValue = buf.getFloat();

            NfcMeasurement m = new NfcMeasurement(methodName, code, unit, range,
                    unixTimestamp, decimals, isCOD, rawValue, processedValue);
            measurements.add(m);
        }

        NfcPayload nfcPayload = new NfcPayload(header, footer, methods, measurements);
        return nfcPayload;
    }

    private static String readStringFromBuffer(ByteBuffer buf, int size) {
        byte[] data = new byte[size];
        buf.get(data);
        return bytesToString(data);
    }

    private static long readUInt32FromBuffer(ByteBuffer buf) {
        int i = buf.getInt();
        // The mask keeps the value unsigned, so 0xFFFFFFFF gives 4294967295 instead of -1.
        long l = i & 0xFFFFFFFFL;
        return l;
    }

    private static String bytesToString(byte[] arr) {
        // Decoding uses the platform default charset. NUL padding is removed wherever it occurs.
        String s = new String(arr);
        return s.replace("\0", "");
    }

}
