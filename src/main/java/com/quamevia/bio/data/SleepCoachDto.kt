package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Schlaf-Coach-Daten.
 * Alles minutengenau bzw. in Prozent; Uhrzeiten als „HH:MM".
 */
@Serializable
data class SleepCoachDto(
    val actualMin: Int = 0,
    val sleepNeedMin: Int = 450,
    val sleepDebtMin: Int = 0,
    val sleepPerformancePct: Int? = null,
    val efficiencyPct: Int? = null,
    val consistencyPct: Int? = null,
    val socialJetlagMin: Int? = null,
    val stages: SleepStagesDto = SleepStagesDto(),
    val recommendedBedtime: String = "23:15",
    val bedtimeTargets: BedtimeTargetsDto = BedtimeTargetsDto()
)
