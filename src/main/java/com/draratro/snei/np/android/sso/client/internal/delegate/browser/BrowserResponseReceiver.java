/*
 * A ResultReceiver that stores the first code and data bundle it gets and wakes whatever thread
 * waits on the shared sync object.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class BrowserResponseReceiver extends ResultReceiver {

    private final Object syncObject;

    /**
     * Stays null until a result arrives. Waiters use null to mean "still pending".
     */
    private Integer resultCode = null;

    private Bundle resultData = null;

    public BrowserResponseReceiver(Handler handler, Object syncObject) {
        super(handler);
        this.syncObject = syncObject;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        this.resultCode = resultCode;
        this.resultData = resultData;

        // notifyAll must run inside the lock, and it waits until the launcher has released the
        // lock by starting its wait.
        synchronized (syncObject) {
            syncObject.notifyAll();
        }
    }

    public Integer getResultCode() {
        return this.resultCode;
    }

    public Bundle getResultData() {
        return this.resultData;
    }

}
