package com.unity3d.player;

import android.media.Spatializer;

// Runs the registered callback on each change of the spatializer's enabled or available state.
final class C implements Spatializer.OnSpatializerStateChangedListener
{
	private final Runnable a;

	C(Runnable callback)
	{
		a = callback;
	}

	@Override
	public void onSpatializerEnabledChanged(Spatializer spatializer, boolean enabled)
	{
		a.run();
	}

	@Override
	public void onSpatializerAvailableChanged(Spatializer spatializer, boolean available)
	{
		a.run();
	}
}
