package com.unity3d.player;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// The listener of one sensor of one input device; ControllerSensors keeps one per key.
final class q implements SensorEventListener
{
	private final ControllerSensors a;
	final int b;      // device id
	final int c;      // sensor type
	int d;            // delay in microseconds
	SensorManager e;  // the manager it is registered with, or null

	q(ControllerSensors sensors, int deviceId, int sensorType, int delayUs)
	{
		a = sensors;
		b = deviceId;
		c = sensorType;
		d = delayUs;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		a.deliver(this, event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
