/*
 * Contract for states of DelegateStateMachine: getStateId is the lookup key, and each transition
 * calls onExit on the old state, then onEnter on the new.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.state;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;

/**
 * A state of {@link DelegateStateMachine}.
 */
public interface DelegateState {
    public DelegateStateId getStateId();

    public void onEnter(DelegateStateMachine stateMachine, DelegateStateId prevStateId, Bundle args);

    public void onExit(DelegateStateMachine stateMachine, DelegateStateId nextStateId, Bundle args);

}
