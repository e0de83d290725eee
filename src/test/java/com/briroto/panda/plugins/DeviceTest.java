/*
 * Exercises the static Device helpers against a MainActivity started under Robolectric with ARM
 * ABIs: notch height, user agent, emulator and ABI checks, vibration, permissions, the photo
 * picker and the web dialog. Permission and pick answers travel through the activity's result
 * callbacks, which MainActivity hands to its plug-ins, so the tests feed results to the activity
 * rather than to Device. Build fields are overwritten by reflection to simulate other devices.
 */
package com.briroto.panda.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.vibrator.StepSegment;
import android.provider.MediaStore;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.WebView;

import com.briroto.panda.MainActivity;
import com.briroto.webview.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private MainActivity activity;

    @Before
    public void startGame() {
        // Every test starts on a 64-bit ARM device; tests that change the ABIs do so afterwards.
        setAbis("arm64-v8a", "armeabi-v7a");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void setAbis(String... abis) {
        // Build.SUPPORTED_ABIS is final, so it is replaced by reflection; the list is ordered from
        // most to least preferred ABI.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
    }

    @Test
    public void notchHeightIsTheCutoutTopInsetAndZeroWithoutCutoutOrOnX86() {
        // A fresh window has no display cutout, so the height is 0.
        assertEquals(0, Device.GetNotchHeight());

        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // A cutout with an 84-pixel top safe inset and a 280-by-84 bounding box on the top edge.
        root.getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 84, 0, 0), null, new Rect(400, 0, 680, 84), null, null));
        // Clears the root's cached insets so that the next read rebuilds them with the new cutout.
        ReflectionHelpers.setField(root, "mLastWindowInsets", null);
        assertEquals(84, Device.GetNotchHeight());

        setAbis("x86_64", "x86");
        // On x86 ABIs the height is 0 even with the cutout in place.
        assertEquals(0, Device.GetNotchHeight());
    }

    @Test
    public void userAgentIsTheWebViewsOnceTheActivityIsCreated() {
        // Device must report the same string as a WebView built here, with no call other than the
        // activity's creation.
        String expected = new WebView(activity).getSettings().getUserAgentString();
        assertNotNull(expected);
        assertEquals(expected, Device.GetUserAgent());
    }

    @Test
    public void environmentComesFromTheAbisSdkBootloaderAndProperties() {
        // With ARM ABIs the device is not an emulator, and arm64-v8a listed first counts as
        // 64-bit.
        assertFalse(Device.isEmulator());
        assertTrue(Device.is64BitEnvironment());
        // A lone armeabi-v7a is not 64-bit; x86 marks an emulator and is 32-bit; x86_64 is 64-bit.
        setAbis("armeabi-v7a");
        assertFalse(Device.is64BitEnvironment());
        setAbis("x86");
        assertTrue(Device.isEmulator());
        assertFalse(Device.is64BitEnvironment());
        setAbis("x86_64");
        assertTrue(Device.is64BitEnvironment());

        // With x86_64 and this bootloader value, the check is false at the runner's default SDK
        // level and true at SDK 32.
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "b1c1-0.1-4948814");
        assertFalse(Device.isNotSupportEmulator());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        assertTrue(Device.isNotSupportEmulator());
        // It turns false again on an ARM ABI, and on x86 with an unknown bootloader.
        setAbis("arm64-v8a");
        assertFalse(Device.isNotSupportEmulator());
        setAbis("x86");
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "unknown");
        assertFalse(Device.isNotSupportEmulator());

        // getProperty reads Android system properties, so the overridden value comes back as is.
        ShadowSystemProperties.override("ro.product.brand", "panda");
        assertEquals("panda", Device.getProperty("ro.product.brand"));
    }

    @Test
    public void vibrationPlaysOneFullPulseOnceAndStops() {
        // Stopping while no vibrator is held does nothing and leaves the field null.
        Device.vibrator = null;
        Device.stopContinuousVibration();
        assertNull(Device.vibrator);

        // Plays one 500 ms step at full amplitude with frequency 0; a repeat of -1 means it plays
        // once.
        Device.startContinuousVibration(activity, 500);
        List<Object> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(List.of(new StepSegment(1f, 0, 500)), segments);
        ShadowVibrator vibrator = shadowOf(Device.vibrator);
        assertEquals(-1, vibrator.getRepeat());
        assertTrue(vibrator.isVibrating());

        // Stopping cancels the same Vibrator that started the pulse.
        Device.stopContinuousVibration();
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void grantedPermissionAnswersAtOnceWithoutRequest() {
        List<Boolean> answers = new ArrayList<>();
        // For a permission already held, the callback gets true synchronously and no request is
        // made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Device.requestPermission(activity, Manifest.permission.CAMERA, answers::add);
        assertEquals(List.of(true), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // WRITE_EXTERNAL_STORAGE counts as granted although it was never granted here;
        // BLUETOOTH_CONNECT counts as denied at the default SDK level but as granted at SDK 30.
        assertTrue(Device.isPermissonGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(Device.isPermissonGranted(activity, Manifest.permission.BLUETOOTH_CONNECT));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        assertTrue(Device.isPermissonGranted(activity, Manifest.permission.BLUETOOTH_CONNECT));
    }

    @Test
    public void permissionAnswerComesBackThroughTheActivityToItsCallbackOnce() {
        // Both permissions are marked in this preference file first; afterwards only the granted
        // one's key is gone.
        SharedPreferences prefs = activity.getSharedPreferences("SHOULD_SHOW_PERMISSION_DESC", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(Manifest.permission.CAMERA, true).putBoolean(Manifest.permission.RECORD_AUDIO, true).commit();
        List<Boolean> cameraAnswers = new ArrayList<>();
        List<Boolean> audioAnswers = new ArrayList<>();
        List<Boolean> locationAnswers = new ArrayList<>();

        // Request codes count up from 1024, so each answer can be routed to its own callback.
        Device.requestPermission(activity, Manifest.permission.CAMERA, cameraAnswers::add);
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1024, camera.requestCode);
        Device.requestPermission(activity, Manifest.permission.RECORD_AUDIO, audioAnswers::add);
        ShadowActivity.PermissionsRequest audio = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1025, audio.requestCode);
        Device.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, locationAnswers::add);

        // Answers arrive out of order, and the camera's arrives twice; each callback still runs
        // exactly once with its own result.
        activity.onRequestPermissionsResult(1025, audio.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1024, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1024, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1026, new String[0], new int[0]);

        assertEquals(List.of(true), cameraAnswers);
        assertEquals(List.of(false), audioAnswers);
        assertEquals(List.of(false), locationAnswers);
        assertFalse(prefs.contains(Manifest.permission.CAMERA));
        assertTrue(prefs.contains(Manifest.permission.RECORD_AUDIO));
    }

    /** Plays the device's media store: each image Uri has one row with its file path. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Ignores projection and selection: any query returns one row whose id is the Uri's last
         * segment and whose DATA column is a DCIM path built from it, so a Uri ending in 42 gives
         * /sdcard/DCIM/42.jpg.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void photoPickerAnswersThePickedImagesPathOrNullOnCancel() {
        // Registers the provider under the test.media authority, so the picked content Uri below
        // resolves to it.
        Robolectric.setupContentProvider(MediaProvider.class, "test.media");
        List<String> picked = new ArrayList<>();
        List<String> cancelled = new ArrayList<>();

        // The picker starts from the game activity although Device is not handed it, and the first
        // pick uses code 2024.
        Device.openPhotoPicker(picked::add);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(2024, pick.requestCode);
        // The returned Uri is looked up for its file path, which then reaches the callback.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.media/images/42")));

        Device.openPhotoPicker(cancelled::add);
        ShadowActivity.IntentForResult cancel = shadowOf(activity).getNextStartedActivityForResult();
        // Each pick takes the next code.
        assertEquals(2025, cancel.requestCode);
        // A cancelled pick with no data answers null, once.
        shadowOf(activity).receiveResult(cancel.intent, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("/sdcard/DCIM/42.jpg"), picked);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void webDialogShowsThePageAndTellsTheListenerWhenClosed() {
        int[] closed = {0};
        Device.OpenWebView("https://example.com/notice", () -> closed[0]++);
        // The dialog is shown from a task posted to the main looper, so the looper must run first.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDialog);
        assertTrue(dialog.isShowing());
        // Touches outside the dialog do not close it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // setContentView made the WebView the only child of the content frame.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(0, closed[0]);

        // The dismiss listener runs from a message on the main looper, hence the second idle.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed[0]);
    }
}
