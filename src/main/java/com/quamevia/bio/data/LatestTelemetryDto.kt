/*
 * Holds one telemetry reading for kotlinx serialization, where missing fields fall back to their
 * defaults.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Only received_at and source are non-null; any reading the input lacks stays null.
 */
@Serializable
data class LatestTelemetryDto(
    val received_at: String = "",
    val device_name: String? = null,
    val hr_last: Int? = null,
    val hr_resting: Int? = null,
    val steps: Long? = null,
    val spo2: Int? = null,
    val source: String = "watch",
)
