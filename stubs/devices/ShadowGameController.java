/*
 * getDevice knows only ID 5, and getSensorManager gives the app's shared SensorManager, not a
 * per-device one.
 */
package devices;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a game controller with an accelerometer, the input device ID; Robolectric's input
 * devices have no sensors. Its sensor manager is Robolectric's ShadowSensorManager with the
 * accelerometer added.
 */
@Implements(InputDevice.class)
public class ShadowGameController {
    public static final int ID = 5;

    @Implementation
    protected static InputDevice getDevice(int id) {
        return id == ID ? Shadow.newInstanceOf(InputDevice.class) : null;
    }

    @Implementation
    protected SensorManager getSensorManager() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        if (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        return manager;
    }
}
