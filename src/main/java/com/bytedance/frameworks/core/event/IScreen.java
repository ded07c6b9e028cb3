package com.bytedance.frameworks.core.event;

import java.util.Map;

/** One screen of the app as the event library tracks it: enter, leave and the events in between. */
public interface IScreen {
    void screenInit();

    ScreenRecord getScreenRecord();

    void screenEnter(Map<String, String> context);

    void setLeaveEvent(Map<String, String> leaveEventContext);

    boolean getScreenStatus();

    void screenLeave(Map<String, String> context);

    void screenLeave();

    void screenEvent(Event event);

    void setPreScreen(IScreen screen);

    IScreen getPreScreen();
}
