/*
 * Carries one recovery result as a plain serializable value with no logic of its own.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key yields that default instead of
 * failing.
 */
@Serializable
data class RecoveryDto(
    val score: Int = 74,
    val status: String = "moderate",
    val zone: String = "yellow",
    val rhrEstimated: Int? = null,
    val hrvRmssd: Double? = null,
    val hrvProxy: Int? = null,
    val hrvSource: String = "none",
    val baselineRhr: Int? = null,
    val factors: List<RecoveryFactorDto> = emptyList(),
    val advice: String = ""
)
