/*
 * Serializable lever record; any missing field decodes to an empty string or 0.0.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthspanLeverDto(
    val name: String = "",
    val value: String = "",
    val yearsDelta: Double = 0.0,
)
