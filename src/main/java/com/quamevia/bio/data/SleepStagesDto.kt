/*
 * Serializable holder of four sleep-stage minute counts; any field missing from input decodes as
 * zero.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class SleepStagesDto(
    val deepMin: Int = 0,
    val remMin: Int = 0,
    val lightMin: Int = 0,
    val awakeMin: Int = 0,
)
