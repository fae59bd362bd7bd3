package com.quamevia.bio.ui

import androidx.compose.runtime.MutableState

import com.quamevia.bio.data.ApiClient

import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull

internal suspend fun saveStrengthEntry(
    serverUrl: String,
    strengthEx: MutableState<String>,
    strengthSets: MutableState<String>,
    strengthReps: MutableState<String>,
    strengthLoad: MutableState<String>,
    onReload: () -> Unit,
    msg: MutableState<String>,
) {
    // Blank or unparsable fields fall back to 3 sets, 10 reps and 0.0 load, so a comma decimal
    // like "7,5" is sent as 0.0.
    val r =
        ApiClient.postStrength(
            serverUrl,
            strengthEx.value,
            strengthSets.value.toIntOrNull() ?: 3,
            strengthReps.value.toIntOrNull() ?: 10,
            strengthLoad.value.toDoubleOrNull() ?: 0.0,
        )
    // Reload runs only after a successful write; a failure just shows the error text.
    r
        .onSuccess {
            msg.value = "Силовая «${strengthEx.value}» добавлена в нагрузку дня!"
            onReload()
        }.onFailure { e -> msg.value = "Ошибка записи: ${e.message}" }
}
