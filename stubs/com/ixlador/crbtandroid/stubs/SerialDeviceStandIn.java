package com.ixlador.crbtandroid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth Classic serial device, played through Robolectric's shadows.
 * It is found by discovery, accepts pairing (again after an unpairing, with its Shadow) and, once connected over RFCOMM, answers the command
 * {START, count, base} with count packets of PACKET_LENGTH bytes: {sequence, HEADER, base + sequence,
 * checksum of the three before}. Tests that connect to it use @Config(shadows = SerialDeviceStandIn.Shadow.class).
 */
public class SerialDeviceStandIn {

    public static final byte START = 0x01;
    public static final byte HEADER = (byte) 0xA5;
    public static final int PACKET_LENGTH = 4;

    private static final Map<String, SerialDeviceStandIn> devices = new HashMap<>();

    private final Context context;
    private final BluetoothDevice device;
    public volatile byte[] lastCommand;

    public SerialDeviceStandIn(Context context, String address, String name) {
        this.context = context;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true); // accepts pairing
        devices.put(address, this);
    }

    // Answers a running discovery as Android does: ACTION_FOUND, through the main looper
    public void answerDiscovery() {
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void serve(BluetoothSocket socket) {
        InputStream commands = shadowOf(socket).getOutputStreamSink();
        OutputStream answers = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    byte[] command = {(byte) commands.read(), (byte) commands.read(), (byte) commands.read()};
                    lastCommand = command;
                    if (command[0] != START)
                        continue;
                    for (int seq = 0; seq < (command[1] & 0xFF); seq++) {
                        byte value = (byte) (command[2] + seq);
                        answers.write(new byte[]{(byte) seq, HEADER, value, (byte) (seq + HEADER + value)});
                    }
                    answers.flush();
                }
            } catch (IOException e) {
                // the link is closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Implements(BluetoothDevice.class)
    public static class Shadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            SerialDeviceStandIn standIn = devices.get(realDevice.getAddress());
            if (standIn != null)
                standIn.serve(socket);
            return socket;
        }

        // Keeps accepting pairing after an unpairing
        @Implementation
        protected boolean removeBond() {
            boolean removed = super.removeBond();
            if (devices.containsKey(realDevice.getAddress()))
                setCreatedBond(true);
            return removed;
        }
    }
}
