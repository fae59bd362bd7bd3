/*
 * Runs a Health Connect sync and, only if it succeeds, reloads all screen data through reloadAll,
 * which writes its results into the caller's MutableState holders.
 */
package com.quamevia.bio.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quamevia.bio.data.OverviewResponseDto
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.health.HealthConnectSync
import kotlinx.coroutines.CoroutineScope

private suspend fun syncAndReload(
    context: Context,
    status: MutableState<String>,
    summary: MutableState<String>,
    scope: CoroutineScope,
    prefs: PrefsStore,
    hcAvailable: MutableState<Boolean>,
    hcPermissionsGranted: MutableState<Boolean>,
    hasNotificationPermission: MutableState<Boolean>,
    overview: MutableState<OverviewResponseDto?>,
) {
    // Set before the suspending sync so the UI shows progress while it runs.
    status.value = "Синк..."
    // On success the returned string becomes the summary; on failure the status shows the
    // exception's message instead.
    HealthConnectSync.syncNow(context).onSuccess { s ->
        status.value = "Работает"
        summary.value = s
        // Each setter lambda writes one state holder, and the getter hands reloadAll the current
        // status.
        reloadAll(
            scope,
            context,
            prefs,
            { hcAvailable.value = it },
            { hcPermissionsGranted.value = it },
            { hasNotificationPermission.value = it },
            { overview.value = it },
            { status.value },
            { status.value = it },
        )
    }.onFailure { e ->
        status.value = "Ошибка: ${e.message}"
    }
}
