/*
 * Forwards analytics events from ApplogParam to the AppLog library and reports the outcome through
 * the param's ExecutionResult. Each event method parses the optional JSON extra string and calls
 * the matching AppLog method. It then passes a status map to handleRes, which fills in the code,
 * plus a message on failure, and delivers it.
 */
package com.valneren.flutter.defaulbdtracker

import android.content.Context
import android.text.TextUtils

import com.valneren.flutter.applogprotocol.AppLogProtocol
import com.valneren.flutter.applogprotocol.ApplogParam
import com.valneren.flutter.commonprotocol.ExecutionResult
import com.bytedance.applog.AppLog

import org.json.JSONException
import org.json.JSONObject

class DefaultBdTracker(private val context: Context) : AppLogProtocol {
    override fun onEvent(param: ApplogParam) {
        val category = param.category
        val event = param.event
        val label = param.label
        val value = param.value
        val extValue = param.extValue
        val extJsonStr = param.extJsonStr
        val result = param.result
        // Stays null when extJsonStr is null or empty, so AppLog gets no extra parameters instead
        // of a parse error.
        var extJson: JSONObject? = null
        try {
            if (!TextUtils.isEmpty(extJsonStr)) {
                extJson = JSONObject(extJsonStr)
            }
            // A missing value or extValue is sent as 0; for example, a null value with extValue 7
            // sends 0 and 7L.
            AppLog.onEvent(category, event, label, value?.toLong() ?: 0, extValue?.toLong() ?: 0, extJson)
            handleRes(result, true, mutableMapOf(), "")
            return
        } catch (ex: JSONException) {
            // Only malformed JSON is caught here; any other exception escapes and the result is
            // never called.
            handleRes(result, false, mutableMapOf(), ex.message?:"unknown error")
        }
    }

    override fun onEventV3(param: ApplogParam) {
        val event = param.event
        val extJsonStr = param.extJsonStr
        val result = param.result
        var extJson: JSONObject? = null
        try {
            if (!TextUtils.isEmpty(extJsonStr)) {
                extJson = JSONObject(extJsonStr)
            }
            AppLog.onEventV3(event, extJson)
            handleRes(result, true, mutableMapOf(), "")
            return
        } catch (ex: JSONException) {
            handleRes(result, false, mutableMapOf(), ex.message?: "unknown error")
        }
    }

    /**
     * Builds the reply in the supplied map: success gives {code=0}, and failure gives {code=-1,
     * errMsg=message}.
     */
    private fun handleRes(result: ExecutionResult, success: Boolean, map: MutableMap<String, Any>, message: String) {
        if (success) {
            map["code"] = 0
            result.onResult(map)
        } else {
            map["code"] = -1
            map["errMsg"] = message
            result.onResult(map)
        }
    }
}
