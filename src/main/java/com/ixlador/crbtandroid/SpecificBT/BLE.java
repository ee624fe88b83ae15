/*
 * Drives one Bluetooth LE peripheral through scanning, GATT connection, service discovery and data
 * collection, in one of three modes picked by SetO2Ring and SetXSens before connecting (the
 * default mode reports deviceName "BLEB"). discoveryAndConnect scans until the target address
 * appears and then calls connect. From there the mGattCallback callbacks chain each step: services
 * discovered, notification descriptor written, start packet or MTU request sent, notifications
 * stored. Incoming values land in shared fields such as mDataBank, dataPacket, batteryPacket, the
 * hex string buffers and readingDataPacketContent, which callers poll through getters, while state
 * and debugLogs report progress as text. In isO2Ring mode each request is a framed packet closed
 * by a table-driven checksum, and currentCMD tells onCharacteristicChanged how to treat each
 * reply, so a file download runs as a request/reply loop that ends in readFileEnd.
 */
package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.ixlador.crbtandroid.SpecificBT.Utilities.BLEDataBank;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mode flags isO2Ring and IsXSens must be set before discoveryAndConnect.
 * onConnectionStateChange, onServicesDiscovered and onCharacteristicChanged branch on them as soon
 * as the link comes up, and changing them mid-session sends later callbacks down a different path.
 */
public class BLE extends AbsBluetooth {

    /**
     * These three UUIDs are matched in onServicesDiscovered by comparing string forms
     * case-insensitively, so the service is found first and its write and notify characteristics
     * are then picked out of that service only.
     */
    public static final UUID service_uuid_O2RING =
            UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
    public static final UUID write_uuid_O2RING =
            UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3");
    public static final UUID notify_uuid_O2RING =
            UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57");

    /**
     * Records whether the last write loop got writeCharacteristic to accept a write.
     * isXSensConnected reports this flag as the link status, so it stays true until a later write
     * attempt fails.
     */
    private boolean beingWritten = false;
    /**
     * Besides choosing the discovery branch, this flag stops the automatic rescan after a
     * disconnect and switches writePacket to its slow retry loop with a one-second pause before
     * each try.
     */
    private boolean IsXSens= false;

    /**
     * Created on the first STATE_CONNECTED callback and keyed by device address; a reconnect to
     * the same address replaces the earlier entry.
     */
    private Map<String, BluetoothGatt> mDeviceGattMap = null;
    /**
     * Keeps the latest value per device address and characteristic UUID; getCharacteristicValue,
     * getConnectionPkt and getInfoPkt read it back.
     */
    private BLEDataBank mDataBank = new BLEDataBank();

    /**
     * Set on the first scan result whose address matches, so results that keep arriving before
     * stopScan takes effect do not start a second connect.
     */
    private boolean found = false;
    /**
     * Requested sample rate. onDescriptorWrite turns it into the byte 100/freq inside the start
     * packet, so it only has effect in the default mode.
     */
    private int freq;
    /**
     * Counts scans since the last successful discovery; it is incremented when a scan starts and
     * set back to 0 once the target is found.
     */
    private int scan_attempt = 0;
    /**
     * Keeps the scan count at the moment the target was found, so getStoredScanAttempt can still
     * report it after scan_attempt is zeroed.
     */
    private int stored_scan_attempt = 0;
    private int conn_attempt = 0;
    /**
     * Lets the firmware byte of the first info packet be logged once per instance instead of on
     * every notification.
     */
    private boolean logged_fw =false;
    /**
     * When true, the default mode writes a different command at startup instead of enabling
     * notifications, skips enabling the data notification after that write, and a disconnect does
     * not trigger a rescan.
     */
    private boolean reset = false;
    /**
     * A byte, so it wraps from 127 to -128. The default mode appends it as an extra last byte to
     * each stored data packet, so successive stored values differ in that byte.
     */
    private byte counter;
    private long lastSample = 0;
    /**
     * Any value above 0 makes every bbc5 data packet get logged in hex.
     */
    private int logLevel = 0;

    /**
     * Non-null while an adapter restart is in progress; restartBT checks it so that only one state
     * receiver is ever registered at a time.
     */
    private BroadcastReceiver mReceiver = null;

    private String deviceName = "";
    /**
     * Taken from the reply to the read-start request and used both to size
     * readingDataPacketContent and to decide when the download loop stops.
     */
    private int fileSize;
    /**
     * Stays "reading" until the reply to readFileEnd arrives, which sets it to "end"; callers poll
     * it through getReadingState.
     */
    private String readingState = "reading";

    //O2Ring
    private byte[] readingDataPacket = null;
    /**
     * Destination buffer for the downloaded file, allocated with fileSize bytes in case 2 and
     * filled in order by addContent.
     */
    private byte[] readingDataPacketContent = null;
    /**
     * Collects notification fragments in case 3 until a complete framed reply is present; it is
     * reset to null once a frame has been handed on.
     */
    private byte[] pool = null;
    /**
     * Last raw notification value, used by the IsXSens data path and by the isO2Ring path,
     * returned by getPacket.
     */
    private byte[] dataPacket = null;
    private byte[] batteryPacket = null;

    private boolean isO2Ring = false;
    /**
     * Number of file bytes copied so far; it equals fileSize when the download is complete.
     */
    private int indexOfDownloadedFile;
    /**
     * Selects how isO2Ring notifications are handled: 0 live data, 1 info, 2 read-start reply, 3
     * file content, 4 read end, 5 time sync. The initial -1 matches no case, so notifications
     * before any request are only logged. Each request method sets it before writing.
     */
    private int currentCMD = -1,previousCMD=-1;

    /**
     * Filled during IsXSens discovery and used only by powerOff.
     */
    BluetoothGattCharacteristic deviceControl_cvc = null;
    /**
     * The characteristic that every command is written to. Discovery sets it in all three modes,
     * and the O2 request methods return early while it is null.
     */
    BluetoothGattCharacteristic main_cvc = null;
    /**
     * The data notification characteristic in every mode. The name matches the default-mode UUID,
     * but the isO2Ring and IsXSens branches store their own notify characteristic here too.
     */
    BluetoothGattCharacteristic cvc_bbc5 = null;
    BluetoothGattCharacteristic battery_cvc = null;

    // O2Ring readiness / queued read
    private boolean o2NotifyReady = false;
    /**
     * Requests made before o2NotifyReady is true are remembered here. onMtuChanged replays them
     * once the notification and MTU setup has finished, and discovery clears them.
     */
    private boolean pendingO2InfoRequest = false;
    private boolean pendingO2ReadStartRequest = false;
    private String pendingFileName = null;

    /**
     * The adapter argument goes only to the superclass. mAdapter is then taken from
     * BluetoothAdapter.getDefaultAdapter(), and enable() is requested when Bluetooth is off.
     */
    public BLE(BluetoothAdapter adapter, Context context) {
        super(adapter, context);

        try {
            this.tag = "";
            this.beingWritten = false;

            this.mAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mAdapter.isEnabled()!=true) {
                mAdapter.enable();
            }

            // enable() only starts switching the radio on, so while Bluetooth is still off the
            // scanner fetched here can be null; discoveryAndConnect fetches it again for that
            // reason.
            this.mScanner = mAdapter.getBluetoothLeScanner();

            this.logSpecific("Sub module creation");
            this.state = "not_connected";
            this.debugLogs = "";
            this.pck_times = new ArrayList<>();
            this.O2DataPacket="";
            this.mScanning = false;
        }
        catch(Exception e){
            this.logSpecific("Exception is " + e);
        }
    }

    /**
     * Starts one 10-second scan for the given device and schedules a check that either rescans or
     * restarts the adapter when the device was not seen. On a match, the scan callback stops
     * scanning and connects, and the GATT callbacks take over from there.
     */
    @Override
    public void discoveryAndConnect(BluetoothDevice dvc, int freq, boolean reset){
        this.logSpecific("Start BLE Discovery And Connect");

        // A new ScanCallback is built only when no scan is running. When a scan is already
        // running, the old callback keeps working, but the timeout below is still posted, so each
        // call adds one more delayed check.
        if(!this.mScanning) {
            this.found = false;
            this.freq = freq;
            this.reset = reset;

            if(this.mAdapter.isEnabled()!=true) {
                this.mAdapter.enable();
            }

            this.mScanner = mAdapter.getBluetoothLeScanner();
            this.mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();
                    logSpecific("ScanResult - Results " + result.getDevice().toString());
                    debugLogs = "ScanResult - Results " + result.getDevice().toString();

                    // Found-device broadcasts are suppressed when the context is the activity
                    // class named below; the target matching further down runs either way.
                    String sourceActivity = mContext.getClass().getName();

                    // addKnownDevice comes from the superclass and decides whether this device
                    // counts as new; only then is the com.ixlador.crbtapp.ble.found broadcast sent
                    // with the device as extra.
                    if((addKnownDevice(btDevice) && !sourceActivity.equals("com.unity3d.player.UnityPlayerActivity"))){
                        Intent intent = new Intent("com.ixlador.crbtapp.ble.found");
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
                        mContext.sendBroadcast(intent);
                    }

                    // Matching is by address only. The found flag keeps later results for the same
                    // address from starting another connect before stopScan takes effect.
                    if (btDevice.getAddress().equals(dvc.getAddress()) && !found) {
                        found = true;

                        mScanner.stopScan(mScanCallback);
                        state = "connecting";

                        logSpecific("Discovered, now connect: " + result.getDevice().toString());
                        debugLogs = "Discovered, now connect: " + result.getDevice().toString();



                        // connect blocks this scan callback until GATT leaves the disconnected
                        // state or gives up. The scan counters are moved afterwards; for example,
                        // a device found on the third scan leaves stored_scan_attempt at 3 and
                        // scan_attempt at 0.
                        connect(dvc);
                        stored_scan_attempt = scan_attempt;
                        scan_attempt = 0;
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> sr) {
                    logSpecific("BatchScanResult " + sr.size());
                    for (ScanResult result : sr) {
                        logSpecific("BatchScanResult - Results" + result.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    logSpecific("Scan Failed - Error Code: " + errorCode, 0);
                    debugLogs = "Scan Failed - Error Code: " + errorCode;
                    state = "not_connected";
                }
            };
        }
        else{

            this.logSpecific("Already scanning!");
            this.debugLogs = "Already scanning!";
        }
        // After 10 seconds the scan is stopped whether or not the device was found. If the adapter
        // was switched off in the meantime, it is switched back on instead of calling stopScan.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mScanner!= null && mAdapter.isEnabled()) {
                    mScanner.stopScan(mScanCallback);
                }
                else if(mScanner!= null && !mAdapter.isEnabled()) {
                    BluetoothAdapter.getDefaultAdapter().enable();
                }

                logSpecific("stop scanning - callback");
                debugLogs = "stop scanning - callback";
                mScanning = false;

                // Retry policy: scan_attempt has already been incremented when the scan started,
                // so scans 1 to 4 simply rescan and scan 5 cycles the adapter through restartBT
                // (then 10, 15 and so on), as does any timeout while the adapter is off.
                if (found == false && state == "scanning") {
                    logSpecific("sensor not found: restarting" + " (" + scan_attempt + ")");

                    if(scan_attempt %5 == 0 || !mAdapter.isEnabled()){
                        restartBT(dvc);
                    }

                    else {
                        discoveryAndConnect(dvc, BLE.this.freq, BLE.this.reset);
                    }
                }
            }
        }, 10000);

        // Only the first caller actually starts a scan and counts an attempt; a repeated call
        // while scanning just updates debugLogs.
        if(!this.mScanning) {
            this.mScanning = true;
            mScanner.startScan(mScanCallback); //if the scan hasn't started yet, it starts, otherwise nothing gets done
            this.state = "scanning";
            this.scan_attempt++;
        } else {
            this.debugLogs = "Already scanning!";
        }
    }

    @Override
    public void restartBT(final BluetoothDevice dvc){
        this.logSpecific("restarting BT");

        mScanner.stopScan(mScanCallback);

        if(this.mReceiver == null) {
            this.mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every adapter state broadcast, including intermediate ones, sets state to
                    // "not_connected" while the restart is in progress.
                    state = "not_connected";
                    final String action = intent.getAction();

                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                // restarts BT
                                BluetoothAdapter.getDefaultAdapter().enable();
                                break;
                            case BluetoothAdapter.STATE_ON:
                                logSpecific("restart complete");

                                // The receiver unregisters itself and clears mReceiver before
                                // rescanning, so a later restartBT call registers a fresh one.
                                context.unregisterReceiver(mReceiver);
                                mReceiver = null;

                                discoveryAndConnect(dvc, freq, reset);

                                break;
                        }
                    }
                }
            };

            this.mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        // Disabling the adapter comes last, after the receiver is in place, so that the STATE_OFF
        // broadcast is not missed.
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    @Override
    protected void connect(BluetoothDevice dvc){
        //Connect to the device, retrying if it does not connect within 5 seconds
        this.logSpecific("Connect");

        this.conn_attempt++;

        mBluetoothGatt = dvc.connectGatt(mContext, false, mGattCallback);
        BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        long start = System.currentTimeMillis();
        int conn_state_new = BluetoothProfile.STATE_DISCONNECTED;
        int conn_state_old;

        // Trace from conn_attempt 0: the call above makes it 1. After 5 seconds still
        // disconnected, the GATT is closed and reopened and conn_attempt becomes 2, which exceeds
        // 1, so the counter is zeroed and the loop ends with the second connectGatt still pending.
        while (conn_state_new == BluetoothProfile.STATE_DISCONNECTED){
            conn_state_old = conn_state_new;
            conn_state_new = btManager.getConnectionState(dvc, BluetoothProfile.GATT);

            if (conn_state_new != conn_state_old){
                this.logSpecific("connection state: " + conn_state_new);
            }

            if(System.currentTimeMillis() - start > 5000){
                // and retries
                this.mBluetoothGatt.disconnect();
                this.mBluetoothGatt.close();
                this.mBluetoothGatt = dvc.connectGatt(mContext, false, mGattCallback);
                start =  System.currentTimeMillis();
                this.conn_attempt++;
                this.logSpecific("restarting connection; attempt: "+this.conn_attempt);
                this.debugLogs =  "restarting connection; attempt: "+this.conn_attempt;
                if(this.conn_attempt>1){
                    this.debugLogs =  "could not connect after 2 attempts";
                    this.logSpecific("could not connect after 2 attempts");
                    this.conn_attempt = 0;
                    break;
                }
            }
        }
    }

    @Override
    protected void disconnect(BluetoothDevice dvc){
        if(IsXSens){this.writePacket(this.main_cvc, "010005");}

        if (this.mAdapter == null || mBluetoothGatt == null) {
            this.logSpecific("BluetoothAdapter not initialized");
            this.debugLogs = "BluetoothAdapter not initialized";
        }
        else {
            mBluetoothGatt.disconnect();
            this.state = "not_connected";
            this.deviceName = "";
        }
    }

    /**
     * Converts a hex string to bytes, for example "010005" to three bytes, and writes it to the
     * characteristic. The IsXSens mode waits one second before each of up to 10 attempts, so it
     * blocks for about 10 seconds when every attempt is refused. The other modes retry
     * immediately, with no attempt limit, until the write is accepted.
     */
    public void writePacket(BluetoothGattCharacteristic bc, String hexData){
        //Send datapacket
        this.logSpecific("Writing packet " + hexData + "" + bc.getUuid().toString().substring(4,8));
        this.debugLogs ="Writing packet " + hexData + "" + bc.getUuid().toString().substring(4,8);
        boolean loop_write = true;
        int retry_counter = 0;
        try {
            bc.setValue(this.hexStringToByteArray(hexData));
            if (this.IsXSens) {
                while (loop_write) {
                    Thread.sleep(1000);
                    retry_counter = retry_counter + 1;
                    boolean written = mBluetoothGatt.writeCharacteristic(bc);
                    this.logSpecific("Writing n." + (retry_counter - 1) + ", success: " + written);

                    if (written == true) {
                        this.beingWritten = true;
                        this.state = "connected";
                        break;
                    }

                    // With retry_counter starting at 0 and incremented before each write, this
                    // ends the loop after the tenth refused write.
                    if (retry_counter > 9) {
                        this.beingWritten = false;
                        break;
                    }
                }
            } else {
                loop_write = false;
                while (!loop_write) {
                    loop_write = mBluetoothGatt.writeCharacteristic(bc);
                    this.logSpecific("ndof "+(loop_write ? "written" : " write ko"));

                }
            }
        }
        catch(Exception e){
            this.logSpecific("Write gave an exception: " + e);
            this.beingWritten = false;
        }
    }

    /**
     * Stops any scan and closes the GATT object, leaving state at "not_connected". It does not
     * touch the reset field or the scan and connection counters.
     */
    public boolean reset() {
        this.logSpecific("Reset");
        if (mScanner != null && mScanCallback != null) {
            mScanner.stopScan(mScanCallback);
        }
        this.mScanning = false;

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        this.state = "not_connected";
        return true;
    }

    /**
     * Takes the value the Android characteristic object currently holds into batteryPacket. No
     * GATT read request is sent from here; the onDescriptorWrite path sends the actual
     * readCharacteristic.
     */
    public void readCharacteristic(BluetoothGattCharacteristic bc) {
        if (this.mAdapter == null || mBluetoothGatt == null) {
            // When there is no GATT object, the explanatory message itself is stored as state, so
            // getState returns this text rather than one of the usual state words.
            this.state = "BluetoothAdapter not initialized";
            return;
        }

        try {

            this.batteryPacket = bc.getValue();
        }
        catch (Exception e) {
            batteryPacket = null;
            this.logSpecific("Error while reading " + bc.getUuid().toString().substring(4,7) + ", the error was: " + e.getMessage());
        }
    }

    /**
     * Turns off battery notifications if their descriptor is marked on, then writes the start
     * command and enables notifications on the data characteristic. This only happens when
     * main_cvc is the 15172001 characteristic found during IsXSens discovery.
     */
    public void XSensStart(){
        try {

            if(RetrieveIfIsNotification(battery_cvc)) setNotificationOff(battery_cvc);

            if(main_cvc.getUuid().toString().equalsIgnoreCase("15172001-4947-11e9-8646-d663bd873d93")) {
                this.writePacket(this.main_cvc, "010105");
                this.setNotificationOn(this.cvc_bbc5);

            }
        }
        catch(Exception e){
            this.logSpecific("Starting XSens gave an exception: " + e);
        }
    }

    public void XSensStop(){
        try {
            // The null check lets isXSensConnected call this before discovery. In that case no
            // write happens and beingWritten keeps its previous value.
            if (this.main_cvc != null) {
                if (this.main_cvc.getUuid().toString().equalsIgnoreCase("15172001-4947-11e9-8646-d663bd873d93")) {
                    this.writePacket(this.main_cvc, "010005");
                }
            }
        }
        catch(Exception e){
            this.logSpecific("Stopping XSens gave an exception: " + e);
        }
    }

    public void XSensReadBattery(){
        this.readCharacteristic(this.battery_cvc);
    }

    /**
     * Enabling takes two steps: the local setCharacteristicNotification call and a write to the
     * CCCD on the peripheral. The write completes asynchronously in onDescriptorWrite, which
     * triggers the next setup step for each mode.
     */
    public void setNotificationOn(BluetoothGattCharacteristic c){
        if (c == null) {
            logSpecific("setNotificationOn: characteristic is null");
            return;
        }

        logSpecific("Setting notification/indication ON on " + c.getUuid());
        debugLogs = "Setting notification/indication ON on " + c.getUuid();

        try {
            boolean localNotifOk = mBluetoothGatt.setCharacteristicNotification(c, true);
            logSpecific("setCharacteristicNotification result: " + localNotifOk);

            // 0x2902 is the standard Client Characteristic Configuration Descriptor UUID; without
            // it the peripheral is never told to send updates, so the method stops here.
            BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

            if (d == null) {
                logSpecific("CCCD descriptor is null for characteristic " + c.getUuid());
                return;
            }

            boolean supportsIndicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            boolean supportsNotify = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;

            // Indication is chosen over notification when a characteristic supports both. A
            // characteristic supporting neither is only logged and its descriptor is left
            // unwritten.
            if (supportsIndicate) {
                d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                logSpecific("CCCD set to INDICATION for " + c.getUuid());
            } else if (supportsNotify) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                logSpecific("CCCD set to NOTIFICATION for " + c.getUuid());
            } else {
                logSpecific("Characteristic does not support notify/indicate: " + c.getUuid());
                return;
            }

            boolean started = mBluetoothGatt.writeDescriptor(d);
            logSpecific("writeDescriptor started: " + started);

            // A false return means the stack did not accept the descriptor write, so no
            // onDescriptorWrite callback will follow and the setup chain stops at this point.
            if (!started) {
                logSpecific("writeDescriptor returned false for " + c.getUuid());
            }
        }
        catch (Exception e) {
            logSpecific("Setting notification/indication ON gave an exception: " + e);
        }
    }


    /**
     * Checks the descriptor value held by the Android object. No read is sent to the peripheral,
     * so the answer reflects the last value set or received on this object. A null characteristic,
     * missing descriptor or unset value all count as off.
     */
    private boolean RetrieveIfIsNotification(BluetoothGattCharacteristic C){
        if (C == null) return false;

        BluetoothGattDescriptor d = C.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (d == null || d.getValue() == null) return false;

        return Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Mirrors setNotificationOn but always writes DISABLE_NOTIFICATION_VALUE, which turns off both
     * notification and indication.
     */
    public void setNotificationOff(BluetoothGattCharacteristic c){
        if (c == null) {
            logSpecific("setNotificationOff: characteristic is null");
            return;
        }

        logSpecific("Setting notification/indication OFF on " + c.getUuid());

        try {
            mBluetoothGatt.setCharacteristicNotification(c, false);

            BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (d == null) {
                logSpecific("CCCD descriptor is null while disabling for " + c.getUuid());
                return;
            }

            d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            boolean started = mBluetoothGatt.writeDescriptor(d);
            logSpecific("disable CCCD write started: " + started);
        }
        catch (Exception e){
            logSpecific("Setting notification/indication OFF gave an exception: " + e);
        }

    }

    //Bluetooth callbacks
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //Called when connection changes state
            //When a disconnection is detected, reconnection is made
            logSpecific("Connection State Change");

            String deviceAddress = gatt.getDevice().getAddress();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mDeviceGattMap == null) {
                    mDeviceGattMap = new HashMap<>();
                }

                // isO2Ring links report "connecting" here and are switched to "connected" only in
                // onMtuChanged, after notifications and the MTU request have completed.
                if(isO2Ring == false)
                    state = "connected";
                else
                    state = "connecting";


                //Set gatt and attach to the device notify
                mDeviceGattMap.put(deviceAddress, gatt);
                logSpecific("Connected Peripheral " + deviceAddress);
                debugLogs = "Connected Peripheral " + deviceAddress;
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The closed GATT object cannot be reused, so a later connection always comes from
                // a fresh connectGatt call.
                gatt.close();
                logSpecific("Disconnected Peripheral " + deviceAddress);
                state = "not_connected";

                if(!IsXSens && !reset){
                    discoveryAndConnect(deviceAddress, freq, reset);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            //Called when services are discovered
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logSpecific("Services Discovered");
                debugLogs = "Services Discovered";
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();

                if(gattServices==null){
                    logSpecific("Error Service Discovery " + status, 0);
                    state = "not_connected";
                } else {

                    // isO2Ring setup chain: enable notify on cvc_bbc5 here, then onDescriptorWrite
                    // requests a larger MTU, then onMtuChanged marks the link ready and replays
                    // queued requests.
                    if(isO2Ring == true){
                        for (BluetoothGattService service : gattServices) {

                            debugLogs = "Services are not null, found "+service.getUuid().toString();
                            if (service.getUuid().toString().equalsIgnoreCase(service_uuid_O2RING.toString())) {
                                debugLogs = "Found O2Ring Service";
                                deviceName = "O2Ring";
                                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                    int cprops = gattCharacteristic.getProperties();
                                    logSpecific("O2 notify char properties: " + cprops + " notify=" + ((cprops & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                                            + " indicate=" + ((cprops & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0));
                                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(write_uuid_O2RING.toString())) {
                                        logSpecific("Found and saved write characteristic: "+gattCharacteristic.getUuid().toString());
                                        debugLogs = "Found and saved write characteristic: "+gattCharacteristic.getUuid().toString();
                                        main_cvc = gattCharacteristic;
                                        int wprops = main_cvc.getProperties();
                                        logSpecific("WRITE characteristic properties: " + wprops + " write=" + ((wprops & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                                                + " writeNoResp=" + ((wprops & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                                                + " notify=" + ((wprops & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                                                + " indicate=" + ((wprops & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                                                + " read=" + ((wprops & BluetoothGattCharacteristic.PROPERTY_READ) != 0));
                                    }

                                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(notify_uuid_O2RING.toString())) {
                                        cvc_bbc5 = gattCharacteristic;
                                        // Readiness and queued requests are cleared before
                                        // re-enabling notifications, so any request queued before
                                        // this discovery is dropped rather than sent on the new
                                        // link.
                                        o2NotifyReady = false;
                                        pendingO2InfoRequest = false;
                                        pendingO2ReadStartRequest = false;
                                        pendingFileName = null;
                                        setNotificationOn(cvc_bbc5);

                                    }
                                }
                                // Only the first matching service is used, and the loop over the
                                // remaining services stops here.
                                break;
                            }

                        }
                    }

                    else if (IsXSens == false) {
                        // Default-mode setup chain: enable notify on bbc3, whose descriptor write
                        // sends the rate packet to bbc1; that write's completion enables notify on
                        // bbc5. With reset true, a different command goes to bbc1 and bbc5 is not
                        // enabled.
                        Iterator<BluetoothGattService> gattServiceIterator = gattServices.iterator();
                        // This local variable holds the bbc3 characteristic for the
                        // setNotificationOn call below; it is separate from the battery_cvc field
                        // of the same name.
                        BluetoothGattCharacteristic battery_cvc = null;
                        deviceName = "BLEB";
                        logSpecific("Checking BLEB services");
                        while (gattServiceIterator.hasNext()) {

                            BluetoothGattService gatt_S = gattServiceIterator.next();
                            logSpecific("Check service " + gatt_S.getUuid().toString());

                            List<BluetoothGattCharacteristic> characteristic_List = gatt_S.getCharacteristics();

                            for (BluetoothGattCharacteristic Ch : characteristic_List) {
                                logSpecific("Characteristic " + Ch.getUuid());
                                // These UUID comparisons use exact, case-sensitive equality, so
                                // they depend on UUID.toString() producing lowercase text.
                                if (Ch.getUuid().toString().equals("0000bbc5-0000-1000-8000-00805f9b34fb")) {
                                        cvc_bbc5 = Ch;
                                }

                                if (Ch.getUuid().toString().equals("0000bbc3-0000-1000-8000-00805f9b34fb")) {
                                    battery_cvc = Ch;
                                }

                            if(Ch.getUuid().toString().equals("0000bbc1-0000-1000-8000-00805f9b34fb")) {
                                    main_cvc = Ch;
                                }
                            }
                            logSpecific("Startup: reset? " + reset);
                        }

                        if(!reset) {
                            logSpecific("going to set notification on battery char");
                            setNotificationOn(battery_cvc);
                        } else {
                            writePacket(main_cvc, "0200000000000000");
                        }
                    }
                    else{

                        // IsXSens setup: the characteristics are collected from three services.
                        // Writing the command to 15172001 leads onCharacteristicWrite to enable
                        // notify on cvc_bbc5, and that descriptor write in turn triggers the
                        // battery read.
                        Iterator<BluetoothGattService> gattServiceIterator = gattServices.iterator();
                        deviceName = "XSens";
                        logSpecific("Checking XSens services");
                        while (gattServiceIterator.hasNext()) {

                            BluetoothGattService gatt_S = gattServiceIterator.next();
                            logSpecific("Check service " + gatt_S.getUuid().toString());

                            if (gatt_S.getUuid().toString().equalsIgnoreCase("15172000-4947-11e9-8646-d663bd873d93")) {
                                List<BluetoothGattCharacteristic> characteristic_List = gatt_S.getCharacteristics();

                                for (BluetoothGattCharacteristic Ch : characteristic_List) {

                                    if (Ch.getUuid().toString().equalsIgnoreCase("15172004-4947-11e9-8646-d663bd873d93")) {
                                        cvc_bbc5 = Ch;
                                    }

                                    if (Ch.getUuid().toString().equalsIgnoreCase("15172001-4947-11e9-8646-d663bd873d93")) {
                                        main_cvc = Ch;
                                        // writePacket in IsXSens mode sleeps at least one second,
                                        // so this discovery callback stays blocked during the
                                        // write attempts.
                                        writePacket(main_cvc, "010005");
                                    }
                                }
                            }

                            else if (gatt_S.getUuid().toString().equalsIgnoreCase("15173000-4947-11e9-8646-d663bd873d93")){
                                List<BluetoothGattCharacteristic> characteristic_List = gatt_S.getCharacteristics();
                                for (BluetoothGattCharacteristic Ch : characteristic_List) {
                                    if (Ch.getUuid().toString().equalsIgnoreCase("15173001-4947-11e9-8646-d663bd873d93")) {
                                        battery_cvc = Ch;
                                    }
                                }
                            }

                            else if(gatt_S.getUuid().toString().equalsIgnoreCase("15171000-4947-11e9-8646-d663bd873d93")){
                                List<BluetoothGattCharacteristic> characteristic_List = gatt_S.getCharacteristics();
                                for (BluetoothGattCharacteristic Ch : characteristic_List) {
                                    if (Ch.getUuid().toString().equalsIgnoreCase("15171002-4947-11e9-8646-d663bd873d93")) {
                                        deviceControl_cvc = Ch;
                                        debugLogs="found device control characteristic";
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //Read functions calls this callback when the read is done
            if(characteristic.getUuid().toString().equalsIgnoreCase("15173001-4947-11e9-8646-d663bd873d93")){
                batteryPacket = characteristic.getValue();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logSpecific("MTU impostata con successo: " + mtu);
            } else {
                logSpecific("Errore nell'impostazione MTU. Status: " + status);
            }
            if (isO2Ring && cvc_bbc5 != null) {
                o2NotifyReady = true;
                state = "connected";
                logSpecific("O2Ring fully ready");

                if (pendingO2InfoRequest) {
                    pendingO2InfoRequest = false;
                    writeO2InfoPacketInternal();
                }
                if (pendingO2ReadStartRequest) {
                    // The file name is copied and the pending fields cleared before the write, so
                    // a nested queueing call cannot lose or repeat the request.
                    String name = pendingFileName;
                    pendingO2ReadStartRequest = false;
                    pendingFileName = null;
                    writeReadStartFileInternal(name);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            logSpecific("onCharacteristicChanged called, UUID: " + characteristic.getUuid() + "" + isO2Ring + ", deviceName: " + deviceName + ", currentCMD: "+currentCMD);

            // The isO2Ring branch is taken when either the flag is set or discovery has already
            // named the device "O2Ring".
            if (!"O2Ring".equals(deviceName) && !isO2Ring) {
                if(!IsXSens) {
                    logSpecific("Bleb reading data");
                    if (characteristic.getUuid().toString().equals("0000bbc3-0000-1000-8000-00805f9b34fb")) {
                        byte[] data = characteristic.getValue();
                        mDataBank.updateData(mBluetoothGatt.getDevice().getAddress(), characteristic.getUuid().toString(), data);

                        // Byte 0 of the first info packet is logged as firmware version; byte 6 of
                        // every info packet is logged as battery. An info packet shorter than 7
                        // bytes would throw at data[6].
                        if(data != null && !logged_fw){
                            logged_fw = true;
                            logSpecific("FW version: "+data[0]);
                            logSpecific("info packet: "+bytesToHex(data));
                        }

                        if (data != null) {
                            logSpecific("battery: "+data[6]);
                            logSpecific("info packet: "+bytesToHex(data));
                        }
                    } else {
                        state = "connected";
                        byte[] data = characteristic.getValue();

                        if (data != null) {
                            if (characteristic.getUuid().toString().equals("0000bbc5-0000-1000-8000-00805f9b34fb")) {
                                if (logLevel > 0) {
                                    logSpecific("quaternion packet: "+bytesToHex(data));
                                }

                                lastSample = System.currentTimeMillis();
                            }

                            String deviceAddress = mBluetoothGatt.getDevice().getAddress();
                            // The counter is advanced before being appended. For example, a
                            // 20-byte notification is stored as 21 bytes whose last byte is the
                            // new counter value.
                            counter += 1;
                            byte[] newData = new byte[data.length + 1];
                            System.arraycopy(data, 0, newData, 0, data.length);
                            newData[newData.length - 1] = counter;

                            mDataBank.updateData(deviceAddress, characteristic.getUuid().toString(), newData);
                            // Sliding window for observedFreq: timestamps older than 1016 ms are
                            // dropped and the current one is added. A steady 50 packets per second
                            // therefore keeps about 50 entries.
                            ArrayList<Long> stored_pck_times = new ArrayList<>();

                            for (Long packet : pck_times) {
                                if (System.currentTimeMillis() - packet < 1016) { //1000ms and 16ms of patience
                                    stored_pck_times.add(packet);
                                }
                            }

                            stored_pck_times.add(System.currentTimeMillis());
                            pck_times = stored_pck_times;
                        }
                    }
                } else {
                    // IsXSens data is stored with the current counter appended, but this path
                    // never advances the counter, so the appended byte keeps whatever value the
                    // default path last left there.
                    if (characteristic.getUuid().toString().equalsIgnoreCase("15172004-4947-11e9-8646-d663bd873d93")) {

                        byte[] data = characteristic.getValue();
                        if (data != null) {

                            byte[] newData = new byte[data.length + 1];
                            System.arraycopy(data, 0, newData, 0, data.length);
                            newData[newData.length - 1] = counter;

                            String deviceAddress = mBluetoothGatt.getDevice().getAddress();
                            mDataBank.updateData(deviceAddress, characteristic.getUuid().toString(), newData);

                            dataPacket = data;
                            lastSample = System.currentTimeMillis();
                            ArrayList<Long> stored_pck_times = new ArrayList<>();

                            for (Long packet : pck_times) {
                                if (System.currentTimeMillis() - packet < 1016) { //1000ms and 16ms of patience
                                    stored_pck_times.add(packet);
                                }
                            }

                            stored_pck_times.add(System.currentTimeMillis());
                            pck_times = stored_pck_times;
                        }
                    } else if (characteristic.getUuid().toString().equalsIgnoreCase("15173001-4947-11e9-8646-d663bd873d93")) {

                        byte[] data = characteristic.getValue();

                        if (data != null) {
                            batteryPacket = data;
                            ArrayList<Long> stored_pck_times = new ArrayList<>();
                            for (Long packet : pck_times) {
                                if (System.currentTimeMillis() - packet < 1016) { //1000ms and 16ms of patience
                                    stored_pck_times.add(packet);
                                }
                            }

                            stored_pck_times.add(System.currentTimeMillis());
                            pck_times = stored_pck_times;
                        }
                    }
                }
                
            } else {
                debugLogs="Characteristic "+characteristic.getUuid().toString() + " changed";

                state = "connected";
                dataPacket = characteristic.getValue();
                // Every isO2Ring notification is logged with its length, and the stored value
                // becomes the latest dataPacket whatever command is current.
                debugLogs = "current cmd" + currentCMD+"Packet length: "+dataPacket.length;
                logSpecific("current cmd" + currentCMD+"Packet length: "+dataPacket.length);
                switch (currentCMD){
                    case 0:
                        //sendO2RTDataRequest
                        O2DataPacket=O2DataPacket+bytesToHex(dataPacket);
                        debugLogs="Packet O2Data : "+O2DataPacket;
                        logSpecific("Packet  O2Data : "+O2DataPacket);
                        break;
                    case 1:
                        //WriteO2InfoPacket
                        O2InfoDataPacket=O2InfoDataPacket+bytesToHex(dataPacket);
                        debugLogs="Packet O2Info : "+O2InfoDataPacket;
                        logSpecific("Packet O2Info : "+O2InfoDataPacket);
                        break;
                    case 2:
                        // take the packet that is just the index file
                        debugLogs="in reading state case 2";
                        logSpecific("in reading state case 2 ");
                        readingDataPacket = characteristic.getValue();
                        debugLogs="in reading state case 2 byte array "+Arrays.toString(readingDataPacket);
                        logSpecific("in reading state case 2  byte array "+Arrays.toString(readingDataPacket));

                        // Shorter replies are skipped without changing currentCMD, so the next
                        // notification is again handled as a read-start reply.
                        if (readingDataPacket == null || readingDataPacket.length < 9) {
                            logSpecific("in reading state case 2 packet too short");
                            break;
                        }

                        // Bytes 7–10 give the file size in little-endian order; for example 0x00
                        // 0x10 0x00 0x00 gives 4096. copyOfRange pads past the end with zeros, so
                        // a 9- or 10-byte reply yields a size from the bytes that exist.
                        fileSize = toUInt(Arrays.copyOfRange(readingDataPacket, 7, 11));

                        readingDataPacketContent = new byte[fileSize];//make the destination array of the file size
                        indexOfDownloadedFile = 0;
                        debugLogs="in reading state case 2 file size"+toUInt(Arrays.copyOfRange(readingDataPacket, 7, 11));
                        logSpecific("in reading state case 2 "+toUInt(Arrays.copyOfRange(readingDataPacket, 7, 11)));
                        debugLogs="in reading state case 2 byte array "+Arrays.toString(readingDataPacket);
                        logSpecific("in reading state case 2  byte array"+Arrays.toString(readingDataPacket));

                        // Sends the first content request, which switches currentCMD to 3; from
                        // then on each completed reply triggers the next request.
                        readFileContent();


                        break;

                    case 3:
                        //readFileContent


                        byte[] pck = characteristic.getValue();

                        // Fragments are appended until the pool starts with 0x55 0x00 0xFF and
                        // holds the whole frame: 7 header bytes, data length from bytes 5–6, plus
                        // one checksum byte. With data length 512, the frame is complete at 520
                        // bytes.
                        pool=this.addToPool(pool,pck);

                        byte[] re = null;
                        if( pool!=null && pool.length>=7&& pool[0] == (byte)0x55 && pool[1] ==(byte) 0x00 && pool[2] == (byte) 0xFF) {
                            int length=toUInt(Arrays.copyOfRange(pool, 5, 7))+7+1;
                            if(pool.length>=length) {
                                re=Arrays.copyOfRange(pool, 0, length);
                                onResponseReceived(re);
                                // The pool is dropped after each frame, together with any bytes
                                // received past the frame length.
                                pool=null;
                            }
                        }


                        break;
                    case 4:
                        //readFileEnd
                        readingState = "end";
                        break;
                    case 5:
                        debugLogs="case 5 sync";
                        logSpecific("case 5 sync ");
                        //sync
                        break;
                }
                // previousCMD is only written in the code shown here.
                previousCMD = currentCMD;
            }
        }
        // Appends pck to pool. With a null pool the packet array itself is returned, not a copy;
        // otherwise a new array of both lengths is built, for example 20 plus 20 bytes gives 40.
        public byte[] addToPool(byte[] pool,byte[] pck){
            byte[] re=null;
            if(pool==null){
                re = pck;
            }
            else{
                re = new byte[pool.length + pck.length];
                for( int i = 0; i < pool.length; i++){
                    re[i] = pool[i];
                }
                for( int i = 0; i < pck.length; i++){
                    re[pool.length + i] = pck[i];
                }
            }
            return re;
        }
        // Looks for a 0x55 0x00 0xFF header at any offset whose byte 3 equals curSeqNo and whose
        // full frame is present with a matching checksum. Each valid frame is handed to
        // onResponseReceived, and the remainder is scanned recursively. The return value is the
        // unprocessed remainder, or null when a frame ended exactly at the end.
        public byte[] hasResponse(byte[] pool){

            if (pool != null && pool.length >= 8) {
                for (int i = 0; i < pool.length - 7; i++) {
                    if (pool[i] == (byte) 0x55 && pool[i + 1] == (byte) 0x00 && pool[i + 2] == (byte) 0xFF) {

                        int seqNo = pool[i + 3] & 0xFF;

                        if (seqNo == curSeqNo) {
                            int dataLen = toUInt(Arrays.copyOfRange(pool, i + 5, i + 7));

                            // The frame spans 7 header bytes, dataLen payload bytes and one
                            // checksum byte, so endPos is i + 8 + dataLen.
                            int endPos = i + 8 + dataLen;

                            if (endPos <= pool.length) {
                                byte[] pkg = Arrays.copyOfRange(pool, i, endPos);
                                if (pkg[pkg.length - 1] == this.calCRC8(pkg)) {
                                    onResponseReceived(pkg);
                                    return hasResponse(endPos == pool.length ? null : Arrays.copyOfRange(pool, endPos, pool.length));
                                }
                            }
                        }
                    }
                }
            }
            return pool;
        }
        // Runs the table lookup over every byte except the last, so the result can be compared
        // with a packet's trailing checksum byte. An empty or null array gives 0.
        public byte calCRC8(byte[] data) {
            byte crc = 0;

            if (data == null || data.length == 0) {
                return crc;
            }

            for (int i = 0; i < data.length - 1; i++) {
                crc = (byte) Table_CRC8[(crc ^ data[i]) & 0xff];

            }
            return crc;
        }
        // Copies the frame payload, bytes 7 up to 7 + dataLen, into the file buffer. It then asks
        // for the next block while bytes remain, or sends readFileEnd once fileSize bytes have
        // been collected.
        private void onResponseReceived(byte[] pkg){

            int dataLen = toUInt(Arrays.copyOfRange(pkg, 5, 7));
            byte[] data=Arrays.copyOfRange(pkg, 7, dataLen + 7);
            addContent(data);

            debugLogs="in reading state case 3 download progress "+indexOfDownloadedFile+"/"+fileSize;
            logSpecific("in reading state case 3 download progress "+indexOfDownloadedFile+"/"+fileSize);
            debugLogs="in reading state case 3 byte array "+Arrays.toString(readingDataPacketContent);
            logSpecific("in reading state case 3  byte array"+Arrays.toString(readingDataPacketContent));

            //if not at the end ( means if the indexOfDownloadedFile is < the fileSize) keep on making the request by calling the readFileContent again
            if(indexOfDownloadedFile < fileSize) readFileContent();
                //if it finished finish with readFileEnd
            else readFileEnd();

        }

        // Copies at most the bytes still missing into the file buffer and advances
        // indexOfDownloadedFile. Example: with fileSize 1000, index 896 and a 512-byte snippet,
        // only 104 bytes are copied and the index reaches 1000.
        public void addContent(byte[] snippet){

            debugLogs="non ho finito ma sono entrato  "+indexOfDownloadedFile+"/"+fileSize;
            logSpecific("non ho finito ma sono entrato "+indexOfDownloadedFile+"/"+fileSize);


            if(indexOfDownloadedFile >= fileSize){
                debugLogs="ho finito  "+indexOfDownloadedFile+"/"+fileSize;
                logSpecific("ho finito "+indexOfDownloadedFile+"/"+fileSize);
                return;
            }
            if (snippet == null || readingDataPacketContent == null) {
                return;
            }
            // The bound uses the smaller of fileSize and the buffer length, so a buffer shorter
            // than fileSize can never be overrun.
            int count = Math.min(snippet.length, Math.min(fileSize, readingDataPacketContent.length) - indexOfDownloadedFile);
            if (count <= 0) {
                return;
            }
            System.arraycopy(snippet,0,readingDataPacketContent,indexOfDownloadedFile,count);

            indexOfDownloadedFile+=count;



        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    logSpecific("Successfully written characteristic " + characteristic.getUuid());
                    debugLogs = "Successfully written characteristic " + characteristic.getUuid();

                    if (characteristic.getUuid().toString().equalsIgnoreCase("0000bbc1-0000-1000-8000-00805f9b34fb")) {
                        if (reset == false) {
                            logSpecific("Setting quaternions");
                            setNotificationOn(cvc_bbc5);
                        }
                    }
                    if (characteristic.getUuid().toString().equalsIgnoreCase("15172001-4947-11e9-8646-d663bd873d93")) {
                        logSpecific("Written characteristic 2001");
                        setNotificationOn(cvc_bbc5);
                    }
                } catch (Exception e) {
                    logSpecific(e.getMessage());
                }
            } else {
                logSpecific("Error Response - failed to write characteristic: " + status, 0);
                debugLogs = "Error Response - failed to write characteristic: " + status;
                // For status 133 only, the link is rebuilt by scanning again for the same address
                // with the stored freq and reset values; other failure codes are only logged.
                if (status == 133) {
                    String deviceAddress = gatt.getDevice().getAddress();
                    discoveryAndConnect(deviceAddress, freq, reset);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            debugLogs = "OnDescriptorWrite";
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (isO2Ring == true && descriptor != null && descriptor.getCharacteristic() != null
                        && cvc_bbc5 != null
                        && descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(cvc_bbc5.getUuid().toString())) {

                    logSpecific("O2Ring notify/indicate READY on " + cvc_bbc5.getUuid());

                    // negotiate a bigger MTU

                    gatt.requestMtu(512);

                }
                else if (IsXSens == false){
                    logSpecific("Succesfully written descriptor");
                    if (descriptor != null && descriptor.getCharacteristic() != null
                            && descriptor.getCharacteristic().getUuid() != null){
                            logSpecific("Succesfully written descriptor: "+ descriptor.getCharacteristic().getUuid());

                            String deviceAddress = gatt.getDevice().getAddress();
                            logSpecific("Update Notification State For Characteristic " + deviceAddress + " " + descriptor.getCharacteristic().getUuid());

                                if (descriptor.getCharacteristic().getUuid().toString().equals("0000bbc3-0000-1000-8000-00805f9b34fb")) {
                                    logSpecific("building packet");
                                    String str;
                                    // Worked example: freq 50 gives 100/50 = 2, formatted "02",
                                    // and the packet "0101" + "02" + "0000000000" =
                                    // "0101020000000000". freq 3 gives 33, formatted "21". freq 0,
                                    // or any freq above 100, gives "00".
                                    if (freq != 0) {
                                        str = String.format("%02X", 100/freq);
                                    } else {
                                        str = "00";
                                    }
                                    String packet = "0101000000000000".substring(0,4) + str + "0101000000000000".substring(6,16);
                                    logSpecific("writing packet " + packet);
                                    writePacket(main_cvc, packet);
                                }


                    }else {
                        logSpecific("Error Descriptor Write Failed: characterstic or uuid blank", 0);
                    }
                } else {
                    if(descriptor != null && descriptor.getCharacteristic() != null)
                    if (descriptor.getCharacteristic().getUuid() != null){
                        logSpecific("Successfully written descriptor: "+ descriptor.getCharacteristic().getUuid());
                        debugLogs = "Successfully written descriptor: "+ descriptor.getCharacteristic().getUuid();
                        // The read result arrives in onCharacteristicRead, which stores it in
                        // batteryPacket.
                        mBluetoothGatt.readCharacteristic(battery_cvc);
                    }
                }

            } else {
                logSpecific("Error Descriptor Write Failed: " + status, 0);
            }
        }
    };

    // O2 Variable
    private int seqNo = 0;
    /**
     * Sequence number of the request most recently sent; hasResponse accepts only frames whose
     * byte 3 matches it.
     */
    public int curSeqNo = 0;
    /**
     * Space-separated hex of the live-data reply, built up in case 0 and sliced by getO2Packet.
     */
    private String O2DataPacket;
    private String O2InfoDataPacket = "";
    /**
     * These three lists are cleared and refilled from the downloaded file on each
     * getTheFileContent call.
     */
    private ArrayList<Integer> spo2List = new ArrayList<>();
    private ArrayList<Integer> prList = new ArrayList<>();
    private ArrayList<Integer> acceleration = new ArrayList<>();

    private BluetoothLeScanner mScanner;
    BluetoothAdapter mAdapter = null;
    BluetoothGatt mBluetoothGatt = null;
    /**
     * One of scanning, connecting, connected or not_connected in normal use. readCharacteristic
     * can also store a message text here.
     */
    private String state; //scanning, connecting, connected, not_connected
    private String debugLogs; //What happened last
    /**
     * Arrival times of recent data packets; observedFreq returns the count.
     */
    private ArrayList<Long> pck_times;
    private ScanCallback mScanCallback;

    /**
     * Converts pairs of hex digits to bytes, for example "0A1b" to {0x0A, 0x1B}. An odd length
     * throws at charAt(i+1). A space or other non-hex character makes Character.digit return -1
     * and so produces a wrong byte, which is why callers strip spaces first.
     */
    private byte[] hexStringToByteArray(String s){
        //Useful to parse data that is saved as HEX
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    // O2 Communications
    private static final char[] Table_CRC8 =
    {
            0x00, 0x07, 0x0E, 0x09, 0x1C, 0x1B, 0x12, 0x15, 0x38, 0x3F, 0x36, 0x31, 0x24, 0x23, 0x2A, 0x2D,
            0x70, 0x77, 0x7E, 0x79, 0x6C, 0x6B, 0x62, 0x65, 0x48, 0x4F, 0x46, 0x41, 0x54, 0x53, 0x5A, 0x5D,
            0xE0, 0xE7, 0xEE, 0xE9, 0xFC, 0xFB, 0xF2, 0xF5, 0xD8, 0xDF, 0xD6, 0xD1, 0xC4, 0xC3, 0xCA, 0xCD,
            0x90, 0x97, 0x9E, 0x99, 0x8C, 0x8B, 0x82, 0x85, 0xA8, 0xAF, 0xA6, 0xA1, 0xB4, 0xB3, 0xBA, 0xBD,
            0xC7, 0xC0, 0xC9, 0xCE, 0xDB, 0xDC, 0xD5, 0xD2, 0xFF, 0xF8, 0xF1, 0xF6, 0xE3, 0xE4, 0xED, 0xEA,
            0xB7, 0xB0, 0xB9, 0xBE, 0xAB, 0xAC, 0xA5, 0xA2, 0x8F, 0x88, 0x81, 0x86, 0x93, 0x94, 0x9D, 0x9A,
            0x27, 0x20, 0x29, 0x2E, 0x3B, 0x3C, 0x35, 0x32, 0x1F, 0x18, 0x11, 0x16, 0x03, 0x04, 0x0D, 0x0A,
            0x57, 0x50, 0x59, 0x5E, 0x4B, 0x4C, 0x45, 0x42, 0x6F, 0x68, 0x61, 0x66, 0x73, 0x74, 0x7D, 0x7A,
            0x89, 0x8E, 0x87, 0x80, 0x95, 0x92, 0x9B, 0x9C, 0xB1, 0xB6, 0xBF, 0xB8, 0xAD, 0xAA, 0xA3, 0xA4,
            0xF9, 0xFE, 0xF7, 0xF0, 0xE5, 0xE2, 0xEB, 0xEC, 0xC1, 0xC6, 0xCF, 0xC8, 0xDD, 0xDA, 0xD3, 0xD4,
            0x69, 0x6E, 0x67, 0x60, 0x75, 0x72, 0x7B, 0x7C, 0x51, 0x56, 0x5F, 0x58, 0x4D, 0x4A, 0x43, 0x44,
            0x19, 0x1E, 0x17, 0x10, 0x05, 0x02, 0x0B, 0x0C, 0x21, 0x26, 0x2F, 0x28, 0x3D, 0x3A, 0x33, 0x34,
            0x4E, 0x49, 0x40, 0x47, 0x52, 0x55, 0x5C, 0x5B, 0x76, 0x71, 0x78, 0x7F, 0x6A, 0x6D, 0x64, 0x63,
            0x3E, 0x39, 0x30, 0x37, 0x22, 0x25, 0x2C, 0x2B, 0x06, 0x01, 0x08, 0x0F, 0x1A, 0x1D, 0x14, 0x13,
            0xAE, 0xA9, 0xA0, 0xA7, 0xB2, 0xB5, 0xBC, 0xBB, 0x96, 0x91, 0x98, 0x9F, 0x8A, 0x8D, 0x84, 0x83,
            0xDE, 0xD9, 0xD0, 0xD7, 0xC2, 0xC5, 0xCC, 0xCB, 0xE6, 0xE1, 0xE8, 0xEF, 0xFA, 0xFD, 0xF4, 0xF3
    };

    public byte[] getCharacteristicValue(String deviceAddress, String charUUID) {
        return mDataBank.getData(deviceAddress, charUUID);
    }

    /**
     * Returns the number of data packets received within the last 1016 ms.
     */
    public int observedFreq() {
        return pck_times.size();
    }

    /**
     * Queues the info request while notifications are not ready; onMtuChanged sends it later
     * through writeO2InfoPacketInternal. Otherwise it clears the info buffer, sets currentCMD to 1
     * and tries the write up to 10 times with no pause between attempts.
     */
    public void writeO2InfoPacket(){
        if (!o2NotifyReady) {
            logSpecific("O2 notify not ready yet, queueing info request");
            pendingO2InfoRequest = true;
            return;
        }

        O2InfoDataPacket = "";
        currentCMD = 1;
        byte[] writePacket = new byte[8];
        writePacket[0] = (byte) 0xAA;
        writePacket[1] = (byte) 0x14;
        writePacket[2] = (byte) 0xEB;
        writePacket[7] = (byte) 0xC6;

        main_cvc.setValue(writePacket);
        this.logSpecific("writeO2InfoPacket: ");


        for(int i = 0; i < 10; ++i)
        {
            boolean written = mBluetoothGatt.writeCharacteristic(main_cvc);

            if(written) {
                this.beingWritten = true;
                return;
            }
        }
        this.beingWritten = false;
    }

    /**
     * Single-attempt form of the info request used when onMtuChanged replays a queued request. It
     * checks main_cvc for null, which the public method does not.
     */
    private void writeO2InfoPacketInternal(){
        O2InfoDataPacket = "";
        currentCMD = 1;
        byte[] writePacket = new byte[8];
        writePacket[0] = (byte) 0xAA;
        writePacket[1] = (byte) 0x14;
        writePacket[2] = (byte) 0xEB;
        writePacket[7] = (byte) 0xC6;

        if (main_cvc == null) {
            logSpecific("writeO2InfoPacketInternal: main_cvc is null");
            return;
        }

        main_cvc.setValue(writePacket);
        logSpecific("writeO2InfoPacketInternal started: "
                + mBluetoothGatt.writeCharacteristic(main_cvc));
    }

    /**
     * Builds the read-start frame: bytes 0–2 fixed, bytes 3–4 zero, bytes 5–6 the payload length
     * in little-endian order, then the name, a zero terminator and the checksum. For the name
     * "ABC", ll is 4 and the frame is 12 bytes, with byte 10 zero and byte 11 the checksum.
     */
    private void writeReadStartFileInternal(String name){
        currentCMD = 2;
        readingState = "reading";
        byte[] datapacket;
        char[] cs;
        int ll;
        byte crc=0;
        int index;
        logSpecific("file to be read: " + name);
        debugLogs="file to be read: " + name;
        cs = name.toCharArray();
        // The extra 1 reserves the zero terminator: the array starts zero-filled and the copy loop
        // fills only cs.length bytes.
        ll=cs.length+1;
        datapacket = new byte[8+ll];

        datapacket[0] = (byte) 0xaa;
        datapacket[1] = (byte) 0x03;
        datapacket[2] = (byte) 0xfc;

        datapacket[3] = (byte) 0x00;
        datapacket[4] = (byte) 0x00;
        datapacket[5] = (byte) ll;
        datapacket[6] = (byte) (ll>>8);
        for(int i=0;i<ll-1;i++){
            // Each char is cast to a byte, so only characters up to U+00FF arrive unchanged.
            datapacket[i+7]=(byte)cs[i];
        }
        for (index = 0; index< datapacket.length-1; index++)
        {
            crc = (byte) Table_CRC8[(crc ^ datapacket[index]) & (0xff)];
        }
        datapacket[datapacket.length-1] = crc;
        // Sequence numbers restart at 0, so the first content request of this download carries
        // sequence 0.
        seqNo = 0;
        if (main_cvc == null) {
            logSpecific("Writing characteristic is null!");
            return;
        }

        // DEBUG: Log the packet in hex and ASCII
        logSpecific("==== READ START PACKET ====");
        logSpecific("HEX: " + bytesToHex(datapacket));
        logSpecific("\n" + bytesToHexWithAscii(datapacket));

        logSpecific("==========================");


        main_cvc.setValue(datapacket);
        logSpecific("writeReadStartFileInternal started: " + mBluetoothGatt.writeCharacteristic(main_cvc));
    }



    /**
     * Sends the read start at once when notifications are ready; otherwise stores the name for
     * onMtuChanged. A second call before readiness replaces the stored name.
     */
    public void writeReadStartFile(String name){
        if (!o2NotifyReady) {
            logSpecific("O2 notify not ready yet, queueing read start for file: " + name);
            pendingO2ReadStartRequest = true;
            pendingFileName = name;
            return;
        }

        pendingO2ReadStartRequest = false;
        pendingFileName = null;

        writeReadStartFileInternal(name);
    }

    /**
     * Requests the next file block. The sequence number goes in bytes 3–4 in little-endian order,
     * bytes 5–6 stay zero, and byte 7 is the checksum of bytes 0–6. curSeqNo keeps the number sent
     * before seqNo advances, even when the write is skipped because main_cvc is null.
     */
    public void readFileContent(){
        currentCMD = 3;
        byte[] datapacket;
        byte crc=0;
        int index;
        datapacket = new byte[8];
        datapacket[0]= (byte)0xAA;
        datapacket[1]= (byte)0x04;
        datapacket[2]= (byte)(0xfb);
        //permutation (SEQ NO)
        datapacket[3]= (byte)seqNo;
        datapacket[4]=(byte)(seqNo>>8);
        for (index = 0; index< datapacket.length-1; index++)
        {
            crc = (byte) Table_CRC8[(crc ^ datapacket[index]) & (0xff)];
        }
        datapacket[7]=crc;
        curSeqNo = seqNo;
        seqNo+=1;
        if(main_cvc == null){
            logSpecific("Writing characteristic is null!");
            return;
        }
        main_cvc.setValue(datapacket);
        for(int i = 0; i < 10; ++i)
        {
            boolean written = mBluetoothGatt.writeCharacteristic(main_cvc);

            debugLogs = "Request result: " + written;

            if(written) {
                this.beingWritten = true;
                return;
            }
        }
        this.beingWritten = false;
    }

    /**
     * Uses the default locale, so digits in the produced time text follow that locale.
     */
    public String makeTimeStr(){
        return new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    //sync the time
    public void syncTime(){
        // Sends {"SetTIME":"yyyy-MM-dd,HH:mm:ss"} as a framed payload without a terminator. With
        // ASCII digits the JSON is 33 characters, so the frame is 41 bytes. Replies land in case
        // 5, which only logs them.
        currentCMD = 5;
        JSONObject obj;
        obj = new JSONObject();

        try {
            obj.put("SetTIME",makeTimeStr());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        char[] cs;
        byte[] datapacket;
        byte crc=0;
        int ll,index;

        cs = obj.toString().toCharArray();
        ll = cs.length;
        datapacket = new byte[8+ll];
        datapacket[0]= (byte)0xAA;
        datapacket[1]= (byte)0x16;
        datapacket[2]= (byte)(0xe9);
        //permutation
        datapacket[3]=(byte)0;
        datapacket[4]=(byte)0;
        // Only the low 16 bits of the length fit in bytes 5–6, in little-endian order.
        datapacket[5]=(byte)(ll);
        datapacket[6]=(byte)(ll>>8);
        for(int i=0;i<ll;i++){
            datapacket[i+7]=(byte)cs[i];
        }
        for (index = 0; index< datapacket.length-1; index++)
        {
            crc = (byte) Table_CRC8[(crc ^ datapacket[index]) & (0xff)];
        }
        datapacket[datapacket.length-1]=crc;
        if(main_cvc == null){
            logSpecific("Writing characteristic is null!");
            return;
        }
        main_cvc.setValue(datapacket);
        for(int i = 0; i < 10; ++i)
        {
            boolean written = mBluetoothGatt.writeCharacteristic(main_cvc);

            debugLogs = "Request result: " + written;

            if(written) {
                this.beingWritten = true;
                return;
            }
        }
        this.beingWritten = false;

    }

    /**
     * Ends the download: sends a frame with no payload, zeroes both sequence numbers and sets
     * currentCMD to 4. The reply makes case 4 set readingState to "end".
     */
    public void readFileEnd(){
        currentCMD = 4;
        byte[] datapacket;
        byte crc=0;
        int index;
        datapacket = new byte[8];
        datapacket[0]= (byte)0xAA;
        datapacket[1]= (byte)0x05;
        datapacket[2]=(byte)(0xfa);
        for (index = 0; index< datapacket.length-1; index++)
        {
            crc = (byte) Table_CRC8[(crc ^ datapacket[index]) & (0xff)];
        }
        datapacket[7]=crc;
        curSeqNo = 0;
        seqNo = 0;
        if(main_cvc == null){
            logSpecific("Writing characteristic is null!");
            return;
        }
        main_cvc.setValue(datapacket);

        for(int i = 0; i < 10; ++i)
        {
            boolean written = mBluetoothGatt.writeCharacteristic(main_cvc);

            debugLogs = "Request result: " + written;

            if(written) {
                this.beingWritten = true;
                return;
            }
        }
        this.beingWritten = false;
    }

    /**
     * Once the state has left "reading", the file size is logged again from the read-start reply,
     * so this depends on readingDataPacket having been filled by case 2.
     */
    public String getReadingState(){
        if(!this.readingState.equals("reading")){
            logSpecific("file size "+toUInt(Arrays.copyOfRange(readingDataPacket, 7, 11)));
            debugLogs="file size "+toUInt(Arrays.copyOfRange(readingDataPacket, 7, 11));
        }
        return readingState;
    }

    /**
     * Clears the live-data buffer and sets currentCMD to 0 before writing, so only replies to this
     * request accumulate in O2DataPacket.
     */
    public void sendO2RTDataRequest(){
        //Resetting the current CMD to wait for the next packet
        logSpecific("Requesting a new packet for the O2Ring and resetting DataPacket");
        debugLogs="Requesting a new packet for the O2Ring";
        O2DataPacket="";
        currentCMD = 0;

        byte[] writePacket = new byte[8];
        writePacket[0] = (byte) 0xAA;
        writePacket[1] = (byte) 0x17;
        writePacket[2] = (byte) 0xe8;
        byte crc =0;
        int index;
        for (index = 0; index< writePacket.length-1; index++)
        {
            crc = (byte) Table_CRC8[(crc ^ writePacket[index]) & (0xff)];
        }
        writePacket[7] = crc;
        if(main_cvc == null){
            logSpecific("Writing characteristic is null!");
            return;
        }
        //Send the packet to the berry
        main_cvc.setValue(writePacket);
        for(int i = 0; i < 10; ++i) {
            boolean written = mBluetoothGatt.writeCharacteristic(main_cvc);

            debugLogs = "Request result: "+written;

            if(written) {
                this.beingWritten = true;
                return;
            }
        }
        this.beingWritten = false;
    }

    /**
     * Decodes the info reply, keeps the text from the first '{' to the last '}', parses it as JSON
     * and returns the FileList value. Missing braces, bad JSON or a missing key give an empty
     * string.
     */
    public String getO2InfoPacket(){
        String InfoHexString, InfoString="";
        String fileList;
        JSONObject obj;
        fileList = "";
        // The spaces that bytesToHex puts after every byte are removed first, because
        // hexStringToByteArray reads strict two-digit pairs.
        InfoHexString = O2InfoDataPacket.replaceAll(" ","");

        InfoString = this.hexToString(InfoHexString);

        int startIndex= InfoString.indexOf('{');
        int endIndex= InfoString.lastIndexOf('}')+1;


        if(startIndex!=-1&&endIndex>startIndex){
            InfoString=InfoString.substring(startIndex,endIndex);
            logSpecific("json string: "+InfoString);
            debugLogs = "json string: "+InfoString;

            try {
                obj = new JSONObject(InfoString);

                fileList = obj.getString("FileList");
            } catch (JSONException e) {
                logSpecific(e.toString());
                debugLogs = e.toString();
            }
        }
        debugLogs = "Received hexString as string: " + fileList;
        logSpecific("Received hexString as string: " + fileList);
        return fileList;
    }

    /**
     * Same decoding as getO2InfoPacket but returns the CurBAT value as text, or an empty string
     * when it cannot be found.
     */
    public String getO2Battery(){
        String InfoHexString, InfoString="";
        String Battery="";
        JSONObject obj;
        InfoHexString = O2InfoDataPacket.replaceAll(" ","");
        InfoString = this.hexToString(InfoHexString);

        int startIndex= InfoString.indexOf('{');
        int endIndex= InfoString.lastIndexOf('}')+1;


        if(startIndex!=-1&&endIndex>startIndex){
            InfoString=InfoString.substring(startIndex,endIndex);
            logSpecific("json string: "+InfoString);
            debugLogs = "json string: "+InfoString;

            try {
                obj = new JSONObject(InfoString);

                Battery = obj.getString("CurBAT");
            } catch (JSONException e) {
                logSpecific(e.toString());
                debugLogs = e.toString();
            }
        }
        debugLogs = "CurBAT string: " + Battery;
        logSpecific("CurBAT string: " + Battery);
        return Battery;
    }

    /**
     * Same decoding as getO2InfoPacket, then turns SoftwareVer into a number.
     */
    public int getSoftwareVersion(){
        String versionString;
        JSONObject obj;
        String InfoHexString, InfoString;
        InfoHexString = O2InfoDataPacket.replaceAll(" ","");
        InfoString = this.hexToString(InfoHexString);
        versionString = "";

        int startIndex= InfoString.indexOf('{');
        int endIndex= InfoString.lastIndexOf('}')+1;


        if(startIndex!=-1&&endIndex>startIndex){
            InfoString=InfoString.substring(startIndex,endIndex);
            logSpecific("json string: "+InfoString);
            debugLogs = "json string: "+InfoString;

            try {
                obj = new JSONObject(InfoString);

                versionString = obj.getString("SoftwareVer");
            } catch (JSONException e) {
                logSpecific(e.toString());
                debugLogs = e.toString();
            }
        }

        // strip the dots of the version, e.g. "1.2.3" -> "123"; 0 when there is none
        String replacedString= versionString.replaceAll("\\.","");
        // A version containing anything other than digits and dots makes parseInt throw
        // NumberFormatException out of this method.
        int a = replacedString.isEmpty() ? 0 : Integer.parseInt(replacedString);
        debugLogs = "SoftwareVer string: " + a;
        logSpecific("SoftwareVer string: " + a);
        return a;
    }

    /**
     * Builds a JSON text from the downloaded file: header fields from fixed offsets, then 5-byte
     * samples from offset 40 deflated and Base64 encoded. If the buffer is null, the first access
     * throws, the catch logs it and the result is {"recording_track":{}}.
     */
    public String getTheFileContent(){

        int x;
        int duration,drop3,drop4;
        spo2List.clear();
        prList.clear();
        acceleration.clear();
        //beginning of the file filing a JSON with all the important stuffs inside
        String content = "{";
        content+="\"recording_track\":{";

        try{

            //version
            content+="\"version\":"+this.readingDataPacketContent[0]+",";
            //mode
            content+="\"mode\":"+this.readingDataPacketContent[1]+",";

            //get start time
            Calendar calendar = Calendar.getInstance();
            // The year is little-endian in bytes 2–3, then month, day, hour, minute and second
            // each in one byte. The month is reduced by 1 because Calendar months count from 0.
            calendar.set(toUInt(Arrays.copyOfRange(this.readingDataPacketContent, 2, 4)), (this.readingDataPacketContent[4]-1),this.readingDataPacketContent[5],this.readingDataPacketContent[6],this.readingDataPacketContent[7],this.readingDataPacketContent[8]);

            //size
            content+="\"size\":"+toUInt(Arrays.copyOfRange(this.readingDataPacketContent, 9, 13))+",";

            //duration
            duration = toUInt(Arrays.copyOfRange(this.readingDataPacketContent, 13, 15));
            //asleep time
            content+="\"asleep_time\":"+toUInt(Arrays.copyOfRange(this.readingDataPacketContent, 15, 17))+",";

            // Single bytes here are read as signed Java bytes, so a stored value of 128 or more
            // appears as a negative number in the JSON.
            content+="\"avg_spo2\":"+this.readingDataPacketContent[17]+",";

            content+="\"min_spo2\":"+this.readingDataPacketContent[18]+",";

            //drop 3
            drop3=this.readingDataPacketContent[19];

            //drop 4
            drop4=this.readingDataPacketContent[20];

            //duration90
            content+="\"duration90\":"+toUInt(Arrays.copyOfRange(this.readingDataPacketContent, 21, 23))+",";

            //drops +90
            content+="\"drops90\":"+this.readingDataPacketContent[23]+",";

            //percent90
            content+="\"percent90\":"+(((float)this.readingDataPacketContent[24])/100)+",";

            //score
            content+="\"score\":"+(((float)this.readingDataPacketContent[25])/10)+",";

            //steps
            content+="\"steps\":"+toUInt(Arrays.copyOfRange(this.readingDataPacketContent, 26, 30))+",";

            //samples start at byte 40, 5 bytes each
            for(x=40;x<this.readingDataPacketContent.length;x+=5) {
                addSopAndPr(Arrays.copyOfRange(this.readingDataPacketContent,x,x+5));

            }



        content+="\"start_datetime\":\""+calendar.getTime().toString()+"\",";
        debugLogs = "getTheFileContent duration "+duration;
        logSpecific("getTheFileContent duration "+duration);
        debugLogs = "getTheFileContent startTime "+calendar.getTime().toString();
        logSpecific("getTheFileContent startTime "+calendar.getTime().toString());
        //duration of the file
        content+="\"duration\":"+duration+",";
        content+="\"drop3\":"+drop3+",";
        content+="\"drop4\":"+drop4+",";
        debugLogs = "getTheFileContent spo2List "+Arrays.toString(this.spo2List.toArray());
        logSpecific("getTheFileContent spo2List "+Arrays.toString(this.spo2List.toArray()));
        String spo2Deflated = deflateAndEncode(Arrays.toString(this.spo2List.toArray()));

        debugLogs = "getTheFileContent spo2List deflated and encoded "+spo2Deflated;
        logSpecific("getTheFileContent  spo2List deflated and encoded "+spo2Deflated);
        content+="\"spo2\":\""+spo2Deflated+"\",";


        debugLogs = "getTheFileContent prList "+Arrays.toString(this.prList.toArray());
        logSpecific("getTheFileContent prList "+Arrays.toString(this.prList.toArray()));
        String prListDeflated = deflateAndEncode(Arrays.toString(this.prList.toArray()));
        debugLogs = "getTheFileContent prList deflated and encoded "+prListDeflated;
        logSpecific("getTheFileContent prList deflated and encoded "+prListDeflated);

        content+="\"heart_rate\":\""+prListDeflated+"\",";

        String accelerationDeflated = deflateAndEncode(Arrays.toString(this.acceleration.toArray()));
        debugLogs = "getTheFileContent acceleration "+Arrays.toString(this.acceleration.toArray());
        logSpecific("getTheFileContent acceleration "+Arrays.toString(this.acceleration.toArray()));
        debugLogs = "getTheFileContent acceleration deflated and encoded "+accelerationDeflated;
        logSpecific("getTheFileContent acceleration deflated and encoded "+accelerationDeflated);

        content+="\"acceleration\":\""+accelerationDeflated+"\",";
        //encoded file
        content+="\"encoded_file\":\""+" "+"\"";



        }catch (Exception e){
            debugLogs = "getTheFileContent e "+e;
            logSpecific("getTheFileContent e "+e);
        }

        // The two closing braces end the recording_track object and the outer object. They are
        // added even after an exception, so a failure part way through can leave a trailing comma
        // before them.
        content+="}";
        content+="}";

        return content;
    }

    /**
     * From each 5-byte sample: byte 0 as signed SpO2, bytes 1–2 as a little-endian pulse rate,
     * byte 3 as unsigned motion. Byte 4 is not used.
     */
    private void addSopAndPr(byte[] samePacketPrAndSOP) {
        //spo2
        this.spo2List.add((int)samePacketPrAndSOP[0]);
        //pr

        this.prList.add(toUInt(Arrays.copyOfRange(samePacketPrAndSOP,1,3)));

        //accel

        this.acceleration.add(samePacketPrAndSOP[3]&0xFF);
        
    }

    /**
     * Compresses the text form of a list, for example "[97, 96]", with a default Deflater, which
     * writes zlib-wrapped data, and returns it as Base64 without line breaks, so it fits inside a
     * JSON string.
     */
    private String deflateAndEncode(String dataStr) {

        // getBytes() uses the platform default charset; the list text is digits, brackets, commas
        // and spaces only.
        byte[] input = dataStr.getBytes();


        Deflater compressor = new Deflater();
        compressor.setInput(input);
        compressor.finish();

        // Compress the data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        byte[] buf = new byte[1024];
        while (!compressor.finished()) {
            int count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }



        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] compressedData = bos.toByteArray();
        compressor.end();



        //base64 encoding
        return Base64.encodeToString(compressedData, Base64.NO_WRAP);
    }


    private final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Produces three characters per byte, including a trailing space; for example {0x0A, 0xFF}
     * gives "0A FF ". That is why the readers strip spaces before decoding.
     */
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_ARRAY[v >>> 4];
            hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            hexChars[j * 3 + 2] = ' '; // Add a blank space between the bytes
        }
        return new String(hexChars);
    }

    /**
     * Turns a space-free hex string back into bytes and decodes them as UTF-8 text.
     */
    public String hexToString(String hexString) {
        byte[] hexBytes = hexStringToByteArray(hexString);
        return removeNonPrintableChars(new String(hexBytes, StandardCharsets.UTF_8));
    }


    public String removeNonPrintableChars(String input) {
        return input.replaceAll("", "");
    }


    /**
     * Returns the last bbc5 data packet stored for this address, including the appended counter
     * byte.
     */
    public byte[] getConnectionPkt(String deviceAddress){
        return this.getCharacteristicValue(deviceAddress, "0000bbc5-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Returns the last bbc3 info packet stored for this address, as received, without a counter
     * byte.
     */
    public byte[] getInfoPkt(String deviceAddress){
        return this.getCharacteristicValue(deviceAddress, "0000bbc3-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Combines bytes in little-endian order; for example {0x10, 0x27} gives 0x2710 = 10000. With
     * four bytes, a last byte of 0x80 or more sets the sign bit and gives a negative int.
     */
    public int toUInt(byte[] bytes) {
        int result = 0;
        for (int i=0; i<bytes.length; i++) {
            result |= (bytes[i] & 0xFF) << (8 * i);
        }
        return result;
    }

    @Override
    public String getState(){
        return this.state;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Must be called before discoveryAndConnect, because the flag is read as soon as the GATT
     * callbacks start.
     */
    public void SetXSens(boolean IsXSens){
        this.IsXSens = IsXSens;
    }
    public void SetO2Ring(boolean IsO2Ring){
        this.isO2Ring = IsO2Ring;
    }
    public byte[] getPacket(){
        return this.dataPacket;
    }
    /**
     * Returns characters 21 to 58 of the hex buffer. At three characters per byte, that is bytes 7
     * through 19 with spaces between them. At least 61 characters are required, which means 21
     * received bytes.
     */
    public String getO2Packet(){
        String d="";
        if(O2DataPacket.length() >= 61){
            d = O2DataPacket.substring(21, 59);
            debugLogs="Received packet: "+d;
            logSpecific("Received packet: "+d);
        }
        return d;
    }

    /**
     * Returns null until a battery characteristic has been stored in the field, even when
     * batteryPacket already holds a value.
     */
    public byte[] getBatteryPacket() {
        if(battery_cvc == null){
            return null;
        }
        else {
            return batteryPacket;
        }
    }

    /**
     * Writes a 32-byte command in IsXSens mode only. It needs deviceControl_cvc from discovery,
     * and its result is reported only through debugLogs.
     */
    public void powerOff(){
        if(IsXSens) {
            byte[] powerOffCMD = new byte[32];
            powerOffCMD[0] = 2;
            powerOffCMD[1] = 0;
            powerOffCMD[2] = 1;
            deviceControl_cvc.setValue(powerOffCMD);
            boolean success = mBluetoothGatt.writeCharacteristic(deviceControl_cvc);
            debugLogs = "Operation done: "+success;
        }
    }

    @Override
    public int getScanAttempt() {
        return scan_attempt;
    }

    /**
     * Sends the stop command through XSensStop and reports the link as connected when that write
     * was accepted. When main_cvc is null, no write happens and the earlier beingWritten value is
     * returned.
     */
    public boolean isXSensConnected(){
        try {
            XSensStop();
            if(beingWritten == true){
                logSpecific("sensor is connected");
                 return true;
            }
            else {
                 logSpecific("sensor isn't connected");
                 return false;
            }
        } catch(Exception e){
            logSpecific("Exception "+ e);
            state = "not_connected";
            return false;
        }
    }

    public String getDebugLogs(){
        return debugLogs;
    }

    @Override
    public int getStoredScanAttempt(){
        // The larger value is returned because scan_attempt is zeroed on a successful discovery
        // while stored_scan_attempt keeps the count that led to it.
        return Math.max(scan_attempt,stored_scan_attempt);
    }
    @Override
    public int getConnectionAttempt(){
        return conn_attempt;
    }
    @Override
    public long getLastSample(){
        return lastSample;
    }
    public void setLogLevel(int logLevel){
        this.logLevel = logLevel;
    }

    public static String bytesToHexDebug(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            result.append(String.format("", i, bytes[i]));
        }
        return result.toString();
    }

    public static String bytesToHexWithAscii(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            char ascii = (b >= 32 && b <= 126) ? (char) b : '.'; // replace non-printables
            result.append(String.format("", i, b, ascii));
        }
        return result.toString();
    }
}
