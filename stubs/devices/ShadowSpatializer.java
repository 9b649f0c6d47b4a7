/*
 * Spatializer state comes from static fields changed by set(). canBeSpatialized ignores the
 * attributes and the enabled flag.
 */
package devices;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;
import android.media.Spatializer.OnSpatializerStateChangedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for a spatializing audio device; Robolectric's Spatializer is never available. Its
 * immersive level, availability, enablement and 7.1.4 support are set with set(), which calls the
 * registered listeners when availability or enablement changes. AudioManager makes a new
 * Spatializer on each call, so the device's state is static: reset() clears it.
 */
@Implements(Spatializer.class)
public class ShadowSpatializer {
    private record Registration(Spatializer spatializer, Executor executor) {
    }

    private static int level;
    private static boolean available;
    private static boolean enabled;
    private static boolean spatializes7Point1Point4;
    private static final Map<OnSpatializerStateChangedListener, Registration> listeners = new LinkedHashMap<>();

    @RealObject
    private Spatializer realSpatializer;

    public static void reset() {
        listeners.clear();
        set(Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE, false, false, false);
    }

    public static void set(int immersiveLevel, boolean isAvailable, boolean isEnabled, boolean can7Point1Point4) {
        level = immersiveLevel;
        spatializes7Point1Point4 = can7Point1Point4;
        boolean availableChanged = available != isAvailable;
        boolean enabledChanged = enabled != isEnabled;
        available = isAvailable;
        enabled = isEnabled;
        listeners.forEach((listener, registration) -> registration.executor().execute(() -> {
            if (availableChanged) {
                listener.onSpatializerAvailableChanged(registration.spatializer(), isAvailable);
            }
            if (enabledChanged) {
                listener.onSpatializerEnabledChanged(registration.spatializer(), isEnabled);
            }
        }));
    }

    @Implementation
    protected int getImmersiveAudioLevel() {
        return level;
    }

    @Implementation
    protected boolean isAvailable() {
        return available;
    }

    @Implementation
    protected boolean isEnabled() {
        return enabled;
    }

    @Implementation
    protected boolean canBeSpatialized(AudioAttributes attributes, AudioFormat format) {
        return available && (spatializes7Point1Point4 || format.getChannelMask() != AudioFormat.CHANNEL_OUT_7POINT1POINT4);
    }

    @Implementation
    protected void addOnSpatializerStateChangedListener(Executor executor, OnSpatializerStateChangedListener listener) {
        listeners.put(listener, new Registration(realSpatializer, executor));
    }

    @Implementation
    protected void removeOnSpatializerStateChangedListener(OnSpatializerStateChangedListener listener) {
        listeners.remove(listener);
    }
}
