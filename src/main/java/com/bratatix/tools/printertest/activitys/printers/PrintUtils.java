/*
 * Static front end that keeps one shared PrintRunnable and turns each UI action into a single task
 * on it. initPrintRunnable must run first, and until then every method does nothing. Each task
 * method refuses to start while a previous task runs and loads the selected printer's port
 * settings from AppSettings into a new PortParam. It then clears the step flags, enables exactly
 * one step with its input and starts the worker thread. Views and data listeners registered here
 * receive the runnable's progress text and incoming bytes.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.settings.AppSettings;
import com.lvrenyang.dsio.DSIO;

public class PrintUtils {

    /**
     * Shared by all callers and bound to the Activity given at initialisation.
     */
    private static PrintRunnable printRunnable;

    /**
     * Calling this again replaces the instance: views and listeners registered on the old one are
     * not carried over, and a task it is running is not stopped.
     */
    public static void initPrintRunnable(Activity activity) {
        printRunnable = new PrintRunnable(activity);
    }

    public static void closePort() {
        if (printRunnable != null) {
            printRunnable.closePort();
        }
    }

    public static void stopThread() {
        if (printRunnable != null) {
            printRunnable.stopThread();
        }
    }

    public static void addTextViewInfo(TextView textView) {
        if (printRunnable != null) {
            printRunnable.addTextViewInfo(textView);
        }
    }

    public static void removeTextViewInfo(TextView textView) {
        if (printRunnable != null) {
            printRunnable.removeTextViewInfo(textView);
        }
    }

    public static void addDataReceivedCallBack(DSIO.DSIODataReceivedCallBack dataReceivedCallBack) {
        if (printRunnable != null) {
            printRunnable.addDataReceivedCallBack(dataReceivedCallBack);
        }
    }

    public static void removeDataReceivedCallBack(DSIO.DSIODataReceivedCallBack dataReceivedCallBack) {
        if (printRunnable != null) {
            printRunnable.removeDataReceivedCallBack(dataReceivedCallBack);
        }
    }

    public static void setParam(Context context, byte[] paramData) {
        if (printRunnable != null) {
            // Checked here as well as in startThread, so the port settings are not reloaded and
            // the flags are not overwritten while the worker is still acting on them.
            if (printRunnable.isThreadRunning()) {
                printRunnable.showMessage(R.string.runnable_task_running_please_wait);
                return;
            }

            PortParam portParam = new PortParam();
            // Settings are read at the moment of the request, so a printer selected after an
            // earlier task is the one the next task is configured with.
            AppSettings.loadSelecedPrinterPortParam(context, portParam);

            printRunnable.resetFunction();
            printRunnable.m_portParam = portParam;
            printRunnable.m_setParam = true;
            printRunnable.m_paramData = paramData;
            // These repeat what resetFunction already did for the flags; the data field this task
            // does not use is also cleared.
            printRunnable.m_readParam = false;
            printRunnable.m_sendData = false;
            printRunnable.m_dataToSend = null;
            printRunnable.startThread();
        }
    }

    public static void readParam(Context context) {
        if (printRunnable != null) {
            if (printRunnable.isThreadRunning()) {
                printRunnable.showMessage(R.string.runnable_task_running_please_wait);
                return;
            }

            // The dialog's text view is registered before the task starts, so every progress and
            // result message of the read appears in it. The dialog cannot be cancelled, and only
            // its close button unregisters the view.
            final TextView tvInfo;
            {
                View view = LayoutInflater.from(context).inflate(R.layout.read_param_dialog, null);
                tvInfo = view.findViewById(R.id.tvInfo);
                PrintUtils.addTextViewInfo(tvInfo);
                new AlertDialog.Builder(context)
                        .setView(view)
                        .setCancelable(false)
                        .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PrintUtils.removeTextViewInfo(tvInfo);
                                dialog.dismiss();
                            }
                        })
                        .show();

            }

            PortParam portParam = new PortParam();
            AppSettings.loadSelecedPrinterPortParam(context, portParam);

            printRunnable.resetFunction();
            printRunnable.m_portParam = portParam;
            printRunnable.m_setParam = false;
            printRunnable.m_paramData = null;
            printRunnable.m_readParam = true;
            printRunnable.m_sendData = false;
            printRunnable.m_dataToSend = null;
            printRunnable.startThread();
        }
    }

    public static void sendData(Context context, byte[] dataToSend) {
        if (printRunnable != null) {
            if (printRunnable.isThreadRunning()) {
                printRunnable.showMessage(R.string.runnable_task_running_please_wait);
                return;
            }

            PortParam portParam = new PortParam();
            AppSettings.loadSelecedPrinterPortParam(context, portParam);

            printRunnable.resetFunction();
            printRunnable.m_portParam = portParam;
            printRunnable.m_setParam = false;
            printRunnable.m_paramData = null;
            printRunnable.m_readParam = false;
            printRunnable.m_sendData = true;
            printRunnable.m_dataToSend = dataToSend;
            printRunnable.startThread();
        }
    }

    public static void queryRTStatus(Context context) {
        if (printRunnable != null) {
            if (printRunnable.isThreadRunning()) {
                printRunnable.showMessage(R.string.runnable_task_running_please_wait);
                return;
            }

            PortParam portParam = new PortParam();
            AppSettings.loadSelecedPrinterPortParam(context, portParam);

            printRunnable.resetFunction();
            // Unlike the first three tasks, this leaves m_paramData and m_dataToSend as they were;
            // the status query step does not read them.
            printRunnable.m_portParam = portParam;
            printRunnable.m_queryRTStatus = true;
            printRunnable.startThread();
        }
    }

    public static void queryPrintResult(Context context) {
        if (printRunnable != null) {
            if (printRunnable.isThreadRunning()) {
                printRunnable.showMessage(R.string.runnable_task_running_please_wait);
                return;
            }

            PortParam portParam = new PortParam();
            AppSettings.loadSelecedPrinterPortParam(context, portParam);

            printRunnable.resetFunction();
            printRunnable.m_portParam = portParam;
            printRunnable.m_queryPrintResult = true;
            printRunnable.startThread();
        }
    }

    public static void studyLabelSensor(Context context, byte[] dataToSend) {
        if (printRunnable != null) {
            if (printRunnable.isThreadRunning()) {
                printRunnable.showMessage(R.string.runnable_task_running_please_wait);
                return;
            }

            PortParam portParam = new PortParam();
            AppSettings.loadSelecedPrinterPortParam(context, portParam);

            printRunnable.resetFunction();
            printRunnable.m_portParam = portParam;
            // The command bytes go into m_dataToSend, which the runnable's label sensor step
            // writes before reading the result.
            printRunnable.m_dataToSend = dataToSend;
            printRunnable.m_studyLabelSensor = true;
            printRunnable.startThread();
        }
    }
}
