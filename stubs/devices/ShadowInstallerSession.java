/*
 * openWrite ignores its name, offset and length, so all writes go to one buffer; commit reports
 * nothing until report().
 */
package devices;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the system installer's session. Robolectric's discards the APK's bytes and, on
 * commit, reports success without a status extra; this one keeps the bytes, and the installer's
 * status (PackageInstaller.STATUS_* with its extras) is reported through report().
 */
@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {
    /** The last session committed. */
    public static volatile ShadowInstallerSession committed;

    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private IntentSender statusReceiver;

    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        return written;
    }

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        this.statusReceiver = statusReceiver;
        committed = this;
    }

    public void report(Intent status) throws IntentSender.SendIntentException {
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null, null);
    }
}
