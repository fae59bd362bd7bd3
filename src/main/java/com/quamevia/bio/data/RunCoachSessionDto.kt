/*
 * Serializable coaching session whose omitted fields decode to defaults: twenty minutes, no steps.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class RunCoachSessionDto(
    val title: String = "Разминка / ходьба",
    val durationMin: Int = 20,
    val steps: List<CoachStepDto> = emptyList()
)
