/*
 * Checks SysActivity's static helpers: device name, headset battery, manifest meta-data, broadcast
 * forwarding to the native library, volume clamping and VR resource lookup. Native calls show up
 * as log lines under the tag "PxrPlatform", which the tests read back through ShadowLog.
 * SysActivity keeps state in static fields, so setUp resets the battery value and the registration
 * flag and sets up the audio device before each test.
 */
package com.brilerel.aosoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SysActivityTest {
    private static final String LOG_LEVEL = "android.intent.action.loglevel_refresh";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // Reset because a repeated battery level is forwarded only once; without it, a value left
        // by an earlier test could suppress the first call.
        SysActivity.batteryvalue = 0;
        // Reset because registerReceiver does nothing while this flag is set, as broadcastRules
        // checks.
        SysActivity.registeredReceiver = false;
        SysActivity.pxr_InitAudioDevice(app);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Delivers the broadcast before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    private static List<String> nativeCalls() {
        // Messages in the order the native calls were made.
        return ShadowLog.getLogsForTag("PxrPlatform").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void deviceIdentity() {
        ShadowBuild.setDevice("vr-pico-x");
        assertEquals("vr-pico-x", SysActivity.GetDevice());
        assertEquals(1, SysActivity.isPICODevice());
        ShadowBuild.setDevice("pixel");
        assertEquals(0, SysActivity.isPICODevice());
    }

    @Test
    public void headsetBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        assertEquals(64, SysActivity.getHmdBatteryLevel(activity));
    }

    @Test
    public void intMetaDataFromManifest() {
        assertEquals(3, SysActivity.getIntMetaData("xrUnityLogLevel", activity));
        assertEquals(3, SysActivity.getIntMetaData("xrUnityLogLevel", (Context) app));
        // The value 3 comes from the test app's manifest meta-data; a name that is not there gives
        // 0.
        assertEquals(0, SysActivity.getIntMetaData("missing", activity));
    }

    @Test
    public void broadcastsReachNativeLibraryUntilUnregistered() {
        SysActivity.registerReceiver(activity);
        broadcast(battery(45, 50));
        broadcast(new Intent(LOG_LEVEL).putExtra("xrUnityLogLevel", 4));
        SysActivity.unregisterReceiver(activity);
        // Sent after unregistering, so it does not appear: only two native calls are expected.
        broadcast(battery(20, 100));
        assertEquals(List.of("NativeBatteryChange 90", "NativeLogLevelChange 4"), nativeCalls());
    }

    @Test
    public void broadcastRules() {
        SysActivity.registerReceiver(activity);
        // The second call does nothing, so exactly one registration of SysActivity.Receiver
        // remains.
        SysActivity.registerReceiver(activity);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver == SysActivity.Receiver).count());
        broadcast(battery(7, 9));
        // 7 of 9 becomes 77, because 700 / 9 is truncated by integer division; the identical
        // second broadcast is not forwarded.
        broadcast(battery(7, 9));
        // With no level extra, -1 is forwarded.
        broadcast(new Intent(LOG_LEVEL));
        assertEquals(List.of("NativeBatteryChange 77", "NativeLogLevelChange -1"), nativeCalls());
        SysActivity.unregisterReceiver(activity);
    }

    @Test
    public void mediaVolume() {
        int max = SysActivity.pxr_GetMaxAudionumber();
        SysActivity.pxr_ChangeAudio(5);
        SysActivity.pxr_UpAudio();
        assertEquals(6, SysActivity.pxr_GetAudionumber());
        SysActivity.pxr_DownAudio();
        assertEquals(5, SysActivity.pxr_GetAudionumber());
        // Values outside the range are clamped: max + 5 gives max and -3 gives 0.
        SysActivity.pxr_ChangeAudio(max + 5);
        assertEquals(max, SysActivity.pxr_GetAudionumber());
        SysActivity.pxr_ChangeAudio(-3);
        assertEquals(0, SysActivity.pxr_GetAudionumber());
    }

    @Test
    public void vrResourcesByKind() {
        // Expected text from the test asset vr_res.json; a property of the wrong kind, or a
        // missing one, gives null.
        assertEquals("{\"model\":\"default\",\"buttons\":6}", SysActivity.getObjectOrArray(activity, "controller", 0));
        assertEquals("[\"left\",\"right\"]", SysActivity.getObjectOrArray(activity, "hands", 1));
        assertNull(SysActivity.getObjectOrArray(activity, "hands", 0));
        assertNull(SysActivity.getObjectOrArray(activity, "missing", 1));
    }
}
