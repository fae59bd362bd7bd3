/*
 * Holds one strain summary as a serializable record, where any key missing from the input decodes
 * to the default shown.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class StrainDto(
    val score: Double = 0.0,
    val trimp: Double = 0.0,
    val muscularLoad: Double = 0.0,
    val totalLoad: Double = 0.0,
    val zonesMin: StrainZonesDto = StrainZonesDto(),
    val targetStrainRange: List<Double> = listOf(10.0, 14.0)
)
