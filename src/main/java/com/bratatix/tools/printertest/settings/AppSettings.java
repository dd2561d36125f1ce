/*
 * Stores the selected printer's port settings and the image test's picked file name through
 * PreferencesSettings, all under one settings file. It also copies picked content into the app's
 * cache directory. Port fields go through four private helpers bound to the printer section, while
 * the picked file name sits in its own section. Loading uses each field's current value as the
 * default, so the caller first fills PortParam with its defaults. saveFileToCacheDir reads the
 * whole content via UriUtils and writes it to the cache directory; the name that
 * getTestPrintImageActivitySelectedFile returns refers to that file.
 */
package com.bratatix.tools.printertest.settings;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bratatix.tools.printertest.activitys.MyApplication;
import com.bratatix.tools.printertest.activitys.printers.PortParam;
import com.bratatix.tools.printertest.common.PreferencesSettings;
import com.bratatix.tools.printertest.common.UriUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's persistent settings: the selected printer port and the image picked for the image
 * test. Everything is kept in one preferences file through PreferencesSettings.
 */
public class AppSettings {
    private static final String TAG = "AppSettings";

    /**
     * Every read and write in this class passes this file name. The two sections keep the printer
     * keys apart from the image test's key.
     */
    private static final String SETTINGS_FILE_NAME = "AppSettings";
    private static final String SECTION_SELECTED_PRINTER = "SelectedPrinter";
    private static final String SECTION_TEST_PRINT_IMAGE_ACTIVITY = "TestPrintImageActivity";

    /**
     * These strings are the stored key names. If one is renamed, values saved under the old name
     * are no longer found, and load quietly keeps the field's in-memory value.
     */
    private static final String KEY_PORT_TYPE = "PortType";
    private static final String KEY_COM_PORT_DEVICE_PATH = "ComPortDevicePath";
    private static final String KEY_COM_PORT_BAUDRATE = "ComPortBaudrate";
    private static final String KEY_COM_PORT_FLOW_CONTROL = "ComPortFlowControl";
    private static final String KEY_USB_PORT_VENDOR_ID = "UsbPortVendorId";
    private static final String KEY_USB_PORT_PRODUCT_ID = "UsbPortProductId";
    private static final String KEY_NET_PORT_IP_ADDRESS = "NetPortIPAddress";
    private static final String KEY_BTSPP_PORT_BLUETOOTH_ADDRESS = "BtsppPortBluetoothAddress";
    private static final String KEY_BTDEVICE_PORT_BLUETOOTH_ADDRESS = "BtdevicePortBluetoothAddress";
    private static final String KEY_BTDEVICE_PORT_DEVICE_TYPE = "BtdevicePortDeviceType";
    private static final String KEY_SELECTED_FILE = "SelectedFile";

    /**
     * Fills every field of portParam from the saved selection. A field that was never saved keeps
     * the value portParam already holds.
     */
    public static void loadSelecedPrinterPortParam(Context context, PortParam portParam) {
        // The field's present value is the fallback. On a fresh install nothing is saved yet, so
        // every field keeps what the caller set.
        portParam.m_portType = readString(context, KEY_PORT_TYPE, portParam.m_portType);

        portParam.m_comPortDevicePath = readString(context, KEY_COM_PORT_DEVICE_PATH, portParam.m_comPortDevicePath);
        portParam.m_comPortBaudrate = readInt(context, KEY_COM_PORT_BAUDRATE, portParam.m_comPortBaudrate);
        portParam.m_comPortFlowControl = readInt(context, KEY_COM_PORT_FLOW_CONTROL, portParam.m_comPortFlowControl);

        portParam.m_usbPortVendorId = readInt(context, KEY_USB_PORT_VENDOR_ID, portParam.m_usbPortVendorId);
        portParam.m_usbPortProductId = readInt(context, KEY_USB_PORT_PRODUCT_ID, portParam.m_usbPortProductId);

        portParam.m_netPortIPAddress = readString(context, KEY_NET_PORT_IP_ADDRESS, portParam.m_netPortIPAddress);

        portParam.m_btsppPortBluetoothAddress = readString(context, KEY_BTSPP_PORT_BLUETOOTH_ADDRESS, portParam.m_btsppPortBluetoothAddress);

        portParam.m_btdevicePortBluetoothAddress = readString(context, KEY_BTDEVICE_PORT_BLUETOOTH_ADDRESS, portParam.m_btdevicePortBluetoothAddress);
        portParam.m_btdevicePortDeviceType = readInt(context, KEY_BTDEVICE_PORT_DEVICE_TYPE, portParam.m_btdevicePortDeviceType);
    }

    /**
     * Saves every field of portParam as the selected printer.
     */
    public static void saveSelectedPrinterPortParam(Context context, PortParam portParam) {
        // Uses the same keys, section and int or string type as the load above, so saving then
        // loading gives back each of the ten fields.
        saveString(context, KEY_PORT_TYPE, portParam.m_portType);

        saveString(context, KEY_COM_PORT_DEVICE_PATH, portParam.m_comPortDevicePath);
        saveInt(context, KEY_COM_PORT_BAUDRATE, portParam.m_comPortBaudrate);
        saveInt(context, KEY_COM_PORT_FLOW_CONTROL, portParam.m_comPortFlowControl);

        saveInt(context, KEY_USB_PORT_VENDOR_ID, portParam.m_usbPortVendorId);
        saveInt(context, KEY_USB_PORT_PRODUCT_ID, portParam.m_usbPortProductId);

        saveString(context, KEY_NET_PORT_IP_ADDRESS, portParam.m_netPortIPAddress);

        saveString(context, KEY_BTSPP_PORT_BLUETOOTH_ADDRESS, portParam.m_btsppPortBluetoothAddress);

        saveString(context, KEY_BTDEVICE_PORT_BLUETOOTH_ADDRESS, portParam.m_btdevicePortBluetoothAddress);
        saveInt(context, KEY_BTDEVICE_PORT_DEVICE_TYPE, portParam.m_btdevicePortDeviceType);
    }

    /**
     * The app's cache directory, taken from the running application.
     */
    public static String getCacheDirPathName() {
        // getAbsolutePath returns the path without a trailing separator, so saveFileToCacheDir
        // inserts "/" before the file name.
        return MyApplication.getInstance().getCacheDir().getAbsolutePath();
    }

    /**
     * The name, inside the cache directory, of the image picked for the image test; "" if none.
     */
    public static String getTestPrintImageActivitySelectedFile(Context context) {
        return PreferencesSettings.ReadString(context, SETTINGS_FILE_NAME, SECTION_TEST_PRINT_IMAGE_ACTIVITY, KEY_SELECTED_FILE, "");
    }

    /**
     * Stores only the name. The image bytes are in the cache file that saveFileToCacheDir writes
     * under that same name.
     */
    public static void setTestPrintImageActivitySelectedFile(Context context, String name) {
        PreferencesSettings.SaveString(context, SETTINGS_FILE_NAME, SECTION_TEST_PRINT_IMAGE_ACTIVITY, KEY_SELECTED_FILE, name);
    }

    /**
     * Copies the content behind uri to the file name in the cache directory, replacing any file
     * of that name. Returns false, after logging why, if anything fails.
     */
    public static boolean saveFileToCacheDir(Context context, Uri uri, String name) {
        // The whole content is read into memory before any file is opened. If UriUtils returns
        // null, the method returns before the cache is touched, so an existing file of that name
        // stays as it was.
        byte[] data = UriUtils.ReadFileBytesFromUri(context, uri);
        if (data == null) {
            return false;
        }
        // FileOutputStream without append truncates an existing file of that name.
        // try-with-resources closes the stream both after a successful write and when an exception
        // is thrown.
        try (OutputStream out = new FileOutputStream(getCacheDirPathName() + "/" + name)) {
            out.write(data);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "saveFileToCacheDir: " + t);
            return false;
        }
    }

    /**
     * Binding the printer section here means load and save always address the same section, and
     * callers pass only the key.
     */
    private static String readString(Context context, String name, String defaultValue) {
        return PreferencesSettings.ReadString(context, SETTINGS_FILE_NAME, SECTION_SELECTED_PRINTER, name, defaultValue);
    }

    private static int readInt(Context context, String name, int defaultValue) {
        return PreferencesSettings.ReadInt(context, SETTINGS_FILE_NAME, SECTION_SELECTED_PRINTER, name, defaultValue);
    }

    private static void saveString(Context context, String name, String value) {
        PreferencesSettings.SaveString(context, SETTINGS_FILE_NAME, SECTION_SELECTED_PRINTER, name, value);
    }

    private static void saveInt(Context context, String name, int value) {
        PreferencesSettings.SaveInt(context, SETTINGS_FILE_NAME, SECTION_SELECTED_PRINTER, name, value);
    }
}
