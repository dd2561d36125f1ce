package com.lvrenyang.dsprint;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Finds network printers over UDP. About once a second a background thread sends the discovery
 * request (DSCommProto cmd 'D', no payload) to port 5100; a printer answers with a 'D' response
 * whose payload is its name in ASCII, and is reported with the IP the answer came from.
 */
public class DSNETPrinterDiscover {
    private static final String TAG = "DSNETPrinterDiscover";

    private static final int Cmd_Discover = 'D';
    private static final int DISCOVER_PORT = 5100;
    /**
     * Where the probe is sent: the system property "dsprint.net.discover.address", by default the
     * broadcast address 255.255.255.255 (the test build sets it to 127.0.0.1).
     */
    private static final String DISCOVER_ADDRESS_PROPERTY = "dsprint.net.discover.address";
    private static final String DISCOVER_ADDRESS_DEFAULT = "255.255.255.255";
    private static final int PROBE_INTERVAL = 1000;
    /**
     * Short, so that the thread notices stopDiscover quickly.
     */
    private static final int RECEIVE_TIMEOUT = 100;

    private volatile boolean mIsDiscovering = false;
    private volatile boolean mCancelDiscovery = false;
    private volatile DatagramSocket mSocket = null;

    /**
     * The context is not needed for UDP; it is taken for the same shape as DSBTDiscover.
     */
    public DSNETPrinterDiscover(Context context) {
        mIsDiscovering = false;
        mCancelDiscovery = false;
    }

    /**
     * Starts the discover thread. A call while it runs does nothing; a call after stopDiscover
     * waits for the stopped thread to end. When the socket cannot be opened the thread ends at
     * once, after reporting both thread events.
     */
    public void startDiscover() {
        while (mIsDiscovering && mCancelDiscovery)
            Thread.yield();
        if (mIsDiscovering) {
            return;
        }
        mIsDiscovering = true;
        mCancelDiscovery = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Thread listener callbacks run on this background thread, not the caller's
                // thread.
                onPrinterDiscoverThreadStarted();
                try {
                    DatagramSocket socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    socket.setSoTimeout(RECEIVE_TIMEOUT);
                    // Set before the flag is read, so a stopDiscover either sees this socket and
                    // closes it, or has already set the flag and the loop does not run.
                    mSocket = socket;
                    discoverLoop(socket);
                    socket.close();
                } catch (Throwable t) {
                    Log.e(TAG, t.toString());
                }
                // Cleared only after the loop exits, so isDiscovering stays true for a short
                // time after stopDiscover.
                mSocket = null;
                mIsDiscovering = false;
                onPrinterDiscoverThreadFinished();
            }
        }).start();
    }

    /**
     * Sends the probe when due and reports every valid answer, until stopDiscover.
     */
    private void discoverLoop(DatagramSocket socket) {
        byte[] probe = DSCommProto.BuildRequest(Cmd_Discover, new byte[0]);
        byte[] buffer = new byte[1024];
        long nextProbeTime = 0;
        while (!mCancelDiscovery) {
            if (System.currentTimeMillis() >= nextProbeTime) {
                nextProbeTime = System.currentTimeMillis() + PROBE_INTERVAL;
                try {
                    InetAddress address = InetAddress.getByName(
                            System.getProperty(DISCOVER_ADDRESS_PROPERTY, DISCOVER_ADDRESS_DEFAULT));
                    socket.send(new DatagramPacket(probe, probe.length, address, DISCOVER_PORT));
                } catch (Throwable t) {
                    if (!mCancelDiscovery)
                        Log.e(TAG, t.toString());
                }
            }
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] payload = DSCommProto.FindResponse(packet.getData(), packet.getLength(), Cmd_Discover);
                if (payload != null) {
                    String name = new String(payload, StandardCharsets.US_ASCII);
                    onPrinterDiscovered(new DSNETPrinterDevice(name, packet.getAddress().getHostAddress()));
                }
            } catch (SocketTimeoutException e) {
                // Nothing arrived in time: check the flag, and probe again when due.
            } catch (Throwable t) {
                // Closing the socket in stopDiscover ends a waiting receive this way.
                if (!mCancelDiscovery)
                    Log.e(TAG, t.toString());
            }
        }
    }

    /**
     * Sets the flag, then closes the socket so that a waiting receive returns at once.
     */
    public void stopDiscover() {
        mCancelDiscovery = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    public boolean isDiscovering() {
        return mIsDiscovering;
    }


    public interface OnPrinterDiscoveredListener {
        void onPrinterDiscovered(DSNETPrinterDevice dsnetPrinterDevice);
    }

    private OnPrinterDiscoveredListener onPrinterDiscoveredListener = null;

    private void onPrinterDiscovered(DSNETPrinterDevice dsnetPrinterDevice) {
        if (onPrinterDiscoveredListener != null)
            onPrinterDiscoveredListener.onPrinterDiscovered(dsnetPrinterDevice);
    }

    public void setOnPrinterDiscoveredListener(OnPrinterDiscoveredListener onPrinterDiscoveredListener) {
        this.onPrinterDiscoveredListener = onPrinterDiscoveredListener;
    }


    public interface OnPrinterDiscoverThreadListener {
        void onPrinterDiscoverThreadStarted();

        void onPrinterDiscoverThreadFinished();
    }

    private OnPrinterDiscoverThreadListener onPrinterDiscoverThreadListener = null;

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
