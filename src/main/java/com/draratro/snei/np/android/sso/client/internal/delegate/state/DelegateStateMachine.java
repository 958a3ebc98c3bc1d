/*
 * Moves a delegate between shared state objects looked up by id, and lets a state that is entered
 * raise events through the machine's dispatcher.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.state;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the current {@link DelegateState} of a delegate and performs transitions between states.
 * 
 */
public class DelegateStateMachine {

    /**
     * One instance per state id, shared by every machine, so states keep no per-delegate data and
     * reach their machine only through the callback parameter.
     */
    private static final Map<DelegateStateId, DelegateState> STATES = new HashMap<DelegateStateId, DelegateState>();
    static {
        DelegateState state = new SignedInState();
        STATES.put(state.getStateId(), state);

        state = new SignedOutState();
        STATES.put(state.getStateId(), state);

        state = new InvalidatedState();
        STATES.put(state.getStateId(), state);

        state = new DisposedState();
        STATES.put(state.getStateId(), state);
    }

    /* Current state */
    private DelegateState currentState;

    /* Dispatcher of the external events */
    private final ExternalEventDispatcher dispatcher;


    /**
     * Constructor.
     * 
     */
    public DelegateStateMachine(DelegateStateId currentStateId, ExternalEventDispatcher dispatcher) {
        // currentStateId must be one of the four ids registered above.
        this.currentState = STATES.get(currentStateId);
        this.dispatcher = dispatcher;
    }

    /**
     * @return the dispatcher
     */
    ExternalEventDispatcher getDispatcher() {
        return dispatcher;
    }

    public synchronized DelegateStateId getStateId() {
        return this.currentState.getStateId();
    }

    /**
     * Does nothing when state equals the current id, so re-entering a state never reruns its
     * callbacks. Otherwise onExit runs on the old state, the field switches, then onEnter runs on
     * the new one, all under this machine's monitor; for example SignedIn to Invalidated
     * dispatches INSTANCE_INVALIDATED from onEnter.
     */
    public synchronized void transitionTo(DelegateStateId state, Bundle args) {
        DelegateState curState = this.currentState;

        if (!curState.getStateId().equals(state)) {
            DelegateState newState = STATES.get(state);
            curState.onExit(this, newState.getStateId(), args);
            // Switched before onEnter, so a getStateId call made from inside onEnter already sees
            // the new state.
            this.currentState = newState;
            newState.onEnter(this, curState.getStateId(), args);
        }
    }

}
