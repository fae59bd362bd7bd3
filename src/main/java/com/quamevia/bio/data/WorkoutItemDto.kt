/*
 * Describes one workout entry as a serializable value, where absent fields fall back to their
 * defaults.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * No property is renamed, so the serialized keys keep the snake_case names exactly as written.
 */
@Serializable
data class WorkoutItemDto(
    val id: Long = 0L,
    val started_at: String = "",
    val type: String = "",
    val title: String = "",
    val duration_sec: Long = 0L,
    val avg_hr: Int? = null,
    val distance_m: Double? = null,
)
