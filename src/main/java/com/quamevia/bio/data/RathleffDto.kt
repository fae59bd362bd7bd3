/*
 * Serializable exercise description; fields missing from decoded input take these defaults, giving
 * 3 sets of 12 reps.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class RathleffDto(
    val title: String = "Протокол Ратлеффа",
    val sets: Int = 3,
    val reps: Int = 12,
    val loadNote: String = "",
    val tempo: String = "3с вверх · 2с пауза · 3с вниз",
)
