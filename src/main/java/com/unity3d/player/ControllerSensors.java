/*
 * Forwards motion-sensor readings from input devices to native code through nativeSensorChanged.
 * Listeners are kept per device and sensor type in a map guarded by mLock, while registration with
 * each device's SensorManager runs on a private handler thread that also receives the events.
 * deliver passes an event on only while a native handle is set, the helper is neither paused nor
 * destroyed, and the listener is still the one mapped for its key. Without SNOW_CONE_SUPPORT there
 * is no thread and every public method returns early. destroy ends the thread and cannot be
 * undone.
 */
package com.unity3d.player;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LongSparseArray;
import android.view.InputDevice;

final class ControllerSensors
{
	/**
	 * Guards mListeners, mNativeHandle, mDestroyed and mPaused, which are used from callers'
	 * threads and from the sensor thread.
	 */
	private final Object mLock = new Object();
	private final LongSparseArray<SensorListener> mListeners = new LongSparseArray<>();
	private final Handler mHandler;
	private long mNativeHandle;
	private boolean mDestroyed;
	private boolean mPaused;

	ControllerSensors()
	{
		if (!PlatformSupport.SNOW_CONE_SUPPORT)
		{
			mHandler = null;
			return;
		}

		var thread = new HandlerThread("UnityControllerSensors");
		thread.start();
		// Sensor callbacks and all registration work run on this looper rather than on the
		// caller's thread.
		mHandler = new Handler(thread.getLooper());
	}

	void initialize(long nativeHandle)
	{
		synchronized (mLock)
		{
			// Until a nonzero handle is set, deliver drops every event.
			mNativeHandle = nativeHandle;
		}
	}

	/**
	 * Returns the default sensor's minimum delay, or -1 when unsupported, when the device or
	 * sensor is missing, or when reading fails; enable uses it to check that the sensor exists.
	 */
	int getMinDelay(int deviceId, int sensorType)
	{
		if (mHandler == null)
		{
			return -1;
		}

		var device = InputDevice.getDevice(deviceId);
		if (device == null)
		{
			return -1;
		}

		try
		{
			var sensor = device.getSensorManager().getDefaultSensor(sensorType);
			return sensor != null ? sensor.getMinDelay() : -1;
		}
		catch (Exception e)
		{
			EngineLog.warning(() -> "Failed to read the sensors of input device " + deviceId + ": " + e);
		}

		return -1;
	}

	boolean enable(int deviceId, int sensorType, int delayUs)
	{
		// A minimum delay of 0 still counts as present; only the -1 cases refuse.
		if (mHandler == null || getMinDelay(deviceId, sensorType) < 0)
		{
			return false;
		}

		synchronized (mLock)
		{
			if (mDestroyed)
			{
				return false;
			}

			long key = key(deviceId, sensorType);
			var listener = mListeners.get(key);
			if (listener == null)
			{
				listener = new SensorListener(this, deviceId, sensorType, delayUs);
				mListeners.put(key, listener);
			}
			else
			{
				// An existing listener only takes the new rate; posting register again applies it,
				// because register unregisters first.
				listener.delayUs = delayUs;
			}

			// While paused the listener is only stored, and resume registers it.
			if (!mPaused)
			{
				// listener is reassigned above, so the lambda needs this effectively final copy.
				var registered = listener;
				mHandler.post(() -> register(registered));
			}

			return true;
		}
	}

	void disable(int deviceId, int sensorType)
	{
		if (mHandler == null)
		{
			return;
		}

		synchronized (mLock)
		{
			long key = key(deviceId, sensorType);
			var listener = mListeners.get(key);
			if (listener == null)
			{
				return;
			}
			// Removed under the lock at once, so deliver drops its events even before the posted
			// unregister runs.
			mListeners.remove(key);

			if (!mDestroyed)
			{
				mHandler.post(() -> unregister(listener));
			}
		}
	}

	void pause()
	{
		if (mHandler == null)
		{
			return;
		}

		synchronized (mLock)
		{
			if (mDestroyed || mPaused)
			{
				return;
			}
			mPaused = true;

			// Listeners stay in the map while paused, so resume can register the same set again.
			for (int i = 0; i < mListeners.size(); ++i)
			{
				var listener = mListeners.valueAt(i);
				mHandler.post(() -> unregister(listener));
			}
		}
	}

	void resume()
	{
		if (mHandler == null)
		{
			return;
		}

		synchronized (mLock)
		{
			if (mDestroyed || !mPaused)
			{
				return;
			}
			mPaused = false;

			for (int i = 0; i < mListeners.size(); ++i)
			{
				var listener = mListeners.valueAt(i);
				mHandler.post(() -> register(listener));
			}
		}
	}

	void destroy()
	{
		if (mHandler == null)
		{
			return;
		}

		synchronized (mLock)
		{
			if (mDestroyed)
			{
				return;
			}
			mDestroyed = true;

			for (int i = 0, size = mListeners.size(); i < size; ++i)
			{
				var listener = mListeners.valueAt(i);
				mHandler.post(() -> unregister(listener));
			}

			// With the map empty, late deliver calls fail the identity check.
			mListeners.clear();
		}

		// quitSafely lets the unregistrations posted above run before the looper stops.
		mHandler.getLooper().quitSafely();
	}

	final void deliver(SensorListener listener, SensorEvent event)
	{
		synchronized (mLock)
		{
			// The identity check drops events from a listener that was disabled, including one
			// whose key has since received a new listener.
			if (mNativeHandle == 0 ||
			    mDestroyed || mPaused ||
			    mListeners.get(key(listener.deviceId, listener.sensorType)) != listener)
			{
				return;
			}

			// Only the first three values are forwarded as x, y and z with the event timestamp in
			// nanoseconds; the native call runs while mLock is held.
			nativeSensorChanged(mNativeHandle, listener.deviceId, listener.sensorType, event.values[0], event.values[1], event.values[2], event.timestamp);
		}
	}

	private void register(SensorListener listener)
	{
		// Clears any earlier registration so a re-post changes the rate instead of adding a second
		// registration.
		unregister(listener);

		var device = InputDevice.getDevice(listener.deviceId);
		if (device == null)
		{
			EngineLog.warning(() -> "Input device " + listener.deviceId + " is gone, sensor type " + listener.sensorType + " isn't read");
			return;
		}

		try
		{
			var manager = device.getSensorManager();
			Sensor sensor = manager.getDefaultSensor(listener.sensorType);

			if (sensor == null)
			{
				EngineLog.warning(() -> "Input device " + listener.deviceId + " has no sensor of type " + listener.sensorType);
				return;
			}

			if (manager.registerListener(listener, sensor, listener.delayUs, mHandler))
			{
				// manager is recorded only on success, so unregister knows whether there is
				// anything to undo.
				listener.manager = manager;
			}
			else
			{
				EngineLog.warning(() -> "Android refused a listener for sensor type " + listener.sensorType + " of input device " + listener.deviceId);
			}
		}
		catch (Exception e)
		{
			EngineLog.warning(() -> "Failed to register a sensor listener for input device " + listener.deviceId + ": " + e);
		}
	}

	private static void unregister(SensorListener listener)
	{
		SensorManager manager = listener.manager;
		if (manager == null)
		{
			return;
		}
		// Cleared before the call, so a repeated unregister for the same listener does nothing.
		listener.manager = null;

		try
		{
			manager.unregisterListener(listener);
		}
		catch (Exception e)
		{
			EngineLog.warning(() -> "Failed to unregister a sensor listener for input device " + listener.deviceId + ": " + e);
		}
	}

	private static long key(int deviceId, int sensorType)
	{
		// Device id goes in the high 32 bits and sensor type in the low 32; the mask stops a
		// negative type from sign-extending over the id. Example: device 3, type 1 gives
		// 0x0000000300000001.
		return (long)deviceId << 32 | sensorType & 0xffffffffL;
	}

	private static native void nativeSensorChanged(long nativeHandle, int deviceId, int sensorType, float x, float y, float z, long nanoTime);
}
