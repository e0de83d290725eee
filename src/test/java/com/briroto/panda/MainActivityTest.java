/*
 * Runs MainActivity under Robolectric and checks, through the log lines its plug-ins write, that
 * each lifecycle event reaches them once and in order. It also checks that GCloud can be built
 * when its SDK's loader class is absent.
 */
package com.briroto.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briroto.panda.plugins.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Messages logged under one tag, oldest first.
     */
    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void startsAndHandsEveryLifecycleEventToItsPlugins() {
        // setup() creates, starts and resumes the activity, so the user agent must already be
        // known at this point.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Device.GetUserAgent() != null && !Device.GetUserAgent().isEmpty());

        // restart() brings both onRestart and onStart, as the expected list below shows.
        controller.pause().stop().restart().resume().pause().stop().destroy();

        assertEquals(List.of("loadLibrary PluginCrosCurl", "loadLibrary TDataMaster", "loadLibrary gcloud"),
                messages("PluginUtils"));
        // Two observers are registered before onCreate, then there is one entry per event, so no
        // event is delivered twice.
        assertEquals(List.of(
                "addObserverByName com.gsdk.gcloud.GCloudAppLifecycleListener",
                "addObserverByName com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle",
                "onCreate", "onStart", "onResume", "onPause", "onStop",
                "onRestart", "onStart", "onResume", "onPause", "onStop", "onDestroy"),
                messages("GCloudAppLifecycle"));
        // Destruction closes crash reporting once.
        assertEquals(List.of("closeCrashReport"), messages("CrashReport"));
    }

    @Test
    public void withoutTheSdksLoaderAMissingNativeLibraryDoesNotStopGCloud() throws Exception {
        String gcloud = "com.briroto.panda.plugins.GCloud";
        URL classes = new File("target/classes").toURI().toURL();
        // Delegates to the test's loader for everything except GCloud, which this loader defines
        // itself so that GCloud's references resolve here and find PluginUtils missing.
        ClassLoader withoutLoader = new URLClassLoader(new URL[]{classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("com.gcore.gcloud.plugin.PluginUtils")) {
                    throw new ClassNotFoundException(name);
                }
                return name.equals(gcloud) ? findClass(name) : super.loadClass(name, resolve);
            }
        };

        // The static initialiser falls back to System.loadLibrary, which finds no library here.
        Class.forName(gcloud, true, withoutLoader).getDeclaredConstructor().newInstance();
    }
}
