/*
 * Checks SpatializerStatus against ShadowSpatializer's device state. canSpatialize7Point1Point4
 * must require a multichannel immersive level, availability, enablement and 7.1.4 support all at
 * once. A state listener must run on each change until it is unregistered. Only the first
 * registration takes effect, since a second one while the first is in place is never called.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.Spatializer;

import devices.ShadowSpatializer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpatializerStatusTest {
    private static final int MULTICHANNEL = Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() {
        // The shadow's device state and listeners are static, so each test clears them first.
        ShadowSpatializer.reset();
    }

    @After
    public void tearDown() {
        // Removes whatever listener SpatializerStatus registered, so the next test can register
        // its own.
        SpatializerStatus.unregisterStateChangedListener();
    }

    @Test
    public void spatializes7Point1Point4OnlyWhenAllConditionsHold() {
        ShadowSpatializer.set(MULTICHANNEL, true, true, true);
        // 48000 is the sample rate passed in. Each later case turns off exactly one condition, and
        // each must give false.
        assertTrue(SpatializerStatus.canSpatialize7Point1Point4(app, 48000));
        ShadowSpatializer.set(Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_OTHER, true, true, true);
        assertFalse(SpatializerStatus.canSpatialize7Point1Point4(app, 48000));
        ShadowSpatializer.set(MULTICHANNEL, false, true, true);
        assertFalse(SpatializerStatus.canSpatialize7Point1Point4(app, 48000));
        ShadowSpatializer.set(MULTICHANNEL, true, false, true);
        assertFalse(SpatializerStatus.canSpatialize7Point1Point4(app, 48000));
        ShadowSpatializer.set(MULTICHANNEL, true, true, false);
        assertFalse(SpatializerStatus.canSpatialize7Point1Point4(app, 48000));
    }

    @Test
    public void listenerRunsOnChangeUntilUnregistered() {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        SpatializerStatus.registerStateChangedListener(audioManager, first::incrementAndGet);
        SpatializerStatus.registerStateChangedListener(audioManager, second::incrementAndGet);
        // From the reset state, this set changes availability and the next one changes enablement,
        // one callback each, so first reaches 2.
        ShadowSpatializer.set(MULTICHANNEL, true, false, true);
        ShadowSpatializer.set(MULTICHANNEL, true, true, true);
        assertEquals(2, first.get());
        assertEquals(0, second.get());
        SpatializerStatus.unregisterStateChangedListener();
        // Both flags change here, but the listener is gone, so the count stays at 2.
        ShadowSpatializer.set(MULTICHANNEL, false, false, true);
        assertEquals(2, first.get());
    }
}
