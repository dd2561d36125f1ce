/*
 * Finds nearby Bluetooth devices and hands each one that passes the filters to a listener as a
 * DSBTDevice. startDiscover registers a broadcast receiver and starts a background thread that
 * keeps asking the adapter to scan until stopDiscover raises the cancel flag. stopDiscover also
 * cancels the scan under way and unregisters the receiver. The two volatile flags are the state
 * shared between callers and the polling thread, and the thread clears mIsDiscovering itself once
 * it sees the cancel. A second listener is told when the polling thread starts and finishes.
 */
package com.lvrenyang.dsprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class DSBTDiscover {
    private static final String TAG = "DSBTDiscover";

    /**
     * True from startDiscover until the polling thread exits, so it can stay true for a moment
     * after stopDiscover returns.
     */
    private volatile boolean mIsDiscovering = false;
    /**
     * Set by stopDiscover to end the polling loop; it stays set after the thread ends and is
     * cleared only by the next start that launches a new thread.
     */
    private volatile boolean mCancelDiscovery = false;

    private Context mContext = null;
    private BroadcastReceiver mBroadcastReceiver = null;
    private IntentFilter mIntentFilter = null;

    public DSBTDiscover(Context context) {
        mIsDiscovering = false;
        mCancelDiscovery = false;
        mContext = context;
        // Only ACTION_FOUND is acted on; the started and finished actions in the filter reach this
        // method but fall through.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object and its info from the Intent.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null)
                        return;
                    String address = device.getAddress();
                    String name = device.getName();
                    // A missing name, or one that only repeats the address, is shown as "BT".
                    if (name == null || name.equals(address))
                        name = "BT";
                    BluetoothClass btc = device.getBluetoothClass();
                    // Keeps only the first service bit in the order tested, plus the device class;
                    // for a device offering both object transfer and rendering, only
                    // OBJECT_TRANSFER is kept because it is tested first.
                    int cod = 0;
                    if (btc.hasService(BluetoothClass.Service.AUDIO))
                        cod |= BluetoothClass.Service.AUDIO;
                    else if (btc.hasService(BluetoothClass.Service.CAPTURE))
                        cod |= BluetoothClass.Service.CAPTURE;
                    else if (btc.hasService(BluetoothClass.Service.INFORMATION))
                        cod |= BluetoothClass.Service.INFORMATION;
                    else if (btc.hasService(BluetoothClass.Service.LIMITED_DISCOVERABILITY))
                        cod |= BluetoothClass.Service.LIMITED_DISCOVERABILITY;
                    else if (btc.hasService(BluetoothClass.Service.NETWORKING))
                        cod |= BluetoothClass.Service.NETWORKING;
                    else if (btc.hasService(BluetoothClass.Service.OBJECT_TRANSFER))
                        cod |= BluetoothClass.Service.OBJECT_TRANSFER;
                    else if (btc.hasService(BluetoothClass.Service.POSITIONING))
                        cod |= BluetoothClass.Service.POSITIONING;
                    else if (btc.hasService(BluetoothClass.Service.RENDER))
                        cod |= BluetoothClass.Service.RENDER;
                    else if (btc.hasService(BluetoothClass.Service.TELEPHONY))
                        cod |= BluetoothClass.Service.TELEPHONY;
                    cod |= btc.getDeviceClass();
                    // Devices offering audio, capture or telephony services are dropped, so a
                    // reported cod never carries those three service bits.
                    if (btc.hasService(BluetoothClass.Service.AUDIO))
                        return; // 不需要音频接口的 discovery
                    if (btc.hasService(BluetoothClass.Service.CAPTURE))
                        return; // 不需要 Capture 接口的 discovery
                    if (btc.hasService(BluetoothClass.Service.TELEPHONY))
                        return; // 不需要语音接口的 discovery
                    // A zero RSSI can also mean the intent carried no signal strength.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0); //RSSI
                    onPrinterDiscovered(new DSBTDevice("" + name, "" + address, cod, rssi, 0));
                }
            }
        };
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

    }

    public void startDiscover() {
        // A stop that the polling thread has not seen yet is let end first, so this call starts
        // afresh.
        while (mIsDiscovering && mCancelDiscovery)
            Thread.yield();
        // A thread is already polling, so only a fresh adapter scan is requested and no second
        // receiver or thread is created.
        if (mIsDiscovering) {
            try {
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            } catch (Throwable t) {
                Log.e(TAG, t.toString());
            }
        } else {
            initBroadcast();
            // Both flags are set before the thread starts, so isDiscovering is true at once and a
            // repeated start takes the branch above.
            mIsDiscovering = true;
            mCancelDiscovery = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onPrinterDiscoverThreadStarted();
                    while (!mCancelDiscovery) {
                        try {
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            // Restarts the scan whenever the adapter's scan has ended, checked
                            // every 10 ms, so scanning keeps going until cancelled.
                            if (!adapter.isDiscovering())
                                adapter.startDiscovery();
                        } catch (Throwable t) {
                            Log.e(TAG, t.toString());
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Throwable t) {
                            Log.e(TAG, t.toString());
                        }
                    }
                    // Cleared only after the loop sees the cancel, which is what lets a waiting
                    // startDiscover proceed.
                    mIsDiscovering = false;
                    onPrinterDiscoverThreadFinished();
                }
            }).start();
        }
    }

    public void stopDiscover() {
        // The flag ends the polling loop at its next check; the adapter call ends the scan under
        // way.
        mCancelDiscovery = true;
        try {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }
        // Unregistering a receiver that is not registered, as when stop is called without a start,
        // throws; the error is only logged.
        uninitBroadcast();
    }

    public boolean isDiscovering() {
        return mIsDiscovering;
    }

    private void initBroadcast() {

        try {
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }
    }

    private void uninitBroadcast() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }

    }


    public interface OnPrinterDiscoveredListener {
        void onPrinterDiscovered(DSBTDevice dsbtDevice);
    }

    private OnPrinterDiscoveredListener onPrinterDiscoveredListener = null;

    /**
     * Runs on the main thread, where broadcasts registered without a handler are delivered; with
     * no listener set, found devices are discarded.
     */
    private void onPrinterDiscovered(DSBTDevice dsbtDevice) {
        if (onPrinterDiscoveredListener != null)
            onPrinterDiscoveredListener.onPrinterDiscovered(dsbtDevice);
    }

    public void setOnPrinterDiscoveredListener(OnPrinterDiscoveredListener onPrinterDiscoveredListener) {
        this.onPrinterDiscoveredListener = onPrinterDiscoveredListener;
    }


    public interface OnPrinterDiscoverThreadListener {
        void onPrinterDiscoverThreadStarted();

        void onPrinterDiscoverThreadFinished();
    }

    private OnPrinterDiscoverThreadListener onPrinterDiscoverThreadListener = null;

    /**
     * Called from the polling thread, as is the finished callback below.
     */
    private void onPrinterDiscoverThreadStarted() {
        if (onPrinterDiscoverThreadListener != null)
            onPrinterDiscoverThreadListener.onPrinterDiscoverThreadStarted();
    }

    private void onPrinterDiscoverThreadFinished() {
        if (onPrinterDiscoverThreadListener != null)
            onPrinterDiscoverThreadListener.onPrinterDiscoverThreadFinished();
    }

    public void setOnPrinterDiscoverThreadListener(OnPrinterDiscoverThreadListener onPrinterDiscoverThreadListener) {
        this.onPrinterDiscoverThreadListener = onPrinterDiscoverThreadListener;
    }
}
