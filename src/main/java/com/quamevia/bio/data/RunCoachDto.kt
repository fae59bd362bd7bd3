/*
 * Holds one snapshot of plan state as a serializable data class whose defaults give week 1, block
 * A and no deload.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * When decoding, keys missing from the input take these defaults, so vdot stays null when absent.
 */
@Serializable
data class RunCoachDto(
    val weekNumber: Int = 1,
    val block: String = "A",
    val isDeload: Boolean = false,
    val activeRule: String = "NORMAL_PROGRESSION",
    val rationale: String = "",
    val baselineHeelPain: Int = 0,
    val todaySession: RunCoachSessionDto = RunCoachSessionDto(),
    val rathleffDue: Boolean = false,
    val rathleff: RathleffDto = RathleffDto(),
    val vdot: VdotDto? = null
)
