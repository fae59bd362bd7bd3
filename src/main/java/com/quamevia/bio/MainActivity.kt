/*
 * Sets up the notification channel and schedules the periodic health sync, then hosts the Compose
 * UI. It hands the UI callbacks that launch permission requests, plus two counters that go up each
 * time a request returns. Since the counters are Compose state, the UI recomposes and can re-check
 * what was granted.
 */
package com.quamevia.bio

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.health.connect.client.PermissionController
import com.quamevia.bio.health.HealthConnectSync
import com.quamevia.bio.notify.BioNotifier
import com.quamevia.bio.sync.HealthSyncWorker
import com.quamevia.bio.ui.GaroBioApp

class MainActivity : ComponentActivity() {

    /**
     * Compose state: raising it after the Health Connect dialog returns changes the value passed
     * to GaroBioApp, which recomposes it. The grant result itself is ignored.
     */
    private var hcRefreshTrigger by mutableIntStateOf(0)
    /**
     * BLE and notification requests share one launcher, so either result raises this same counter.
     */
    private var permRefreshTrigger by mutableIntStateOf(0)

    /**
     * Launchers are registered as property initializers because Android requires registration
     * before the activity is started.
     */
    private val requestPermissions = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { _ ->
        hcRefreshTrigger++
        // After the user responds to the permission dialog, kick a fresh sync
        // so data shows immediately.
        HealthSyncWorker.schedulePeriodicSync(applicationContext)
    }

    /** Multi-permission requester for runtime permissions (BLE + notifications). */
    private val requestRuntimePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        permRefreshTrigger++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both system bars use the dark style with black, so the content draws edge to edge behind
        // them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.BLACK),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.BLACK),
        )

        // Ensure the notification channel exists and schedule the periodic sync worker.
        BioNotifier.ensureChannel(applicationContext)
        HealthSyncWorker.schedulePeriodicSync(applicationContext)

        setContent {
            GaroBioApp(
                onRequestHcPermissions = {
                    requestPermissions.launch(HealthConnectSync.REQUIRED_PERMISSIONS)
                },
                onRequestBlePermissions = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Below Android 12 (S) no request is launched, so permRefreshTrigger stays
                        // unchanged.
                        requestRuntimePermissions.launch(
                            arrayOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                            )
                        )
                    }
                },
                onRequestNotifPermission = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Below Android 13 (TIRAMISU) notification permission is not requested at
                        // runtime, so nothing is launched.
                        requestRuntimePermissions.launch(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                        )
                    }
                },
                hcRefreshTrigger = hcRefreshTrigger,
                permRefreshTrigger = permRefreshTrigger,
            )
        }
    }
}
