/*
 * Forwards each init period to InitScheduler, except in the main process before the user has
 * agreed to the privacy policy, when periods are queued instead. The first onPeriod call runs init
 * once, which either sets up tasks and starts push right away or installs a privacy listener that
 * does so on agreement. On agreement, replay then feeds each queued period back through onPeriod
 * and clears the queue.
 */
package com.bytedance.mpaas.app

import android.support.annotation.MainThread
import com.bytedance.lego.init.InitScheduler
import com.bytedance.lego.init.model.InitPeriod
import com.bytedance.mpaas.log.ByteLog
import com.bytedance.mpaas.utils.PrivacyUtils
import com.draberen.mall.common.MallApplication

object MPLaunch {
    /**
     * Guards init so it runs only on the first onPeriod call.
     */
    @Volatile
    private var start = false
    // Periods held back until the user accepts the privacy policy
    private val queue = arrayListOf<InitPeriod>()

    /**
     * Recomputed on every read, so it turns false as soon as agreement is stored.
     */
    private val privacyMode
        get() = LaunchApplication.sIsMainProcess && !PrivacyUtils.isUserAgreed()

    @MainThread
    fun onPeriod(initPeriod: InitPeriod) {
        if (!start) {
            start = true
            init()
        }
        if (privacyMode) {
            queue.add(initPeriod)
        } else {
            InitScheduler.onPeriodStart(initPeriod)
            InitScheduler.onPeriodEnd(initPeriod)
        }
    }

    private fun init() {
        if (privacyMode) {
            if (!PrivacyUtils.isUserAgreed()) {
                PrivacyUtils.privacyListener = object : PrivacyUtils.PrivacyListener {
                    override fun onEvent() {
                        ByteLog.d("mPaaSInit", "received user agreed action then call execute")
                        InitScheduler.initTasks()
                        replay()
                        // Cleared after one use so later agreement events do not rerun setup.
                        PrivacyUtils.privacyListener = null
                        MallApplication.sApplication.startTTPush(3)
                    }
                }
            }
        } else {
            InitScheduler.initTasks()
            MallApplication.sApplication.startTTPush(3)
        }
    }

    internal fun replay() {
        for (period in queue) {
            onPeriod(period)
        }
        queue.clear()
    }
}
