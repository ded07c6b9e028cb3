/*
 * Supplies MonitorProtocol instances; each create call returns a new DefaultMonitor built with no
 * arguments.
 */
package com.valneren.flutter.defaultmonitor

import android.content.Context

import com.valneren.flutter.em.ProtocolFactory
import com.valneren.flutter.monitorprotocol.MonitorProtocol

class DefaultMonitorFactory(context: Context) : ProtocolFactory<MonitorProtocol> {
    override fun create(): MonitorProtocol {
        return DefaultMonitor()
    }
}
