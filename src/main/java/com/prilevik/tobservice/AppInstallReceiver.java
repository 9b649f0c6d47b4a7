/*
 * Listens for package-added broadcasts and asks the shared ToBServiceHelper to bind again when the
 * added package is the service's own.
 */
package com.prilevik.tobservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Registered by ToBServiceHelper for ACTION_PACKAGE_ADDED: when the service's own package is
 * installed, ToBService is bound again; other packages are ignored.
 */
public class AppInstallReceiver extends BroadcastReceiver {
    private static final String TOB_SERVICE_PACKAGE = "com.prilevik.tobservice";

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For data such as "package:com.prilevik.tobservice", the scheme-specific part is the
        // package name; a broadcast without data is ignored.
        if (data != null && TOB_SERVICE_PACKAGE.equals(data.getSchemeSpecificPart())) {
            ToBServiceHelper.getInstance().bindTobService(context);
        }
    }
}
