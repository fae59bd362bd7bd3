/*
 * Serializable journal entry: entry_date must be present to decode, while missing tags become an
 * empty list.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

@Serializable
data class JournalEntryDto(
    val entry_date: String,
    val tags: List<String> = emptyList(),
)
