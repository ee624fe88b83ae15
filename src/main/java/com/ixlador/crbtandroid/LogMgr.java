/*
 * Sends library log lines to logcat. Once setLogPath has named a usable folder, it also appends
 * each line, with a millisecond timestamp, to CRBTAndroid.log in that folder. The file is static
 * shared state, so setLogPath and write both lock on the class. A folder or write failure is
 * reported to logcat and is never thrown.
 */
package com.ixlador.crbtandroid;

import android.util.Log;

import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.CRAndroidBTError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogMgr {

    private static final String TAG = "CRBTAndroid";
    private static final String LOG_FILE_NAME = "CRBTAndroid.log";

    private static File logFile = null;

    public static synchronized void setLogPath(String logPath) {
        // Clearing the file first means a null, empty or uncreatable path turns file logging off
        // instead of keeping the previous file.
        logFile = null;
        if (logPath == null || logPath.isEmpty())
            return;

        File dir = new File(logPath);
        // An existing folder is reused; otherwise mkdirs creates the whole chain of folders.
        if (dir.isDirectory() || dir.mkdirs())
            logFile = new File(dir, LOG_FILE_NAME);
        else
            Log.e(TAG, "Cannot create the log folder " + logPath);
    }

    public static void log(String message) {
        write(message);
    }

    /**
     * The type is written as a prefix, for example [GENERIC] before the message.
     */
    public static void log(String message, CRAndroidBTError.Type type) {
        write("[" + type + "] " + message);
    }

    /**
     * Writes to logcat at debug level only, never to the file.
     */
    public static void logConsole(String message) {
        Log.d(TAG, message);
    }

    private static synchronized void write(String line) {
        Log.i(TAG, line);
        if (logFile == null)
            return;

        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe. Opening the file in append mode per line means no handle stays open between
        // calls.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(stamp + " " + line + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the log file: " + e);
        }
    }
}
