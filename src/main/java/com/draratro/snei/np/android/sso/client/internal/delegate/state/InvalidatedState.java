/*
 * On entry, announces that the delegate was invalidated by dispatching INSTANCE_INVALIDATED
 * through the machine's dispatcher.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.state;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;

/**
 * State machine state for a delegate.
 * 
 * 
 */
public class InvalidatedState implements DelegateState {

    /*
     * @see DelegateState#getStateId()
     */
    @Override
    public DelegateStateId getStateId() {
        return DelegateStateId.Invalidated;
    }

    /*
     * @see DelegateState#onEnter(DelegateStateMachine, DelegateStateId, Bundle)
     */
    @Override
    public void onEnter(DelegateStateMachine stateMachine, DelegateStateId prevStateId, Bundle args) {
        // The event always fires: the payload stays empty when args is null or holds no bundle
        // under "D7o", and otherwise receives that bundle's entries.
        Bundle payload = new Bundle();

        if (args != null) {
            Bundle ac = args.getBundle("D7o");
            if (ac != null) {
                payload.putAll(ac);
            }
        }

        stateMachine.getDispatcher().dispatchEvent(SsoClientManager.SsoEventType.INSTANCE_INVALIDATED, payload);
    }

    /*
     * @see DelegateState#onExit(DelegateStateMachine, DelegateStateId, Bundle)
     */
    @Override
    public void onExit(DelegateStateMachine stateMachine, DelegateStateId nextStateId, Bundle args) {
        // Nothing to do.
    }

}
