/*
 * Broadcasts STATE_ON or STATE_OFF at once, even when the call fails, without Android's TURNING
 * states or EXTRA_PREVIOUS_STATE.
 */
package com.ixlador.crbtandroid.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Stand-in for the system's part in switching Bluetooth: ACTION_STATE_CHANGED after disable and enable. */
@Implements(BluetoothAdapter.class)
public class ShadowSystemBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean enable() {
        boolean result = super.enable();
        announce(BluetoothAdapter.STATE_ON);
        return result;
    }

    @Implementation
    protected boolean disable() {
        boolean result = super.disable();
        announce(BluetoothAdapter.STATE_OFF);
        return result;
    }

    private static void announce(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
