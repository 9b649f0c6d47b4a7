/*
 * Runs each part of the program once inside a single Robolectric test and prints what comes back
 * instead of asserting it. The parts run in order: the APK installer's session flow, SysActivity's
 * device, battery, broadcast, volume and resource calls, JsonUtil's conversions,
 * ToBServiceHelper's binding through a service death, BundleUtils' message bundles,
 * ControllerSensors through its lifecycle, and SpatializerStatus. All sections share one
 * Application and one Activity. Work that is queued on a looper runs only when the code idles that
 * looper by hand, so each print comes after the idle that delivers what it reports.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belrirex.portal.ApkInstaller;
import com.brilerel.aosoperation.SysActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallatix.tobservice.utils.JsonUtil;
import com.prilevik.tobservice.ToBServiceHelper;
import com.prilevik.tobservice.annotation.MessageEntity;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;
import com.prilevik.tobservice.message.BundleUtils;
import com.prilevik.tobservice.model.IMUData;
import com.prilevik.tobservice.model.Pose;
import com.prilevik.tobservice.model.SwiftDevice;
import com.prilevik.tobservice.service.ToBService;

import devices.ShadowGameController;
import devices.ShadowInstallerSession;
import devices.ShadowSpatializer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host that loads this code, Unity's player and the headset's devices (through the
 * stand-ins in stubs/), under Robolectric, and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** A message entity as a caller of BundleUtils defines it. */
    @MessageEntity(name = "greeting", parser = Greeting.Parser.class)
    public static class Greeting implements JsonMessage {
        /**
         * Filled only by Parser, from the content's "text" member.
         */
        String text;

        /**
         * MessageEntity names this class as the parser, and BundleUtils creates it through its
         * no-argument constructor, so it stays public, static and without constructor arguments.
         */
        public static class Parser implements IParser<Greeting> {
            @Override
            public Greeting parseContent(JsonObject content) {
                Greeting greeting = new Greeting();
                // Gson's JsonObject.get gives null for a missing member, so content without "text"
                // throws here rather than giving a Greeting with null text.
                greeting.text = content.get("text").getAsString();
                return greeting;
            }
        }
    }

    /**
     * The one application the test's calls receive as a Context; receivers, bound services and
     * started activities are recorded on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void print(String label, Object result) {
        System.out.println(label + ": " + result);
    }

    /**
     * Runs everything queued on the main looper, which is where broadcasts, install-status reports
     * and bind callbacks wait until this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what the native stand-ins logged under the tag. */
    private static void printNative(String tag) {
        // The log is cleared afterwards, so each call prints only the lines logged since the
        // previous one.
        ShadowLog.getLogsForTag(tag).forEach(log -> print("  native " + tag, log.msg));
        ShadowLog.clear();
    }

    @Test
    public void run() throws Exception {
        // create() runs the activity's onCreate; the activity is the context for the installer and
        // SysActivity calls.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        // Self-update
        print("canInstall", ApkInstaller.canInstall(activity));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        print("canInstall after the right is granted", ApkInstaller.canInstall(activity));
        // getNextStartedActivity removes the intent it returns, so a later check sees only
        // activities started after this.
        print("openInstallSettings", ApkInstaller.openInstallSettings(activity) + " " + shadowOf(app).getNextStartedActivity());
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), "PK\3\4 update".getBytes());
        // Two passes, success then failure, each with its own session, to show both end states.
        for (int status : new int[] {PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE}) {
            // Cleared so the wait below sees this pass's commit and not the one left from the
            // previous pass.
            ShadowInstallerSession.committed = null;
            ApkInstaller.install(activity, apk.getPath());
            // install writes and commits away from this thread, so the loop polls until
            // ShadowInstallerSession has recorded the commit.
            while (ShadowInstallerSession.committed == null) {
                Thread.sleep(10);
            }
            print("session bytes written", ShadowInstallerSession.committed.written.size() + " of " + apk.length());
            // The message extra is used only when the status fails: ApkInstallerTest shows a
            // failed state's error as the status code, a colon and the message.
            ShadowInstallerSession.committed.report(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "installer says no"));
            // The status report is delivered through the main looper, so state and error change
            // only after this idle.
            idle();
            print("state after status " + status, ApkInstaller.getState() + " error '" + ApkInstaller.getError() + "'");
        }

        // SysActivity
        ShadowBuild.setDevice("vr-pico-x");
        print("device", SysActivity.GetDevice() + ", isPICODevice " + SysActivity.isPICODevice());
        // getHmdBatteryLevel reads this capacity property, so it prints 81.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 81);
        print("headset battery", SysActivity.getHmdBatteryLevel(activity));
        // Both overloads read the same manifest meta-data; SysActivityTest expects 3 from each.
        print("meta-data xrUnityLogLevel", SysActivity.getIntMetaData("xrUnityLogLevel", activity) + " / " + SysActivity.getIntMetaData("xrUnityLogLevel", (Context) app));
        SysActivity.registerReceiver(activity);
        // Forwarded as a percentage of the scale: 45 of 50 becomes 90 in the native call.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        app.sendBroadcast(new Intent("android.intent.action.loglevel_refresh").putExtra("xrUnityLogLevel", 5));
        // Both broadcasts are still queued on the main looper, so this idle has to come before
        // unregisterReceiver.
        idle();
        SysActivity.unregisterReceiver(activity);
        print("broadcasts forwarded", "");
        printNative("PxrPlatform");
        // Sets up the audio device that the volume calls below use; SysActivityTest's setUp makes
        // the same call first.
        SysActivity.pxr_InitAudioDevice(app);
        SysActivity.pxr_ChangeAudio(4);
        SysActivity.pxr_UpAudio();
        int up = SysActivity.pxr_GetAudionumber();
        SysActivity.pxr_DownAudio();
        int down = SysActivity.pxr_GetAudionumber();
        SysActivity.pxr_ChangeAudio(99);
        // From 4, one step up gives 5 and one step down gives 4 again; 99 is above the maximum and
        // is clamped to it, as SysActivityTest's volume case checks.
        print("volume", "max " + SysActivity.pxr_GetMaxAudionumber() + ", up " + up + ", down " + down + ", set 99 gives " + SysActivity.pxr_GetAudionumber());
        // Type 0 asks for an object and 1 for an array; each gives that property of vr_res.json as
        // JSON text, or null if it is missing or of the other kind.
        print("VR resource object", SysActivity.getObjectOrArray(activity, "controller", 0));
        print("VR resource array", SysActivity.getObjectOrArray(activity, "hands", 1));

        // Tracking data
        Pose pose = new Pose();
        pose.x = 0.5;
        pose.rw = 1;
        SwiftDevice device = new SwiftDevice();
        device.serialNumber = "SW-01";
        device.pose = pose;
        IMUData imu = new IMUData();
        imu.timeStamp = 1620000000000L;
        imu.accelerationZ = 9.81;
        print("pose", JsonUtil.poseToJson(pose));
        print("poses", JsonUtil.posesToJson(List.of(pose, pose)));
        print("swift devices", JsonUtil.swiftDeviceToJson(List.of(device)));
        print("IMU", JsonUtil.IMUToJson(imu) + " list " + JsonUtil.IMUsToJson(List.of(imu)));
        // Only status and handScale are set by this text; every other field keeps its default, so
        // the print shows 0.9.
        print("hand state from JSON", JsonUtil.jsonToHandStateAlg("{\"status\":1,\"handScale\":0.9}").handScale);
        // Prints its own round-trip check to standard output.
        JsonUtil.testHandStateAlgJsonConversion();

        // The enterprise service
        ComponentName component = new ComponentName("com.prilevik.tobservice", "com.prilevik.tobservice.service.ToBService");
        // Registering this instance for the component makes the application's bindService connect
        // to it.
        ToBService service = new ToBService();
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);
        // A single shared instance, so the binding made here is the one that unBindTobService ends
        // later.
        ToBServiceHelper helper = ToBServiceHelper.getInstance();
        helper.bindTobService(app, success -> print("bind callback", success));
        // The connection callback, and with it the bind callback, is delivered on the main looper.
        idle();
        print("live handle", helper.getServiceBinder() != null);
        // A fresh service is registered first, so any bind made after the death connects to it and
        // not to the dead instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component, new ToBService());
        service.die();
        idle();
        print("handle after death and rebind", helper.getServiceBinder() != null);
        helper.unBindTobService(app);
        // Counts the connections the application has seen unbound.
        print("unbound connections", shadowOf(app).getUnboundServiceConnections().size());

        // Message bundles
        Bundle bundle = BundleUtils.asRequest(BundleUtils.zipJson(
                (JsonObject) JsonParser.parseString("{\"name\":\"volume\",\"content\":{\"level\":3}}"),
                (JsonObject) JsonParser.parseString("{\"name\":\"greeting\",\"content\":{\"text\":\"hello\"}}")));
        // Sets a "method" entry on the request; the reflective call below reads it back.
        bundle.putString("method", "greet");
        // method and data are private static helpers taking a Bundle, so they are looked up by
        // declared name and invoked with a null receiver.
        Method method = BundleUtils.class.getDeclaredMethod("method", Bundle.class);
        Method data = BundleUtils.class.getDeclaredMethod("data", Bundle.class);
        method.setAccessible(true);
        data.setAccessible(true);
        print("request type", bundle.getInt("type") + ", method " + method.invoke(null, bundle) + ", data " + data.invoke(null, bundle));
        Bundle value = new Bundle();
        value.putInt("value", 7);
        // Reads the bundle's "value" entry as an int, which gives 7.
        print("simple value", BundleUtils.simpleValue(value, int.class));
        // findIn looks up the entity whose name matches Greeting's MessageEntity name and reads
        // its content through Greeting.Parser, so the print is "hello".
        print("found greeting", BundleUtils.findIn(bundle, Greeting.class).text);

        // Controller sensors, with the engine's library loaded as Unity's player does
        System.loadLibrary("unity");
        ControllerSensors sensors = new ControllerSensors();
        sensors.initialize(1);
        // The private field holds the handler of the sensors' own thread, read by reflection so
        // the test can run that thread's looper itself.
        Handler sensorThread = ReflectionHelpers.getField(sensors, "mHandler");
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // steps[i] is the label printed for actions[i]; the two arrays must stay the same length
        // and in the same order.
        String[] steps = {"enable", "pause", "resume", "disable", "destroy"};
        Runnable[] actions = {
            () -> print("enable accelerometer", sensors.enable(ShadowGameController.ID, Sensor.TYPE_ACCELEROMETER, 20000)),
            sensors::pause, sensors::resume,
            () -> sensors.disable(ShadowGameController.ID, Sensor.TYPE_ACCELEROMETER), sensors::destroy};
        for (int i = 0; i < steps.length; i++) {
            actions[i].run();
            // After every step except the last, the sensor thread's queued work runs before the
            // event is sent.
            if (i < steps.length - 1) {
                shadowOf(sensorThread.getLooper()).idle();
            } else {
                // After destroy the code waits for the sensor thread to end instead of idling its
                // looper.
                sensorThread.getLooper().getThread().join();
            }
            // The same accelerometer event is sent after every step, so the native lines printed
            // next show which states let it reach the engine.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {0.1f, 9.8f, 0.2f}).setTimestamp(1000).build());
            print("event after " + steps[i], "");
            printNative("Unity");
        }

        // Spatial audio
        ShadowSpatializer.set(Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL, true, true, true);
        print("capable device spatializes 7.1.4", SpatializerStatus.canSpatialize7Point1Point4(app, 48000));
        ShadowSpatializer.set(Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL, true, true, false);
        print("device without 7.1.4 spatializes it", SpatializerStatus.canSpatialize7Point1Point4(app, 48000));
        // The listener runs the Runnable on each change to whether the spatializer is enabled or
        // available.
        SpatializerStatus.registerStateChangedListener((AudioManager) app.getSystemService(Context.AUDIO_SERVICE),
                () -> print("spatializer listener", "state changed"));
        // Changed while the listener is registered, so the callback prints.
        ShadowSpatializer.set(Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL, true, false, false);
        SpatializerStatus.unregisterStateChangedListener();
        // Changed again after unregistering; no callback print should follow.
        ShadowSpatializer.set(Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL, true, true, false);
        print("spatializer listener unregistered", "no call after this change");
    }
}
