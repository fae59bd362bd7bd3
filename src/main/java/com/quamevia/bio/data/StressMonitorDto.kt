/*
 * Serializable stress reading with a current value, zone label and timeline; defaults fill any
 * missing field.
 */
package com.quamevia.bio.data

@kotlinx.serialization.Serializable
data class StressMonitorDto(
    val current: Double = 0.8,
    val zone: String = "low",
    val timeline: List<Double> = emptyList(),
)
