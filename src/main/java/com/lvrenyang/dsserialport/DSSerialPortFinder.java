package com.lvrenyang.dsserialport;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.TreeSet;

/**
 * Finds the serial device paths of this system from the kernel's list of tty drivers.
 */
public class DSSerialPortFinder {
    private static final String TAG = "DSSerialPortFinder";

    /**
     * The files in /dev under the node prefix of each "serial" driver in /proc/tty/drivers,
     * sorted, e.g. "/dev/ttyS0". A read failure gives what was found so far, possibly nothing.
     */
    public String[] getAllDevicesPath() {
        TreeSet<String> paths = new TreeSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line is: driver name, node prefix, major, minor range, type, e.g.
                // "serial               /dev/ttyS       4 64-111 serial". The prefix is taken from
                // the end, so a driver name with spaces does not shift it.
                String[] w = line.trim().split("\\s+");
                if (w.length < 5 || !w[w.length - 1].equals("serial")) {
                    continue;
                }
                String prefix = w[w.length - 4];
                File[] files = new File("/dev").listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(prefix)) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }
        return paths.toArray(new String[0]);
    }
}
