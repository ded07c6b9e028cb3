package com.bytedance.frameworks.core.event;

/**
 * The concrete screen the app builds from a ScreenRecord. BaseScreen replaces the record with a
 * fresh id on init; this keeps the given record's contexts on the new one, and gives events
 * reported by the screen its record.
 */
public class UIScreen extends BaseScreen {
    private final ScreenRecord mGiven;

    public UIScreen(ScreenRecord screenRecord) {
        super(screenRecord);
        mGiven = screenRecord;
    }

    @Override
    protected void onCreate() {
        if (mGiven != null && mScreenRecord != null) {
            mScreenRecord.context = mGiven.context;
            mScreenRecord.referer_context = mGiven.referer_context;
        }
    }

    @Override
    public void screenEvent(Event event) {
        if (event != null && event.screenRecord == null && mInited) {
            event.screenRecord = mScreenRecord;
        }
        super.screenEvent(event);
    }
}
