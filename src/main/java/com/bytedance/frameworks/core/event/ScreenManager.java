/*
 * Keeps one lazily created shared instance that owns a single EventRecorder for its whole life;
 * its screen stack methods return fixed values.
 */
package com.bytedance.frameworks.core.event;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton whose screen methods do nothing. enqueue discards the event, peekTopScreen returns
 * null, and pushScreen and removeScreen always return true. Screens hand their events to
 * getEventRecorder(), which stores and sends them.
 */
public class ScreenManager {

    private static ScreenManager sInstance;
    private final HashMap<Integer, WeakValueMap<String, IScreen>> mScreenStacks;

    // 当前屏幕
    private IScreen mCurScreen;

    // 当前屏幕栈顶
    private final HashMap<Integer, IScreen> mCurScreenStack;

    private EventQueue mEventQueue;

    /**
     * Created once with the instance, so every caller of getEventRecorder gets the same recorder.
     */
    private final EventRecorder mEventRecorder = new EventRecorder();

    // 停止标志位
    private AtomicBoolean mStopFlag;

    private ScreenManager() {

        mScreenStacks = new HashMap<>();
        mCurScreenStack = new HashMap<>();
        mEventQueue = null;
        mStopFlag = null;
    }

    /**
     * The null test is repeated inside the class lock so that two threads calling first do not
     * both build an instance.
     */
    public static ScreenManager getInstance() {
        if (sInstance == null) {
            synchronized (ScreenManager.class) {
                if (sInstance == null) {
                    sInstance = new ScreenManager();
                }
            }
        }

        return sInstance;
    }

    void enqueue(Event event) {

    }

    public void initNewScreen(IScreen screen) {

    }

    public IScreen peekTopScreen(int procId) {

        return null;

    }

    public boolean pushScreen(IScreen screen) {
        return true;
    }

    private ScreenRecord getTopScreenRecord(int procId) {
        return null;
    }

    private ScreenRecord getPreScreenRecord(int procId) {
        return null;
    }

    EventRecorder getEventRecorder() {
        return mEventRecorder;
    }

    /**
     * It uses the calling process id, and since the per-process overload returns null, this
     * returns null too.
     */
    ScreenRecord getPreScreenRecord() {
        return getPreScreenRecord(android.os.Process.myPid());
    }


    public boolean removeScreen(IScreen screen) {
        // no-op
        return true;
    }
}
