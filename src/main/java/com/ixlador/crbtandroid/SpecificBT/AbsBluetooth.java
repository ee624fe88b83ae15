/*
 * Base for Bluetooth transports. It holds the adapter, the context and a main-looper Handler, and
 * declares the scan, connect and state methods that subclasses implement. The String overloads
 * turn a MAC address into a BluetoothDevice and pass it to the device-based abstract methods.
 * Because it is a Subject, the error form of logSpecific both logs and pushes a message to
 * attached observers. The set of known devices is shared and guarded by its own lock.
 */
package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixlador.crbtandroid.LogMgr;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.CRAndroidBTError;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Subject;

import java.util.HashSet;
import java.util.Set;

public abstract class AbsBluetooth extends Subject {

    /**
     * This prefix goes before every message logSpecific writes; it is empty by default, so
     * messages appear bare.
     */
    protected String tag = "";
    protected BluetoothAdapter mBluetoothAdapter;
    protected Context mContext;
    protected Handler mHandler;
    protected boolean mScanning = false;

    private final Set<BluetoothDevice> mKnownDevices = new HashSet<>();

    public AbsBluetooth(BluetoothAdapter adapter, Context context) {
        this.mBluetoothAdapter = adapter;
        this.mContext = context;
        // Work posted through this Handler runs on the main thread, which is the looper the tests
        // drive with idle() and idleFor().
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void discoveryAndConnect(BluetoothDevice dvc, int freq, boolean reset);

    public abstract void restartBT(BluetoothDevice dvc);

    protected abstract void connect(BluetoothDevice dvc);

    protected abstract void disconnect(BluetoothDevice dvc);

    public abstract String getState();

    public abstract int getScanAttempt();

    public abstract int getStoredScanAttempt();

    public abstract int getConnectionAttempt();

    public abstract long getLastSample();

    /**
     * Each String overload resolves the address first, so a malformed address throws from
     * getRemoteDevice before any subclass code runs.
     */
    public void discoveryAndConnect(String macAddress, int freq, boolean reset) {
        discoveryAndConnect(getDevice(macAddress), freq, reset);
    }

    public void restartBT(String macAddress) {
        restartBT(getDevice(macAddress));
    }

    public void connect(String macAddress) {
        connect(getDevice(macAddress));
    }

    public void disconnect(String macAddress) {
        disconnect(getDevice(macAddress));
    }

    protected void logSpecific(String message) {
        LogMgr.log(tag + message);
    }

    // Error form: logs the message and tells the observers, with the error type of that ordinal
    protected void logSpecific(String message, int errorType) {
        // errorType is an ordinal into Type.values(). Since GENERIC is the only constant, any
        // value other than 0 throws ArrayIndexOutOfBoundsException.
        CRAndroidBTError.Type type = CRAndroidBTError.Type.values()[errorType];
        LogMgr.log(tag + message, type);
        // Observers get the type name, a colon, then the tag and the message, for example
        // "GENERIC: " followed by the text.
        notifyObservers(type + ": " + tag + message);
    }

    // Remembers the device, true when it was not seen before
    protected boolean addKnownDevice(BluetoothDevice device) {
        // HashSet is not thread-safe, so each add is serialized on the set itself. add returns
        // false for a device already held.
        synchronized (mKnownDevices) {
            return mKnownDevices.add(device);
        }
    }

    private BluetoothDevice getDevice(String macAddress) {
        // getRemoteDevice returns a device object for any well-formed address, even one never
        // discovered, and throws IllegalArgumentException for a malformed one.
        return mBluetoothAdapter.getRemoteDevice(macAddress);
    }
}
