/*
 * Installs an APK over the running app through a PackageInstaller session. install marks the state
 * WRITING, registers one status receiver on the application context, and copies the file into a
 * session on a background thread; that thread commits with a PendingIntent that broadcasts back to
 * the receiver. The receiver turns installer status broadcasts into the shared volatile state and
 * error, which callers poll through getState and getError, and it opens the system confirmation
 * screen when the user must act. canInstall and openInstallSettings let the caller check for, and
 * ask for, the permission to install packages before calling install.
 */
package com.belrirex.portal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Self-update installer using PackageInstaller.
public final class ApkInstaller {
    /**
     * The status PendingIntent is restricted to this package with setPackage, and the receiver is
     * not exported on API 33+ and needs PERMISSION below it, so this action only arrives from the
     * system installer.
     */
    private static final String ACTION = "com.belrirex.portal.APK_INSTALL_STATUS";
    /** Signature permission declared in the manifest; the installer sends with this app's identity. */
    private static final String PERMISSION = "com.belrirex.portal.APK_INSTALL_STATUS_PERMISSION";

    /**
     * Values published through getState: install sets WRITING, the writer sets WAITING_USER just
     * before commit, the receiver sets WAITING_USER, IDLE on success or ABORTED/FAILED on errors,
     * and failures in the writer or reset set FAILED.
     */
    public static final int IDLE = 0;
    public static final int WRITING = 1;
    public static final int WAITING_USER = 2;
    public static final int FAILED = 3;
    public static final int ABORTED = 4;

    /**
     * Volatile because the writer thread and the receiver write these while callers read them from
     * other threads; error holds the last exception text or installer status message and is
     * cleared only by install.
     */
    private static volatile int state = IDLE;
    private static volatile String error = "";
    /**
     * Set once, on first install, and never unregistered, so later installs reuse the same
     * receiver.
     */
    private static BroadcastReceiver receiver;

    public static int getState() {
        return state;
    }

    public static String getError() {
        return error;
    }

    public static boolean canInstall(Activity activity) {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Tries the per-app unknown-sources screen first and falls back to the app details screen;
     * returns false only if both fail, and error then holds the second failure.
     */
    public static boolean openInstallSettings(Activity activity) {
        Uri data = Uri.parse("package:" + activity.getPackageName());
        if (start(activity, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, data))) return true;
        return start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, data));
    }

    private static boolean start(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // Each failed start overwrites error.
            error = e.toString();
            return false;
        }
    }

    /**
     * Synchronized so two concurrent calls cannot both pass the WRITING check; a call while
     * WAITING_USER, FAILED or ABORTED starts a fresh session. It returns at once and the result
     * arrives through getState.
     */
    public static synchronized void install(Activity activity, final String apkPath) {
        if (state == WRITING) return;
        state = WRITING;
        error = "";
        // The application context is used because the receiver and the writer thread outlive the
        // calling activity.
        final Context context = activity.getApplicationContext();
        registerReceiver(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                write(context, apkPath);
            }
        }).start();
    }

    public static synchronized void reset() {
        // Only a WRITING state is changed; every other state is left as it is.
        if (state == WRITING) {
            // The writing thread is not stopped; it keeps running on its own.
            error = "reset after a writing timeout";
            state = FAILED;
        }
    }

    private static void write(Context context, String apkPath) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, so the catch block abandons a session only after
        // createSession has succeeded.
        int sessionId = -1;
        try {
            File apk = new File(apkPath);

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            params.setSize(apk.length());
            sessionId = installer.createSession(params);

            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    // Copies in 1 MiB chunks, writing exactly the n bytes each read returns until
                    // read reports end of file with -1.
                    byte[] buf = new byte[1024 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    // fsync runs before the try-with-resources closes out, so the data is flushed
                    // to storage before commit.
                    session.fsync(out);
                }

                // FLAG_MUTABLE on API 31+ lets the installer add the status and
                // confirmation-intent extras to the broadcast; using sessionId as the request code
                // keeps each session's PendingIntent separate.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent intent = PendingIntent.getBroadcast(context, sessionId,
                        new Intent(ACTION).setPackage(context.getPackageName()), flags);
                // Set before commit so that a fast result from the receiver, such as IDLE on
                // success, is not overwritten afterwards.
                state = WAITING_USER;
                session.commit(intent.getIntentSender());
            } finally {
                session.close();
            }
        } catch (Throwable t) {
            // Any failure, including one from commit, abandons the session; errors from
            // abandonSession are ignored so that error reports the original cause.
            if (sessionId != -1) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Throwable ignored) {
                }
            }
            error = t.toString();
            state = FAILED;
        }
    }

    private static void registerReceiver(final Context context) {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing status extra defaults to STATUS_FAILURE, which sends the broadcast
                // down the failure branch.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm == null) {
                        error = "no confirmation intent";
                        state = FAILED;
                        return;
                    }
                    // NEW_TASK is needed because the receiver's context is not an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(confirm);
                    state = WAITING_USER;
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    state = IDLE;
                } else {
                    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    // For example, a status of 1 with message "x" gives error "1: x"; a null
                    // message gives "1: ".
                    error = status + ": " + (message != null ? message : "");
                    // The user cancelling the install is kept apart as ABORTED so that callers can
                    // tell it from other failures.
                    state = (status == PackageInstaller.STATUS_FAILURE_ABORTED) ? ABORTED : FAILED;
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        // On API 33+ the receiver is registered as not exported; below that, only senders holding
        // PERMISSION can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, PERMISSION, null);
        }
    }
}
