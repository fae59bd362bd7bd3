package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Per-tag impact summary: how many entries carry the tag and how recovery /
 * deep-sleep differ when the tag was logged vs not.
 */
@Serializable
data class JournalImpactDto(
    val tag: String,
    val withCount: Int = 0,
    val deltaRecoveryPct: Int = 0,
    val deltaDeepMin: Int = 0,
)
