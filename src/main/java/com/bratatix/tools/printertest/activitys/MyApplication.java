/*
 * Keeps a static reference to the running Application, set in onCreate. getInstance returns it,
 * and logs an error and returns null if it is called before onCreate has run.
 */
package com.bratatix.tools.printertest.activitys;

import android.app.Application;
import android.util.Log;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    private static volatile MyApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static MyApplication getInstance() {
        if(app == null){
            Log.e(TAG, "app:" + app);
        }

        return app;
    }
}
