/*
 * Forwards every sensor event from the SensorManager it is registered with to the
 * ControllerSensors that owns it. It passes itself along, so the owner can tell which device and
 * sensor type the event belongs to; accuracy changes are ignored.
 */
package com.unity3d.player;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// The listener of one sensor of one input device; ControllerSensors keeps one per key.
final class SensorListener implements SensorEventListener
{
	private final ControllerSensors sensors;
	final int deviceId;
	final int sensorType;
	/**
	 * Not final, unlike the key fields, so the delay can change after the listener is created.
	 */
	int delayUs;
	SensorManager manager;  // the manager it is registered with, or null

	SensorListener(ControllerSensors sensors, int deviceId, int sensorType, int delayUs)
	{
		this.sensors = sensors;
		this.deviceId = deviceId;
		this.sensorType = sensorType;
		this.delayUs = delayUs;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Runs on whatever thread the manager delivers events on; deliver receives this listener
		// to tell the key apart.
		sensors.deliver(this, event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
