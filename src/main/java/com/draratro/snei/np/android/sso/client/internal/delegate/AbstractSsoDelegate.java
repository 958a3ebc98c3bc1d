/*
 * Base class for SSO delegates that owns the pieces every concrete delegate uses: a main-looper
 * Handler, a cache cleaner for its SSO type, a state machine that starts in SignedOut, an
 * operation queue bound to that state machine, and a device id generated once. The constructor
 * registers two package broadcast receivers, one for the account manager APK and one for the SSO
 * service package, and routes their events to the subclass through handleBroadcast; dispose
 * unregisters them. Session work goes through runOperation, and setEnv shows the pattern, where
 * checkState, execute, then onSuccess or onError each act on the shared state machine.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.cache.CacheCleaner;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;
import com.draratro.snei.np.android.sso.client.internal.operation.OperationFuture;
import com.draratro.snei.np.android.sso.client.internal.operation.OperationQueue;
import com.draratro.snei.np.android.sso.client.internal.operation.OperationTask;
import com.draratro.snei.np.android.sso.client.internal.util.EnvStore;
import com.draratro.snei.np.android.sso.share.duid.DuidGeneratorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSsoDelegate implements SsoDelegate {
    /**
     * Shared by every instance and filled once in the static block with four package actions and
     * the package data scheme, so the receivers only see intents whose data is a package: URI.
     */
    private static final IntentFilter packageFilter = new IntentFilter();

    static {
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
    }

    /**
     * This is an inner class, so each subclass instance is tied to an enclosing
     * AbstractSsoDelegate, and subclasses must call delegate.super(...) to supply it.
     */
    abstract class PackageReceiver extends PackageDataReceiver {
        public PackageReceiver(String packageName) {
            super(packageName);
        }
    }

    private String accountName = null;
    private final Handler handler;
    private final Context appContext;
    private final CacheCleaner sessionHolder;
    private final DelegateStateMachine state;
    private final OperationQueue operationQueue;
    /**
     * Copied from the constructor argument, so later changes to the caller's list do not alter the
     * order that isPreferred compares against.
     */
    private final ArrayList<DelegateCandidate> candidates;
    private final DelegateCandidate candidate;
    private final String duid;

    private final BroadcastReceiver accountManagerReceiver;
    private final BroadcastReceiver ssoServiceReceiver;

    public AbstractSsoDelegate(Context context, List<DelegateCandidate> candidates, DelegateCandidate candidate, ExternalEventDispatcher dispatcher) {
        assert context != null;
        // Keeping the application context rather than the passed one means the receivers and
        // handler are not bound to an Activity context.
        this.appContext = context.getApplicationContext();
        this.candidates = new ArrayList<DelegateCandidate>(candidates);
        this.candidate = candidate;
        this.handler = new Handler(this.appContext.getMainLooper());
        this.sessionHolder = new CacheCleaner(context, candidate.getSpec().getSsoType());
        this.duid = DuidGeneratorFactory.newInstance(getAppContext()).generateDuidString();
        // The queue is built on the same state machine instance, so queued tasks see and change
        // the delegate's current state.
        this.state = new DelegateStateMachine(DelegateStateId.SignedOut, dispatcher);
        this.operationQueue = new OperationQueue(this.state);

        // account manager
        final String acctMgPackage = AppEnvironment.getAccountManagerApk().getApkPackageName();
        this.accountManagerReceiver = new AccountManagerReceiver(this, acctMgPackage);
        // Both receivers share the static filter, and each one narrows further to its own package
        // in PackageDataReceiver.onReceive.
        this.appContext.registerReceiver(this.accountManagerReceiver, packageFilter);

        // sso service
        final String serviceProviderPackage = AppEnvironment.getSsoServiceComponent().getPackageName();
        this.ssoServiceReceiver = new SsoServiceReceiver(this, serviceProviderPackage);
        this.appContext.registerReceiver(this.ssoServiceReceiver, packageFilter);
    }

    protected void postDelayed(Runnable r, int delay) {
        this.handler.postDelayed(r, delay);
    }

    protected Context getAppContext() {
        return this.appContext;
    }

    protected DelegateCandidate getCandidate() {
        return candidate;
    }

    protected DelegateStateMachine getState() {
        return state;
    }

    /**
     * A caller that passes a null Handler gets the delegate's main-looper Handler instead.
     */
    protected Handler resolveHandler(Handler arg) {
        return arg == null ? handler : arg;
    }

    protected CacheCleaner getSessionHolder() {
        return sessionHolder;
    }

    protected String getAccountName() {
        return accountName;
    }

    protected void setAccountName(String newAccount) {
        this.accountName = newAccount;
    }

    protected <V> OperationFuture<V> runOperation(OperationTask<V> task) {
        return operationQueue.enqueue(task);
    }

    protected void setSessionEnabled(boolean enabled) {
        operationQueue.setEnabled(enabled);
    }

    protected DelegateStateId getDelegateState() {
        return state.getStateId();
    }

    /**
     * Linear search by SSO type that returns the first matching position, or defValue when nothing
     * matches, including for an empty list.
     */
    protected static int indexOfType(List<DelegateCandidate> candidates, SsoType type, int defValue) {
        for (int i = 0; i < candidates.size(); i++) {
            if (candidates.get(i).getSpec().getSsoType().equals(type)) {
                return i;
            }
        }
        return defValue;
    }

    /**
     * A lower index means more preferred. For example, with candidates [WEB_BROWSER, SSO_SERVICE]
     * and this delegate of type SSO_SERVICE, currentIndex is 1 and a target of WEB_BROWSER gives
     * 0, so the result is true. A type missing from the list maps to Integer.MAX_VALUE, so a
     * missing target is never preferred, and when both are missing MAX_VALUE < MAX_VALUE is false.
     */
    protected boolean isPreferred(SsoType to) {
        int currentIndex = indexOfType(this.candidates, getSsoType(), Integer.MAX_VALUE);
        int targetIndex = indexOfType(this.candidates, to, Integer.MAX_VALUE);
        return targetIndex < currentIndex;
    }

    /**
     * Only Disposed and Invalidated count as unusable, and every other state passes without
     * effect.
     */
    protected void checkNotDisposed() throws InvalidInstanceException {
        switch (this.state.getStateId()) {
        case Disposed:
        case Invalidated:
            throw new InvalidInstanceException();
        }
    }

    /**
     * Both package receivers call this, passing the SSO type that matches the package whose event
     * arrived.
     */
    protected abstract void handleBroadcast(Context context, Intent intent, SsoType ssoType);

    @Override
    public String getDuid() {
        return duid;
    }

    @Override
    public void dispose() {
        // The Disposed check makes dispose idempotent: a second call would otherwise unregister
        // receivers that are no longer registered, and Context.unregisterReceiver rejects that
        // with IllegalArgumentException.
        if (!DelegateStateId.Disposed.equals(getDelegateState())) {
            this.state.transitionTo(DelegateStateId.Disposed, null);

            // unregister broadcast receivers
            this.appContext.unregisterReceiver(this.accountManagerReceiver);
            this.appContext.unregisterReceiver(this.ssoServiceReceiver);

            // As the last step of disposal, the operation queue is left enabled.
            setSessionEnabled(true);
        }
    }

    @Override
    public boolean setEnv(final String env) {
        try {
            // A disposed or invalidated delegate refuses the change and reports false instead of
            // throwing.
            checkNotDisposed();
        } catch (InvalidInstanceException e) {
            return false;
        }

        // A null or empty env returns false, and so does a value that EnvStore.setEnv rejects.
        if (!TextUtils.isEmpty(env)) {
            final EnvStore envStore = EnvStore.getInstance();
            // previous is read before setEnv so that it can be compared with the stored value
            // afterwards.
            final String previous = envStore.getEnv();
            if (envStore.setEnv(env)) {
                final String now = envStore.getEnv();
                // The cache is cleared only when the stored environment really changed. Reselecting
                // the same environment returns true and does nothing else.
                if (!previous.equals(now)) {
                    // checkState rejects a Disposed or Invalidated state with an
                    // IllegalStateException that carries the state name. Both onSuccess and
                    // onError then move to SignedOut, so a failed cache clear still ends signed
                    // out.
                    runOperation(new OperationTask<Void>() {
                        @Override
                        protected void checkState(DelegateStateMachine state)
                                throws IllegalStateException {
                            switch (state.getStateId()) {
                            case Disposed:
                            case Invalidated:
                                throw new IllegalStateException(state.getStateId().name());
                            }
                        }

                        @Override
                        protected Void execute(DelegateStateMachine state)
                                throws OperationCanceledException, IOException,
                                AuthenticatorException {
                            // Clears the cache for the newly selected environment and drops the
                            // current account name.
                            getSessionHolder().clearCache(now);
                            setAccountName(null);
                            return null;
                        }

                        @Override
                        protected Void onSuccess(DelegateStateMachine state, Void result) {
                            state.transitionTo(DelegateStateId.SignedOut, null);
                            return result;
                        }

                        @Override
                        protected Void onError(DelegateStateMachine state, Exception error) throws Exception {
                            // The error is rethrown after the transition, so the failure is not
                            // swallowed.
                            state.transitionTo(DelegateStateId.SignedOut, null);
                            throw error;
                        }
                    });
                }
                // true is returned whether or not the stored environment actually changed.
                return true;
            }
        }
        return false;
    }

    @Override
    public String getEnv() {
        return EnvStore.getInstance().getEnv();
    }
}
