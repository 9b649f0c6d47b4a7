/*
 * Checks how ToBServiceHelper binds to the headset's ToBService under Robolectric. The callback
 * gets true on connect and false on death. A failed bind is retried, and both a death and a
 * reinstall of the service's package start a new bind. Unbinding before any bind only drops the
 * callback. Each test starts from a fresh singleton and runs posted work by idling the main
 * looper.
 */
package com.prilevik.tobservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.prilevik.tobservice.service.ToBService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToBServiceHelperTest {
    private static final ComponentName SERVICE =
            new ComponentName("com.prilevik.tobservice", "com.prilevik.tobservice.service.ToBService");
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> results = new ArrayList<>();
    private ToBServiceHelper helper;

    @Before
    public void setUp() {
        // Without this, getInstance() would return the helper from the previous test, with
        // whatever callback and connection it still holds.
        ReflectionHelpers.setStaticField(ToBServiceHelper.class, "instance", null);
        helper = ToBServiceHelper.getInstance();
    }

    private ToBService startService() {
        ToBService service = new ToBService();
        // Each call replaces the binder Robolectric hands to later binds, so a rebind after a
        // death connects to the newest ToBService.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service);
        return service;
    }

    private static void idle() {
        // Connection callbacks and the helper's posted work run on the main looper, so nothing
        // reaches results until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int binds() {
        return shadowOf(app).getBoundServiceConnections().size();
    }

    @Test
    public void bindsAndUnbinds() {
        ToBService service = startService();
        helper.bindTobService(app, results::add);
        idle();
        assertEquals(List.of(true), results);
        // The binder is local, so the interface the helper keeps is the registered ToBService
        // object itself.
        assertSame(service, helper.getServiceBinder().asBinder());
        helper.unBindTobService(app);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void retriesStopAfterFive() {
        helper.bindTobService(app);
        // No binder is registered, so no bind connects and the helper keeps retrying on a timer;
        // sixty simulated seconds is enough for every retry to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Six is the first bind plus five retries.
        assertEquals(6, binds());
        assertNull(helper.getServiceBinder());
    }

    @Test
    public void deathReportsFalseAndBindsAgain() {
        ToBService first = startService();
        helper.bindTobService(app, results::add);
        idle();
        // Registered before the death, so the automatic rebind connects to a second binder.
        ToBService second = startService();
        first.die();
        idle();
        // true from the first connection, false from the death, and true again from the rebind.
        assertEquals(List.of(true, false, true), results);
        assertSame(second, helper.getServiceBinder().asBinder());
    }

    @Test
    public void serviceInstallBindsAgain() {
        helper.bindTobService(app);
        idle();
        int before = binds();
        // An install of a package other than the service's own must not cause a bind.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        idle();
        assertEquals(before, binds());
        // An install of the service's own package causes exactly one more bind.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.prilevik.tobservice")));
        idle();
        assertEquals(before + 1, binds());
    }

    @Test
    public void unbindBeforeBindOnlyDropsCallback() {
        // A callback is set but nothing is bound yet, so the unbind must not call unbindService.
        // It must still clear the callback, which the empty results after a later successful bind
        // show.
        helper.setBindCallBack(results::add);
        helper.unBindTobService(app);
        startService();
        helper.bindTobService(app);
        idle();
        assertEquals(List.of(), results);
        assertEquals(0, shadowOf(app).getUnboundServiceConnections().size());
    }
}
