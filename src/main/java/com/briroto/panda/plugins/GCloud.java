/*
 * Loads the native libraries of a cloud services SDK when the class initializes, then relays the
 * Unity activity's lifecycle events to that SDK's lifecycle singleton. Every callback returns
 * early for activities that are not the Unity player activity. On creation, two observers are
 * registered by class name, an empty permission step runs, and then the singleton's onCreate is
 * called. Later callbacks forward start, resume, pause, stop, restart, new intent, activity
 * result, permission result and destroy. The will-destroy hook closes crash reporting instead.
 */
package com.briroto.panda.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.briroto.panda.ActivityCallbacks;
import com.unity3d.player.UnityPlayerActivity;
import com.uqm.crashsight.crashreport.CrashReport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GCloud implements ActivityCallbacks {

    // 预加载 GCloud 相关的本地库
    static
    {
        // Runs once at class initialization, in this order. A library that fails to load is only
        // printed, and class initialization still completes.
        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("gcloud");
    }

    public static void loadPluginByReflection(String pluginName) {
        try {
            // The plugin utility and its loadLibrary method are looked up by reflection. Any
            // exception, whether a missing class or method or a failure wrapped by invoke, sends
            // control to the direct fallback below.
            Class<?> pluginUtils = Class.forName("com.gcore.gcloud.plugin.PluginUtils");
            Method loadLibraryMethod = pluginUtils.getDeclaredMethod("loadLibrary", String.class);
            // 调用loadLibraryMethod，第一个参数为类，第二个为方法的String.class参数
            loadLibraryMethod.invoke(pluginUtils, pluginName);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback also catches UnsatisfiedLinkError, an Error rather than an Exception,
            // so a library that cannot be found is printed and skipped.
            try {
                // 备用
                System.loadLibrary(pluginName);
            } catch (Exception | UnsatisfiedLinkError ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * The request code for the SDK's own permission request. Its result reaches
     * onActivityGetRequestPermissionsResult and is forwarded like any other code.
     */
    private final int PermissionRequestCode = 100;

    /**
     * Only non-null permissions that are not yet granted, checked against the application context,
     * are requested together. If none remain, no request is made. For example, [CAMERA, null] with
     * camera already granted requests nothing.
     */
    private void RequestPermission(Activity activity, List<String> Permissions, int RequestCode) {
        if (activity == null || Permissions == null) {
            return;
        }
        List<String> needPermissions = new ArrayList<String>();
        for (int i = 0; i < Permissions.size(); ++i) {
            String permission = Permissions.get(i);
            if (permission == null) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permission);
            }
        }
        if (needPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, needPermissions.toArray(new String[needPermissions.size()]), RequestCode);
        }
    }

    private void GCloudSDKRequestDynamicPermissions(Activity activity)
    {
        // The list is left empty, so the call below finds nothing to request.
        List<String> permissions = new ArrayList<String>();

        RequestPermission(activity,permissions, PermissionRequestCode);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }

        // Both observers are registered before onCreate is forwarded, so they are in place when it
        // arrives.
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.addObserverByName("com.gsdk.gcloud.GCloudAppLifecycleListener");
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");

        GCloudSDKRequestDynamicPermissions(activity);

        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onCreate(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onStart();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    public void onActivityWillDestroy(Activity activity) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        // Rather than forwarding to the lifecycle singleton, this hook shuts down crash reporting.
        CrashReport.closeCrashReport();
    }

    public void onActivityRestart(Activity activity) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onActivityGetNewIntent(Activity activity, Intent newIntent) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onNewIntent(newIntent);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        // Every request code is forwarded unfiltered, not only PermissionRequestCode.
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityGetRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                      int[] grantResults) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            return;
        }
        // Whatever request code arrives is passed on, so the SDK sees results for requests beyond
        // its own code 100.
        com.gcore.gcloud.plugin.GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
