// Stand-in for CrashSight's CrashReport: logs that crash reporting is closed; nothing is reported.
package com.uqm.crashsight.crashreport;

import android.util.Log;

public class CrashReport {
    public static void closeCrashReport() {
        Log.i("CrashReport", "closeCrashReport");
    }
}
