/*
 * Serializable request body for one finished workout, with the workout type and app source filled
 * by default.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkoutPostBody(
    val started_at: String,
    val ended_at: String,
    val type: String = "coach",
    val title: String,
    val duration_sec: Long,
    val source: String = "garo_bio_android",
)
