/*
 * Plays the host app's part inside a Robolectric test. It builds an Activity, starts the
 * CRBTAndroid singleton with a log folder and registers a receiver for the activationBTCB
 * callback. It then queries Bluetooth status, runs the filter, connects a BLE sensor and a Classic
 * serial device, and prints the end of the log file. Bluetooth hardware exists only as Robolectric
 * shadows and the stubs package classes, so after each step whose effect arrives as a posted
 * callback, the main looper must be idled or advanced before the result is read.
 */
package com.ixlador.crbtandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;
import com.ixlador.crbtandroid.stubs.BlebStandIn;
import com.ixlador.crbtandroid.stubs.SerialDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// Does Unity's part: an Activity starts the plug-in, listens to what it sends and calls it.
// Run: mvn -q test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SerialDeviceStandIn.Shadow.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start and resume, so it can register
        // receivers and send broadcasts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The folder is resolved against the working directory, and the log file is read back from
        // this same folder at the end.
        File logFolder = new File("target/unity-host-logs").getAbsoluteFile();

        CRBTAndroid crbt = CRBTAndroid.getInstance();
        // CRBTAndroid.log, which is LogMgr's file name, is later read from the folder passed here.
        crbt.initialize(activity, true, logFolder.getPath());

        // The action is ACTION_PREFIX plus the callback name, the same way
        // ExternalNotify.sendMessage builds its intents, and the text travels in EXTRA_MESSAGE.
        IntentFilter filter = new IntentFilter(ExternalNotify.ACTION_PREFIX + "activationBTCB");
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("host got " + intent.getAction() + ": " + intent.getStringExtra(ExternalNotify.EXTRA_MESSAGE));
            }
        }, filter, Context.RECEIVER_EXPORTED);

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true); // a phone with BLE
        System.out.println("error types: " + Arrays.toString(CRBTAndroid.getErrorTypes()));
        System.out.println("Bluetooth available: " + crbt.isBTAvailable() + ", enabled: " + crbt.isBTEnabled()
                + ", BLE available: " + crbt.isBLEAvailable());

        // the system tells that Bluetooth went off
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Under Robolectric the broadcast is only queued on the main looper, and idle() delivers
        // it before the next steps run.
        shadowOf(Looper.getMainLooper()).idle();

        // These are twelve samples alternating 0 and 1. With a two-tap numerator and a one-tap
        // denominator, FiltFilt.doFiltfilt gets length 2 and pads by 3*(2-1) = 3, so 12 samples
        // are long enough.
        float[] signal = {0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f};
        System.out.println("filtered: " + Arrays.toString(crbt.UseFilt(signal, new float[]{0.5f, 0.5f}, new float[]{1f})));

        // a BLEB sensor at 25 Hz and a Classic serial device, played by their stand-ins
        BlebStandIn bleb = new BlebStandIn(activity, "C0:FF:EE:00:00:01", 7, 80);
        // The request goes out before the sensor advertises, and the BLE tests show the state is
        // scanning until it does.
        crbt.BLEDiscoveryAndConnect("C0:FF:EE:00:00:01", 25, false);
        bleb.advertise();
        // One second of looper time lets the sensor's periodic packets arrive; the BLE tests
        // expect 25 packets/s after such a second at 25 Hz.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("BLEB " + crbt.BLEGetState() + ", " + crbt.BLEObservedFrequency() + " packets/s, last "
                + Arrays.toString(crbt.BLEGetConnectionPacket("C0:FF:EE:00:00:01")));

        // The device is created before BTConnect, as the Classic tests also do, and its shadow
        // class is installed through @Config.
        new SerialDeviceStandIn(activity, "00:11:22:33:44:55", "SerialSensor");
        crbt.BTConnect("00:11:22:33:44:55");
        // Passing true for singleCMD sends the whole array in one write.
        crbt.BTWrite("00:11:22:33:44:55", new byte[]{SerialDeviceStandIn.START, 1, 42}, true);
        System.out.println("Classic read: " + Arrays.toString(crbt.BTRead("00:11:22:33:44:55", SerialDeviceStandIn.PACKET_LENGTH)));

        File log = new File(logFolder, "CRBTAndroid.log");
        List<String> lines = Files.readAllLines(log.toPath());
        System.out.println("log file " + log + ", " + lines.size() + " lines, the last:");
        // subList needs at least three log lines; with fewer it throws IndexOutOfBoundsException.
        lines.subList(lines.size() - 3, lines.size()).forEach(System.out::println);
    }
}
