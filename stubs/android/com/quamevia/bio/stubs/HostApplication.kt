// Stand-in: the host's part of starting the app under Robolectric (no device here). Initialises
// WorkManager, as androidx.startup does on a device, and keeps the Health Connect stand-in's records.
package com.quamevia.bio.stubs

import android.app.Application
import android.health.connect.datatypes.Record
import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The Application named by `application=` in robolectric.properties. Robolectric makes a new one for
 * every test, so the records below start empty in each test.
 */
class HostApplication : Application() {
    /** What [ShadowHealthConnectManager.insertRecords] stored, in insertion order. */
    val healthConnectRecords: MutableList<Record> = mutableListOf()

    override fun onCreate() {
        super.onCreate()
        val config = Configuration.Builder()
            .setExecutor(SynchronousExecutor())
            .setMinimumLoggingLevel(Log.DEBUG)
            .build()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, config)
    }
}
