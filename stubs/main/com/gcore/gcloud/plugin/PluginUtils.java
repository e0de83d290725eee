// Stand-in for the GCloud SDK's PluginUtils: logs each native plug-in that it is asked to load;
// no native library is loaded.
package com.gcore.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    public static void loadLibrary(String name) {
        Log.i("PluginUtils", "loadLibrary " + name);
    }
}
