/*
 * Holds the sections of one serializable payload, each defaulting to its no-argument instance or
 * an empty list.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding input that lacks any of these keys still
 * succeeds.
 */
@Serializable
data class WhoopDto(
    val recovery: RecoveryDto = RecoveryDto(),
    val strain: StrainDto = StrainDto(),
    val pmc: PmcDto = PmcDto(),
    val sleepCoach: SleepCoachDto = SleepCoachDto(),
    val healthMonitor: HealthMonitorDto = HealthMonitorDto(),
    val stressMonitor: StressMonitorDto = StressMonitorDto(),
    val healthspan: HealthspanDto = HealthspanDto(),
    val journal: List<JournalEntryDto> = emptyList(),
    val journalImpact: List<JournalImpactDto> = emptyList()
)
