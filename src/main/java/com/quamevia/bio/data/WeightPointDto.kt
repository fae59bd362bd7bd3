/*
 * Serializable dated weight sample; no field has a default, so decoding needs all three.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class WeightPointDto(
    val date: String,
    val kg: Double,
    val ma3: Double,
)
