/*
 * A CONFIG start with a positive period while not streaming begins one self-rescheduling loop on
 * the main looper; a start while streaming only changes the period. Each tick stops when period is
 * zero or below or the link is gone, and the sample count runs on across restarts.
 */
package com.ixlador.crbtandroid.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BLEB sensor. Its configuration characteristic (bbc1) takes {0x01, 0x01, period, ...}
 * to stream quaternion packets on bbc5 every period x 10 ms, or {0x02, ...} to stop; its info
 * characteristic (bbc3) notifies {firmware, 0, 0, 0, 0, 0, battery, 0} once subscribed.
 */
public class BlebStandIn extends BleStandIn {

    public static final UUID SERVICE = uuid("bbc0");
    public static final UUID CONFIG = uuid("bbc1");
    public static final UUID INFO = uuid("bbc3");
    public static final UUID DATA = uuid("bbc5");

    public final byte firmware;
    public final byte battery;
    public volatile int period = -1;
    public volatile byte[] lastPacket;
    private int sample = 0;
    private BluetoothGattCharacteristic data;
    private BluetoothGattCharacteristic info;

    public BlebStandIn(Context context, String address, int firmware, int battery) {
        super(context, address);
        this.firmware = (byte) firmware;
        this.battery = (byte) battery;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = characteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        info = characteristic(service, INFO, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(service, CONFIG, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return Collections.singletonList(service);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!characteristic.getUuid().equals(CONFIG))
            return;
        if (value[0] == 0x01 && value[2] > 0) {
            boolean streaming = period > 0;
            period = value[2];
            if (!streaming)
                scheduleNext();
        } else if (value[0] == 0x02) {
            period = -1;
        }
    }

    @Override
    protected void onSubscribe(BluetoothGattCharacteristic characteristic, boolean on) {
        if (on && characteristic == info)
            notifyLater(info, new byte[]{firmware, 0, 0, 0, 0, 0, battery, 0}, 0);
    }

    private void scheduleNext() {
        main.postDelayed(() -> {
            if (period <= 0 || gatt == null)
                return;
            lastPacket = quaternion(sample++);
            notifyLater(data, lastPacket, 0);
            scheduleNext();
        }, period * 10L);
    }

    // a turn about the vertical axis, 1 degree a sample, as four int16 (w, x, y, z) scaled by 2^14
    static byte[] quaternion(int sample) {
        double half = Math.toRadians(sample) / 2;
        short[] q = {(short) (Math.cos(half) * 16384), 0, 0, (short) (Math.sin(half) * 16384)};
        byte[] packet = new byte[8];
        for (int i = 0; i < 4; i++) {
            packet[2 * i] = (byte) q[i];
            packet[2 * i + 1] = (byte) (q[i] >> 8);
        }
        return packet;
    }
}
