/*
 * Serializable body holding one weight, sent under the JSON key weight_kg exactly as named.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class WeightPostBody(
    val weight_kg: Double,
)
