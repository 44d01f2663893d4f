/*
 * Stand-in for the IntelliJ platform's SimplePersistentStateComponent: a persistent component that
 * keeps one BaseState object, given at construction, as its state.
 */
package com.intellij.openapi.components;

public abstract class SimplePersistentStateComponent<T extends BaseState> implements PersistentStateComponent<T> {
    private final T state;

    protected SimplePersistentStateComponent(T initialState) {
        this.state = initialState;
    }

    @Override
    public T getState() {
        return state;
    }
}
