/*
 * Drives Bluetooth Classic for the library. Discovery reports each found device to the host
 * through ExternalNotify. connect stores one open socket per address string, and read, write and
 * allign look that socket up, returning null or false when there is none, so connect must succeed
 * first. read blocks until the requested byte count has arrived, and allign uses single-byte reads
 * to bring a stream back in step with a header byte. The socket map is a plain HashMap with no
 * locking.
 */
package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixlador.crbtandroid.LogMgr;
import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// Bluetooth Classic: discovery, pairing and a serial port (RFCOMM) link per device
public class BTClassic {

    /**
     * Every socket is created for this service UUID, so the remote device must offer a service
     * under it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final Context mContext;
    /**
     * Keys are the address strings exactly as callers pass them, so two spellings of one address,
     * differing only in case, are separate entries.
     */
    private final Map<String, BluetoothSocket> mSockets = new HashMap<>();
    /**
     * The receiver is created on the first discovery and stays registered, so repeated discovery
     * calls do not add a second receiver that would report each device twice.
     */
    private BroadcastReceiver mDiscoveryReceiver = null;

    public BTClassic(BluetoothAdapter adapter, Context context) {
        this.mAdapter = adapter;
        this.mContext = context;
    }

    public void discovery() {
        if (mDiscoveryReceiver == null) {
            mDiscoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An intent without a device is ignored.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null)
                        return;
                    LogMgr.log("Classic device found: " + device.getName() + " " + device.getAddress());
                    // The host receives the name and the address joined by a semicolon. A device
                    // with no name gives the text null before the semicolon.
                    ExternalNotify.sendMessage("discoveryBTCB", device.getName() + ";" + device.getAddress());
                }
            };
            mContext.registerReceiver(mDiscoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }

        // A running discovery is cancelled first so startDiscovery begins a fresh scan; the log
        // records startDiscovery's boolean result.
        if (mAdapter.isDiscovering())
            mAdapter.cancelDiscovery();
        LogMgr.log("Classic discovery started: " + mAdapter.startDiscovery());
    }

    public void pair(String deviceMACAddr) {
        // createBond only starts bonding and returns false if it cannot; that result is logged,
        // and the bond itself completes later.
        LogMgr.log("Pairing " + deviceMACAddr + ": " + mAdapter.getRemoteDevice(deviceMACAddr).createBond());
    }

    public void unPair(String deviceMACAddr) {
        BluetoothDevice device = mAdapter.getRemoteDevice(deviceMACAddr);
        try {
            // removeBond is not in the public SDK
            Object removed = device.getClass().getMethod("removeBond").invoke(device);
            LogMgr.log("Unpairing " + deviceMACAddr + ": " + removed);
        } catch (Exception e) {
            // Catching Exception covers both a missing method and a call that throws; either way
            // the caller is not told.
            LogMgr.log("Unpairing " + deviceMACAddr + " failed: " + e);
        }
    }

    public void connect(String deviceMACAddr) {
        // An address already in the map is left alone, so a second connect does not open a second
        // socket.
        if (mSockets.containsKey(deviceMACAddr))
            return;

        // Discovery is stopped before connecting, since a running scan slows down or breaks
        // Classic connections.
        mAdapter.cancelDiscovery();
        BluetoothSocket socket = null;
        try {
            socket = mAdapter.getRemoteDevice(deviceMACAddr).createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or fails, and only a connected socket is stored.
            socket.connect();
            mSockets.put(deviceMACAddr, socket);
            LogMgr.log("Connected to " + deviceMACAddr);
        } catch (IOException e) {
            LogMgr.log("Connection to " + deviceMACAddr + " failed: " + e);
            // close accepts the null left when creating the socket itself threw.
            close(socket);
        }
    }

    public void disconnect(String deviceMACAddr) {
        // remove returns null for an unknown address and close ignores null, so a repeat
        // disconnect only writes the log line again.
        close(mSockets.remove(deviceMACAddr));
        LogMgr.log("Disconnected from " + deviceMACAddr);
    }

    // The next bytesNum bytes, null when not connected or the link fails
    public byte[] read(String deviceMACAddr, int bytesNum) {
        BluetoothSocket socket = mSockets.get(deviceMACAddr);
        if (socket == null) {
            LogMgr.log("Read from " + deviceMACAddr + ": not connected");
            return null;
        }

        // A bytesNum of 0 returns an empty array without reading; a negative value throws
        // NegativeArraySizeException.
        byte[] buffer = new byte[bytesNum];
        try {
            InputStream in = socket.getInputStream();
            int read = 0;
            // InputStream.read can return fewer bytes than asked, so the loop fills the buffer
            // piece by piece; for example, 8 bytes may arrive as 3 and then 5.
            while (read < bytesNum) {
                int count = in.read(buffer, read, bytesNum - read);
                // A negative count means the stream ended, and the partly filled buffer is
                // dropped.
                if (count < 0)
                    return null;
                read += count;
            }
            return buffer;
        } catch (IOException e) {
            LogMgr.log("Read from " + deviceMACAddr + " failed: " + e);
            return null;
        }
    }

    public boolean write(String deviceMACAddr, byte[] buffer, boolean singleCMD) {
        BluetoothSocket socket = mSockets.get(deviceMACAddr);
        if (socket == null) {
            LogMgr.log("Write to " + deviceMACAddr + ": not connected");
            return false;
        }

        try {
            OutputStream out = socket.getOutputStream();
            // With singleCMD the array goes out in one write; otherwise each byte is written on
            // its own. Both ways end with a flush.
            if (singleCMD) {
                out.write(buffer);
            } else {
                for (byte b : buffer)
                    out.write(b);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            LogMgr.log("Write to " + deviceMACAddr + " failed: " + e);
            return false;
        }
    }

    // Consumes bytes so that the next read of bytesNum bytes has the header at offset
    public boolean allign(String deviceMACAddr, byte header, int offset, int bytesNum) {
        // The loop tries at most bytesNum single bytes. Example: with bytesNum 4 and offset 1,
        // once the header is read, 4-1-1 = 2 more bytes are consumed. The next 4-byte read then
        // starts one byte before a header, which sits at index 1.
        for (int i = 0; i < bytesNum; i++) {
            byte[] b = read(deviceMACAddr, 1);
            if (b == null)
                return false;
            if (b[0] == header)
                return bytesNum - offset - 1 <= 0 || read(deviceMACAddr, bytesNum - offset - 1) != null;
        }
        LogMgr.log("Header not found on " + deviceMACAddr);
        return false;
    }

    private void close(BluetoothSocket socket) {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException e) {
            LogMgr.log("Closing the socket failed: " + e);
        }
    }
}
