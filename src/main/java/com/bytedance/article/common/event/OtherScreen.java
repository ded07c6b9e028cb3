/*
 * Tracks one named screen for the event library: context maps and early events are collected, then
 * a UIScreen is built from a ScreenRecord, entered, and queued events are replayed into it.
 * createScreen builds a screen when there is none or when the current one's getScreenStatus is
 * true; screenDestroyAndLeave leaves it and drops it. A weakly held static bridge gets false on
 * enter and, when mIsBackToLastScreen is set, true on leave. Each context map is cleared once
 * consumed, so a set applies to only one create, enter or leave.
 */
package com.bytedance.article.common.event;

import com.bytedance.frameworks.core.event.Event;
import com.bytedance.frameworks.core.event.ScreenRecord;
import com.bytedance.frameworks.core.event.UIScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OtherScreen {

    private UIScreen mUIScreen;
    private String mScreenName;
    private Map<String, String> mScreenContext;
    private Map<String, String> mScreenEnterContext;
    private Map<String, String> mScreenLeaveContext;
    private List<Event> mPreListEvent;
    /**
     * Defaults to true, so leaving reports true to the bridge unless turned off.
     */
    private boolean mIsBackToLastScreen = true;
    /**
     * Shared by all instances and weakly held, so the bridge can be collected and then calls are
     * skipped.
     */
    private static WeakReference<IScreenBridge> sIScreenBridge;

    /**
     * A null argument is ignored, keeping the previous bridge.
     */
    public static void setIScreenBridge(IScreenBridge iScreenBridge) {
        if (iScreenBridge == null) {
            return;
        }
        sIScreenBridge = new WeakReference<IScreenBridge>(iScreenBridge);
    }

    public interface IScreenBridge {
        void changeScreenStatus(boolean status);
    }

    public OtherScreen(String screenName) {
        mScreenContext = new HashMap<>();
        mScreenEnterContext = new HashMap<>();
        mScreenLeaveContext = new HashMap<>();
        mPreListEvent = new ArrayList<>();
        mScreenName = screenName;
    }

    /**
     * When getScreenStatus is true the current UIScreen is replaced by a new one; screenLeave is
     * not called on the old one here.
     */
    public void createScreen() {
        if (mUIScreen == null) {
            screenCreateAndEnter();
        } else if (mUIScreen.getScreenStatus()) {
            screenCreateAndEnter();
        }
    }

    /**
     * Returns null for a null or empty name, which makes onCreateScreen build nothing; subclasses
     * can override it to add to the builder.
     */
    protected ScreenRecord.Builder createScreenRecordBuilder() {
        String screenName = getScreenName();
        if (screenName == null || screenName.length() <= 0) {
            return null;
        }
        ScreenRecord.Builder builder = new ScreenRecord.Builder()
                .setScreenName(screenName);
        return builder;
    }

    /**
     * Screen context is copied into the record and cleared only when a builder exists; otherwise
     * it waits for a later create.
     */
    public void onCreateScreen() {
        ScreenRecord.Builder builder = createScreenRecordBuilder();
        if (builder != null) {
            Set<Map.Entry<String, String>> setEntry = mScreenContext.entrySet();
            for(Map.Entry<String, String> entry : setEntry) {
                builder.addContext(entry.getKey(), entry.getValue());
            }
            mScreenContext.clear();
        }
        
        ScreenRecord screenRecord = null;
        if (builder != null) {
            screenRecord = builder.build();
        }
        // A record alone is not enough: getScreenSwitch must also allow it before a UIScreen is
        // made and initialised.
        if (screenRecord != null && getScreenSwitch()) {
            mUIScreen = new UIScreen(screenRecord);
            mUIScreen.screenInit();
        }
    }

    public String getScreenName() {
        return mScreenName;
    }

    /**
     * With no current screen these events are dropped, not queued; use addEventToList to hold
     * events until the screen is entered.
     */
    public void onScreenEvent(String name) {
        if (mUIScreen != null) {
            Event event = Event.obtain(name);
            mUIScreen.screenEvent(event);
        }
    }
    
    public void onScreenEvent(Event event) {
        if (mUIScreen != null) {
            mUIScreen.screenEvent(event);
        }
    }
    
    public void onOtherEvent(String name) {
        if (mUIScreen != null) {
            mUIScreen.screenEvent(Event.obtainOther(name));
        }
    }    

    /**
     * Merges into the pending screen context; a repeated key takes the newer value.
     */
    public void setScreenContext(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        Set<Map.Entry<String, String>> set = map.entrySet();
        for (Map.Entry<String, String> entry : set) {
            mScreenContext.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Queued events wait for the next screenCreateAndEnter, which replays them after screenEnter
     * and then empties the queue.
     */
    public void addEventToList(Event event) {
        if (mPreListEvent != null) {
            mPreListEvent.add(event);
        }
    }

    public void setEnterContext(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        Set<Map.Entry<String, String>> set = map.entrySet();
        for (Map.Entry<String, String> entry : set) {
            mScreenEnterContext.put(entry.getKey(), entry.getValue());
        }
    }

    public void setLeaveContext(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        Set<Map.Entry<String, String>> set = map.entrySet();
        for (Map.Entry<String, String> entry : set) {
            mScreenLeaveContext.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Subclasses can return false to block UIScreen creation while names and context still build a
     * record.
     */
    protected boolean getScreenSwitch() {
        return true;
    }

    /**
     * Does nothing when no screen is current; the leave context is passed to screenLeave and then
     * cleared.
     */
    public void screenDestroyAndLeave() {
        if (mUIScreen != null) {
            mUIScreen.screenLeave(mScreenLeaveContext);
            if (sIScreenBridge != null && sIScreenBridge.get() != null) {
                if (mIsBackToLastScreen) {
                    sIScreenBridge.get().changeScreenStatus(true);
                }
            }
            if(mScreenLeaveContext != null) {
                mScreenLeaveContext.clear();
            }
            mUIScreen = null;
        }
    }

    /**
     * The order is create, tell the bridge false, enter with the enter context, then replay queued
     * events, so those events follow the enter. If no screen was created, nothing else runs and
     * queued events stay.
     */
    private void screenCreateAndEnter() {
        onCreateScreen();
        if (mUIScreen == null)  {
            return;
        }
        if (sIScreenBridge != null && sIScreenBridge.get() != null) {
            sIScreenBridge.get().changeScreenStatus(false);
        }
        mUIScreen.screenEnter(mScreenEnterContext);
        if(mScreenEnterContext != null) {
            mScreenEnterContext.clear();
        }
        // replay events that were queued before the screen existed
        if (mPreListEvent != null && !mPreListEvent.isEmpty()) {
            for (Event event : mPreListEvent) {
                mUIScreen.screenEvent(event);
            }
            mPreListEvent.clear();
        }
    }

    public void setIsBackToLastScreen(boolean isBackToLastScreen) {
        mIsBackToLastScreen = isBackToLastScreen;
    }
}
