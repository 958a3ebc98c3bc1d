/*
 * Holds the outcome of one queued operation and hands it to waiting callers and to the task's
 * callback. The queue's worker calls start, then complete with a result or error; cancel may end
 * it first, and whichever of complete or cancel comes first wins while the other is ignored. All
 * fields are guarded by this object's monitor, and getResult blocks on it until done. Once done,
 * the callback is posted on the task's handler, and getResult returns the result or rethrows the
 * error.
 */
package com.draratro.snei.np.android.sso.client.internal.operation;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The future of one queued operation. Once it is done (or cancelled) the task's callback is run
 * with it on the task's handler, or on the main looper.
 */
public class OperationFuture<V> implements AccountManagerFuture<V> {

    private final OperationTask<V> task;
    private boolean done = false;
    private boolean cancelled = false;
    private V result = null;
    private Exception error = null;
    private Thread runner = null;

    OperationFuture(OperationTask<V> task) {
        this.task = task;
    }

    /**
     * Returns false when the future was already cancelled, so the worker skips the task; otherwise
     * records the thread that cancel may interrupt.
     */
    synchronized boolean start(Thread thread) {
        if (done) {
            return false;
        }
        runner = thread;
        return true;
    }

    void complete(V result, Exception error) {
        synchronized (this) {
            if (done) {
                return;
            }
            this.result = result;
            this.error = error;
            this.done = true;
            // Cleared so a later cancel cannot interrupt a worker that has already moved on.
            this.runner = null;
            // Posted before the waiters wake, so the callback is queued once getResult returns.
            postCallback();
            notifyAll();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (done) {
                return false;
            }
            cancelled = true;
            done = true;
            if (mayInterruptIfRunning && runner != null) {
                runner.interrupt();
            }
            postCallback();
            notifyAll();
        }
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        return await(0);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        // Rounded up to at least one millisecond because zero means wait forever in await; for
        // example 500 microseconds gives toMillis 0, then 1.
        return await(Math.max(1, unit.toMillis(timeout)));
    }

    private synchronized V await(long timeoutMillis)
            throws OperationCanceledException, IOException, AuthenticatorException {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!done) {
                if (timeoutMillis == 0) {
                    wait();
                } else {
                    long left = deadline - System.currentTimeMillis();
                    // A timed wait can wake early or spuriously, so the time left is recomputed on
                    // each pass.
                    if (left <= 0) {
                        break;
                    }
                    wait(left);
                }
            }
        } catch (InterruptedException e) {
            throw new OperationCanceledException(e);
        }
        // Leaving the loop with done still false means the timeout passed, which is reported the
        // same way as a cancel.
        if (!done || cancelled) {
            throw new OperationCanceledException();
        }
        if (error == null) {
            return result;
        } else if (error instanceof OperationCanceledException) {
            throw (OperationCanceledException) error;
        } else if (error instanceof IOException) {
            throw (IOException) error;
        } else if (error instanceof AuthenticatorException) {
            throw (AuthenticatorException) error;
        } else if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        // Any other checked exception is wrapped so the caller sees only the exceptions getResult
        // declares.
        throw new AuthenticatorException(error);
    }

    private void postCallback() {
        final AccountManagerCallback<V> callback = task.getCallback();
        if (callback == null) {
            return;
        }
        Handler handler = task.getHandler();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.run(OperationFuture.this);
            }
        });
    }
}
