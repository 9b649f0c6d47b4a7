package com.unity3d.player.a;

import android.util.Log;

import java.util.function.Supplier;

public final class r
{
	// The engine's warning log line.
	public static void b(Supplier<String> message)
	{
		Log.w("Unity", message.get());
	}
}
