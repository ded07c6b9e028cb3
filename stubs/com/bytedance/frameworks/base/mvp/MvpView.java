/*
 * Stand-in for the in-house MVP framework's view side: whatever a presenter drives (an activity,
 * a fragment). A marker; the presenter talks to it through the subclass's own interface.
 */
package com.bytedance.frameworks.base.mvp;

public interface MvpView {
}
