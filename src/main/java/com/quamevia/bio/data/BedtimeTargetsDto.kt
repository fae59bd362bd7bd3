/*
 * Serializable bedtime targets as "HH:mm" strings with built-in defaults.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class BedtimeTargetsDto(
    val peak: String = "23:15",
    val perform: String = "00:15",
    val getBy: String = "01:15",
)
