/*
 * Robolectric tests of the CRBTAndroid singleton. Before each test the cached instance is cleared
 * and a new one is initialized on a fresh activity, with its log folder inside a temporary folder.
 * Each test then checks what the library reads or starts through Robolectric shadows: Bluetooth
 * state, BLE availability, the all-files permission request, APK install and package lookup. The
 * download tests serve files from a local HTTP server through the DownloadServiceStandIn shadow,
 * which copies on its own thread, so they poll with bounded sleeps instead of idling the looper.
 * setUp also records the Bluetooth activation notices the library broadcasts to the host, as
 * action=message strings.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;
import com.ixlador.crbtandroid.stubs.DownloadServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The shadow in the config makes each DownloadManager enqueue really fetch its URL, which the
 * download tests rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceStandIn.class)
public class CRBTAndroidTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private CRBTAndroid crbt;
    private File logDir;
    /**
     * Filled by the receiver from setUp, which runs on the main looper, so a test reads it only
     * after idling that looper.
     */
    private final List<String> hostMessages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        logDir = new File(tmp.getRoot(), "logs");
        // Clearing the cached singleton makes getInstance build a new one, so no state from an
        // earlier test in the same JVM carries over.
        CRBTAndroid._instance = null;
        crbt = CRBTAndroid.getInstance();
        // The folder given here is where the Bluetooth test later expects CRBTAndroid.log to be
        // written.
        assertTrue(crbt.initialize(activity, true, logDir.getPath()));

        // Only the activationBTCB action is kept, e.g.
        // "com.ixlador.crbtandroid.activationBTCB=OFF" when the message extra is OFF.
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hostMessages.add(intent.getAction() + "=" + intent.getStringExtra(ExternalNotify.EXTRA_MESSAGE));
            }
        }, new IntentFilter(ExternalNotify.ACTION_PREFIX + "activationBTCB"), Context.RECEIVER_EXPORTED);
    }

    @Test
    public void initializeLogsAndTellsTheHostWhenBluetoothTurnsOffAndOn() throws Exception {
        // OFF is sent before ON, and the expected list keeps that order, so the host must get the
        // notices in the order the states changed.
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        // Robolectric queues broadcast delivery on the main looper; without idling it, neither the
        // library nor the test receiver would have run yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.ixlador.crbtandroid.activationBTCB=OFF", "com.ixlador.crbtandroid.activationBTCB=ON"), hostMessages);
        String log = new String(Files.readAllBytes(new File(logDir, "CRBTAndroid.log").toPath()));
        // The whole log is the failure message, so a missing line can be seen in the report.
        assertTrue(log, log.contains("Module Init") && log.contains("Now BT is OFF!") && log.contains("Now BT is ON!"));
    }

    @Test
    public void errorTypesListTheGenericError() {
        assertArrayEquals(new String[]{"GENERIC"}, CRBTAndroid.getErrorTypes());
    }

    @Test
    public void bluetoothStateAndActivationRequest() {
        assertTrue(crbt.isBTAvailable());
        assertTrue(crbt.isBTEnabled());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(crbt.isBTEnabled());
        // With the adapter off, activateBT is expected to start ACTION_REQUEST_ENABLE; the
        // new-task flag is tested by mask, so other flags may be set too.
        crbt.activateBT();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bleIsAvailableWithTheFeatureOrWhileTheGattServiceRuns() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Three cases: without the LE feature and with no GATT service running the answer is
        // false; the system GattService running alone gives true; the LE feature alone, with no
        // services listed, gives true.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(crbt.isBLEAvailable());

        ActivityManager.RunningServiceInfo gatt = new ActivityManager.RunningServiceInfo();
        gatt.service = new ComponentName("com.android.bluetooth", "com.android.bluetooth.gatt.GattService");
        shadowOf(am).setServices(Collections.singletonList(gatt));
        assertTrue(crbt.isBLEAvailable());

        shadowOf(am).setServices(Collections.emptyList()); // as current Android lists only the app's own
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(crbt.isBLEAvailable());
    }

    @Test
    public void useFiltFiltersWithZeroPhase() {
        // scipy.signal.filtfilt(b, a, x, padlen=6) on a 2nd order Butterworth low-pass (Wn 0.2)
        float[] x = {0.0f, 0.7442f, 1.1854f, 1.1632f, 0.735f, 0.1492f, -0.2716f, -0.2825f, 0.1687f, 0.9168f, 1.657f, 2.0882f};
        // Reference output of scipy for the coefficients passed below; UseFilt must match each
        // sample to within 1e-5.
        float[] expected = {-0.010686f, 0.349937f, 0.584968f, 0.631453f, 0.510499f, 0.318062f, 0.182916f, 0.212695f, 0.454351f, 0.887170f, 1.447847f, 2.066367f};
        assertArrayEquals(expected, crbt.UseFilt(x, new float[]{0.06745527f, 0.13491055f, 0.06745527f}, new float[]{1.0f, -1.1429805f, 0.4128016f}), 1e-5f);
    }

    @Test
    public void filesPermissionIsAskedOnlyWhenNotGranted() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int uid = activity.getApplicationInfo().uid;
        ShadowEnvironment.addExternalDir("sdcard");
        // MODE_ERRORED marks all-files access as not granted, which must make CheckFilesPermission
        // open the settings screen for this app.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        crbt.CheckFilesPermission();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.getAction());
        // The request must name this app's own package as a package: URI.
        assertEquals("package:com.ixlador.crbtandroid", request.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        crbt.CheckFilesPermission();
        // Once access is allowed, no activity is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadReplacesTheOldApkAndReportsProgress() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // DowloadUpdate is expected to delete Kari_old.apk but keep euleriahome.apk, which tells
        // which files the update clears.
        File oldApk = new File(downloads, "Kari_old.apk");
        File other = new File(downloads, "euleriahome.apk");
        assertTrue(oldApk.createNewFile() && other.createNewFile());

        byte[] apk = new byte[3000];
        // A fixed seed gives the same 3000-byte payload on every run.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Sending the length tells the total size, so progress can reach 100.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            crbt.DowloadUpdate(url + "kari.apk");
            assertFalse(oldApk.exists());
            assertTrue(other.exists());
            // The copy runs on the shadow's own thread, so the file is polled for rather than read
            // at once.
            awaitDownload(new File(downloads, "kari.apk"), apk);

            // DownloadEH is expected to write over the empty euleriahome.apk made above.
            crbt.DownloadEH(url + "euleriahome.apk");
            awaitDownload(other, apk);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void downloadOfUnknownSizeThatIsRemovedOrFailsEndsItsProgressThread() throws Exception {
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "kari.apk");
        // Keeps the response open after its first 1000 bytes until the test counts this down.
        CountDownLatch release = new CountDownLatch(1);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on any thread, such as a progress thread, so the test can
        // assert none occurred; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/kari.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: the size is not told
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            crbt.DowloadUpdate(url + "kari.apk");
            // Waits up to about 5 s, in 10 ms steps, for the first 1000 bytes to reach the file.
            for (int i = 0; i < 500 && apk.length() < 1000; i++)
                Thread.sleep(10);
            Thread.sleep(100);
            // The total is still unknown, so progress must stay 0 even though bytes have arrived.
            assertEquals(0, crbt.GetDowloadProgress());

            // Removes id 0, taken as the id of this test's first download, so querying it returns
            // no row; its progress thread must then end without throwing.
            activity.getSystemService(DownloadManager.class).remove(0);
            awaitNoProgressThread();
            assertEquals(Collections.emptyList(), crashes);
            // Lets the server finish the held response before the next download starts.
            release.countDown();

            // A 404 makes getInputStream throw, so the shadow reports FAILED, and that progress
            // thread must end too.
            crbt.DownloadEH(url + "missing.apk"); // 404
            awaitNoProgressThread();
        } finally {
            // Counted down again in case an assertion failed first, so the held handler can
            // return; a second countDown does nothing.
            release.countDown();
            server.stop(0);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    // None seen for 100 ms: a thread just started shows no frame yet
    private static void awaitNoProgressThread() throws Exception {
        // Checks every 10 ms, at most 300 times (about 3 s); quiet counts checks in a row with no
        // thread seen and drops to 0 each time one is seen, so ten quiet checks are needed to stop
        // early.
        for (int i = 0, quiet = 0; i < 300 && quiet < 10; i++) {
            quiet = progressThreadRuns() ? 0 : quiet + 1;
            Thread.sleep(10);
        }
        assertFalse("a download's progress thread still polls", progressThreadRuns());
    }

    private static boolean progressThreadRuns() {
        // Any thread running a run method of a nested or anonymous class of CRBTAndroid (a name
        // with $) counts as a progress thread.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(frame ->
                frame.getClassName().startsWith(CRBTAndroid.class.getName() + "$") && frame.getMethodName().equals("run"));
    }

    // Progress 100 and the file holding what was served
    private void awaitDownload(File file, byte[] served) throws Exception {
        // Up to 500 tries, 10 ms apart (about 5 s); the loop ends early once progress is 100 and
        // the file matches, and the assertions after it show which part failed.
        for (int i = 0; i < 500 && !(crbt.GetDowloadProgress() == 100 && file.exists()
                && Arrays.equals(served, Files.readAllBytes(file.toPath()))); i++)
            Thread.sleep(10);
        assertEquals(100, crbt.GetDowloadProgress());
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void installStartsThePackageInstallerOnASharedUri() {
        crbt.InstallNewApk("kari.apk");

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file must be shared through the app's FileProvider under its downloads path, not as
        // a file: URI.
        assertEquals("content://com.ixlador.crbtandroid.fileprovider/downloads/kari.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer needs read permission on the content URI to open the APK.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void packageInstalledCheck() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ixlador.kari_test";
        // The shadow package manager only knows packages added like this, so the second name is
        // reported missing.
        shadowOf(activity.getPackageManager()).installPackage(info);

        assertTrue(crbt.isPackageInstalled("com.ixlador.kari_test"));
        assertFalse(crbt.isPackageInstalled("com.example.missing"));
    }
}
