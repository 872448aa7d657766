package com.github.mirodex;

import com.github.mirodex.core.types.TypeToken;
import com.github.mirodex.core.triggers.TriggerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys are matched by equals/hashCode in plain HashMaps, with no synchronization.
 */
public class StateMachineConfig<TState, TTrigger> {
    private final Map<TState, StateRepresentation<TState, TTrigger>> states = new HashMap<TState, StateRepresentation<TState, TTrigger>>();
    private final Map<TTrigger, TriggerConfig<TState, TTrigger>> triggers = new HashMap<TTrigger, TriggerConfig<TState, TTrigger>>();

    public StateMachineConfig() {
    }

    /**
     * Returns null for a state never passed to configure.
     */
    public StateRepresentation<TState, TTrigger> getState(TState state){
        return states.get(state);
    }

    /**
     * Repeated configure calls for one state share a single representation.
     */
    private StateRepresentation<TState, TTrigger> getOrCreateState(TState state){
        StateRepresentation<TState, TTrigger> stateRepresentation = states.get(state);
        if (stateRepresentation == null) {
            stateRepresentation = new StateRepresentation<TState, TTrigger>(state);
            states.put(state, stateRepresentation);
        }
        return stateRepresentation;
    }

    /**
     * Returns null when the trigger has no config.
     */
    public TriggerConfig<TState, TTrigger> getTriggerConfig(TTrigger trigger){
        return triggers.get(trigger);
    }

    public StateConfiguration<TState, TTrigger> configure(TState state){
        return new StateConfiguration<TState, TTrigger>(getOrCreateState(state),
                new TypeToken<TState, StateRepresentation<TState, TTrigger>>() {
                });
    }
}
