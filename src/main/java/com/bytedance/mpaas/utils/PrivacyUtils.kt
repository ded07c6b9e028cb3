/*
 * Reads the stored privacy agreement through SP and, when agreement is recorded, notifies the
 * single registered listener.
 */
package com.bytedance.mpaas.utils

import android.content.Context
import com.bytedance.mpaas.app.LaunchApplication
import com.bytedance.mpaas.keva.KevaSharedPreferences
import com.draberen.mall.common.tools.SP

object PrivacyUtils {

    var privacyListener: PrivacyListener? = null

    private val frameworkSp by lazy { KevaSharedPreferences(LaunchApplication.sApplication, "mp_framework_sp", Context.MODE_MULTI_PROCESS) }

    @JvmStatic
    fun isUserAgreed(): Boolean {
        return SP.isUserAgreed()
    }

    @JvmStatic
    fun setUserAgreed(agreed: Boolean){
        // A false value is ignored, so agreement cannot be revoked here and the listener fires
        // only on true.
        if (!agreed) return
        SP.setUserAgreed()
        privacyListener?.onEvent()

    }

    interface PrivacyListener{
        fun onEvent()
    }
}
