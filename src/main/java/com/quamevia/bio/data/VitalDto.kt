/*
 * Serializable vital reading; when decoding, absent fields default to a null value, an empty unit,
 * a dash range and normal status.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class VitalDto(
    val label: String,
    val value: Double? = null,
    val unit: String = "",
    val range: String = "—",
    val status: String = "normal",
)
