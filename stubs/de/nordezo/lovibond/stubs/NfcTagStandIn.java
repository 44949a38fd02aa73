package de.nordezo.lovibond.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.annotation.Implements;

import de.nordezo.lovibond.object.NfcMeasurement;
import de.nordezo.lovibond.object.NfcMethod;

/**
 * Stand-in for the NFC tag the photometer writes its measurements to, which this machine lacks.
 * It builds one NDEF record from the given instrument, methods and measurements, laid out as
 * little-endian fields: serial (11 bytes), firmware (10), method count (1), 54-byte method records
 * (number 9, name 11, range 12, citation factor float, citation form 11, unit 7) and 45-byte
 * measurement records (version 7, number 9, citation form 11, result id uint32, flags 1, status 1,
 * timestamp long, result float). Its tag service answers Ndef.connect() and getNdefMessage() with
 * that record, and the tag reaches the app through Robolectric's NfcAdapter.dispatchTagDiscovered.
 * Tests that read it register {@link RealTagTechnology} (@Config(shadows = ...)).
 */
public class NfcTagStandIn {
    /**
     * Robolectric's default shadow fakes BasicTagTechnology.connect() without asking the tag, so
     * Ndef.getNdefMessage() then fails with "Call connect() first!". This empty shadow lets
     * Android's own code run, which calls the tag service.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class RealTagTechnology {
    }

    private final NdefMessage message;

    public NfcTagStandIn(String serial, String firmware, List<NfcMethod> methods, List<NfcMeasurement> measurements) {
        ByteBuffer buf = ByteBuffer.allocate(22 + 54 * methods.size() + 45 * measurements.size()).order(ByteOrder.LITTLE_ENDIAN);
        text(buf, serial, 11);
        text(buf, firmware, 10);
        buf.put((byte) methods.size());
        for (NfcMethod m : methods) {
            text(buf, m.methodNo, 9);
            text(buf, m.methodName, 11);
            text(buf, m.methodRange, 12);
            buf.putFloat((float) m.citationFactor);
            text(buf, m.citationForm, 11);
            text(buf, m.unit, 7);
        }
        for (NfcMeasurement m : measurements) {
            text(buf, m.methodVersion, 7);
            text(buf, m.methodNumber, 9);
            text(buf, m.citationForm, 11);
            buf.putInt((int) m.resultId);
            buf.put(m.flags);
            buf.put(m.resultStatusCode);
            buf.putLong(m.timestamp);
            buf.putFloat(m.result);
        }
        message = new NdefMessage(NdefRecord.createMime("application/octet-stream", buf.array()));
    }

    /** The bytes of the NDEF record's payload. */
    public byte[] payload() {
        return message.getRecords()[0].getPayload();
    }

    /** The field's text, cut or padded with NUL to size bytes. */
    private static void text(ByteBuffer buf, String value, int size) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] field = new byte[size];
        System.arraycopy(bytes, 0, field, 0, Math.min(size, bytes.length));
        buf.put(field);
    }

    /** A tag whose service answers the calls of Ndef.connect(), getNdefMessage() and close(). */
    public Tag tag() {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate": case "isNdef": case "isPresent": return true;
                        case "connect": case "reconnect": return 0;
                        case "ndefRead": return message;
                        case "resetTimeouts": return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, message.getByteArrayLength());
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_OTHER);
        return new Tag(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0, service);
    }

    /** Holds the tag to the phone: the app's reader-mode callback gets it. */
    public void holdTo(Context context) {
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag());
    }
}
