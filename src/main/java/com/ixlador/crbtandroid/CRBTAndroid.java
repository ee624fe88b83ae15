/*
 * Provides one entry point through which a host drives Bluetooth Classic and BLE devices and
 * downloads and installs APK updates. initialize must run before anything else. It sets the log
 * path, wraps the default adapter in a BTClassic and a BLE helper, and can prompt the user to
 * switch Bluetooth on. It also subscribes to BLE's notifications through update and registers a
 * receiver that forwards adapter on/off changes through ExternalNotify. Most public methods
 * forward straight to mBTClassic or mBLE. The two download methods share the progress counter: a
 * background polling thread writes it and GetDowloadProgress reads it.
 */
package com.ixlador.crbtandroid;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.ixlador.crbtandroid.SpecificBT.BLE;
import com.ixlador.crbtandroid.SpecificBT.BTClassic;
import com.ixlador.crbtandroid.SpecificBT.FiltFilt;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.CRAndroidBTError;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.GenericBTE;
import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Observer;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Subject;
import com.ixlador.crbtandroid.UpdateUtils.ApkUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends Observer so that the BLE helper, once attach has been called in initialize, can push its
 * messages into update.
 */
public class CRBTAndroid extends Observer {

    /**
     * Null until initialize runs, so every forwarding method below assumes initialize has been
     * called.
     */
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BTClassic mBTClassic;
    private BLE mBLE;

    private FiltFilt filtFilt;
    /**
     * Download percentage from 0 to 100, replaced by a fresh counter at the start of each download
     * and updated by that download's polling thread.
     */
    private AtomicInteger progress;

    /**
     * Filled lazily by getInstance, which then returns the same object on every later call.
     */
    public static CRBTAndroid _instance;

    public CRBTAndroid() {
    }

    public static CRBTAndroid getInstance() {
        if (_instance == null) {
            _instance = new CRBTAndroid();
        }

        return _instance;
    }

    /**
     * Order matters: logging is configured before the first log call, and the helpers exist before
     * the receiver and the observer link are set up. Returns true on every path.
     */
    public boolean initialize(Context context, boolean activate, String logPath) {

        ExternalNotify.initialize(context);

        //Log file manager initialization
        LogMgr.setLogPath(logPath);
        LogMgr.log("Module Init");

        mContext = context;

        //Initialize the Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth; the helpers receive that
        // value as it is, and isBTAvailable reports the case.
        mBLE = new BLE(mBluetoothAdapter, mContext);
        mBTClassic = new BTClassic(mBluetoothAdapter, mContext);

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (activate)
            activateBT();

        // Subscribes to BLE's notifications so they reach update and are written to the log.
        this.mBLE.attach(this);

        //Register to BT status change notification
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered on the context the caller passed in, and it fires for every
        // adapter state change from now on.
        mContext.registerReceiver(this.mBTStateListner, filter);

        return true;
    }

    /**
     * Static, so it works without initialize; the names come out in the enum's declaration order.
     */
    public static String[] getErrorTypes() {
        String[] errorTypes = new String[CRAndroidBTError.Type.values().length];
        int i = 0;
        for (CRAndroidBTError.Type e : CRAndroidBTError.Type.values())
            errorTypes[i++] = e.toString();

        return errorTypes;
    }

    /**
     * Writes the notification text to the log as it is; the subject argument is not consulted.
     */
    public void update(Subject subject, String err) {
        LogMgr.log(err);
    }

    public void activateBT() {
        //Initialize the Bluetooth adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (isBTAvailable() && !mBluetoothAdapter.isEnabled()) {
            LogMgr.log("Bluetooth is off!");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext may be a non-Activity context,
            // which cannot start an activity without it.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(enableBtIntent);
        }
    }

    /**
     * Returns false, and logs with the GenericBTE error type, only when initialize found no
     * adapter.
     */
    public boolean isBTAvailable() {
        //check bt availability
        if (mBluetoothAdapter == null) {
            LogMgr.log("Bluetooth not available on the device.", new GenericBTE().getType());
            return false;
        }
        return true;
    }

    /**
     * Starts from the package manager's BLE feature flag, then also reports support if a running
     * service's class name matches the GATT service. The loop stops at the first match, and
     * Integer.MAX_VALUE places no cap on how many services are listed.
     */
    public boolean isBLEAvailable() {
        boolean result = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        ComponentName componentName;
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // BLE is supported when the device has the feature, or when the GATT service is running
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            componentName = service.service;
            if ("com.android.bluetooth.gatt.GattService".equals(componentName.getClassName())) {
                LogMgr.log("BLE supported on the device.");
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isBTEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Returns whatever the BLE helper reports for its own reset.
     */
    public boolean reset() {
        return mBLE.reset();
    }
    /*
     *
     *  Bluetooth Classic interface
     *
     */

    public void BTDiscovery() {
        // Each Classic method below passes the MAC address string through unchanged, so the
        // address format is decided by BTClassic.
        mBTClassic.discovery();
    }

    public void BTPair(String deviceMACAddr) {
        mBTClassic.pair(deviceMACAddr);
    }

    public void BTUnPair(String deviceMACAddr) {
        mBTClassic.unPair(deviceMACAddr);
    }

    public void BTConnect(String deviceMACAddr) {
        mBTClassic.connect(deviceMACAddr);
    }

    public void BTDisconnect(String deviceMACAddr) {
        mBTClassic.disconnect(deviceMACAddr);
    }

    public byte[] BTRead(String deviceMACAddr, int bytesNum) {
        return mBTClassic.read(deviceMACAddr, bytesNum);
    }

    public boolean BTWrite(String deviceMACAddr, byte[] buffer, boolean singleCMD) {
        return mBTClassic.write(deviceMACAddr, buffer, singleCMD);
    }

    public boolean BTAllign(String deviceMACAddr, byte header, int offset, int bytesNum) {
        // Passes the header byte, offset and byte count through to BTClassic, which uses them to
        // align the incoming stream.
        return mBTClassic.allign(deviceMACAddr, header, offset, bytesNum);
    }

    /*
     *
     *  Bluetooth Low Energy interface
     *
     */

    public void BLEDiscoveryAndConnect(String deviceType, int mode, boolean checkForm) {
        // The BLE section below forwards each call and return value one to one to the BLE helper
        // without checking any state here.
        mBLE.discoveryAndConnect(deviceType, mode, checkForm);
    }

    public int BLEObservedFrequency() {
        return mBLE.observedFreq();
    }

    public void BLEConnect(String macAddress) {
        mBLE.connect(macAddress);
    }

    public void BLEDisconnect(String macAddress) {
        mBLE.disconnect(macAddress);
    }

    public void BLERestartBT(String macAddress) {
        mBLE.restartBT(macAddress);
    }

    public void BLEXSensStart() {
        mBLE.XSensStart();
    }

    public void BLEXSensStop() {
        mBLE.XSensStop();
    }

    public void BLEXSensBattery() {
        mBLE.XSensReadBattery();
    }

    /**
     * XSensOn and XSensOff share SetXSens and differ only in the flag they pass.
     */
    public void XSensOn() {
        mBLE.SetXSens(true);
    }

    public void XSensOff() {
        mBLE.SetXSens(false);
    }

    public void O2SyncTime() {
        mBLE.syncTime();
    }

    public String GetDeviceName() {
        return mBLE.getDeviceName();
    }

    public void O2RingOn(){
        mBLE.SetO2Ring(true);
    }

    public void O2RingOff(){
        mBLE.SetO2Ring(false);
    }

    public String BLEGetO2Packet(){
        return mBLE.getO2Packet();
    }

    /**
     * Sends the info request; BLEGetO2InfoPaccket only returns what the BLE helper currently holds
     * for that packet.
     */
    public void WriteO2InfoCmd(){
        mBLE.writeO2InfoPacket();
    };
    public String BLEGetO2InfoPaccket(){
        return mBLE.getO2InfoPacket();
    }

    public void WriteO2ReadCmd(String startStop){
        mBLE.writeReadStartFile(startStop);
    }

    public String GetReadState(){
        return mBLE.getReadingState();
    }

    public void SendO2RTDataRequest(){
        mBLE.sendO2RTDataRequest();
    }

    public String GetO2FileContent(){
        return mBLE.getTheFileContent();
    }
    public String GetO2Battery(){
        return mBLE.getO2Battery();
    }

    public byte[] BLEGetPacket() {
        return mBLE.getPacket();
    }

    public byte[] BLEGetBatteryPacket() {
        return mBLE.getBatteryPacket();
    }

    public void XSensPowerOff() {
        mBLE.powerOff();
    }

    public byte[] BLEGetConnectionPacket(String macAddress) {
        return mBLE.getConnectionPkt(macAddress);
    }

    public byte[] BLEGetInfoPacket(String macAddress) {
        return mBLE.getInfoPkt(macAddress);
    }

    public boolean BLEIsXSensConnected() {
        return mBLE.isXSensConnected();
    }

    public String BLEGetState() {
        return mBLE.getState();
    }

    public String BLEGetDebugLogs() {
        return mBLE.getDebugLogs();
    }

    public int BLEGetScanAttempt() {
        return mBLE.getScanAttempt();
    }

    public int BLEGetStoredScanAttempt() {
        return mBLE.getStoredScanAttempt();
    }

    public int BLEGetConnectionAttempt() {
        return mBLE.getConnectionAttempt();
    }

    public long BLEGetLastSample() {
        return mBLE.getLastSample();
    }

    public void BLESetLogLevel(int level) {
        mBLE.setLogLevel(level);
    }


    /**
     * Hands the three arrays to the static FiltFilt.doFiltfilt and returns its output; no instance
     * state is involved.
     */
    public float[] UseFilt(float in[], float N[], float D[]){
        Log.d("Filter", "using filter");
        return FiltFilt.doFiltfilt( in, N, D);
    }

    /**
     * isExternalStorageManager exists only from API 30, so callers must check the SDK level first.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private boolean hasAllFilesPermission(){
        return Environment.isExternalStorageManager();
    }

    public void CheckFilesPermission()
    {
        // The && short-circuits, so hasAllFilesPermission is never reached below API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !hasAllFilesPermission())
        {
            // Opens this package's all-files-access settings page; the method does not wait for
            // the user's choice.
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            i.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            mContext.startActivity(i);
        }

    }

    //delete any previously downloaded apk and download the new one
    public void DowloadUpdate(String apkURL)
    {
        // Stale files are matched case-insensitively: any name containing "kari" and ending in
        // ".apk" is removed, so "Kari(1).APK" goes too. This keeps the fixed target name from
        // colliding with earlier downloads.
        String apkName = "kari";
        File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        LogMgr.logConsole("Files - Path: " + sdcard);
        // listFiles returns null when the directory cannot be listed, which is why the loop is
        // guarded.
        File[] files = sdcard.listFiles();
        if (files != null) {
            LogMgr.logConsole("Files - Size: "+ files.length);
            for (int i = 0; i < files.length; i++)
            {
                LogMgr.logConsole("Files - FileName:" + files[i].getName());
                if(files[i].getName().toLowerCase().contains("kari") && files[i].getName().toLowerCase().endsWith(".apk")){
                    boolean deleted = files[i].delete();
                    LogMgr.logConsole("Files - FileName:" + files[i].getName() + " deleted: " + deleted);
                }
            }
        }
        else{
            LogMgr.logConsole("Files - Path doesn't contains files");
        }

        progress = new AtomicInteger(0);
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(apkURL); // a String that contains the URL of the APK to download
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName + ".apk"); // the name of the file that you want to give to your downloaded file
        // The id returned by enqueue is the only link the polling thread has to this download.
        long reference = manager.enqueue(request);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                // Polls back to back with no pause until the download reports success or failure,
                // or its row disappears.
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(reference);
                    Cursor cursor = manager.query(q);
                    if (!cursor.moveToFirst()) { cursor.close(); break; } // the download was removed
                    // In this loop, reading a column reads the single row selected by the id
                    // filter.
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }
                    // Multiplying by 100L keeps the math in long and avoids overflow. For example,
                    // 30,000,000 of 40,000,000 bytes gives 3,000,000,000 / 40,000,000 = 75, while
                    // in int the product 3,000,000,000 would wrap. A total of zero or less,
                    // meaning the size is not yet known, leaves progress unchanged.
                    if (bytes_total > 0) progress.set((int) ((bytes_downloaded * 100L) / bytes_total));
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * Call only after DowloadUpdate or DownloadEH, because progress is created there. The value is
     * the latest percentage written by the polling thread.
     */
    public int GetDowloadProgress(){
        Log.d("AutoUpdater", "progress: " + progress.get());
        return progress.get();
    }

    /**
     * apkName must include the extension, for example "kari.apk", to match the file the download
     * methods write. The path's existence is only logged, and installApk is called either way.
     */
    public void InstallNewApk(String apkName){
        Log.d("AutoUpdater", "InstallNewApk");

        File sdcard = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        File path = new File(sdcard, apkName);
        LogMgr.logConsole("Files - Path where the apk: " + path + ", exist: " + path.exists());
        new ApkUtils().installApk(mContext, path);

    }

    //delete any previously downloaded apk and download the new one
    public void DownloadEH(String apkURL)
    {
        // Works the same way as DowloadUpdate but cleans up and writes its own file name. Both
        // methods share the progress field, so starting one while the other runs resets the
        // reported percentage.
        String apkName = "euleriahome";
        File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        LogMgr.logConsole("Files - Path: " + sdcard);
        File[] files = sdcard.listFiles();
        if (files != null) {
            LogMgr.logConsole("Files - Size: "+ files.length);
            for (int i = 0; i < files.length; i++)
            {
                LogMgr.logConsole("Files - FileName:" + files[i].getName());
                if(files[i].getName().toLowerCase().contains("euleriahome") && files[i].getName().toLowerCase().endsWith(".apk")){
                    boolean deleted = files[i].delete();
                    LogMgr.logConsole("Files - FileName:" + files[i].getName() + " deleted: " + deleted);
                }
            }
        }
        else{
            LogMgr.logConsole("Files - Path doesn't contains files");
        }

        progress = new AtomicInteger(0);
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(apkURL); // a String that contains the URL of the APK to download
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName + ".apk"); // the name of the file that you want to give to your downloaded file
        long reference = manager.enqueue(request);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(reference);
                    Cursor cursor = manager.query(q);
                    if (!cursor.moveToFirst()) { cursor.close(); break; } // the download was removed
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }
                    if (bytes_total > 0) progress.set((int) ((bytes_downloaded * 100L) / bytes_total));
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false; flags 0 asks for no extra details.
     */
    public boolean isPackageInstalled(String nomePacchetto) {
        PackageManager pm= mContext.getPackageManager();
        try {
            pm.getPackageInfo(nomePacchetto, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*
     *
     *  Private
     *
     */

    private final BroadcastReceiver mBTStateListner = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Compares against the same action the receiver was registered with.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no case and so is
                // ignored, as are the turning-on and turning-off states.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Forwards only the final OFF and ON states to the host, under the
                        // "activationBTCB" message name.
                        ExternalNotify.sendMessage("activationBTCB", "OFF");
                        LogMgr.log("Now BT is OFF!");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        ExternalNotify.sendMessage("activationBTCB", "ON");
                        LogMgr.log("Now BT is ON!");
                        break;
                }
            }
        }
    };
}
