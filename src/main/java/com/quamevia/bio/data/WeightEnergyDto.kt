/*
 * Holds one serializable snapshot of weight readings, a weight series, calorie figures and step
 * counts.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats missing keys as optional when
 * decoding; nullable readings stay null when absent.
 */
@Serializable
data class WeightEnergyDto(
    val currentWeightKg: Double? = null,
    val targetWeightKg: Double = 75.0,
    val remainingKg: Double? = null,
    val movingAvg3dKg: Double? = null,
    val weeklyRateKg: Double? = null,
    val paceLabel: String = "",
    val bmrKcal: Int = 1750,
    val tdeeKcal: Int = 2400,
    val fatLossTargetKcal: Int = 1900,
    val steps: Int = 0,
    val stepGoal: Int = 10000,
    val series: List<WeightPointDto> = emptyList(),
)
