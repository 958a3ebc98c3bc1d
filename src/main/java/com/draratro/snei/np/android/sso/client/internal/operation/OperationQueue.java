package com.draratro.snei.np.android.sso.client.internal.operation;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a delegate's operations one at a time, in order, on a background thread (they block on the
 * browser and on the SSO service, whose answers come on the main looper). While disabled, queued
 * operations wait.
 */
public class OperationQueue {

    private static final ThreadFactory THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SsoOperationQueue");
            thread.setDaemon(true);
            return thread;
        }
    };

    private final DelegateStateMachine state;
    // No core thread and one at most: the worker goes away when the queue is idle.
    private final Executor executor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), THREADS);
    private boolean enabled = true;

    public OperationQueue(DelegateStateMachine state) {
        this.state = state;
    }

    public <V> OperationFuture<V> enqueue(final OperationTask<V> task) {
        final OperationFuture<V> future = new OperationFuture<V>(task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                awaitEnabled();
                runTask(task, future);
            }
        });
        return future;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyAll();
    }

    private synchronized void awaitEnabled() {
        while (!enabled) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private <V> void runTask(OperationTask<V> task, OperationFuture<V> future) {
        if (!future.start(Thread.currentThread())) {
            return;
        }
        V result = null;
        Exception error = null;
        try {
            task.checkState(state);
            result = task.onSuccess(state, task.execute(state));
        } catch (Exception e) {
            try {
                result = task.onError(state, e);
            } catch (Exception e2) {
                error = e2;
            }
        }
        future.complete(result, error);
        // A cancel may have interrupted this worker; the next operation starts clean.
        Thread.interrupted();
    }
}
