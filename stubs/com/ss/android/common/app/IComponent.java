/*
 * Stand-in for the common library's IComponent: a UI component (activity, fragment) that others
 * ask whether it is in the foreground and whether its views may still be touched.
 */
package com.ss.android.common.app;

public interface IComponent {
    /** Between resume and pause (or stop). */
    boolean isActive();

    /** Not destroyed yet. */
    boolean isViewValid();
}
