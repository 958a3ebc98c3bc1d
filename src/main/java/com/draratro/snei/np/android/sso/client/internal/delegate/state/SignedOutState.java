/*
 * On entry, dispatches ACCOUNT_SIGNED_OUT only when the transition's args ask for it.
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
public class SignedOutState implements DelegateState {

    /*
     * @see DelegateState#getStateId()
     */
    @Override
    public DelegateStateId getStateId() {
        return DelegateStateId.SignedOut;
    }

    /*
     * @see DelegateState#onEnter(DelegateStateMachine, DelegateStateId, Bundle)
     */
    @Override
    public void onEnter(DelegateStateMachine stateMachine, DelegateStateId prevStateId, Bundle args) {
        // The flag comes from the boolean under "qOm", which reads false when absent; with null
        // args no event is raised, so a plain move to SignedOut is silent.
        boolean forceRaiseSignedOutEvent = false;
        if (args != null) {
            forceRaiseSignedOutEvent = args
                .getBoolean("qOm");
        }

        if (forceRaiseSignedOutEvent) {
            Bundle payload = new Bundle();

            // args is non-null here, since the flag can only be true after args was read; the
            // entries of the bundle under "D7o", if present, become the event payload.
            Bundle ac = args.getBundle("D7o");
            if (ac != null) {
                payload.putAll(ac);
            }

            stateMachine.getDispatcher().dispatchEvent(SsoClientManager.SsoEventType.ACCOUNT_SIGNED_OUT, payload);
        }
    }

    /*
     * @see DelegateState#onExit(DelegateStateMachine, DelegateStateId, Bundle)
     */
    @Override
    public void onExit(DelegateStateMachine stateMachine, DelegateStateId nextStateId, Bundle args) {
        // Nothing to do.
    }

}
