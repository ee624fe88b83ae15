/*
 * Robolectric tests of the Classic path through CRBTAndroid. Each test resets the singleton,
 * starts it on a new Activity and creates a SerialDeviceStandIn whose shadow is installed by
 * @Config. The tests cover discovery reports broadcast to the host, bonding and unbonding, a
 * written command and the packets read back, header alignment on a stream joined mid-packet, and
 * the null or false results after a disconnect.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;
import com.ixlador.crbtandroid.stubs.SerialDeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SerialDeviceStandIn.Shadow.class)
public class BTClassicTest {

    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Every device packet carries this byte at index 1.
     */
    private static final byte H = SerialDeviceStandIn.HEADER;

    private Activity activity;
    private CRBTAndroid crbt;
    private SerialDeviceStandIn device;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CRBTAndroid._instance = null;
        crbt = CRBTAndroid.getInstance();
        crbt.initialize(activity, false, null);
        device = new SerialDeviceStandIn(activity, MAC, "SerialSensor");
    }

    @Test
    public void discoveryReportsTheDeviceToTheHost() {
        List<String> found = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(intent.getStringExtra(ExternalNotify.EXTRA_MESSAGE));
            }
        }, new IntentFilter(ExternalNotify.ACTION_PREFIX + "discoveryBTCB"), Context.RECEIVER_EXPORTED);

        crbt.BTDiscovery();
        // The device answers only after discovery has started, and idle() then delivers the
        // resulting broadcast.
        device.answerDiscovery();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one entry, the name and address joined by a semicolon, shows the device was
        // reported once.
        assertEquals(List.of("SerialSensor;" + MAC), found);
    }

    @Test
    public void pairingBondsUnpairingRemovesTheBondAndPairingAgainBonds() {
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        crbt.BTPair(MAC);
        // Under the shadow the bond state changes at once, so it can be checked right after the
        // call.
        assertEquals(BluetoothDevice.BOND_BONDED, remote.getBondState());
        crbt.BTUnPair(MAC);
        assertEquals(BluetoothDevice.BOND_NONE, remote.getBondState());
        crbt.BTPair(MAC);
        assertEquals(BluetoothDevice.BOND_BONDED, remote.getBondState());
    }

    @Test
    public void writeReachesTheDeviceAndReadReturnsItsPackets() throws Exception {
        crbt.BTConnect(MAC);
        assertTrue(crbt.BTWrite(MAC, new byte[]{SerialDeviceStandIn.START, 2, 10}, false));

        // Each 4-byte packet is a counter, the header, a value, and a byte equal to the sum of the
        // first three. Here counter 0 carries value 10 and counter 1 carries value 11, so the last
        // byte is 1 + H + 11.
        assertArrayEquals(new byte[]{0, H, 10, (byte) (H + 10), 1, H, 11, (byte) (1 + H + 11)}, crbt.BTRead(MAC, 8));
        assertArrayEquals(new byte[]{SerialDeviceStandIn.START, 2, 10}, device.lastCommand);
    }

    @Test
    public void allignPutsTheHeaderAtTheOffsetOnAStreamJoinedMidPacket() {
        crbt.BTConnect(MAC);
        crbt.BTWrite(MAC, new byte[]{SerialDeviceStandIn.START, 3, 20}, true);
        crbt.BTRead(MAC, 3); // the stream now stands mid-packet

        // Reading 3 bytes left packet 0's last byte next. allign skips to packet 1's header, then
        // reads 2 more bytes, so the next read starts at packet 2's counter.
        assertTrue(crbt.BTAllign(MAC, H, 1, SerialDeviceStandIn.PACKET_LENGTH));
        assertArrayEquals(new byte[]{2, H, 22, (byte) (2 + H + 22)}, crbt.BTRead(MAC, 4));
    }

    @Test
    public void readAndWriteFailOnAnAddressThatIsNotConnected() {
        crbt.BTConnect(MAC);
        // After the disconnect no socket remains for the address, so every call below takes the
        // not-connected path.
        crbt.BTDisconnect(MAC);

        assertNull(crbt.BTRead(MAC, 4));
        assertFalse(crbt.BTWrite(MAC, new byte[]{1}, true));
        // allign fails on its first one-byte read.
        assertFalse(crbt.BTAllign(MAC, H, 0, 4));
    }
}
