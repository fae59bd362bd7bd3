/*
 * Serializable sync status for one channel; only channel is required, and the other fields default
 * to null or a zero count.
 */
package com.quamevia.bio.data

@kotlinx.serialization.Serializable
data class SyncStatusDto(
    val channel: String,
    val last_sync_at: String? = null,
    val last_status: String? = null,
    val records_count: Int = 0,
    val last_error: String? = null,
)
