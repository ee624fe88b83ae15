/*
 * record builds a file from the samples and stores it by name; header counts such as drops of 3 or
 * 4 points compare neighbouring samples. onWrite rejects malformed frames, then answers by
 * command; unknown commands get no answer. Command 0x04 answers with the open recording's 64 bytes
 * from seq × 64 (seq 2 gives bytes 128 to 191), fewer or none past its end, while other commands
 * answer with seq 0. answer puts a CRC over all preceding bytes and posts the frame in 20-byte
 * pieces, in order.
 */
package com.ixlador.crbtandroid.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the O2Ring oximeter. Commands come as {0xAA, cmd, ~cmd, seq(2), len(2), data, crc8};
 * answers go out as {0x55, 0x00, 0xFF, seq(2), len(2), data, crc8}, in notifications of 20 bytes at most.
 * It answers real-time data (0x17), its info JSON (0x14), the reading of a recording (start 0x03,
 * chunks 0x04 by sequence number, end 0x05) and the clock setting (0x16). Frames with a bad CRC are dropped.
 */
public class O2RingStandIn extends BleStandIn {

    public static final UUID SERVICE = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
    public static final UUID WRITE = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3");
    public static final UUID NOTIFY = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57");
    public static final int CHUNK = 64;
    public static final int SAMPLE_SECONDS = 4;

    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public int battery = 87;
    public int liveSpo2 = 97;
    public int livePulse = 64;
    public volatile String clock;
    public volatile int badFrames = 0;
    private byte[] reading;
    private BluetoothGattCharacteristic notify;

    public O2RingStandIn(Context context, String address) {
        super(context, address);
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notify = characteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return Collections.singletonList(service);
    }

    // Records a night: a 40-byte header, then 5 bytes a sample (SpO2, pulse LE, motion, 0), one every 4 s
    public void record(String name, Calendar start, int[] spo2, int[] pulse, int[] motion) {
        int n = spo2.length, size = 40 + 5 * n, sum = 0, min = 100, below90 = 0, drops90 = 0, drop3 = 0, drop4 = 0;
        for (int i = 0; i < n; i++) {
            sum += spo2[i];
            min = Math.min(min, spo2[i]);
            below90 += spo2[i] < 90 ? 1 : 0;
            drops90 += spo2[i] < 90 && (i == 0 || spo2[i - 1] >= 90) ? 1 : 0;
            drop3 += i > 0 && spo2[i - 1] - spo2[i] >= 3 ? 1 : 0;
            drop4 += i > 0 && spo2[i - 1] - spo2[i] >= 4 ? 1 : 0;
        }
        byte[] file = new byte[size];
        file[0] = 3;
        putLE(file, 2, start.get(Calendar.YEAR), 2);
        file[4] = (byte) (start.get(Calendar.MONTH) + 1);
        file[5] = (byte) start.get(Calendar.DAY_OF_MONTH);
        file[6] = (byte) start.get(Calendar.HOUR_OF_DAY);
        file[7] = (byte) start.get(Calendar.MINUTE);
        file[8] = (byte) start.get(Calendar.SECOND);
        putLE(file, 9, size, 4);
        putLE(file, 13, n * SAMPLE_SECONDS, 2);
        file[17] = (byte) (n == 0 ? 0 : sum / n);
        file[18] = (byte) min;
        file[19] = (byte) drop3;
        file[20] = (byte) drop4;
        putLE(file, 21, below90 * SAMPLE_SECONDS, 2);
        file[23] = (byte) drops90;
        file[24] = (byte) (n == 0 ? 0 : 100 * below90 / n);
        file[25] = (byte) (100 - 10 * drop4);
        for (int i = 0; i < n; i++) {
            file[40 + 5 * i] = (byte) spo2[i];
            putLE(file, 41 + 5 * i, pulse[i], 2);
            file[43 + 5 * i] = (byte) motion[i];
        }
        files.put(name, file);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
        if (!characteristic.getUuid().equals(WRITE))
            return;
        if (v.length < 8 || (v[0] & 0xFF) != 0xAA || (byte) ~v[1] != v[2] || crc8(v, v.length - 1) != v[v.length - 1]) {
            badFrames++;
            return;
        }
        int seq = (v[3] & 0xFF) | (v[4] & 0xFF) << 8;
        int len = (v[5] & 0xFF) | (v[6] & 0xFF) << 8;
        byte[] data = Arrays.copyOfRange(v, 7, 7 + len);
        switch (v[1]) {
            case 0x17:
                answer(0, new byte[]{(byte) liveSpo2, (byte) livePulse, (byte) (livePulse >> 8), 0, 0, 0, 0, (byte) battery, 0, 0, 0, 0, 0});
                break;
            case 0x14:
                StringBuilder list = new StringBuilder();
                for (String name : files.keySet())
                    list.append(name).append(',');
                answer(0, ("{\"CurBAT\":\"" + battery + "\",\"FileList\":\"" + list + "\",\"SoftwareVer\":\"1.2.3\"}")
                        .getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x03:
                String name = new String(data, StandardCharsets.US_ASCII).replace("\0", "");
                reading = files.get(name);
                byte[] size = new byte[4];
                putLE(size, 0, reading == null ? 0 : reading.length, 4);
                answer(0, size);
                break;
            case 0x04: // with no recording open, an empty chunk
                byte[] file = reading == null ? new byte[0] : reading;
                int from = Math.min(seq * CHUNK, file.length);
                answer(seq, Arrays.copyOfRange(file, from, Math.min(from + CHUNK, file.length)));
                break;
            case 0x05:
                reading = null;
                answer(0, new byte[0]);
                break;
            case 0x16:
                try {
                    clock = new JSONObject(new String(data, StandardCharsets.US_ASCII)).getString("SetTIME");
                } catch (JSONException e) {
                    badFrames++;
                }
                answer(0, new byte[0]);
                break;
        }
    }

    private void answer(int seq, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x55);
        frame.write(0x00);
        frame.write(0xFF);
        frame.write(seq);
        frame.write(seq >> 8);
        frame.write(data.length);
        frame.write(data.length >> 8);
        frame.write(data, 0, data.length);
        frame.write(0);
        byte[] bytes = frame.toByteArray();
        bytes[bytes.length - 1] = crc8(bytes, bytes.length - 1);
        for (int i = 0; i < bytes.length; i += 20)
            notifyLater(notify, Arrays.copyOfRange(bytes, i, Math.min(i + 20, bytes.length)), 0);
    }

    // CRC-8, polynomial x^8 + x^2 + x + 1, initial value 0
    static byte crc8(byte[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        return (byte) crc;
    }

    private static void putLE(byte[] target, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            target[at + i] = (byte) (value >> (8 * i));
    }
}
