package com.quamevia.bio.ui

import com.quamevia.bio.data.ApiClient

/**
 * POSTs the new journal set and then reloads from the server, whether or not
 * the POST succeeded.
 */
suspend fun postJournalAndReload(
    serverUrl: String,
    next: Set<String>,
    onReload: () -> Unit,
) {
    ApiClient.postJournal(serverUrl, next.toList())
    // Reload takes the server's state rather than trusting the posted set.
    onReload()
}
