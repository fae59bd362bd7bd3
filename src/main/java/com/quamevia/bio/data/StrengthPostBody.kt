package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys, so renaming one changes the body.
 */
@Serializable
data class StrengthPostBody(
    val exercise: String,
    val sets: Int,
    val reps: Int,
    val load_kg: Double,
)
