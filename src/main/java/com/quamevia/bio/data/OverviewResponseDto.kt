/*
 * Holds one decoded overview response: a success flag, optional latest telemetry, workouts, sync
 * status and several nested sections.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are missing; only latestTelemetry
 * falls back to null.
 */
@Serializable
data class OverviewResponseDto(
    val ok: Boolean = false,
    val latestTelemetry: LatestTelemetryDto? = null,
    val workouts: List<WorkoutItemDto> = emptyList(),
    val whoop: WhoopDto = WhoopDto(),
    val runcoach: RunCoachDto = RunCoachDto(),
    val weightEnergy: WeightEnergyDto = WeightEnergyDto(),
    val syncStatus: List<SyncStatusDto> = emptyList()
)
