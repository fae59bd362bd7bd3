package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Minutes in heart-rate zones 1 to 5; absent keys decode as 0.
 */
@Serializable
data class StrainZonesDto(
    val z1: Int = 0,
    val z2: Int = 0,
    val z3: Int = 0,
    val z4: Int = 0,
    val z5: Int = 0,
)
