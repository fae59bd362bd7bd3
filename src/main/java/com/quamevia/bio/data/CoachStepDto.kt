/*
 * Serializable record pairing a step name with its sec, hrMin and hrMax values.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class CoachStepDto(
    val name: String,
    val sec: Int,
    val hrMin: Int,
    val hrMax: Int,
)
