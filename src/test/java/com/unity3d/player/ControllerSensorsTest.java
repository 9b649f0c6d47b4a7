/*
 * Checks ControllerSensors. It registers a game controller's sensors from its own handler thread
 * and forwards their events to the engine. The tests read the engine's calls back from the log
 * entries under the Unity tag that begin with nativeSensorChanged. From those calls they check
 * which events arrive while a sensor is enabled, paused, resumed, disabled or destroyed.
 * ShadowGameController supplies device 5, which has only an accelerometer.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import devices.ShadowGameController;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControllerSensorsTest {
    static {
        // As Unity's player loads the engine's library.
        System.loadLibrary("unity");
    }

    private static final int CONTROLLER = ShadowGameController.ID;
    private static final int ACCELEROMETER = Sensor.TYPE_ACCELEROMETER;
    private final ControllerSensors sensors = new ControllerSensors();
    private final SensorManager manager =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void setUp() {
        // 42 comes back as the first argument of every nativeSensorChanged call.
        sensors.initialize(42);
    }

    /** Waits until the sensor thread has run what was posted to it. */
    private void settle() {
        Handler handler = ReflectionHelpers.getField(sensors, "mHandler");
        shadowOf(handler.getLooper()).idle();
    }

    private void sendEvent(float x) {
        // Every listener registered with the manager gets values x, 2, 3, 4 and timestamp 99, so
        // only ControllerSensors decides whether the event goes further.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(ACCELEROMETER))
                .setValues(new float[] {x, 2, 3, 4}).setTimestamp(99).build());
    }

    private static List<String> engineCalls() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("nativeSensorChanged")).collect(Collectors.toList());
    }

    @Test
    public void eventsReachTheEngineWhileEnabledAndRunning() throws Exception {
        // 20000 is the delay in microseconds, as the delayUs check in reEnablingChangesTheDelay
        // shows.
        assertTrue(sensors.enable(CONTROLLER, ACCELEROMETER, 20000));
        settle();
        sendEvent(1);
        sensors.pause();
        settle();
        sendEvent(5);
        sensors.resume();
        settle();
        sendEvent(6);
        sensors.disable(CONTROLLER, ACCELEROMETER);
        settle();
        sendEvent(7);
        // Only x = 1 and x = 6 arrive; the 5 sent while paused and the 7 sent after disable are
        // dropped. Each call carries 42, device 5, sensor type 1 (the accelerometer), then x, 2, 3
        // and timestamp 99. The fourth value, 4, is not passed.
        assertEquals(List.of("nativeSensorChanged 42 5 1 1 2 3 99", "nativeSensorChanged 42 5 1 6 2 3 99"), engineCalls());
        // disable also unregistered the listener from the SensorManager.
        assertTrue(shadowOf(manager).getListeners().isEmpty());
    }

    @Test
    public void absentDeviceOrSensorIsNotEnabled() {
        // Device 6 does not exist and device 5 has no gyroscope, so both enables fail, and the
        // missing sensor's minimum delay is -1.
        assertFalse(sensors.enable(CONTROLLER + 1, ACCELEROMETER, 20000));
        assertFalse(sensors.enable(CONTROLLER, Sensor.TYPE_GYROSCOPE, 20000));
        assertEquals(-1, sensors.getMinDelay(CONTROLLER, Sensor.TYPE_GYROSCOPE));
    }

    @Test
    public void reEnablingChangesTheDelay() throws Exception {
        sensors.enable(CONTROLLER, ACCELEROMETER, 20000);
        // A second enable for the same sensor replaces the registration rather than adding one,
        // and the later delay, 5000, is used.
        sensors.enable(CONTROLLER, ACCELEROMETER, 5000);
        settle();
        List<?> listeners = shadowOf(manager).getListeners();
        assertEquals(1, listeners.size());
        assertEquals(5000, ((SensorListener) listeners.get(0)).delayUs);
    }

    @Test
    public void destroyStopsEvents() throws Exception {
        sensors.enable(CONTROLLER, ACCELEROMETER, 20000);
        settle();
        Handler handler = ReflectionHelpers.getField(sensors, "mHandler");
        // destroy ends the sensor thread. Joining it ensures the thread has stopped before the
        // event is sent, and enable fails after that.
        sensors.destroy();
        handler.getLooper().getThread().join(5000);
        sendEvent(1);
        assertTrue(engineCalls().isEmpty());
        assertFalse(sensors.enable(CONTROLLER, ACCELEROMETER, 20000));
    }
}
