/*
 * Serves three GATT services through BleStandIn; a start write on the control characteristic
 * begins a main-looper chain that notifies one packet every 10 ms until a stop, a power-off or a
 * null gatt ends it, and the battery value never reports charging.
 */
package com.ixlador.crbtandroid.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the XSens sensor. Measurement control (2001) takes {1, 1, 5} to start streaming
 * orientation quaternions on 2004 every 10 ms and {1, 0, 5} to stop; battery level (3001) holds
 * {level, charging}; device control (1002) takes {2, 0, 1, ...} to power off, which drops the link.
 */
public class XSensStandIn extends BleStandIn {

    public static final UUID CONTROL = uuid("2001");
    public static final UUID DATA = uuid("2004");
    public static final UUID BATTERY = uuid("3001");
    public static final UUID DEVICE_CONTROL = uuid("1002");

    public final byte[] battery;
    public volatile boolean measuring = false;
    public volatile boolean poweredOff = false;
    public volatile byte[] lastPacket;
    private int sample = 0;
    private BluetoothGattCharacteristic data;

    public XSensStandIn(Context context, String address, int batteryLevel) {
        super(context, address);
        this.battery = new byte[]{(byte) batteryLevel, 0};
    }

    private static UUID uuid(String id) {
        return UUID.fromString("1517" + id + "-4947-11e9-8646-d663bd873d93");
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService batteryService = new BluetoothGattService(uuid("3000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(batteryService, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .setValue(battery);
        BluetoothGattService measurement = new BluetoothGattService(uuid("2000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = characteristic(measurement, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(measurement, CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattService config = new BluetoothGattService(uuid("1000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(config, DEVICE_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return Arrays.asList(batteryService, measurement, config);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic.getUuid().equals(CONTROL) && value.length == 3 && value[0] == 1) {
            boolean wasMeasuring = measuring;
            measuring = value[1] == 1;
            if (measuring && !wasMeasuring)
                scheduleNext();
        } else if (characteristic.getUuid().equals(DEVICE_CONTROL) && value[0] == 2 && value[2] == 1) {
            poweredOff = true;
            measuring = false;
            dropLink();
        }
    }

    private void scheduleNext() {
        main.postDelayed(() -> {
            if (!measuring || gatt == null)
                return;
            lastPacket = packet(sample++);
            notifyLater(data, lastPacket, 0);
            scheduleNext();
        }, 10);
    }

    // short payload: time stamp (us) and the orientation quaternion as four floats, little endian
    private static byte[] packet(int sample) {
        // Sample n is a turn of n degrees about z, quaternion (cos(n°/2), 0, 0, sin(n°/2)),
        // stamped n·10000 µs.
        double half = Math.toRadians(sample) / 2;
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(sample * 10000)
                .putFloat((float) Math.cos(half)).putFloat(0f).putFloat(0f).putFloat((float) Math.sin(half)).array();
    }
}
