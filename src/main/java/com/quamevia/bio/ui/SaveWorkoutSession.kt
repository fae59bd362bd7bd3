/*
 * Posts the same workout body as saveWorkoutLog, but takes plain values and a message callback
 * instead of state holders.
 */
package com.quamevia.bio.ui

import com.quamevia.bio.data.ApiClient
import com.quamevia.bio.data.WorkoutPostBody

import java.time.Instant

internal suspend fun saveWorkout(
    serverUrl: String,
    activeTitle: String,
    dur: Long,
    onReload: () -> Unit,
    startedAtIso: String,
    mode: Int,
    msg: (String) -> Unit,
) {
    ApiClient.postWorkout(
        serverUrl,
        WorkoutPostBody(
            startedAtIso,
            Instant.now().toString(),
            if (mode == 1) "walk_z2" else "coach",
            activeTitle,
            dur,
        ),
    ).onSuccess {
        msg("Сессия «$activeTitle» сохранена в дневник!")
        onReload()
    }.onFailure { e -> msg("Ошибка записи: ${e.message}") }
}
