/*
 * Routes bridge calls from Flutter pages to annotated bridge methods. Those methods live on
 * modules registered either globally or for one page object. onFlutterBridgeCall posts each call
 * to the main thread and resolves the name through getBridgeMethodInfo. That search tries the
 * page's cached method map, then the page's modules, then the global Flutter modules, then
 * BridgeRegistry, and may finally retry with the namespace stripped. Found methods are cached into
 * per-page or global maps keyed by bridge method name. Per-page state is keyed by WeakReference,
 * and entries whose page has been collected are removed during any scan of those maps.
 */
package com.bytedance.sdk.bridge.flutter

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.bytedance.sdk.bridge.BridgeManager
import com.bytedance.sdk.bridge.BridgeMethodInfo
import com.bytedance.sdk.bridge.BridgeRegistry
import com.bytedance.sdk.bridge.BridgeSDKInitHelper
import com.bytedance.sdk.bridge.Logger
import com.bytedance.sdk.bridge.annotation.BridgeAnnotationHelper
import com.bytedance.sdk.bridge.model.BridgeInfo
import com.bytedance.sdk.bridge.model.BridgeResult
import com.bytedance.sdk.bridge.model.BridgeTmpInfo
import com.bytedance.sdk.bridge.model.IBridgeContext
import com.bytedance.sdk.bridge.monitor.BridgeMonitor
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object FlutterBridgeRegistry {
    private const val TAG = "JsBridgeRegistry"

    private const val KEY_BRIDGE_NAME = "bridgeName"
    private const val KEY_PARAMS = "params"

    /**
     * Bound to the main looper, so every posted call and the lookups and method runs inside it
     * happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Global cache of resolved methods by bridge name, filled lazily from
     * commonFlutterBridgeModuleContainer; an existing entry is never replaced.
     */
    private val flutterMethodInfoContainer = ConcurrentHashMap<String, BridgeInfo>()
    private val commonFlutterBridgeModuleContainer = CopyOnWriteArrayList<BridgeTmpInfo>()

    /**
     * Page objects are held only through WeakReference keys, so these maps do not keep a page
     * alive.
     */
    private val flutterMethodInfoPageContainer =
        ConcurrentHashMap<WeakReference<Any>, ConcurrentHashMap<String, BridgeInfo>>()
    private val flutterBridgeModuleInfoPageContainer =
        ConcurrentHashMap<WeakReference<Any>, CopyOnWriteArrayList<BridgeTmpInfo>>()

    /**
     * Creates the page's method map first if it has none, then appends the module to the page's
     * module list; later registrations are searched first.
     */
    fun registerFlutterBridgeWithPage(bridgeModule: Any, page: Any) {
        Logger.d(TAG, " registerFlutterBridgeWithPage ${bridgeModule.javaClass.simpleName}")
        getBridgeInfosOrAddByPage(page, true)
        getBridgeInfosOrAddByPage(page, bridgeModule, true)
    }

    fun registerFlutterGlobalBridge(bridgeModule: Any) {
        Logger.d(TAG, " registerFlutterBridge ${bridgeModule.javaClass.simpleName}")
        commonFlutterBridgeModuleContainer.add(BridgeTmpInfo(bridgeModule))
    }

    fun unregisterBridgeModule(module: Any, page: Any) {
        removeBridgeModuleByPage(module, page)
    }

    /**
     * Failures before the method runs (not found, missing params, no privilege) are only reported
     * to BridgeMonitor, and bridgeContext gets no callback for them.
     */
    fun onFlutterBridgeCall(
        page: Any?,
        bridgeName: String,
        params: JSONObject?,
        bridgeContext: IBridgeContext
    ) {
        mainHandler.post {
            val bridgePerformanceTiming = System.currentTimeMillis()
            val bridgeInfo = getBridgeMethodInfo(bridgeName, page)
            if (bridgeInfo == null) {
                val errorMsg = JSONObject()
                errorMsg.put("error_msg", "flutter call error with method not found, bridgeName =  $bridgeName")
                val categoryMsg = JSONObject()
                // The time cost is measured from when the posted task starts on the main thread,
                // not from when the call was made.
                categoryMsg.put("flutter_call_not_found_time_cost", (System.currentTimeMillis() - bridgePerformanceTiming))
                BridgeMonitor.monitorEvent(5, "flutterCall", categoryMsg, errorMsg)
            } else {
                val methodInfo = bridgeInfo.birdgeMethodinfo

                // 检查是否缺失参数
                if(BridgeRegistry.checkRequiredParams(params, methodInfo.paramInfos) != null){
                    val errorMsg = JSONObject()
                    errorMsg.put("error_msg", "flutter call error with no params, bridgeName =  ${bridgeName}")
                    val categoryMsg = JSONObject()
                    categoryMsg.put("flutter_call_no_params_time_cost", (System.currentTimeMillis() - bridgePerformanceTiming))
                    BridgeMonitor.monitorEvent(6, "flutterCall", categoryMsg, errorMsg);
                    return@post
                } else if(!auth(bridgeInfo.birdgeMethodinfo)){ //检查是否有权限
                    val errorMsg = JSONObject()
                    errorMsg.put("error_msg", "flutter callSync error with no privilege, bridgeName =  ${bridgeName}")
                    val categoryMsg = JSONObject()
                    categoryMsg.put("flutter_call_no_privilege_time_cost", (System.currentTimeMillis() - bridgePerformanceTiming))
                    BridgeMonitor.monitorEvent(3, "flutterCall", categoryMsg, errorMsg);
                    return@post
                }
                // Only SYNC methods are answered here with their returned result; for other sync
                // types this method makes no callback.
                val result = BridgeRegistry.runBridgeMethod(bridgeInfo, params, bridgeContext)
                if (methodInfo.syncType == "SYNC") {
                    if (result != null) {
                        bridgeContext.callback(result)
                    } else {
                        // A null result from a SYNC method still gets an error callback, so the
                        // caller always receives an answer in that case.
                        bridgeContext.callback(BridgeResult.createErrorResult("js call error with result null"))
                        val errorMsg = JSONObject()
                        errorMsg.put("error_msg", "flutter call error with null, bridgeName =  ${bridgeName}")
                        val categoryMsg = JSONObject()
                        categoryMsg.put("flutter_call_null_time_cost", (System.currentTimeMillis() - bridgePerformanceTiming))
                        BridgeMonitor.monitorEvent(4, "flutterCall", categoryMsg, errorMsg)
                    }
                }
            }
        }
    }

    /**
     * Packs an event as two strings, with the params serialised as JSON text.
     */
    fun onFlutterOn(bridgeName: String, params: JSONObject): Map<String, String> {
        val event = HashMap<String, String>()
        event[KEY_BRIDGE_NAME] = bridgeName
        event[KEY_PARAMS] = params.toString()
        return event
    }

    /**
     * Lookup order: page cache and page modules, then global Flutter modules, then BridgeRegistry;
     * the first active match wins.
     */
    private fun getBridgeMethodInfo(method: String, page: Any? = null): BridgeInfo? {
        var localHashMap: ConcurrentHashMap<String, BridgeInfo>? = null
        if (page != null) {
            // look in subscriber
            localHashMap = getBridgeInfosOrAddByPage(page, false)

        }
        if (localHashMap != null) {
            val tmpBridgeMethodInfo = getPageBridgeMethodInfoByName(page, method, localHashMap)
            if (tmpBridgeMethodInfo != null) {
                return tmpBridgeMethodInfo
            }
        }
        val tmpMethodInfo = getFlutterBridgeMethodInfoByName(method) ?: BridgeRegistry.getBridgeMethodInfoByName(method, null)
        if (tmpMethodInfo != null) {
            return tmpMethodInfo
        }
        // Runs the namespace fallback unless the config explicitly says false, so a null
        // bridgeConfig also allows it; for example "app.toast" is retried as "toast" by the same
        // search order.
        return if (BridgeManager.bridgeConfig?.isIgnoreNameSpace == false) {
            null
        } else {
            val bridgeNames = method.split(".")
            // A name with no dot has no shorter form to retry, so it yields null.
            if (bridgeNames.size > 1) {
                val bridgeMethodName = bridgeNames.last()
                if (localHashMap != null) {
                    val tmpBridgeMethodInfo =
                        getPageBridgeMethodInfoByName(page, bridgeMethodName, localHashMap)
                    if (tmpBridgeMethodInfo != null) {
                        return tmpBridgeMethodInfo
                    }
                }
                getFlutterBridgeMethodInfoByName(bridgeMethodName) ?: BridgeRegistry.getBridgeMethodInfoByName(bridgeMethodName, null)
            } else {
                null
            }
        }
    }

    /**
     * Returns a cached active entry if present; otherwise indexes the page's modules into
     * localHashMap and checks again.
     */
    private fun getPageBridgeMethodInfoByName(
        page: Any?,
        method: String,
        localHashMap: ConcurrentHashMap<String, BridgeInfo>
    ): BridgeInfo? {
        if (page == null) {
            return null
        }
        if (localHashMap.containsKey(method)) {
            val bridgeInfo = localHashMap[method]
            val methodInfo = bridgeInfo?.birdgeMethodinfo
            if (bridgeInfo != null && methodInfo != null) {
                if (bridgeInfo.isActive) {
                    return bridgeInfo
                }
            }
        }
        // multi class bridge
        val subscriberInfos = getBridgeInfosOrAddByPage(page, null, false)
        if (subscriberInfos.isEmpty()) {
            return null
        }
        // 尝试获取进行过一次索引的类
        BridgeSDKInitHelper.getSubscriberInfoFromModule(method)
        // Fills the shared module index from every index provider when it is still empty, so
        // mModuleMap[method] can name the class declaring this method.
        if (BridgeRegistry.mModuleMap.isEmpty()) {
            BridgeSDKInitHelper.getIBridgeIndexList().forEach {
                it.getSubscriberClassMap(BridgeRegistry.mModuleMap)
            }
        }

        var firstFit: BridgeTmpInfo? = null
        BridgeRegistry.mModuleMap[method]?.let { cls ->
            for (i in subscriberInfos.size - 1 downTo 0) {
                if (cls.isAssignableFrom(subscriberInfos[i].subscriber::class.java)) {
                    firstFit = subscriberInfos[i]
                    firstFit?.let { fit ->
                        BridgeAnnotationHelper.getSubscriberInfo(cls)?.methodInfos?.forEach {
                            val methodName: String = it.bridgeMethodName
                            if (TextUtils.isEmpty(methodName)) {
                                // An empty bridge method name is treated as a programming error
                                // and aborts the lookup with an exception.
                                throw IllegalArgumentException("Bridge method name cannot be empty！")
                            }
                            if (localHashMap.containsKey(methodName)) {
                                Logger.w(
                                    TAG, "NOTE！NOTE！NOTE！ There is already a bridge method named [" +
                                        "$methodName], and the old one will be overwritten."
                                )
                            }
                            localHashMap[methodName] = BridgeInfo(fit.subscriber, it)
                        }
                    }
                    break
                }
            }
        }
        // 当前已经索引过的类都不想要的，尝试所有类
        if (firstFit == null) {
            // Fallback when no index entry matched: inspect each module's own annotations, newest
            // first, caching only the method with exactly this name and stopping once it is
            // cached.
            for (i in subscriberInfos.size - 1 downTo 0) {
                BridgeAnnotationHelper.getSubscriberInfo(subscriberInfos[i].subscriber::class.java)?.methodInfos?.firstOrNull {
                    TextUtils.equals(it.bridgeMethodName, method)
                }?.let {
                    val methodName: String = it.bridgeMethodName
                    localHashMap[methodName] =
                        BridgeInfo(subscriberInfos[i].subscriber, it)
                }
                if (localHashMap.containsKey(method)) {
                    break
                }
            }
        }

        // Re-reads the cache because the loops above may have filled it; an inactive entry still
        // yields null.
        if (localHashMap.containsKey(method)) {
            val bridgeInfo = localHashMap[method]
            val methodInfo = bridgeInfo?.birdgeMethodinfo
            if (bridgeInfo != null && methodInfo != null) {
                if (bridgeInfo.isActive) {
                    return bridgeInfo
                }
            }
        }
        return null
    }

    /**
     * Same two-stage search as the page version, but over the global Flutter modules and writing
     * into flutterMethodInfoContainer.
     */
    private fun getFlutterBridgeMethodInfoByName(method: String): BridgeInfo? {
        if (flutterMethodInfoContainer.containsKey(method)) {
            val bridgeInfo = flutterMethodInfoContainer[method]
            if (bridgeInfo != null) {
                if (bridgeInfo.isActive) {
                    return bridgeInfo
                }
            }
        }
        // 尝试获取进行过一次索引的类
        BridgeSDKInitHelper.getSubscriberInfoFromModule(method)
        if (BridgeRegistry.mModuleMap.isEmpty()) {
            BridgeSDKInitHelper.getIBridgeIndexList().forEach {
                it.getSubscriberClassMap(BridgeRegistry.mModuleMap)
            }
        }
        var firstFit: BridgeTmpInfo? = null
        BridgeRegistry.mModuleMap[method]?.let { cls ->
            for (i in commonFlutterBridgeModuleContainer.size - 1 downTo 0) {
                if (cls.isAssignableFrom(commonFlutterBridgeModuleContainer[i].subscriber::class.java)) {
                    firstFit = commonFlutterBridgeModuleContainer[i]
                    firstFit?.let { fit ->
                        BridgeAnnotationHelper.getSubscriberInfo(cls)?.methodInfos?.forEach {
                            val methodName: String = it.bridgeMethodName
                            if (TextUtils.isEmpty(methodName)) {
                                throw IllegalArgumentException("Bridge method name cannot be empty！")
                            }
                            // Unlike the page cache, an existing global entry is kept and not
                            // overwritten.
                            if (flutterMethodInfoContainer[methodName] == null) {
                                flutterMethodInfoContainer[methodName] =
                                    BridgeInfo(fit.subscriber, it)
                            }
                        }
                    }
                }
            }
        }

        // 当前已经索引过的类都不想要的，尝试所有类
        if (firstFit == null) {
            for (i in commonFlutterBridgeModuleContainer.size - 1 downTo 0) {
                BridgeAnnotationHelper.getSubscriberInfo(commonFlutterBridgeModuleContainer[i].subscriber::class.java)?.methodInfos?.forEach {
                    val methodName: String = it.bridgeMethodName
                    // Only the requested name is cached, and only if no entry exists yet.
                    if (TextUtils.equals(methodName, method) && flutterMethodInfoContainer[methodName] == null) {
                        flutterMethodInfoContainer[methodName] =
                            BridgeInfo(commonFlutterBridgeModuleContainer[i].subscriber, it)
                    }
                }
                if (flutterMethodInfoContainer.containsKey(method) && flutterMethodInfoContainer[method] != null) {
                    break
                }
            }
        }

        // An inactive cached entry makes this return null, and the caller then falls through to
        // BridgeRegistry.
        if (flutterMethodInfoContainer.containsKey(method)) {
            val bridgeInfo = flutterMethodInfoContainer[method]
            val methodInfo = bridgeInfo?.birdgeMethodinfo
            if (bridgeInfo != null && methodInfo != null) {
                if (bridgeInfo.isActive) {
                    return bridgeInfo
                }
            }
        }
        return null
    }

    /**
     * 全局鉴权接口
     */
    internal fun auth(info: BridgeMethodInfo): Boolean {
        // With no authenticator installed every method is allowed.
        val authenticator = FlutterBridgeManager.flutterBridgeAuthenticator
        if (authenticator == null) {
            return true
        }
        // The authenticator gets an empty first argument; a null from the field read again here
        // also counts as allowed.
        return FlutterBridgeManager.flutterBridgeAuthenticator?.auth("",info) ?: true
    }

    /**
     * Finds the page's module list by comparing each live referent with page; with addIfNotExist
     * and a module, appends the module and stores the list under a new WeakReference to the page.
     */
    private fun getBridgeInfosOrAddByPage(
        page: Any,
        module: Any?,
        addIfNotExist: Boolean
    ): CopyOnWriteArrayList<BridgeTmpInfo> {
        // Starts as a fresh empty list, so an unknown page yields an empty list unless the module
        // is added below.
        var pageBridgeInfos = CopyOnWriteArrayList<BridgeTmpInfo>()

        // 先查找page里面的，没有的话，需要在组装
        val iterator = flutterBridgeModuleInfoPageContainer.iterator()
        while (iterator.hasNext()) {
            val (weakRefKey, value) = iterator.next()
            val pageFromKey = weakRefKey.get()
            if (pageFromKey == null) {
                // Drops the entry whose page has been garbage-collected, so the map does not grow
                // with dead pages.
                iterator.remove()
            } else if (pageFromKey == page) {
                pageBridgeInfos = value
            }
        }
        if (addIfNotExist && module != null) {
            pageBridgeInfos.add(BridgeTmpInfo(module))
            flutterBridgeModuleInfoPageContainer[WeakReference(page)] = pageBridgeInfos
        }
        return pageBridgeInfos
    }

    /**
     * Removes every entry whose subscriber equals module from the matching page's list; methods
     * already cached in that page's method map are left in place.
     */
    private fun removeBridgeModuleByPage(module: Any, page: Any) {
        val pageIterator = flutterBridgeModuleInfoPageContainer.iterator()
        while (pageIterator.hasNext()) {
            // Matches are gathered first and removed after the scan, and only the matching page's
            // list is changed; for other pages this list stays empty.
            val removeModules = ArrayList<BridgeTmpInfo>()
            val (weakRefKey, value) = pageIterator.next()
            val pageFromKey = weakRefKey.get()
            if (pageFromKey == null) {
                pageIterator.remove()
            } else if (pageFromKey == page) {
                value.forEach {
                    if (it.subscriber == module) {
                        removeModules.add(it)
                    }
                }
            }
            removeModules.forEach {
                value.remove(it)
            }
        }

    }

    /**
     * Returns the page's method map or null; with addIfNotExist it creates and stores an empty map
     * for a page that has none, and pruning of collected pages happens during the same scan.
     */
    private fun getBridgeInfosOrAddByPage(
        page: Any,
        addIfNotExist: Boolean
    ): ConcurrentHashMap<String, BridgeInfo>? {
        var pageBridgeInfo: ConcurrentHashMap<String, BridgeInfo>? = null
        // 先查找page里面的，没有的话，需要在组装
        val iterator = flutterMethodInfoPageContainer.iterator()
        while (iterator.hasNext()) {
            val (weakRefKey, value) = iterator.next()
            val pageFromKey = weakRefKey.get()
            if (pageFromKey == null) {
                iterator.remove()
            } else if (pageFromKey == page) {
                pageBridgeInfo = value
            }
        }
        if (addIfNotExist && pageBridgeInfo == null) {
            pageBridgeInfo = ConcurrentHashMap()
            flutterMethodInfoPageContainer[WeakReference(page)] = pageBridgeInfo
        }
        return pageBridgeInfo
    }
}
