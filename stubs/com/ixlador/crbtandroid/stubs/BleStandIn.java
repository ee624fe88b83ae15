/*
 * The constructor hooks the remote device's GATT connections. On each connection, onConnection
 * keeps the library's callback, puts Link in its place, offers fresh subclass services for
 * discovery, allows notifications where a CCCD exists, and posts the connected state. notifyLater
 * skips a reply when the link it was made for has since changed or been dropped, and MTU answers
 * come 50 ms late.
 */
package com.ixlador.crbtandroid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Base of the BLE device stand-ins: plays a peripheral through Robolectric's Bluetooth shadows.
 * It advertises (a scan result), accepts a GATT connection with its services, and answers what the
 * library writes, always later, through the main looper, as a real device does.
 */
public abstract class BleStandIn {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final long MTU_EXCHANGE_MS = 50;

    protected final Context context;
    public final BluetoothDevice device;
    protected final Handler main = new Handler(Looper.getMainLooper());
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback library;

    protected BleStandIn(Context context, String address) {
        this.context = context;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnection);
    }

    // The device's services, made anew for each connection
    protected abstract List<BluetoothGattService> services();

    // What the device does with a write on one of its characteristics
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    // What the device does when notifications are switched on or off
    protected void onSubscribe(BluetoothGattCharacteristic characteristic, boolean on) {
    }

    public void advertise() {
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
    }

    protected static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    protected void notifyLater(BluetoothGattCharacteristic characteristic, byte[] value, long delayMs) {
        BluetoothGatt link = gatt;
        main.postDelayed(() -> {
            if (link != gatt)
                return;
            characteristic.setValue(value);
            library.onCharacteristicChanged(link, characteristic);
        }, delayMs);
    }

    protected void dropLink() {
        BluetoothGatt link = gatt;
        gatt = null;
        main.post(() -> library.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void onConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        library = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link());
        for (BluetoothGattService service : services()) {
            shadowOf(newGatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                if (c.getDescriptor(CCCD) != null)
                    shadowOf(newGatt).allowCharacteristicNotification(c);
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        main.post(() -> library.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    // Wraps the library's callback: the device sees each write before the library gets its answer
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            library.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            library.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            library.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite(c, c.getValue().clone());
            library.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            onSubscribe(d.getCharacteristic(), !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
            library.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.postDelayed(() -> library.onMtuChanged(g, mtu, status), MTU_EXCHANGE_MS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            library.onCharacteristicChanged(g, c);
        }
    }
}
