/*
 * Serializable set of five whole-number paces; fields missing from decoded input keep defaults,
 * from 370 easy to 250 repetition.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class VdotPacesDto(
    val easy: Int = 370,
    val marathon: Int = 320,
    val threshold: Int = 292,
    val interval: Int = 268,
    val repetition: Int = 250,
)
