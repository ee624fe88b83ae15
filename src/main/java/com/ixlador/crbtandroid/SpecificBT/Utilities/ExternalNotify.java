/*
 * Holds a static application context, set by initialize. It sends each message as a broadcast
 * whose action is ACTION_PREFIX plus the callback name, with the text in EXTRA_MESSAGE. Before
 * initialize, sendMessage drops messages silently.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities;

import android.content.Context;
import android.content.Intent;

// Hands messages to the host app: a broadcast whose action names the callback
public class ExternalNotify {

    public static final String ACTION_PREFIX = "com.ixlador.crbtandroid.";
    public static final String EXTRA_MESSAGE = "message";

    private static Context mContext = null;

    public static void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void sendMessage(String callback, String message) {
        if (mContext == null)
            return;

        Intent intent = new Intent(ACTION_PREFIX + callback);
        intent.putExtra(EXTRA_MESSAGE, message);
        mContext.sendBroadcast(intent);
    }
}
