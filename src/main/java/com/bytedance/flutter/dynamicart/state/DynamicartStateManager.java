/*
 * Keeps the latest install state of each plugin, keyed by plugin name, in one process-wide
 * instance and reports every change to registered listeners. Callers on any thread hand an update
 * to modifyState, which checks it and posts the merge to the main looper. There the stored state
 * is updated in place or first inserted, and each listener then receives that stored object. The
 * listener set is guarded by its own lock, while the state map is only written inside the posted
 * runnables.
 */
package com.bytedance.flutter.dynamicart.state;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.bytedance.common.utility.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 管理Dynamicart Plugin（App）的安装状态：管理和Dynamicart Plugin（App）相关的线程调度、注册监听器
 */
public class DynamicartStateManager {
    private static final String TAG = DynamicartStateManager.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance; the
     * second null check inside the lock keeps two racing threads from creating two.
     */
    private static volatile DynamicartStateManager INSTANCE;

    // 主线程Handler，用于分发状态更新
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Set<DynamicartStateListener> listeners = new HashSet<>();
    /**
     * Written only on the main thread by modifyState's runnable, with one entry per plugin name.
     */
    private final Map<String, DynamicartState> stateMap = new HashMap<>();

    private DynamicartStateManager() {
    }

    public static DynamicartStateManager getInstance() {
        if (INSTANCE == null) {
            synchronized (DynamicartStateManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DynamicartStateManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 注册listener to handle the state change of Dynamicart Plugin event.
     */
    public void addStateListener(@NonNull DynamicartStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * 反注册listener of Dynamicart Plugin event.
     */
    public void removeStateListener(@NonNull DynamicartStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 更新state map and notify all listeners，需要在UI线程完成
     *
     * @param newState Dynamicart Plugin的state 更新包
     */
    public void modifyState(DynamicartState newState) {
        if (newState == null || newState.getPluginName() == null) {
            Logger.e(TAG, "modifyState ERROR: newState is null or newState.packageName is null.");
            return;
        }
        //更新到主线程操作
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An existing entry keeps its object identity and takes every field from the
                // update, so anyone holding that object sees the new values.
                DynamicartState state = stateMap.get(newState.getPluginName());
                if (state != null) {
                    state.setStatus(newState.getStatus());
                    state.setVersionCode(newState.getVersionCode());
                    state.setErrorCode(newState.getErrorCode());
                    state.setException(newState.getException());
                    state.setBytesDownloaded(newState.getBytesDownloaded());
                    state.setTotalBytesToDownload(newState.getTotalBytesToDownload());
                    state.setExtra(newState.getExtra());
                    state.setPriority(newState.getPriority());
                } else {
                    // On the first update for a name, the caller's object itself becomes the
                    // stored state.
                    state = newState;
                    stateMap.put(newState.getPluginName(), state);
                }
                // Copying under the lock lets a listener add or remove listeners from
                // onStateChanged without a ConcurrentModificationException on the set being
                // iterated.
                Set<DynamicartStateListener> snapshot;
                synchronized (listeners) {
                    snapshot = new HashSet<>(listeners);
                }
                for (DynamicartStateListener stateListener : snapshot) {
                    stateListener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * 获取当前plugin的状态
     */
    public DynamicartState getState(String pluginName) {
        return stateMap.get(pluginName);
    }

    public Map<String, DynamicartState> getStateMap() {
        return stateMap;
    }
}
