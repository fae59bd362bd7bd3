/*
 * Serializable exercise record whose snake_case property names are the serialized keys; avg_hr and
 * distance_m default to null, so decoded input may omit them.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthConnectExerciseDto(
    val external_id: String,
    val started_at: String,
    val ended_at: String,
    val type: String,
    val title: String,
    val duration_sec: Long,
    val avg_hr: Int? = null,
    val distance_m: Double? = null,
)
