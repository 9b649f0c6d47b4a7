/*
 * Logs engine warnings under the tag "Unity". The message comes from a Supplier and is built only
 * when warning runs.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.function.Supplier;

public final class EngineLog
{
	// The engine's warning log line.
	public static void warning(Supplier<String> message)
	{
		Log.w("Unity", message.get());
	}
}
