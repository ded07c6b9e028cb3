/*
 * Records page enter, leave and close events for one screen record. ensureInit lazily binds the
 * shared ScreenManager and gives the screen a record with a freshly generated id. screenEnter
 * saves an enter event and page config. screenLeave saves either a leave event or, when the screen
 * was removed from the stack and has no previous screen, a closed event, after which the next call
 * re-initialises with a new record.
 */
package com.bytedance.frameworks.core.event;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 页面基类
 */
public abstract class BaseScreen implements IScreen {

	protected ScreenManager mScreenManager;

	/**
	 * 页面唯一标识记录
	 */
	protected ScreenRecord mScreenRecord;

	protected boolean mIsRemoveFromStack;

	protected boolean mInited;

	protected Map<String, String> mLeaveEventContext;

	private boolean mScreenStatus;

	protected IScreen mPreScreen;

	/**
	 * Falls back to the screen's current name when screenName is empty; with both null the record
	 * gets a null name.
	 */
	private static ScreenRecord createDefaultScreenRecord(BaseScreen screen, String screenName) {
		if (TextUtils.isEmpty(screenName)) {
			screenName = screen != null ? screen.getScreenName() : null;
		}

		return new ScreenRecord(screenName, Utils.generateScreenId());
	}

	public BaseScreen() {
		this(createDefaultScreenRecord(null, null));
	}

	public BaseScreen(String screenName) {
		this(createDefaultScreenRecord(null, screenName));
	}

	public BaseScreen(ScreenRecord screenRecord) {
		mScreenRecord = screenRecord;
	}

	/**
	 * 内部初始化，screen启动时初始化
	 */
	@Override
	public void screenInit() {
		ensureInit();
	}

	/**
	 * Runs once per init cycle: it replaces mScreenRecord, including one given to the constructor,
	 * with a record that has a new id and the same name, then calls onCreate. screenLeave clears
	 * mInited on close, so this runs again.
	 */
	private void ensureInit() {
		if (!mInited) {
			mScreenManager = ScreenManager.getInstance();
			mScreenRecord = createDefaultScreenRecord(this, null);
			mInited = true;
			onCreate();
		}
	}

	@Override
	public ScreenRecord getScreenRecord() {
		ensureInit();
		return mScreenRecord;
	}

	/**
	 * 页面初始化完成回调
	 */
	protected void onCreate() {
	}

	@Override
	public void screenEnter(Map<String, String> context) {
		ensureInit();
		// A new visit drops any leave context left over from the previous visit.
		mLeaveEventContext = null;
		mScreenStatus = true;
		// 获取后台Page设置
		JSONObject pageConfig = ConfigManager.getInstance().getPageConfig(mScreenRecord.screen_name);

		// add enterevent
		JSONObject jsonConfig = null;
		if (mScreenManager != null) {
			EventRecorder eventRecorder = mScreenManager.getEventRecorder();
			Event enterEvent = Event
				.obtainPageEnterEvent(mScreenRecord, mScreenManager.getPreScreenRecord(), context);
			eventRecorder.saveEvent(enterEvent);
			// add page config
			jsonConfig = pageConfig != null
				? pageConfig
				: ConfigManager.getInstance().getDimExposed(mScreenRecord.screen_name);
			// Attaches the server page config, or the dim-exposed config when there is none, to
			// this record.
			eventRecorder.addConfig(mScreenRecord, jsonConfig);
		}
	}

	@Override
	public void setLeaveEvent(Map<String, String> leaveEventContext) {
		mLeaveEventContext = leaveEventContext;
	}

	@Override
	public boolean getScreenStatus() {
		return mScreenStatus;
	}

	@Override
	public void screenLeave(Map<String, String> context) {
		ensureInit();
		// 是否结束session
		boolean isClosed = mIsRemoveFromStack && mPreScreen == null;
		// 记录leave事件
		if (mScreenManager != null) {
			// The closed event is linked to the manager's previous record and replaces the plain
			// leave event, which would carry the leave context instead.
			Event leaveEvent = isClosed
				? Event.obtainPageClosedEvent(mScreenRecord, mScreenManager.getPreScreenRecord())
				: Event.obtainPageLeaveEvent(mScreenRecord, context);
			mScreenManager.getEventRecorder().saveEvent(leaveEvent);
		}

		mScreenStatus = false;

		// Resetting the flag makes ensureInit give the next visit a new record id.
		if (isClosed) {
			mInited = false;
		}
	}

	@Override
	public void screenLeave() {
		// Uses the context stored by setLeaveEvent, or null if none was set.
		Map<String, String> context = mLeaveEventContext != null ? mLeaveEventContext : null;
		screenLeave(context);
	}

	@Override
	public void screenEvent(Event event) {
		if (mScreenManager != null) {
			mScreenManager.getEventRecorder().saveEvent(event);
		}
	}

	protected String getScreenName() {
		return mScreenRecord != null ? mScreenRecord.screen_name : null;
	}

	@Override
	public void setPreScreen(IScreen screen) {
		mPreScreen = screen;
	}

	@Override
	public IScreen getPreScreen() {
		return mPreScreen;
	}
}
