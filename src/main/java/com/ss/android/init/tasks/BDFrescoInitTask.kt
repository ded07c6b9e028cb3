/*
 * Initializes the Fresco image pipeline in the APP_SUPER2ONCREATEEND period, which is both its
 * earliest and its latest period. It builds an ImagePipelineConfig that sends network loads
 * through FrescoTTNetFetcher and attaches a FrescoTraceListener request listener. It also sets up
 * a main disk cache whose events go to the shared TTCacheEventListener. Before calling
 * Fresco.initialize with that config, it sets a static bitmap decode strategy and registers an
 * image trace listener that forwards load info to MonitorUtils.
 */
package com.ss.android.init.tasks

import com.bytedance.lego.init.annotation.InitTask
import com.bytedance.lego.init.model.IInitTask
import com.bytedance.lego.init.model.InitPeriod
import com.bytedance.mpaas.app.LaunchApplication
import com.bytedance.mpaas.log.ByteLog
import com.bytedance.framwork.core.monitor.MonitorUtils
import com.bytedance.ttnet.http.HttpRequestInfo
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ImageDecodeBitmapConfigStrategy
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.listener.RequestListener
import com.facebook.net.FrescoTTNetFetcher
import com.zaltano.statistics.FrescoMonitor
import com.zaltano.statistics.FrescoTraceListener
import com.zaltano.statistics.ImageTraceListener
import com.ss.android.image.TTCacheEventListener
import org.json.JSONObject

@InitTask(id = "BDFrescoInitTask",
    desc = "BdFresco初始化",
    moduleName = "bdfreco",
    earliestPeriod = InitPeriod.APP_SUPER2ONCREATEEND,
    latestPeriod = InitPeriod.APP_SUPER2ONCREATEEND)

class BDFrescoInitTask : IInitTask() {

    override fun run() {
        ByteLog.d("mPaaSInit", "BDFrescoInitTask start with low memory mode")
        val setLoggers = HashSet<RequestListener>()
        setLoggers.add(FrescoTraceListener())

        val config = ImagePipelineConfig.newBuilder(LaunchApplication.sApplication)
            .setRequestListeners(setLoggers)
            .setNetworkFetcher(FrescoTTNetFetcher())
            .setMainDiskCacheConfig(
                DiskCacheConfig.newBuilder(LaunchApplication.sApplication)
                    .setCacheEventListener(
                        TTCacheEventListener.getInstance()
                    )
                    .build()
            )
        // This is static state set before Fresco.initialize below. MEMORY_AT_LEAST is the setting
        // the start log calls low memory mode.
        ImageDecodeBitmapConfigStrategy.setStrategy(ImageDecodeBitmapConfigStrategy.MEMORY_AT_LEAST)
        FrescoMonitor.setImageTraceListener(object : ImageTraceListener {
            override fun onImageLoaded(
                isCanceled: Boolean,
                url: String?,
                info: JSONObject?
            ) {
                // The info JSON for each loaded image is reported under the "image_monitor_v2" log
                // type. The cancel flag and the URL are not used.
                MonitorUtils.monitorCommonLog("image_monitor_v2", info)
            }

            // The body is empty, so request and response times, HTTP info and errors passed here
            // are not reported.
            override fun imageNetCallBack(
                requestTime: Long,
                responseTime: Long,
                url: String?,
                info: HttpRequestInfo?,
                throwable: Throwable?,
                s: JSONObject?
            ) {
            }
        })
        // config.build() is evaluated only here, so every builder setting above has to be made
        // before this call.
        Fresco.initialize(LaunchApplication.sApplication, config.build())
        ByteLog.d("mPaaSInit", "BDFrescoInitTask end")
    }
}
