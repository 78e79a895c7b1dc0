/*
 * Runs a single bound call to the system pay service in a fixed order. startRequest binds the
 * service, and the connection callback gives the service and a new Response to the subclass's
 * onStartRequest. The service later answers through that Response. The shared mFinished flag lets
 * only the first outcome be reported, whether it is a result, an error, a failed bind or a
 * disconnect, and every outcome path then calls releaseInfo. mFinished is never reset, so each
 * instance reports at most one outcome.
 */
package com.meizu.account.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.meizu.account.pay.service.IMzSystemPayResponse;
import com.meizu.account.pay.service.IMzSystemPayService;
import com.meizu.account.pay.service.SystemPayConstants;

/**
 * One request to the system pay service: binds it, hands it the request in onStartRequest, and
 * reports its answer (or the failure to reach it) once, on the main thread, through
 * onServiceResult / onServiceError / onServiceException. Then releaseInfo() unbinds.
 */
public abstract class BaseController {
    private static final String TAG = "SystemPayController";

    protected Activity mActivity;

    /**
     * Service answers are posted to the main thread, where Android also delivers the
     * ServiceConnection callbacks, so the checks of mFinished in both happen on the same thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * True only while a binding made by startRequest is held; releaseInfo clears it, so
     * unbindService is called only once.
     */
    private boolean mBound;
    /**
     * Set by the first outcome. Any later outcome is dropped, including a disconnect that arrives
     * after a result.
     */
    private boolean mFinished;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IMzSystemPayService service = IMzSystemPayService.Stub.asInterface(binder);
            if (service == null) {
                Log.e(TAG, "pay service gave no binder");
                finishWithException();
                return;
            }
            try {
                onStartRequest(service, new Response());
            } catch (RemoteException | RuntimeException e) {
                Log.e(TAG, "pay service request failed: " + e);
                finishWithException();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away before it answered.
            finishWithException();
        }
    };

    public BaseController(Activity activity) {
        mActivity = activity;
    }

    public void startRequest() {
        Intent intent = new Intent(SystemPayConstants.PAY_SERVICE_ACTION);
        intent.setPackage(SystemPayConstants.PAY_SERVICE_PACKAGE_NAME);
        try {
            // BIND_AUTO_CREATE starts the service if it is not running. A SecurityException from a
            // refused binding is treated the same as a missing service.
            mBound = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            mBound = false;
        }
        if (!mBound) {
            Log.e(TAG, "pay service not found");
            // In this case the exception is reported at once, on the caller's thread, before
            // startRequest returns.
            finishWithException();
        }
    }

    protected abstract void onServiceResult(Bundle result);

    protected abstract void onServiceError(int errorCode, String errorMessage);

    protected abstract void onServiceException();

    protected abstract void onStartRequest(IMzSystemPayService service, IMzSystemPayResponse responseHandler)
            throws RemoteException;

    /**
     * Ends the request: unbinds the service. Subclasses drop their listener here.
     */
    protected void releaseInfo() {
        if (mBound) {
            mBound = false;
            try {
                // The IllegalArgumentException thrown for a connection that is not registered is
                // logged and not passed on.
                mActivity.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "unbind: " + e);
            }
        }
    }

    private void finishWithException() {
        if (!mFinished) {
            mFinished = true;
            // The subclass is told about the outcome before releaseInfo runs, so a listener that
            // releaseInfo clears is still set when it is called.
            onServiceException();
            releaseInfo();
        }
    }

    /**
     * The service may answer on a binder thread; the result is handed on on the main thread, once.
     */
    private class Response extends IMzSystemPayResponse.Stub {
        @Override
        public void onResult(final Bundle result) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This check runs only when the posted task runs, so if a disconnect is
                    // handled between the answer and this run, the disconnect is reported and the
                    // answer is dropped.
                    if (!mFinished) {
                        mFinished = true;
                        onServiceResult(result);
                        releaseInfo();
                    }
                }
            });
        }

        @Override
        public void onError(final int errorCode, final String errorMessage) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mFinished) {
                        mFinished = true;
                        onServiceError(errorCode, errorMessage);
                        releaseInfo();
                    }
                }
            });
        }
    }
}
