package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Serializable payload of Health Connect readings.
 */
@Serializable
data class HealthConnectIngestPayload(
    val device_name: String = "vivo X300 Ultra + GTR 4 New",
    val synced_at: String,

    val hr_samples: List<List<Int>> = emptyList(),
    val resting_hr: Int? = null,
    val hrv_rmssd: Double? = null,
    val resp_rate: Double? = null,
    val steps: Long? = null,
    val sleep_total_min: Long? = null,
    val sleep_deep_min: Long? = null,
    val sleep_rem_min: Long? = null,
    val sleep_light_min: Long? = null,
    val sleep_awake_min: Long? = null,
    val sleep_start_iso: String? = null,
    val sleep_end_iso: String? = null,
    val spo2: Int? = null,
    val calories: Int? = null,
    val weight_kg: Double? = null,
    val exercises: List<HealthConnectExerciseDto> = emptyList(),
)
