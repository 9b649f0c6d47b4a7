/*
 * Keeps one process-wide helper that binds to the ToBService AIDL service, retries the bind on a
 * main-looper timer and reports connection changes through a single BindCallBack. bindTobService
 * registers a package-added receiver, calls bindService and schedules a retry message. The handler
 * rebinds while no live binder exists, and onServiceConnected stores the binder, cancels pending
 * retries, links a death recipient and reports true. A binder death reports false and starts a new
 * bind, and getServiceBinder hands out a proxy only while the binder answers pings. The last
 * Context passed to bindTobService is kept and reused by the retry and death paths.
 */
package com.prilevik.tobservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.prilevik.tobservice.impl.ToBServiceProxyImpl;
import com.prilevik.tobservice.interfaces.IToBService;

/**
 * Responsible for binding ToBService.
 */
public class ToBServiceHelper {

    /**
     * Receives true once a usable binder is obtained, and false when the service disconnects or
     * its binder dies.
     */
    public interface BindCallBack{
        void bindCallBack(Boolean success);
    }
    private static final String TAG = "ToBService";
    /**
     * Caps how many retry messages one bind round schedules; bindTobService traces the count.
     */
    private static final int RETRY_BIND_SERVICE_COUNT_THRESHOLD = 5;
    /**
     * The message delay constant for binding to the service.
     */
    private static final int BIND_SERVICE_TIME_OUT = 5000;

    /**
     * The message constant for retrying to bind the service.
     */
    private static final int MSG_RETRY_BIND_SERVICE = 1;

    /**
     * Created lazily on the first getInstance call.
     */
    private static ToBServiceHelper instance;

    /**
     * The AIDL service interface.
     */
    private IToBService serviceBinder;

    /**
     * Context used for bindService.
     */
    private Context mContext;

    /**
     * The count for retrying to bind the service.
     */
    private int retryBindServiceCount = 0;

    /**
     * Only one callback is held; a later setBindCallBack or bindTobService(context, callBack)
     * replaces it.
     */
    private BindCallBack mCallBack;

    /**
     * ServiceConnection to the AIDL service instance.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected ");
            // A null result returns before removeBindServiceMsg, so the pending retry stays queued
            // and the timer tries binding again.
            serviceBinder = IToBService.Stub.asInterface(service);
            if (serviceBinder == null) {
                Log.e(TAG, "onServiceConnected: fail");
                return;
            }
            try {
                // The connection succeeded, so pending retries are cancelled and the counter reset
                // before death monitoring starts.
                removeBindServiceMsg();
                Log.i(TAG, "serviceBinder linkToDeath");
                // Links the raw binder to mDeathRecipient, so the service process dying triggers a
                // rebind.
                service.linkToDeath(mDeathRecipient,0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (mCallBack != null) {
                mCallBack.bindCallBack(true);
            }
            Log.e(TAG, "onServiceConnected: success");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the callback is notified; serviceBinder keeps its last value, and the retry
            // handler and getServiceBinder detect a dead one through isBinderAlive.
            Log.d(TAG, "onServiceDisconnected: ");
            if (mCallBack != null) {
                mCallBack.bindCallBack(false);
            }
        }
    };

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e(TAG, "binderDied ");
            if (mCallBack != null) {
                mCallBack.bindCallBack(false);
            }
            if (null != serviceBinder) {
                // Unlinks from the dead binder before rebinding with the last stored context.
                serviceBinder.asBinder().unlinkToDeath(mDeathRecipient, 0);
                bindTobService(mContext);
            }
        }
    };


    /**
     * The handler callback.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            // The logic to bind the service again is implemented here.
            if (msg.what == MSG_RETRY_BIND_SERVICE) {
                // Rebinds when no binder was ever received or the held one is dead; with a live
                // binder the retry does nothing.
                if (serviceBinder == null || !serviceBinder.asBinder().isBinderAlive()){
                    Log.i(TAG, "retry bind service");
                    bindTobService(mContext);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Guards against registering the receiver twice; it is set before registration and cleared
     * only after a successful unregister.
     */
    private volatile boolean receiverRegistered = false;

    /**
     * The handler for binding to the service and retrying to bind logic.
     */
    private Handler mHandler;

    private AppInstallReceiver appInstallReceiver;

    private ToBServiceHelper() {
        // Bound to the main looper, so retries run on the main thread whatever thread started the
        // bind.
        mHandler = new Handler(Looper.getMainLooper(), handlerCallback);
        appInstallReceiver = new AppInstallReceiver();
    }

    public static ToBServiceHelper getInstance(){
        if (instance == null) {
            instance = new ToBServiceHelper();
        }
        return instance;
    }

    public void setBindCallBack(BindCallBack callBack) {
        this.mCallBack = callBack;
    }

    public void bindTobService(Context context, BindCallBack callBack){
        // Stored before binding so a connection arriving afterwards reports to this callback.
        this.mCallBack = callBack;
        bindTobService(context);
    }

    /**
     * Bind tob service
     */
    public void bindTobService(Context context){
        Log.i(TAG, "bindTobService ");
        // With a null context nothing is bound and no retry is scheduled.
        if (context == null) {
            Log.e(TAG, "bindTobService: context is null");
            return;
        }
        /**
         * Register the package event receiver to listen for app installations.
         */
        registerReceiver(context.getApplicationContext());
        // The receiver above uses the application context, while mContext keeps the passed context
        // for binding and later rebinds.
        mContext = context;
        // Explicit component of the service; setPackage then adds the caller's own package name to
        // the intent.
        ComponentName cn = new ComponentName("com.prilevik.tobservice", "com.prilevik.tobservice.service.ToBService");
        Intent intent = new Intent();
        intent.setComponent(cn);
        intent.setPackage(mContext.getPackageName());
        mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        // Trace: an external call raises the count from 0 to 1 and schedules a retry in 5000 ms;
        // each unanswered retry comes back here and raises it, up to 5; the call that finds 5
        // cancels messages and resets to 0. An unanswered round therefore makes six bindService
        // calls and then stops until called again.
        if (retryBindServiceCount < RETRY_BIND_SERVICE_COUNT_THRESHOLD) {
            retryBindServiceCount++;
            mHandler.sendEmptyMessageDelayed(MSG_RETRY_BIND_SERVICE, BIND_SERVICE_TIME_OUT);
        } else {
            removeBindServiceMsg();
        }
    }

    public void unBindTobService(Context context) {
        // Dropped first so nothing reports to the caller after unbinding.
        if (mCallBack != null) {
            mCallBack = null;
        }
        unRegisterReceiver(context.getApplicationContext());
        removeBindServiceMsg();
        // Without a received binder there is nothing to unbind; the receiver and retries were
        // still cleaned up above.
        if (serviceBinder == null) {
            Log.e(TAG, "The service has not been bound yet.");
            return;
        }
        try {
            // unbindService throws for a connection not bound through this context; the exception
            // is printed and swallowed.
            context.unbindService(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public IToBService getServiceBinder() {
        if (serviceBinder == null){
            Log.e(TAG,"getServiceBinder: Please bind ToBService first");
            return null;
        }
        // If the interface service is disconnected, the service will be rebound.
        // And this is one of the methods used to check the life of the AIDL server.
        if (serviceBinder.asBinder().isBinderAlive() && serviceBinder.asBinder().pingBinder()) {
            // Each call wraps the current binder in a new proxy object.
            return new ToBServiceProxyImpl(serviceBinder);
        }
        Log.e(TAG,"getServiceBinder: Lost connection with ToBService and needs to be rebound");
        bindTobService(mContext);
        return null;
    }

    private void removeBindServiceMsg() {
        // Resetting the counter lets the next bindTobService start a full new round of retries.
        mHandler.removeMessages(MSG_RETRY_BIND_SERVICE);
        retryBindServiceCount = 0;
    }

    private void registerReceiver(Context context) {
        if (receiverRegistered) {
            Log.i(TAG, "ACTION_PACKAGE_ADDED already registered");
            return;
        }
        Log.i(TAG, "registerReceiver: ACTION_PACKAGE_ADDED");
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs this
        // scheme to match them.
        filter.addDataScheme("package");
        context.registerReceiver(appInstallReceiver, filter);
    }

    private void unRegisterReceiver(Context context) {
        try {
            // Unregistering a receiver that isn't registered throws; the exception is printed and
            // the flag keeps its value.
            context.unregisterReceiver(appInstallReceiver);
            receiverRegistered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
