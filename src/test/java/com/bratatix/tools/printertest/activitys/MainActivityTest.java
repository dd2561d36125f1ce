/*
 * Checks that the app's launcher intent starts MainActivity, which then opens
 * SelectPrinterActivity and finishes. When all three permissions are granted it opens the printer
 * screen during setup. When they are denied it first requests them, stays open, and forwards only
 * once onRequestPermissionsResult is delivered. Each test sets the grant state on the shadow
 * application before building the activity, because the activity checks it during setup.
 */
package com.bratatix.tools.printertest.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.bratatix.tools.printertest.activitys.printers.SelectPrinterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The launcher intent opens the printer screen, with the permissions granted or denied. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Resolving the intent through the package manager also checks that the manifest routes launch
     * to MainActivity. If it does not, the assertion fails whichever test called this.
     */
    private static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void grantedPermissionsOpenPrinterScreenAndFinish() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectPrinterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsAreRequestedThenPrinterScreenOpens() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // The recorded request carries the request code and permission array the activity used.
        // They are passed back unchanged below, so the reply matches what the activity asked for.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        assertFalse(activity.isFinishing());
        shadow.getNextStartedActivity(); // the system's permission dialog

        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED. The reply
        // therefore reports every requested permission as granted, and the activity must go on to
        // start SelectPrinterActivity and finish.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(SelectPrinterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
