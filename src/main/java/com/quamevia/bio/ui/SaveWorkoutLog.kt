/*
 * Posts a finished workout built from Compose state holders, writes the result text into msg and
 * reloads only after success.
 */
package com.quamevia.bio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quamevia.bio.data.ApiClient
import com.quamevia.bio.data.WorkoutPostBody

import java.time.Instant

internal suspend fun saveWorkoutLog(
    serverUrl: String,
    activeTitle: String,
    dur: Long,
    onReload: () -> Unit,
    startedAtIso: MutableState<String>,
    mode: MutableIntState,
    msg: MutableState<String>,
) {
    ApiClient.postWorkout(
        serverUrl,
        WorkoutPostBody(
            startedAtIso.value,
            Instant.now().toString(),
            if (mode.intValue == 1) "walk_z2" else "coach",
            activeTitle,
            dur,
        ),
    ).onSuccess {
        // dur is split into minutes and seconds, so 125 gives 2 and 5.
        msg.value = "Тренировка сохранена (${dur / 60}м ${dur % 60}с)"
        onReload()
    }.onFailure { e -> msg.value = "Ошибка записи: ${e.message}" }
}
