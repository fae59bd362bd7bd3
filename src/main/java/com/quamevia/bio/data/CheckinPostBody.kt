/*
 * Serializable check-in body: morning heel pain value plus optional weight in kilograms.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinPostBody(
    val morning_heel_pain: Int,
    val weight_kg: Double? = null,
)
