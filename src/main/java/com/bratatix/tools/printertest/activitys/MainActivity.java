/*
 * Acts as the launch gate. On creation it checks the location, camera and storage permissions and,
 * if any is missing on Android 6.0 or later, asks for them. Whether the request ends granted or
 * denied, it logs the action, type and data URI of the latest intent, starts SelectPrinterActivity
 * and finishes itself, so it never stays on screen.
 */
package com.bratatix.tools.printertest.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.activitys.printers.SelectPrinterActivity;
import com.bratatix.tools.printertest.common.UriUtils;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasAllPermissions()) {
            onPermissionGranted();
        } else {
            requestAllPermissions();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent in handleIntent logs this newest
        // intent rather than the one the activity was launched with.
        setIntent(intent);
    }

    private final static int RequestCode_RequestAllPermissions = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored. The outcome comes from checking the granted
        // state again, not from reading grantResults.
        if (requestCode == RequestCode_RequestAllPermissions) {
            if (hasAllPermissions()) {
                onPermissionGranted();
            } else {
                onPermissionDenied();
            }
        }
    }

    /**
     * Returns true below Android 6.0, where permissions come with installation. Otherwise it is
     * true only when fine location, camera and external write are all granted. The coarse location
     * and external read permissions asked for in requestAllPermissions are not checked here.
     */
    private boolean hasAllPermissions() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fine_location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean camera = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean write_ext = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            ok = fine_location && camera && write_ext;
        }
        return ok;
    }

    private void requestAllPermissions() {
        // On older versions nothing is requested. onCreate never reaches this call there, because
        // hasAllPermissions already returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, RequestCode_RequestAllPermissions);
        }
    }

    private void onPermissionGranted() {
        handleIntent();
        Intent intent = new Intent(this, SelectPrinterActivity.class);
        startActivity(intent);
        finish();
    }

    private void onPermissionDenied() {
        handleIntent();
        Intent intent = new Intent(this, SelectPrinterActivity.class);
        startActivity(intent);
        finish();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            Uri uri = UriUtils.GetIntentDataUri(intent);
            Log.i(TAG, "action: " + action + " type: " + type + " uri:" + uri);
        }
    }
}
