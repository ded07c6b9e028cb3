/*
 * Supplies AppLogProtocol instances backed by DefaultBdTracker, passing on the Context given at
 * construction; each create call builds a new tracker.
 */
package com.valneren.flutter.defaulbdtracker

import android.content.Context

import com.valneren.flutter.applogprotocol.AppLogProtocol
import com.valneren.flutter.em.ProtocolFactory

class DefaultBdTrackerFactory(private val context: Context) : ProtocolFactory<AppLogProtocol> {
    override fun create(): AppLogProtocol {
        return DefaultBdTracker(context)
    }
}
