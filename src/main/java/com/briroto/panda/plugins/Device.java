/*
 * Exposes static device helpers to the Unity side and receives the activity callbacks that feed
 * them. onActivityCreated picks the notch helper and caches the WebView user agent, and
 * GetNotchHeight and GetUserAgent read these later, so those getters depend on it having run.
 * Permission requests and the photo picker each store a callback in a table under a freshly
 * incremented request code. The matching activity callback removes that entry and reports the
 * outcome, so a stored callback is called at most once. The other methods are ABI, system property
 * and permission queries, plus a vibration pair that shares one cached Vibrator.
 */
package com.briroto.panda.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.briroto.panda.ActivityCallbacks;
import com.briroto.panda.plugins.notch.NotchAndroidP;
import com.briroto.panda.plugins.notch.NotchBase;
import com.briroto.webview.IWebDialogEventListener;
import com.briroto.webview.WebDialog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class Device implements ActivityCallbacks
{
    /**
     * Set in onActivityCreated. GetNotchHeight dereferences it on non-x86 devices, so calling that
     * first fails with a null pointer.
     */
    private static NotchBase notch;


    public static final int SDK_LEVEL = Build.VERSION.SDK_INT;

    public static int GetNotchHeight()
    {
        // Any x86-family ABI counts as an emulator and reports no notch without consulting the
        // helper.
        if (isEmulator()) {
            return 0;
        }

        return notch.hasNotch() ? notch.getNotchHeight() : 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // From API 28 the helper is chosen directly. Older devices branch on the upper-cased
        // manufacturer string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) //9.0
        {
            notch = new NotchAndroidP();
        }
        else
        {
            String manufacturer = Build.MANUFACTURER.toUpperCase();
            if (manufacturer.contains("HUAWEI"))
            {
                notch = new NotchAndroidP();
            }
            else if(manufacturer.contains("XIAOMI"))
            {
                notch = new NotchAndroidP();
            }
            else if(manufacturer.contains("OPPO"))
            {
                notch = new NotchAndroidP();
            }
            else if(manufacturer.contains("VIVO"))
            {
                notch = new NotchAndroidP();
            }
            else
            {
                notch = new NotchAndroidP();
            }
        }
        // A temporary WebView is built only to read its default user agent string. GetUserAgent
        // returns null until this has run.
        _userAgent = new WebView(activity).getSettings().getUserAgentString();
    }


    /**
     * Incremented before each use, so the first permission request uses 1024. Starting away from
     * the picker's 2023 keeps the two code ranges apart for about a thousand requests each.
     */
    static int _permissionReqCode = 1023;
    /**
     * Pending permission callbacks keyed by request code. Hashtable synchronizes each access and
     * rejects a null callback with an exception.
     */
    static Hashtable<Integer,IRequestPermissionCallback> _requestPermissionCallbacks = new Hashtable<>();
    @Override
    public void onActivityGetRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                      int[] grantResults) {

        // Results delivered to any other activity are ignored, and the stored callback stays
        // pending.
        if(!(activity instanceof UnityPlayerActivity))
        {
            Log.d("Device", "onActivityGetRequestPermissionsResult invalid activity");
            return;
        }
        if(_requestPermissionCallbacks.containsKey(requestCode)) {
            Log.d("Device", "onActivityGetRequestPermissionsResult requestcode:" + requestCode);
            IRequestPermissionCallback callback = _requestPermissionCallbacks.get(requestCode);
            // The entry is removed before the callback runs, so a repeated result for the same
            // code is logged as invalid instead of calling back twice.
            _requestPermissionCallbacks.remove(requestCode);
            // Only the first permission and result are examined, which matches requestPermission
            // asking for one at a time. An empty result array reports false.
            if (0 < grantResults.length && permissions.length > 0) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    SharedPreferences sp = activity.getSharedPreferences("SHOULD_SHOW_PERMISSION_DESC" ,
                            Context.MODE_PRIVATE);

                    // On a grant, that permission's key is cleared from this preferences file.
                    // commit writes synchronously.
                    sp.edit().remove(permissions[0]).commit();
                }
                callback.onResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            else
            {
                callback.onResult(false);
            }
        }
        else{
            Log.d("Device", "onActivityGetRequestPermissionsResult invalid request code:" + requestCode);
        }
    }

    /**
     * Starts at 2023 and is incremented before use, so the first picker request code is 2024.
     */
    static int _photoPickerReqCode = 2023;
    static Hashtable<Integer,IPhotoPickerCallback> _photoPickerCallbacks = new Hashtable<>();
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(!(activity instanceof UnityPlayerActivity))
        {
            Log.d("Device", "onActivityResult invalid activity");
            return;
        }
        if(_photoPickerCallbacks.containsKey(requestCode)) {
            Log.d("Device", "onActivityResult requestcode:" + requestCode);
            IPhotoPickerCallback callback = _photoPickerCallbacks.get(requestCode);
            _photoPickerCallbacks.remove(requestCode);
            // 取消选择时 data 为空
            Uri uri = data != null ? data.getData() : null;
            // The callback receives null both on cancel and when the content query yields no row.
            String path = uri != null ? GetPathFromUri(activity, uri) : null;

            callback.onResult(path);
        }
        else{
            Log.d("Device", "onActivityResult invalid request code:" + requestCode);
        }
    }

    static private String _userAgent;
    public static String GetUserAgent() {
        return _userAgent;
    }

    static Vibrator vibrator =null;

    /**
     * 检查设备是否是模拟器
     */
    public static boolean isEmulator() {
        // This is a substring match, so both x86 and x86_64 qualify. For example, the ABI list
        // [x86_64, arm64-v8a] returns true on its first entry.
        for(String abi : Build.SUPPORTED_ABIS) {
            if(abi.toLowerCase().contains("x86")){
                return true;
            }
        }

        return false;
    }
    //不支持平台 - SDK 32 上特定 bootloader 的 x86/x86_64 模拟器
    public static boolean isNotSupportEmulator() {
        boolean isNotSupport = false;
        int abi64 = 0, abix86 = 0;
        for(String abi : Build.SUPPORTED_ABIS) {
            Log.i("CheckEmulator", "ABIS:"+abi);
            if(abi.toLowerCase().equals("x86")) {
                abix86 = 1;
            } else if(abi.toLowerCase().equals("x86_64")) {
                abi64 = 1;
            } 
        }

        String bootloader = Build.BOOTLOADER; 
        // All three conditions must hold: API level exactly S_V2 (32), at least one x86-family
        // ABI, and this exact bootloader string.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2 && ((abi64 != 0 || abix86 != 0) && bootloader.equals("b1c1-0.1-4948814"))){
            isNotSupport = true;
        }

        return isNotSupport;
    }
  
    /**
     * True when any supported ABI is one of the two 64-bit names checked. A 32-bit-only list such
     * as [armeabi-v7a] returns false.
     */
    public static boolean is64BitEnvironment() {
        for(String abi : Build.SUPPORTED_ABIS) {
            Log.i("CheckEmulator", "ABIS:"+abi);
            if(abi.toLowerCase().equals("x86_64")) {
                return true;
            } 
        
            if(abi.toLowerCase().equals("arm64-v8a")) {
                return true;
            } 
        }   

        return false;
    }
  


    public static String getProperty(String key) {
        String value = null;
        try {
            // SystemProperties is reached by reflection because it is not public API. The null
            // receiver passed to invoke works because get is static.
            Class<?> aClass = Class.forName("android.os.SystemProperties");
            Method getMethod = aClass.getMethod("get", String.class);
            Object object = getMethod.invoke(null, key);
            if (object != null) {
                value = (String) object;
            }
        } catch (Throwable e) {
        }
        // Any Throwable in the lookup is swallowed, so callers receive null whether the property
        // is missing or the lookup failed.
        return value;
    }

    /**
     * The Vibrator is fetched from the first context passed and reused afterwards, including by
     * stopContinuousVibration. A single timing at maximum amplitude with repeat index -1 plays one
     * burst, so a duration of 500 vibrates for half a second.
     */
    public static void startContinuousVibration(Context context, long vibrationDuration) {
        // 获取 Vibrator 对象
        if(vibrator == null)
        {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // 定义震动模式（单位为毫秒）
        long[] pattern = {vibrationDuration};

        // 定义震动强度（0-255，255 为最强震动）
        int[] intensity = {VibrationEffect.MAX_AMPLITUDE};

        // 创建震动效果
        VibrationEffect vibrationEffect = VibrationEffect.createWaveform(pattern, intensity, -1);

        // 启动震动效果
        vibrator.vibrate(vibrationEffect);
    }

    /**
     * Does nothing if no vibration was ever started, because the Vibrator is only obtained there.
     */
    public static void stopContinuousVibration() {
        if(vibrator != null) {
            vibrator.cancel();
        }
    }


    public static boolean isPermissonGranted(Context context, String permission)
    {
        // The real status is read and logged first, but the version checks below can still return
        // true when it is denied.
        int status = ContextCompat.checkSelfPermission(context, permission );
        Log.i("Device",  "permission：" + permission + " Status:" + status);

        // Above API 29, WRITE_EXTERNAL_STORAGE is reported as granted regardless of the real
        // status.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                Log.i("Device",  "Current ver higher Android Q WRITE_EXTERNAL_STORAGE always true");
                return true;
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) // android 10
        {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                Log.i("Device",  "Current ver higher Android Q WRITE_EXTERNAL_STORAGE always true");
                return true;
            }
        }

        // BLUETOOTH_CONNECT only exists as a runtime permission from API 31, so below that it is
        // treated as granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
                Log.i("Device",  "Current ver lower Android S BLUETOOTH_CONNECT always true");
                return true;
            }
        }

        return status == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, IRequestPermissionCallback callback)
    {
        // An already-granted permission calls back synchronously with true and consumes no request
        // code.
        if(isPermissonGranted(activity, permission )){
            Log.d("Device", "Permission" + permission +" granted");
            callback.onResult(true);
            return;
        }

        // The code is incremented before it is stored, so the table key matches the code sent to
        // the system. The answer arrives later through onActivityGetRequestPermissionsResult.
        _permissionReqCode += 1;
        Log.d("Device", "Permission request code:" + _permissionReqCode);
        _requestPermissionCallbacks.put(_permissionReqCode, callback);
        Log.d("Device", "Request permission" + permission);
        ActivityCompat.requestPermissions(activity, new String[]{ permission }, _permissionReqCode);
    }



    /**
     * Launches the image picker from the current Unity activity. The chosen path comes back only
     * through onActivityResult for that activity, under the code stored here.
     */
    public static void openPhotoPicker(IPhotoPickerCallback callback)
    {
        _photoPickerReqCode+=1;
        Log.d("Device", "Photo picker request code:" + _photoPickerReqCode);
        _photoPickerCallbacks.put(_photoPickerReqCode, callback);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        UnityPlayer.currentActivity.startActivityForResult(intent, _photoPickerReqCode);
    }



    public static String GetPathFromUri(final Context context, final Uri uri) {

        // Queries every column of the Uri and reads the file path column of the first row. The
        // cursor is closed whether or not a row exists.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        if(cursor == null)
            return null;

        String path = null;
        if (cursor.moveToFirst()) {// 判断是否有数据

            try {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }

        } else {
            cursor.close();
        }

        return path;

    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     * @param selection (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * The dialog is built and shown on the UI thread, and touching outside it does not dismiss it.
     */
    public static void OpenWebView(final String url, final IWebDialogEventListener eventListener)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                WebDialog dialog = new WebDialog(UnityPlayer.currentActivity, url, eventListener);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

}
