/*
 * Answers whether the device's Spatializer can render 7.1.4 float audio at a given sample rate,
 * and manages one process-wide spatializer state listener. Both paths need SNOW_CONE_V2_SUPPORT
 * and otherwise do nothing. The static spatializer and listener fields pair
 * registerStateChangedListener with unregisterStateChangedListener, which removes the listener
 * from the same Spatializer it was added to.
 */
package com.unity3d.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Build;

import java.util.function.Supplier;

final class SpatializerStatus
{
	private static Spatializer spatializer;
	private static SpatializerStateListener listener;

	/**
	 * Codes other than the three known levels render with their number, for example UNKNOWN(5).
	 */
	private static String immersiveLevelToString(int level)
	{
		switch (level)
		{
			case Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_OTHER:
				return "OTHER";
			case Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL:
				return "MULTICHANNEL";
			case Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE:
				return "NONE";
		}

		return "UNKNOWN(" + level + ")";
	}

	/**
	 * Returns false early when the API level is too low or when there is no AudioManager or no
	 * Spatializer.
	 */
	static boolean canSpatialize7Point1Point4(Context context, int sampleRate)
	{
		if (!PlatformSupport.SNOW_CONE_V2_SUPPORT)
		{
			Supplier<String> message = () -> "[Spatializer] Not supported: Android API " + Build.VERSION.SDK_INT + " < " + Build.VERSION_CODES.S_V2 + ".";
			return false;
		}

		var audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null)
		{
			Supplier<String> message = () -> "[Spatializer] Could not obtain AudioManager.";
			return false;
		}

		var spatializer = audioManager.getSpatializer();
		if (spatializer == null)
		{
			Supplier<String> message = () -> "[Spatializer] getSpatializer() returned null.";
			return false;
		}

		int immersiveLevel = spatializer.getImmersiveAudioLevel();
		// Only the MULTICHANNEL level counts; OTHER and NONE fail this check.
		boolean highImmersive = immersiveLevel == Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL;
		boolean isAvailable = spatializer.isAvailable();
		boolean isEnabled = spatializer.isEnabled();

		var format7Point1Point4 = new AudioFormat.Builder()
			.setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
			.setSampleRate(sampleRate)
			.setChannelMask(AudioFormat.CHANNEL_OUT_7POINT1POINT4)
			.build();

		var attributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
			.build();

		// Asks about this exact format with movie media attributes, so the answer is specific to
		// sampleRate and the 7.1.4 layout.
		boolean canBeSpatialized7Point1Point4 = spatializer.canBeSpatialized(attributes, format7Point1Point4);

		// All four must hold; an available, enabled MULTICHANNEL spatializer still gives false if
		// the 7.1.4 format can't be spatialized.
		boolean canSpatialize = highImmersive && isAvailable && isEnabled && canBeSpatialized7Point1Point4;

		// Summarizes every input to the decision; as a Supplier the text is built only when
		// requested.
		Supplier<String> message = () -> "[Spatializer] device='" + Build.MANUFACTURER + " " + Build.MODEL +
		          "', API=" + Build.VERSION.SDK_INT +
		          ", sampleRate=" + sampleRate +
		          ", immersiveLevel=" + immersiveLevelToString(immersiveLevel) +
		          ", isAvailable=" + isAvailable +
		          ", isEnabled=" + isEnabled +
		          ", canBeSpatialized(7.1.4)=" + canBeSpatialized7Point1Point4 +
		          " -> canSpatialize=" + canSpatialize;

		return canSpatialize;
	}

	static void registerStateChangedListener(AudioManager manager, Runnable callback)
	{
		// A second registration while one is held is ignored until unregisterStateChangedListener
		// clears listener.
		if (!PlatformSupport.SNOW_CONE_V2_SUPPORT || manager == null || callback == null || listener != null)
		{
			return;
		}

		var spatializer = manager.getSpatializer();
		if (spatializer == null)
		{
			return;
		}

		listener = new SpatializerStateListener(callback);
		// Qualified because the local spatializer shadows the static field; keeping it lets
		// unregister remove the listener from this same instance.
		SpatializerStatus.spatializer = spatializer;
		// Runnable::run as executor runs the listener directly on the thread that dispatches the
		// state change.
		spatializer.addOnSpatializerStateChangedListener(Runnable::run, listener);
	}

	static void unregisterStateChangedListener()
	{
		if (spatializer != null && listener != null)
		{
			spatializer.removeOnSpatializerStateChangedListener(listener);
		}
		// Both fields are cleared even when nothing was registered, so a later register starts
		// over.
		spatializer = null;
		listener = null;
	}
}
