/*
 * Bridges Android system information to the native PxrPlatform library, which the static block
 * loads so that the native callbacks resolve before any use. One shared receiver, attached through
 * registerReceiver, forwards battery-percentage changes and a log-level broadcast to native code.
 * The other static helpers report the device name, the battery level and integer manifest
 * metadata, control music-stream volume through an AudioManager that pxr_InitAudioDevice must set
 * first, and look up properties through VRResUtils after loading its resources.
 */
package com.brilerel.aosoperation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

public class SysActivity {
    static {
        System.loadLibrary("PxrPlatform");
    }

    private static final String PVR_ACTION_LOG_LEVEL = "android.intent.action.loglevel_refresh";
    /**
     * Last percentage sent to native code; because it starts at 0, the first nonzero reading is
     * always forwarded.
     */
    static int batteryvalue = 0;
    private static AudioManager audioManager = null;
    /**
     * Tracks whether Receiver is attached, so that register and unregister each act only once.
     */
    static boolean registeredReceiver = false;
    public static BroadcastReceiver Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Percent is level*100/scale with integer truncation; for example, level 45 with
                // scale 50 gives 90. When the scale extra is missing, the default of 100 makes the
                // level itself the percentage.
                int batterypercent = level * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The battery broadcast repeats often, so native code is called only when the
                // whole-number percentage changes.
                if (batteryvalue != batterypercent) {
                    NativeBatteryChange(batterypercent);
                    batteryvalue = batterypercent;
                }
            } else if (PVR_ACTION_LOG_LEVEL.equals(action) ) {
                // -1 is passed on to native code when the extra is absent.
                int logLevel = intent.getIntExtra("xrUnityLogLevel", -1);
                Log.i("SysActivity", "SDKLoglevelChanged  ,xrUnityLogLevel-- " + logLevel);
                NativeLogLevelChange(logLevel);
            }
        }
    };

    public static String GetDevice() {
        return Build.DEVICE;
    }

    /**
     * Returns an int flag rather than a boolean; the device name is upper-cased first, so the
     * match ignores case.
     */
    public static int isPICODevice() {
        Log.d("SysActivity", "isPICODevice: " + Build.DEVICE);
        //1代表是PICO设备，0代表非PICO设备
        if (Build.DEVICE.toUpperCase().contains("PICO")) {
            return 1;
        }
        return 0;
    }

    public static int getHmdBatteryLevel(Activity activity) {
        BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // Reads the remaining capacity as a percentage directly from BatteryManager, independent
        // of the receiver's cached value.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Activity overload: a missing package is logged and a missing key falls back to
     * Bundle.getInt's default, so both cases return 0.
     */
    public static int getIntMetaData(String key, Activity activity) {
        int value = 0;

        try {
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA);

            value = appInfo.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Context overload: a missing package is rethrown as a RuntimeException instead, while a
     * missing key still yields 0.
     */
    public static int getIntMetaData(String key, Context context) {
        int result;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = appInfo.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return result;
    }


    public static void registerReceiver(Activity context) {
        if (!SysActivity.registeredReceiver) {
            SysActivity.registeredReceiver = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(PVR_ACTION_LOG_LEVEL);
            // No permission and no handler are given, so onReceive runs on the main thread;
            // because the battery broadcast is sticky, the current level arrives right after
            // registration.
            context.registerReceiver(SysActivity.Receiver, filter, null, null, Context.RECEIVER_EXPORTED);
        }
    }

    public static void unregisterReceiver(Activity context) {
        if (SysActivity.registeredReceiver) {
            // The flag is cleared before unregistering.
            SysActivity.registeredReceiver = false;
            context.unregisterReceiver(SysActivity.Receiver);
        }
    }

    public static native void NativeBatteryChange(int batterypercent);
    public static native void NativeLogLevelChange(int level);


    ////////////////////////////////////////////////audio/////////////////////////////////

    /**
     * 初始化音频设备
     * @param context
     */
    public static void pxr_InitAudioDevice(Context context) {
        // Must run before any other pxr_ audio method; until then audioManager is null.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);//音量管理
    }

    /**
     * 最大音频值
     * @return  最大音频值
     */
    public static int pxr_GetMaxAudionumber(){
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 当前音频值
     * @return 当前音频值
     */
    public static int pxr_GetAudionumber() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 增加音量
     */
    public static void pxr_UpAudio() {
        // Raises the music stream by one step and plays the feedback sound; pxr_DownAudio lowers
        // it in the same way.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * 减小音量
     */
    public static void pxr_DownAudio() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * 修改音量
     * @param value 修改为指定value
     */
    public static void pxr_ChangeAudio(int value) {
        // Clamps value into 0..max, for example with max 15: 20 becomes 15, -3 becomes 0 and 7
        // stays 7.
        int maxVolume = pxr_GetMaxAudionumber();
        if(value<0){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,AudioManager.FLAG_PLAY_SOUND);
        }else if(value>=maxVolume){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxVolume,AudioManager.FLAG_PLAY_SOUND);
        }else{
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,value,AudioManager.FLAG_PLAY_SOUND);
        }
    }


    private static boolean loadRes(Activity context) {
        // Resources are loaded at most once; the return value reports whether loading succeeded,
        // but getObjectOrArray does not check it.
        if(!VRResUtils.inited){
            VRResUtils.loadRes(context);
        }
        return VRResUtils.inited;
    }

    public static String getObjectOrArray(Activity context, String propertyName, int type){
        loadRes(context);
        // propertyName and type are passed to VRResUtils as given.
        return VRResUtils.getObjectArray(propertyName, type);
    }
}
