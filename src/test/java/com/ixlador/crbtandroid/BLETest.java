package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Base64;

import com.ixlador.crbtandroid.SpecificBT.BLE;
import com.ixlador.crbtandroid.stubs.BleStandIn;
import com.ixlador.crbtandroid.stubs.BlebStandIn;
import com.ixlador.crbtandroid.stubs.O2RingStandIn;
import com.ixlador.crbtandroid.stubs.ShadowSystemBluetoothAdapter;
import com.ixlador.crbtandroid.stubs.XSensStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemBluetoothAdapter.class)
public class BLETest {

    /**
     * Every device kind uses this one address.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    private Activity activity;
    private CRBTAndroid crbt;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the static instance gives each test a new CRBTAndroid, not one left connected
        // by an earlier test.
        CRBTAndroid._instance = null;
        crbt = CRBTAndroid.getInstance();
        crbt.initialize(activity, false, null);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper clock forward and runs the delayed tasks that fall due, such as
        // periodic packets or the end of the MTU exchange.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private BlebStandIn connectBleb(int hz) {
        // 7 and 80 come back in the expected info packet, as its first and seventh bytes.
        BlebStandIn bleb = new BlebStandIn(activity, MAC, 7, 80);
        crbt.BLEDiscoveryAndConnect(MAC, hz, false);
        // No advertisement has arrived yet, so the request is still scanning.
        assertEquals("scanning", crbt.BLEGetState());
        bleb.advertise();
        idle();
        return bleb;
    }

    private O2RingStandIn connectO2Ring() {
        O2RingStandIn ring = new O2RingStandIn(activity, MAC);
        discoverO2Ring(ring);
        // Waiting MTU_EXCHANGE_MS lets the exchange finish, so the ring is ready for commands.
        idleFor(BleStandIn.MTU_EXCHANGE_MS);
        return ring;
    }

    // Found and connected, the MTU exchange under way: the ring is not ready yet
    private void discoverO2Ring(O2RingStandIn ring) {
        crbt.O2RingOn();
        crbt.BLEDiscoveryAndConnect(MAC, 0, false);
        ring.advertise();
        idle();
    }

    @Test
    public void blebStreamsAtTheConfiguredRate() {
        BlebStandIn bleb = connectBleb(25);
        idleFor(1000);

        // The 25 Hz request reaches the sensor as period 4.
        assertEquals(4, bleb.period);
        assertEquals("connected", crbt.BLEGetState());
        assertEquals("BLEB", crbt.GetDeviceName());
        // One second of looper time at 25 Hz gives 25 packets.
        assertEquals(25, crbt.BLEObservedFrequency());
        byte[] packet = crbt.BLEGetConnectionPacket(MAC);
        // The connection packet is the sensor's last 8 bytes, followed at index 8 by the requested
        // rate.
        assertArrayEquals(bleb.lastPacket, Arrays.copyOf(packet, 8));
        assertEquals(25, packet[8]);
        assertArrayEquals(new byte[]{7, 0, 0, 0, 0, 0, 80, 0}, crbt.BLEGetInfoPacket(MAC));
        // 40 ms is one sample interval at 25 Hz, 1000 / 25.
        assertTrue(System.currentTimeMillis() - crbt.BLEGetLastSample() < 40);
        // Once connected, the scan counter reads 0, while the stored count keeps the 1 scan that
        // found the sensor.
        assertEquals(0, crbt.BLEGetScanAttempt());
        assertEquals(1, crbt.BLEGetStoredScanAttempt());
        assertEquals(1, crbt.BLEGetConnectionAttempt());
        // The library must also have sent this found action to the application.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.ixlador.crbtapp.ble.found".equals(i.getAction())));
    }

    @Test
    public void resetStopsTheScanAndTheLink() {
        // No device advertises, so the scan is still running when reset is called.
        crbt.BLEDiscoveryAndConnect(MAC, 25, false);
        assertTrue(crbt.reset());
        assertEquals("not_connected", crbt.BLEGetState());
        // reset must also remove the scan callback from the shadowed LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectDisconnectAndRestartBluetooth() {
        BlebStandIn bleb = new BlebStandIn(activity, MAC, 7, 80);
        // BLEConnect targets the address without a scan, and idle() completes the connection.
        crbt.BLEConnect(MAC);
        idle();
        assertEquals("connected", crbt.BLEGetState());
        assertEquals(-1, bleb.period); // no rate asked: the sensor does not stream

        crbt.BLEDisconnect(MAC);
        assertEquals("not_connected", crbt.BLEGetState());

        // A restart must leave the adapter enabled and a new scan running.
        crbt.BLERestartBT(MAC);
        idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("scanning", crbt.BLEGetState());
    }

    @Test
    public void xsensMeasuresReportsBatteryAndPowersOff() {
        // 76 comes back as the first byte of the battery packet.
        XSensStandIn xsens = new XSensStandIn(activity, MAC, 76);
        crbt.XSensOn();
        crbt.BLEDiscoveryAndConnect(MAC, 60, false);
        xsens.advertise();
        idle();
        assertEquals("XSens", crbt.GetDeviceName());

        // Measurement starts only on request; 100 ms of looper time lets a packet arrive.
        crbt.BLEXSensStart();
        idleFor(100);
        assertTrue(xsens.measuring);
        assertArrayEquals(xsens.lastPacket, crbt.BLEGetPacket());

        crbt.BLEXSensStop();
        assertFalse(xsens.measuring);
        crbt.BLEXSensBattery();
        assertArrayEquals(new byte[]{76, 0}, crbt.BLEGetBatteryPacket());
        assertTrue(crbt.BLEIsXSensConnected());

        // Power-off reaches the sensor and drops the link through queued tasks, so idle() runs
        // before both checks.
        crbt.XSensPowerOff();
        idle();
        assertTrue(xsens.poweredOff);
        assertEquals("not_connected", crbt.BLEGetState());
    }

    @Test
    public void o2RingLiveReading() {
        O2RingStandIn ring = connectO2Ring();
        // These two values must lead the hex packet string, followed by 00.
        ring.liveSpo2 = 0x5E;
        ring.livePulse = 0x48;

        crbt.SendO2RTDataRequest();
        idle();
        // The packet itself is the failure message, so a mismatch shows what arrived.
        assertTrue(crbt.BLEGetO2Packet(), crbt.BLEGetO2Packet().startsWith("5E 48 00"));
    }

    @Test
    public void o2RingInfoRequestedBeforeItIsReadyIsSentOnceReady() {
        O2RingStandIn ring = new O2RingStandIn(activity, MAC);
        // One recording with one sample is stored on the ring before it connects.
        ring.record("20261215223000", Calendar.getInstance(), new int[]{95}, new int[]{60}, new int[]{0});
        discoverO2Ring(ring);
        assertEquals("connecting", crbt.BLEGetState()); // the MTU exchange is under way
        crbt.WriteO2InfoCmd(); // queued, not written
        // Until the command is sent, the info string is empty, not null.
        assertEquals("", crbt.BLEGetO2InfoPaccket());
        idleFor(BleStandIn.MTU_EXCHANGE_MS);

        // Once the ring is ready, the queued command runs and each recording name is listed
        // followed by a comma.
        assertEquals("20261215223000,", crbt.BLEGetO2InfoPaccket());
        assertEquals("87", crbt.GetO2Battery());
        assertEquals(0, ring.badFrames);
        // A BLE object that never received info reports software version 0.
        assertEquals(0, new BLE(BluetoothAdapter.getDefaultAdapter(), activity).getSoftwareVersion()); // no info
    }

    @Test
    public void o2RingInfoAskedWhileItArrivesInPartsIsReadOnceWhole() {
        connectO2Ring();
        crbt.WriteO2InfoCmd();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running one task at a time and polling between tasks checks that reading while the
        // answer is only partly in does not change the final result.
        while (!looper.isIdle()) {
            looper.runOneTask();
            crbt.BLEGetO2InfoPaccket(); // the host asks while the answer comes
            crbt.GetO2Battery();
        }
        assertEquals("87", crbt.GetO2Battery());
    }

    @Test
    public void o2RingRecordingDownloadsAsJson() throws Exception {
        O2RingStandIn ring = connectO2Ring();
        // Thirty samples: SpO2 cycles 88 to 97, pulse rises from 55 and motion cycles 0 to 2, so
        // the minimum SpO2 is 88.
        int[] spo2 = new int[30], pulse = new int[30], motion = new int[30];
        for (int i = 0; i < 30; i++) {
            spo2[i] = 88 + i % 10;
            pulse[i] = 55 + i;
            motion[i] = i % 3;
        }
        ring.record("20261215223000", Calendar.getInstance(), spo2, pulse, motion);

        // The ring is already ready, so idle() alone runs the whole download.
        crbt.WriteO2ReadCmd("20261215223000");
        idle();
        assertEquals("end", crbt.GetReadState());

        JSONObject track = new JSONObject(crbt.GetO2FileContent()).getJSONObject("recording_track");
        // Duration is the sample count times SAMPLE_SECONDS.
        assertEquals(30 * O2RingStandIn.SAMPLE_SECONDS, track.getInt("duration"));
        assertEquals(88, track.getInt("min_spo2"));
        // Each track field inflates to Arrays.toString of the recorded array, such as [88, 89,
        // ...].
        assertEquals(Arrays.toString(spo2), inflate(track.getString("spo2")));
        assertEquals(Arrays.toString(pulse), inflate(track.getString("heart_rate")));
        assertEquals(0, ring.badFrames);
    }

    @Test
    public void o2RingRecordingOver64KiBAskedBeforeItIsReadyDownloadsWhole() throws Exception {
        O2RingStandIn ring = new O2RingStandIn(activity, MAC);
        int n = 13200; // 66,040 bytes
        int[] spo2 = new int[n], pulse = new int[n], motion = new int[n];
        ring.record("20261215223000", Calendar.getInstance(), spo2, pulse, motion);
        discoverO2Ring(ring);
        crbt.WriteO2ReadCmd("20261215223000"); // queued until the ring is ready
        // Moving past the MTU exchange both readies the ring and runs the whole queued download.
        idleFor(BleStandIn.MTU_EXCHANGE_MS);
        assertEquals("end", crbt.GetReadState());
        JSONObject track = new JSONObject(crbt.GetO2FileContent()).getJSONObject("recording_track");
        // Splitting the inflated text on ", " counts the samples, which must equal n.
        assertEquals(n, inflate(track.getString("spo2")).split(", ").length);
    }

    @Test
    public void o2RingReadOfAMissingRecordingEnds() throws Exception {
        connectO2Ring();
        // No recording of that name was stored on the ring.
        crbt.WriteO2ReadCmd("20261216010000");
        idle();
        assertEquals("end", crbt.GetReadState());
        // A read of a missing recording still ends, with an empty recording_track object.
        assertEquals("{}", new JSONObject(crbt.GetO2FileContent()).getJSONObject("recording_track").toString());
    }

    /**
     * Decodes unwrapped Base64 and inflates it with one call into a 131,072-byte buffer, so any
     * output beyond that size would be cut off. The Inflater expects zlib-wrapped input.
     */
    private static String inflate(String encoded) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.decode(encoded, Base64.NO_WRAP));
        byte[] out = new byte[1 << 17];
        int n = inflater.inflate(out);
        return new String(out, 0, n);
    }

    @Test
    public void o2RingClockIsSynchronised() {
        O2RingStandIn ring = connectO2Ring();
        crbt.O2SyncTime();
        // The ring's clock must equal the current time to the second; a second boundary passing
        // between the sync and this check would make them differ.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss", Locale.getDefault()).format(new Date()), ring.clock);
    }
}
