/*
 * Holds a label, a text value and an integer impact.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode input missing any of these fields.
 */
@Serializable
data class RecoveryFactorDto(
    val label: String = "",
    val value: String = "",
    val impact: Int = 0,
)
