package com.draratro.snei.np.android.sso.client.internal.delegate;

/**
 * The states of a delegate (see state.DelegateStateMachine).
 */
public enum DelegateStateId {
    SignedIn,
    SignedOut,
    Invalidated,
    Disposed;
}
