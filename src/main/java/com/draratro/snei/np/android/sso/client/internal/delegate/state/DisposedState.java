package com.draratro.snei.np.android.sso.client.internal.delegate.state;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;

/**
 * State machine state for a delegate.
 * 
 * 
 */
public class DisposedState implements DelegateState {

    /*
     * @see DelegateState#getStateId()
     */
    @Override
    public DelegateStateId getStateId() {
        // No entry or exit work; reaching this state dispatches no event.
        return DelegateStateId.Disposed;
    }

    /*
     * @see DelegateState#onEnter(DelegateStateMachine, DelegateStateId, Bundle)
     */
    @Override
    public void onEnter(DelegateStateMachine stateMachine, DelegateStateId prevStateId, Bundle args) {
        // Nothing to do.
    }

    /*
     * @see DelegateState#onExit(DelegateStateMachine, DelegateStateId, Bundle)
     */
    @Override
    public void onExit(DelegateStateMachine stateMachine, DelegateStateId nextStateId, Bundle args) {
        // Nothing to do.
    }

}
