package com.quamevia.bio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quamevia.bio.data.ApiClient
import com.quamevia.bio.data.WorkoutPostBody

import java.time.Instant

internal suspend fun saveWorkoutSession(
    serverUrl: String,
    activeTitle: String,
    dur: Long,
    onReload: () -> Unit,
    startedAtIso: MutableState<String>,
    mode: MutableIntState,
    msg: MutableState<String>,
) {
    // The end time is stamped at save time as an ISO-8601 UTC string. Mode 1 is sent as "walk_z2",
    // any other value as "coach".
    ApiClient.postWorkout(
        serverUrl,
        WorkoutPostBody(
            startedAtIso.value,
            Instant.now().toString(),
            if (mode.intValue == 1) "walk_z2" else "coach",
            activeTitle,
            dur,
        ),
    )
    msg.value = "Сессия «$activeTitle» сохранена в дневник!"
    onReload()
}
