/*
 * Feeds both of Spatializer's state-change events into one Runnable. The new enabled or available
 * value is dropped, so a callback that needs it has to ask the spatializer itself.
 */
package com.unity3d.player;

import android.media.Spatializer;

// Runs the registered callback on each change of the spatializer's enabled or available state.
final class SpatializerStateListener implements Spatializer.OnSpatializerStateChangedListener
{
	private final Runnable callback;

	SpatializerStateListener(Runnable callback)
	{
		this.callback = callback;
	}

	@Override
	public void onSpatializerEnabledChanged(Spatializer spatializer, boolean enabled)
	{
		// Enabled changes and available changes run the same callback.
		callback.run();
	}

	@Override
	public void onSpatializerAvailableChanged(Spatializer spatializer, boolean available)
	{
		callback.run();
	}
}
