/*
 * Checks the API level once, when the class loads, and keeps each answer as a constant. A later
 * change to Build.VERSION.SDK_INT, such as a test setting it by reflection, does not change these
 * values.
 */
package com.unity3d.player;

import android.os.Build;

final class PlatformSupport
{
	// Android 12 (API 31) and later.
	static final boolean SNOW_CONE_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	// Android 12L (API 32, S_V2) and later.
	static final boolean SNOW_CONE_V2_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2;
}
