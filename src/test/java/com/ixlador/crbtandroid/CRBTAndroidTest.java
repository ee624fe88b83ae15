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
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CRBTAndroidTest.ShadowSizedDownloadManager.class)
public class CRBTAndroidTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private CRBTAndroid crbt;
    private File logDir;
    private final List<String> hostMessages = new ArrayList<>();

    // As Android's: the size is unknown (-1) until the server tells it, and the cursor answers getInt for every column
    @Implements(DownloadManager.class)
    public static class ShadowSizedDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            shadowOf(request).setTotalSize(-1);
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            for (long id : shadowOf(query).getIds()) {
                ShadowRequest request = shadowOf(getRequest(id));
                cursor.addRow(new Object[]{request.getStatus(), request.getBytesSoFar(), request.getTotalSize()});
            }
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        logDir = new File(tmp.getRoot(), "logs");
        CRBTAndroid._instance = null;
        crbt = CRBTAndroid.getInstance();
        assertTrue(crbt.initialize(activity, true, logDir.getPath()));

        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hostMessages.add(intent.getAction() + "=" + intent.getStringExtra(ExternalNotify.EXTRA_MESSAGE));
            }
        }, new IntentFilter(ExternalNotify.ACTION_PREFIX + "activationBTCB"), Context.RECEIVER_EXPORTED);
    }

    @Test
    public void initializeLogsAndTellsTheHostWhenBluetoothTurnsOffAndOn() throws Exception {
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.ixlador.crbtandroid.activationBTCB=OFF", "com.ixlador.crbtandroid.activationBTCB=ON"), hostMessages);
        String log = new String(Files.readAllBytes(new File(logDir, "CRBTAndroid.log").toPath()));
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
        crbt.activateBT();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bleIsAvailableOnlyWhileTheGattServiceRuns() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertFalse(crbt.isBLEAvailable());

        ActivityManager.RunningServiceInfo gatt = new ActivityManager.RunningServiceInfo();
        gatt.service = new ComponentName("com.android.bluetooth", "com.android.bluetooth.gatt.GattService");
        shadowOf(am).setServices(Collections.singletonList(gatt));
        assertTrue(crbt.isBLEAvailable());
    }

    @Test
    public void useFiltFiltersWithZeroPhase() {
        // scipy.signal.filtfilt(b, a, x, padlen=6) on a 2nd order Butterworth low-pass (Wn 0.2)
        float[] x = {0.0f, 0.7442f, 1.1854f, 1.1632f, 0.735f, 0.1492f, -0.2716f, -0.2825f, 0.1687f, 0.9168f, 1.657f, 2.0882f};
        float[] expected = {-0.010686f, 0.349937f, 0.584968f, 0.631453f, 0.510499f, 0.318062f, 0.182916f, 0.212695f, 0.454351f, 0.887170f, 1.447847f, 2.066367f};
        assertArrayEquals(expected, crbt.UseFilt(x, new float[]{0.06745527f, 0.13491055f, 0.06745527f}, new float[]{1.0f, -1.1429805f, 0.4128016f}), 1e-5f);
    }

    @Test
    public void filesPermissionIsAskedOnlyWhenNotGranted() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int uid = activity.getApplicationInfo().uid;
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        crbt.CheckFilesPermission();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.getAction());
        assertEquals("package:com.ixlador.crbtandroid", request.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        crbt.CheckFilesPermission();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadReplacesTheOldApkAndReportsProgress() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File oldApk = new File(downloads, "Kari_old.apk");
        File other = new File(downloads, "euleriahome.apk");
        assertTrue(oldApk.createNewFile() && other.createNewFile());

        crbt.DowloadUpdate("http://localhost/kari.apk");
        assertFalse(oldApk.exists());
        assertTrue(other.exists());

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("http://localhost/kari.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/kari.apk"));

        shadowOf(request).setBytesSoFar(30);
        shadowOf(request).setTotalSize(120);
        awaitProgress(25);
        complete(request);

        crbt.DownloadEH("http://localhost/euleriahome.apk");
        assertFalse(other.exists());
        complete(shadowOf(dm).getRequest(1));
    }

    private void complete(DownloadManager.Request request) throws InterruptedException {
        shadowOf(request).setTotalSize(120);
        shadowOf(request).setBytesSoFar(120);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        awaitProgress(100);
    }

    private void awaitProgress(int expected) throws InterruptedException {
        for (int i = 0; i < 200 && crbt.GetDowloadProgress() != expected; i++)
            Thread.sleep(10);
        assertEquals(expected, crbt.GetDowloadProgress());
    }

    @Test
    public void installStartsThePackageInstallerOnASharedUri() {
        crbt.InstallNewApk("kari.apk");

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.ixlador.crbtandroid.fileprovider/downloads/kari.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void packageInstalledCheck() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ixlador.kari_test";
        shadowOf(activity.getPackageManager()).installPackage(info);

        assertTrue(crbt.isPackageInstalled("com.ixlador.kari_test"));
        assertFalse(crbt.isPackageInstalled("com.example.missing"));
    }
}
