/*
 * Serializable holder for vitals; a missing vitals field decodes as an empty list.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthMonitorDto(
    val vitals: List<VitalDto> = emptyList()
)
