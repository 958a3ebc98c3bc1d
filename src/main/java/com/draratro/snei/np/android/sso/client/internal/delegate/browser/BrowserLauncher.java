/*
 * Starts an activity that carries a target URI and blocks the calling thread until a
 * BrowserResponseReceiver registered with the shared BrowserResponseRegistry reports a result. The
 * receiver and this launcher share one lock object. The launcher waits on it and the receiver
 * notifies it, so launchForResult must not run on the main looper that delivers the result.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.registry.BrowserResponseRegistry;
import com.draratro.snei.np.android.sso.client.internal.task.AsyncCallbackBase;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.util.FindBugsUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

public abstract class BrowserLauncher<V> extends AsyncCallbackBase<V> {

    private final Object lock = new Object();

    private final Handler handler;

    public BrowserLauncher(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        // Results are delivered on the main looper, not on the handler given to the constructor,
        // which goes only to the superclass.
        this.handler = new Handler(context.getMainLooper());
    }

    public Bundle launchForResult(Activity activity,
            Class<? extends Activity> destinationActivity, Uri uri) throws OperationCanceledException,
            NpamReasonCodeException {

        BrowserResponseReceiver receiver = new BrowserResponseReceiver(handler, lock);
        BrowserResponseRegistry registry = BrowserResponseRegistry.getInstance();

        try {
            // The lock is held from registration until waiting. The receiver's notifyAll, which
            // needs the same lock, therefore cannot slip in before the wait starts.
            synchronized (lock) {
                Intent intent = new Intent(activity, destinationActivity);
                intent.putExtra("EGH", true);
                intent.putExtra("GnH", uri.toString());
                try {
                    // Registration comes before the activity starts, so a result is never sent
                    // with no receiver in place.
                    registry.register(receiver);
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    NpLog.trace(BrowserLauncher.class.getSimpleName(), "Caught the exception. %s: %s", e.getClass().getSimpleName(), e.getMessage());
                    throw new OperationCanceledException(e);
                }

                // Releases the lock and blocks until the receiver has a result or the thread is
                // interrupted.
                while (receiver.getResultCode() == null) {
                    FindBugsUtils.waitObject(lock);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a cancellation.
            throw new OperationCanceledException();
        } finally {
            // The registry is cleared on every exit path, including failures to start the activity
            // and interrupts.
            registry.unregister();
        }

        // Any code other than RESULT_CANCELED counts as success and returns the data bundle.
        if (receiver.getResultCode() != Activity.RESULT_CANCELED) {
            return receiver.getResultData();
        } else {
            // A missing reason defaults to 0. So 0 means a plain cancellation, while a value such
            // as 5 becomes NpamReasonCodeException(5).
            int reasonCode = receiver.getResultData().getInt("pD3", 0);
            if (reasonCode == 0) {
                throw new OperationCanceledException();
            } else {
                throw new NpamReasonCodeException(reasonCode);
            }
        }

    }



}
