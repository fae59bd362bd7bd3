/*
 * Serializable healthspan summary; any field absent from the input falls back to the default
 * declared below.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthspanDto(
    val chronoAge: Int = 32,
    val bioAge: Double = 32.0,
    val deltaYears: Double = 0.0,
    val paceOfAging: Double = 1.0,
    val levers: List<HealthspanLeverDto> = emptyList()
)
