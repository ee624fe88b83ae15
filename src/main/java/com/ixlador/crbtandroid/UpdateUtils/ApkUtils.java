/*
 * Opens the system package installer on an APK file through a content URI.
 */
package com.ixlador.crbtandroid.UpdateUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkUtils {

    public static final String AUTHORITY_SUFFIX = ".fileprovider";

    // Starts the package installer on the APK, shared through the FileProvider
    public void installApk(Context context, File file) {
        // The authority is the package name plus .fileprovider. A FileProvider with that
        // authority, and a path covering the file, must be declared, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the URI, and NEW_TASK allows starting from a
        // context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
