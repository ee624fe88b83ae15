/*
 * Keeps the latest byte array for each device address and characteristic UUID. updateData
 * overwrites the array by reference, getData returns null when either key is unknown, and both
 * methods lock on the bank.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities;

import java.util.HashMap;
import java.util.Map;

// The latest packet per device and characteristic
public class BLEDataBank {

    private final Map<String, Map<String, byte[]>> mData = new HashMap<>();

    public synchronized void updateData(String deviceAddress, String charUUID, byte[] data) {
        Map<String, byte[]> deviceData = mData.get(deviceAddress);
        if (deviceData == null) {
            deviceData = new HashMap<>();
            mData.put(deviceAddress, deviceData);
        }
        deviceData.put(charUUID, data);
    }

    public synchronized byte[] getData(String deviceAddress, String charUUID) {
        Map<String, byte[]> deviceData = mData.get(deviceAddress);
        return deviceData == null ? null : deviceData.get(charUUID);
    }
}
