/*
 * Checks ApkInstaller's state machine: the install-permission check, writing and committing the
 * session, how each reported status sets state and error, that below API 33 a status sent by
 * another app is ignored, that install is refused while writing, cleanup after a missing file, and
 * the settings fallback. ApkInstaller keeps its state in static fields, so setUp puts it back to
 * IDLE with no receiver and no committed session before each test.
 */
package com.belrirex.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import devices.ShadowInstallerSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A small payload, compared byte for byte with what the session received to show the whole
     * file was written.
     */
    private final byte[] apkBytes = {0x50, 0x4b, 3, 4, 42};
    private Activity activity;
    private File apk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), apkBytes);
        // Without this, a state left by an earlier test, such as WRITING, would make install do
        // nothing.
        ReflectionHelpers.setStaticField(ApkInstaller.class, "state", ApkInstaller.IDLE);
        // Cleared so install starts without a receiver left from an earlier test.
        ReflectionHelpers.setStaticField(ApkInstaller.class, "receiver", null);
        ShadowInstallerSession.committed = null;
    }

    /** Installs the APK and waits until its session is committed. */
    private ShadowInstallerSession installAndCommit() throws InterruptedException {
        ApkInstaller.install(activity, apk.getPath());
        // At most 500 waits of 10 ms, about five seconds; if no commit arrives, null is returned
        // and the caller fails when it uses the session.
        for (int i = 0; i < 500 && ShadowInstallerSession.committed == null; i++) {
            Thread.sleep(10);
        }
        return ShadowInstallerSession.committed;
    }

    private static void report(ShadowInstallerSession session, int status, Intent extras) throws Exception {
        session.report(extras.putExtra(PackageInstaller.EXTRA_STATUS, status));
        // The status is delivered through the main looper, so the state can only be checked after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installsThroughASession() throws Exception {
        // A fresh Robolectric package manager does not grant the right to request installs.
        assertFalse(ApkInstaller.canInstall(activity));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(ApkInstaller.canInstall(activity));

        ShadowInstallerSession session = installAndCommit();
        // After commit, the state is WAITING_USER until a status arrives.
        assertEquals(ApkInstaller.WAITING_USER, ApkInstaller.getState());
        assertArrayEquals(apkBytes, session.written.toByteArray());
        report(session, PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals(ApkInstaller.IDLE, ApkInstaller.getState());
        assertEquals("", ApkInstaller.getError());
    }

    @Test
    public void statusRules() throws Exception {
        ShadowInstallerSession session = installAndCommit();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status that carries its confirmation intent keeps the state at
        // WAITING_USER and starts that intent.
        report(session, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(ApkInstaller.WAITING_USER, ApkInstaller.getState());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The intent is started from the application context, outside any activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The same status without EXTRA_INTENT has nothing to start, so it fails with "no
        // confirmation intent".
        report(session, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        assertEquals(ApkInstaller.FAILED, ApkInstaller.getState());
        assertEquals("no confirmation intent", ApkInstaller.getError());

        // An aborted install has its own ABORTED state, separate from FAILED.
        report(session, PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
        assertEquals(ApkInstaller.ABORTED, ApkInstaller.getState());
        report(session, PackageInstaller.STATUS_FAILURE_STORAGE, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"));
        assertEquals(ApkInstaller.FAILED, ApkInstaller.getState());
        // The error is the status code, a colon, a space and the message: with
        // STATUS_FAILURE_STORAGE (6) it is "6: disk full".
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE + ": disk full", ApkInstaller.getError());
        // The same session still accepts reports, and success returns to IDLE even from FAILED.
        report(session, PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals(ApkInstaller.IDLE, ApkInstaller.getState());
    }

    @Test
    public void belowApi33OnlyThisAppsStatusArrives() throws Exception {
        // Set to 32 to take the pre-API-33 path; the finally block then sets it to 35, whatever
        // value it had before.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            ShadowInstallerSession session = installAndCommit();
            PackageInfo other = new PackageInfo();
            other.packageName = "com.example.other";
            shadowOf(app.getPackageManager()).installPackage(other);
            Context otherApp = app.createPackageContext(other.packageName, 0);
            // Sent with the installer's status action from another package's context, carrying a
            // failure.
            otherApp.sendBroadcast(new Intent("com.belrirex.portal.APK_INSTALL_STATUS")
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
            shadowOf(Looper.getMainLooper()).idle();
            // Still WAITING_USER, so the foreign failure was not applied.
            assertEquals(ApkInstaller.WAITING_USER, ApkInstaller.getState());
            report(session, PackageInstaller.STATUS_SUCCESS, new Intent());
            assertEquals(ApkInstaller.IDLE, ApkInstaller.getState());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void installWhileWritingIsIgnoredAndResetEndsIt() {
        // Forced directly, so no real write has to be caught while it is running.
        ReflectionHelpers.setStaticField(ApkInstaller.class, "state", ApkInstaller.WRITING);
        ApkInstaller.install(activity, apk.getPath());
        // No session exists, so the ignored install never opened one.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        ApkInstaller.reset();
        assertEquals(ApkInstaller.FAILED, ApkInstaller.getState());
        assertEquals("reset after a writing timeout", ApkInstaller.getError());
    }

    @Test
    public void missingApkFailsAndAbandonsTheSession() throws Exception {
        // With the file gone, writing fails: the error names FileNotFoundException, the session is
        // abandoned and nothing is committed.
        apk.delete();
        ApkInstaller.install(activity, apk.getPath());
        // Waits at most about five seconds for the state to leave WRITING.
        for (int i = 0; i < 500 && ApkInstaller.getState() == ApkInstaller.WRITING; i++) {
            Thread.sleep(10);
        }
        assertEquals(ApkInstaller.FAILED, ApkInstaller.getState());
        assertTrue(ApkInstaller.getError().startsWith("java.io.FileNotFoundException"));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNull(ShadowInstallerSession.committed);
    }

    @Test
    public void installSettingsFallBackToAppDetails() {
        Uri data = Uri.parse("package:" + app.getPackageName());
        // Activities are not checked yet, so the unknown-sources settings intent starts directly.
        assertTrue(ApkInstaller.openInstallSettings(activity));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        // From here, starting an intent that nothing resolves throws, so the unknown-sources
        // intent fails and openInstallSettings falls back to the app-details intent made
        // resolvable below.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, data);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, info);
        assertTrue(ApkInstaller.openInstallSettings(activity));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The fallback carries "package:" plus this app's package name as its data.
        assertEquals(data, started.getData());
    }
}
