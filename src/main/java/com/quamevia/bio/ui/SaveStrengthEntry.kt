/*
 * Posts a strength entry via ApiClient, reports the outcome through msg and calls onReload only on
 * success.
 */
package com.quamevia.bio.ui

import com.quamevia.bio.data.ApiClient

internal suspend fun saveStrength(
    serverUrl: String,
    strengthEx: String,
    strengthSets: String,
    strengthReps: String,
    strengthLoad: String,
    onReload: () -> Unit,
    msg: (String) -> Unit,
) {
    ApiClient.postStrength(
        serverUrl,
        strengthEx,
        strengthSets.toIntOrNull() ?: 3,
        strengthReps.toIntOrNull() ?: 10,
        strengthLoad.toDoubleOrNull() ?: 0.0,
    )
        .onSuccess {
            msg("Силовая «$strengthEx» добавлена в нагрузку дня!")
            onReload()
        }.onFailure { e -> msg("Ошибка записи: ${e.message}") }
}
