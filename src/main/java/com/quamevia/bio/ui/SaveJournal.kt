/*
 * Sends the selected journal entries as a list, then reloads without checking what the post
 * returned.
 */
package com.quamevia.bio.ui

import com.quamevia.bio.data.ApiClient

private suspend fun saveJournal(
    serverUrl: String,
    next: Set<String>,
    onReload: () -> Unit,
) {
    ApiClient.postJournal(serverUrl, next.toList())
    onReload()
}
