/*
 * Serializable VDOT score, defaulting to 40.0, bundled with its five training paces.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class VdotDto(
    val vdot: Double = 40.0,
    val pacesSecPerKm: VdotPacesDto = VdotPacesDto(),
)
