/*
 * Stand-in for the common library's IStrongRefContainer: a component that keeps objects (e.g.
 * listeners otherwise held only weakly) alive for as long as it lives.
 */
package com.ss.android.common.app;

public interface IStrongRefContainer {
    /** Keeps the object; returns it for chaining. */
    <T> T putToStrongRefContainer(T object);

    <T> void removeFromStrongRefContainer(T object);
}
