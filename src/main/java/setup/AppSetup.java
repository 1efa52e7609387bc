/*
 * Checks the storage write permission once at start-up. If it is already granted, the result is
 * recorded in AppUtils.permissionGranted; otherwise the user is asked and the flag is left alone.
 */
package setup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.idioms2.AppUtils;

/**
 * Start-up step run from MainActivity.onCreate: makes sure the audio download may write to
 * storage. The answer to the request reaches MainActivity.onRequestPermissionsResult.
 */
public class AppSetup {

    public static void init(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            AppUtils.permissionGranted = true;
        } else {
            // Request code 1 identifies this request in the result callback. The flag is not set
            // here because the answer arrives later.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }
}
